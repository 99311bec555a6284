/*
 * Runs one speech recognition session at a time for the webview, falling back across the device's
 * recognition services. start checks service availability and the microphone permission. listen
 * then, on the UI thread, builds an ordered candidate list and calls begin on each candidate until
 * one starts listening. begin always destroys the previous recognizer first and attaches a
 * SpeechRecognitionListener that holds this plugin and the new recognizer. retry moves to the next
 * candidate after a failure, first dropping the language hint once on a language error. stop,
 * cancel and handleOnPause end or discard the session, while a static set remembers unreachable
 * services across sessions.
 */
package com.norbelio.mobile;

import app.bridge.SpeechRecognitionListener;
import app.core.DispatchRunnable;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Voice recognition through the phone's recognition services. On a phone with no
 * recognition service it reports unavailable.
 */
@CapacitorPlugin(
    name = "Speech",
    permissions = {
        @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO })
    }
)
public class SpeechPlugin extends Plugin {

  /** Recognizers found unreachable, skipped by later sessions while the app runs. */
  private static final Set<String> unreachable = new HashSet<>();

  /** Recognizers worth a try, whether the language hint is sent, and which one is current. UI thread only. */
  private List<ComponentName> candidates = new ArrayList<>();
  // Index into candidates of the recognizer now in use; listen resets it to 0, and retry only
  // moves it forward.
  private int attempt;
  private boolean withLang = true;
  private String lang = "zh-CN";

  // At most one live recognizer: release destroys it and sets the field to null before any
  // replacement is made.
  private SpeechRecognizer recognizer;

  /** When this listening session began. */
  private long startedAt;

  /** Segment count of this session, reset on each start. */
  private int segment;

  // stop sets this to true, and begin clears it together with gotText and ready for each new
  // start.
  private boolean stopping;
  private boolean gotText;
  private boolean ready;
  private long levelAt;

  /** Longest a listening session may run. */
  private static final long MAX_MS = 3 * 60 * 1000;

  @PluginMethod
  public void available(PluginCall call) {
    JSObject r = new JSObject();
    // Reports only whether a service exists; the microphone permission is not checked here.
    r.put("available", SpeechRecognizer.isRecognitionAvailable(getContext()));
    call.resolve(r);
  }

