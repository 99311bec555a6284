/*
 * Asks the operating system to confirm the device owner and answers the web layer with a result
 * string. confirm first checks that a secure lock exists, then shows a biometric-or-credential
 * prompt on Android 11 and later, or launches the confirm-credential screen on older versions,
 * whose outcome returns through the confirmed activity callback.
 */
package com.norbelio.mobile;

import static android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG;
import static android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL;

import app.bridge.ApiHelper;
import app.bridge.WindowInsetsHelper;
import app.bridge.BiometricCallback;

import android.app.Activity;
import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * "Prove you're the one holding the phone", asked by the OS.
 *
 * On Android 11 and later this is a system biometric prompt; below that it
 * is the system's confirm-credential screen. If the device has no lock to
 * ask with, the answer is "no-lock".
 */
@CapacitorPlugin(name = "DeviceUnlock")
public class DeviceUnlockPlugin extends Plugin {

    /**
     * The outcomes handled in this file resolve rather than reject, carrying only a result string.
     */
    private static void answer(PluginCall call, String result) {
        JSObject ret = new JSObject();
        ret.put("result", result);
        call.resolve(ret);
    }

    public static void answerResult(PluginCall call, String result) { answer(call, result); }

    @PluginMethod
    public void confirm(PluginCall call) {
        // Title defaults to Norbelio and subtitle to empty when not passed.
        String title = call.getString("title", "Norbelio");
        String subtitle = call.getString("subtitle", "");

        Activity activity = getActivity();
        android.app.KeyguardManager km =
                (android.app.KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);

        // Is there anything here that COULD answer?
        if (km == null || !km.isDeviceSecure()) {
            answer(call, "no-lock");
            return;
        }

        // Android 11 and later use the biometric prompt; older versions
        // fall back to the screen lock confirmation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The prompt is built and shown on the UI thread; the call is answered later by
            // BiometricCallback, or with unavailable if building fails.
            activity.runOnUiThread(() -> {
                // Either a strong biometric or the screen lock credential may satisfy the prompt.
                doConfirm(activity, title, subtitle, BIOMETRIC_STRONG | DEVICE_CREDENTIAL, call);
            });
            return;
        }

        @SuppressWarnings("deprecation")
        android.content.Intent intent = km.createConfirmDeviceCredentialIntent(title, subtitle);
        // A null intent means there is nothing to confirm with, so it gets the same answer as a
        // device without a lock.
        if (intent == null) {
            answer(call, "no-lock");
            return;
        }
        // The string names the method annotated with ActivityCallback that receives the outcome.
        startActivityForResult(call, intent, "confirmed");
    }

    private void doConfirm(Activity activity, String title, String subtitle, int authenticators,
                           PluginCall call) {
        try {
            ApiHelper.noop();
            BiometricPrompt prompt = WindowInsetsHelper.disableConfirmation(ApiHelper.newBiometricBuilder(activity)
                    .setTitle(title)
                    .setSubtitle(subtitle)
                    .setAllowedAuthenticators(authenticators))
                    .build();
            // A fresh CancellationSignal is passed and not kept, so nothing here can cancel the
            // prompt later.
            prompt.authenticate(new android.os.CancellationSignal(), activity.getMainExecutor(), new BiometricCallback(call));
        } catch (RuntimeException e) {
            // The prompt could not be shown.
            answer(call, "unavailable");
        }
    }

    @ActivityCallback
    private void confirmed(PluginCall call, ActivityResult result) {
        // With no call to answer, the result is dropped.
        if (call == null) return;
        // RESULT_OK means they proved it. Anything else is a no.
        answer(call, result.getResultCode() == Activity.RESULT_OK ? "ok" : "cancelled");
    }
}
