/*
 * Hands each callback of one SpeechRecognizer to SpeechPlugin, naming the recognizer so that the
 * plugin can ignore callbacks from one it has already replaced.
 */
package app.bridge;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import com.norbelio.mobile.SpeechPlugin;

/**
 * Each forwarding method passes the stored recognizer along with the callback's data; the
 * callbacks left empty have nothing to report to the plugin.
 */
public final class SpeechRecognitionListener implements RecognitionListener {
    public final SpeechPlugin plugin;
    public final SpeechRecognizer recognizer;

    public SpeechRecognitionListener(SpeechPlugin plugin, SpeechRecognizer recognizer) {
        this.plugin = plugin;
        this.recognizer = recognizer;
    }

    @Override public void onReadyForSpeech(Bundle params) { plugin.onSpeechReady(recognizer); }
    @Override public void onBeginningOfSpeech() { }
    /**
     * Every loudness change, in decibels, is forwarded as it arrives.
     */
    @Override public void onRmsChanged(float rmsdB) { plugin.onSpeechLevel(recognizer, rmsdB); }
    @Override public void onBufferReceived(byte[] buffer) { }
    @Override public void onEndOfSpeech() { }
    /**
     * The SpeechRecognizer error code is forwarded unchanged.
     */
    @Override public void onError(int error) { plugin.onSpeechError(recognizer, error); }
    /**
     * Final and partial results share one plugin method; its last argument tells them apart, false
     * for final here and true for partial below.
     */
    @Override public void onResults(Bundle results) { plugin.onSpeechResults(recognizer, results, false); }
    @Override public void onPartialResults(Bundle partialResults) { plugin.onSpeechResults(recognizer, partialResults, true); }
    @Override public void onEvent(int eventType, Bundle params) { }
}