  @PluginMethod
  public void start(PluginCall call) {
    if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
      call.reject("No speech recognition service on this phone", "UNAVAILABLE");
      return;
    }
    if (getPermissionState("microphone") != PermissionState.GRANTED) {
      // Without permission the call is parked, and micPermission resumes it once the user answers.
      requestPermissionForAlias("microphone", call, "micPermission");
      return;
    }
    listen(call);
  }

  @PermissionCallback
  private void micPermission(PluginCall call) {
    if (getPermissionState("microphone") == PermissionState.GRANTED) {
      listen(call);
    } else {
      call.reject("Microphone permission denied", "PERMISSION_DENIED");
    }
  }

  /** On the UI thread, build the candidate list and start the first recognizer that works. */
  private void listen(PluginCall call) {
    // Taken from the call before posting, with the same "zh-CN" default as the field.
    String lang = call.getString("lang", "zh-CN");
    getActivity().runOnUiThread(new DispatchRunnable(this, lang, call, 13));
  }

  public static void startListening(SpeechPlugin plugin, String lang, PluginCall call) { plugin.startSession(lang, call); }

  private void startSession(String lang, PluginCall call) {
      // Destroys any recognizer left by an earlier session before the candidate list is replaced.
      release();
      candidates = candidates();
      attempt = 0;
      withLang = true;
      this.lang = lang;
      startedAt = System.currentTimeMillis();
      segment = 0;
      // begin counts as success as soon as startListening returns; with three candidates where the
      // default throws, attempt goes from 0 to 1 and the call resolves on the second. If every
      // candidate throws, the call is rejected with START_FAILED.
      while (attempt < candidates.size()) {
        if (begin()) {
          call.resolve();
          return;
        }
        attempt++;
      }
      release();
      call.reject("Couldn't start listening", "START_FAILED");
  }

  /** Start the current candidate, with the language hint if {@code withLang}. False = couldn't start. */
  private boolean begin() {
    release();
    ComponentName c = candidates.get(attempt);
    try {
      // A null candidate stands for the device default, so no component is named.
      recognizer = c == null
          ? SpeechRecognizer.createSpeechRecognizer(getContext())
          : SpeechRecognizer.createSpeechRecognizer(getContext(), c);
      recognizer.setRecognitionListener(new SpeechRecognitionListener(this, recognizer));
      Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
      if (withLang) intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
      intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
      intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
      // Both silence limits are 2.5 seconds.
      intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 2500L);
      intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 2500L);
      stopping = false;
      gotText = false;
      ready = false;
      recognizer.startListening(intent);
      return true;
    } catch (Exception e) {
      // Discards a half-built recognizer so the next attempt starts from null.
      release();
      return false;
    }
  }

  /** The default recognizer, then the other services, Google's last. */
  private List<ComponentName> candidates() {
    List<ComponentName> out = new ArrayList<>();
    // The default recognizer always goes first, and it may appear again below as an explicit
    // component.
    out.add(null);

    List<ResolveInfo> all = getContext().getPackageManager().queryIntentServices(
        new Intent(RecognitionService.SERVICE_INTERFACE), 0);
    List<ComponentName> google = new ArrayList<>();
    for (ResolveInfo ri : all) {
      if (ri.serviceInfo == null) continue;
      ComponentName c = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
      (c.getPackageName().startsWith("com.google.") ? google : out).add(c);
    }
    out.addAll(google);

    /* Skip recognizers already found unreachable; if that leaves none, forget them and try all. */
    List<ComponentName> reachable = new ArrayList<>();
    for (ComponentName c : out) {
      if (!unreachable.contains(key(c))) reachable.add(c);
    }
    // For example, if every entry including "default" is in the set, the set is cleared and the
    // full list is returned.
    if (reachable.isEmpty()) {
      unreachable.clear();
      return out;
    }
    return reachable;
  }

  /** null means the device default. */
  private static String key(ComponentName c) {
    // flattenToString gives "package/class", which is unique per service.
    return c == null ? "default" : c.flattenToString();
  }

  /** True if another recognizer took over. */
  private boolean retry(int error) {
    // A language error is retried once on the same recognizer without the language hint.
    if ((error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
          || error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE) && withLang) {
      // attempt is unchanged, so begin restarts the same candidate without EXTRA_LANGUAGE.
      withLang = false;
      if (begin()) return true;
    }
    // The hint is restored for the next candidate.
    withLang = true;
    // The pre-increment skips the candidate that failed, and the loop returns false once the list
    // is exhausted.
    while (++attempt < candidates.size()) {
      if (begin()) return true;
    }
    return false;
  }

  /** Stop taking speech. */
  @PluginMethod
  public void stop(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      stopping = true;
      SpeechRecognizer current = recognizer;
      // stopListening keeps the recognizer so speech heard so far can still be recognized; cancel
      // destroys it instead.
      if (current != null) current.stopListening();
      call.resolve();
    });
  }

  /** Stop and discard the recognizer. */
  @PluginMethod
  public void cancel(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      release();
      call.resolve();
    });
  }

  /** Destroy the current recognizer, if any. */
  private void release() {
    if (recognizer != null) {
      recognizer.destroy();
      recognizer = null;
    }
  }

  /** The string from an onResults bundle, or "" when there is none. */
  private static String first(Bundle results) {
    ArrayList<String> m = results == null
        ? null
        : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
    // A missing bundle or list gives ""; otherwise the first entry is returned, and begin asks for
    // at most one.
    return m == null || m.isEmpty() ? "" : m.get(0);
  }

  /** The recognizer is listening. */
  public void onSpeechReady(SpeechRecognizer from) {
    if (from != recognizer) return;
    ready = true;
    notifyListeners("ready", new JSObject());
  }

  /** Sound level, at most ten events a second. */
  public void onSpeechLevel(SpeechRecognizer from, float level) {
    long now = System.currentTimeMillis();
    if (from != recognizer || now - levelAt < 100) return;
    levelAt = now;
    JSObject e = new JSObject();
    e.put("level", level);
    notifyListeners("level", e);
  }

  /** A partial or final result; after a final one, listening goes on until stop or MAX_MS. */
  public void onSpeechResults(SpeechRecognizer from, Bundle results, boolean partial) {
    if (from != recognizer) return;
    String text = first(results);
    if (!text.isEmpty()) {
      gotText = true;
      JSObject e = new JSObject();
      e.put("text", text);
      e.put("segment", segment);
      notifyListeners(partial ? "partial" : "result", e);
    }
    if (partial) return;
    segment++;
    if (stopping || System.currentTimeMillis() - startedAt >= MAX_MS || !begin()) end();
  }

  /** A recognizer that fails before it was ready is marked unreachable and the next one tried. */
  public void onSpeechError(SpeechRecognizer from, int error) {
    if (from != recognizer) return;
    if (!ready && !gotText && !stopping) {
      unreachable.add(key(candidates.get(attempt)));
      if (retry(error)) return;
    } else if (!stopping && (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
        && System.currentTimeMillis() - startedAt < MAX_MS && begin()) {
      // Silence between segments: keep listening.
      return;
    }
    JSObject e = new JSObject();
    e.put("code", error);
    notifyListeners("error", e);
    end();
  }

  private void end() {
    release();
    notifyListeners("end", new JSObject());
  }

  /** When the app pauses, drop the recognizer and tell the webview. */
  @Override
  public void handleOnPause() {
    // "end" is sent only when a recognizer was live, so pausing with no session sends nothing.
    if (recognizer != null) {
      release();
      notifyListeners("end", new JSObject());
    }
    super.handleOnPause();
  }
}
