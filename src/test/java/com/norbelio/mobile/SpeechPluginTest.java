/*
 * Tests the Speech plugin against Robolectric's shadow speech recognizer: the test fires
 * recognizer callbacks by hand and checks the events the plugin passes to its listeners. A
 * recognition service is registered before each test, so the package manager resolves one. The
 * first test walks through start, a result, stop, a retry after an early failure, an error after
 * ready, and cancel. The second checks that a denied microphone permission rejects start with code
 * PERMISSION_DENIED.
 */
package com.norbelio.mobile;

import static com.norbelio.mobile.WebLayer.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class SpeechPluginTest {

    @Before
    public void recognitionService() {
        // Registered with an intent filter for the RecognitionService interface, so a query for
        // recognition services finds this component.
        ComponentName service = new ComponentName("org.example.voice", "org.example.voice.Recognizer");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).addServiceIfNotPresent(service);
        shadowOf(pm).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    /**
     * Builds the Bundle a recognizer hands to onResults, with a one-item transcript list under
     * RESULTS_RECOGNITION.
     */
    private static Bundle said(String text) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return results;
    }

    /**
     * A start can create a new recognizer, so callbacks must go to the latest one, not to one held
     * from earlier.
     */
    private static ShadowSpeechRecognizer latest() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void startResultStopAndErrors() throws Exception {
        // RECORD_AUDIO is granted up front so start needs no permission request.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        WebLayer web = new WebLayer(MainActivityTest.start());
        assertTrue(web.call("Speech", "available", data()).getBoolean("available"));
        // The listeners are added before start so no event is missed; each returned id collects
        // that event's deliveries in order.
        String results = web.listen("Speech", "result");
        String errors = web.listen("Speech", "error");
        String ends = web.listen("Speech", "end");

        assertTrue(web.call("Speech", "start", data("lang", "de-DE")).getBoolean("success"));
        // The lang option reaches the recognizer as EXTRA_LANGUAGE on its intent.
        assertEquals("de-DE", latest().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        latest().triggerOnReadyForSpeech(new Bundle());
        latest().triggerOnResults(said("guten tag"));
        assertEquals("guten tag", web.await(results, 1).get(0).getString("text"));
        web.call("Speech", "stop", data());
        // After stop the recognizer still delivers a final, empty result, and the plugin is
        // expected to follow it with an end event.
        latest().triggerOnResults(said(""));
        web.await(ends, 1);

        // A recognizer that fails before it is ready hands over to the next one.
        web.call("Speech", "start", data());
        // The first recognizer is kept so the check below can show that the error replaced it with
        // a new instance.
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        latest().triggerOnError(SpeechRecognizer.ERROR_SERVER_DISCONNECTED);
        assertNotSame(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        latest().triggerOnReadyForSpeech(new Bundle());
        // Once ready has fired, an error is not retried but passed to listeners with its code.
        latest().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertEquals(SpeechRecognizer.ERROR_NETWORK, web.await(errors, 1).get(0).getInt("code"));
        // The count includes the earlier end, so the error ends this session as well.
        web.await(ends, 2);

        web.call("Speech", "start", data());
        web.call("Speech", "cancel", data());
        // Cancel must destroy the recognizer, not merely stop it.
        assertTrue(latest().isDestroyed());
    }

    @Test
    public void startWithoutMicrophonePermissionIsRefused() throws Exception {
        MainActivity activity = MainActivityTest.start();
        WebLayer web = new WebLayer(activity);
        // Uses send, not call, because the answer only arrives after the permission result is fed
        // back.
        String id = web.send("Speech", "start", data());
        while (shadowOf(activity).getLastRequestedPermission() == null) org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // The denial reuses the request code of the pending request, so the bridge routes it back
        // to the waiting start call.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("PERMISSION_DENIED", web.await(id, 1).get(0).getString("code"));
    }
}
