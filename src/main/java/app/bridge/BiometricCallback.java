/*
 * Answers a PluginCall once from a BiometricPrompt: any error answers "cancelled" and a successful
 * authentication answers "ok".
 */
package app.bridge;

import android.hardware.biometrics.BiometricPrompt;

import com.getcapacitor.PluginCall;
import com.norbelio.mobile.DeviceUnlockPlugin;

/** Converts a BiometricPrompt result into an unlock value. */
public final class BiometricCallback extends BiometricPrompt.AuthenticationCallback {
    public final PluginCall call;
    public boolean handled = false;

    public BiometricCallback(PluginCall call) {
        this.call = call;
    }

    @Override
    public final void onAuthenticationError(int code, CharSequence text) {
        // handled lets only the first of these two callbacks answer; for example, an error that
        // arrives after a success is ignored. Every error code and message leads to the same
        // answer.
        if (handled) return;
        handled = true;
        DeviceUnlockPlugin.answerResult(call, "cancelled");
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        if (handled) return;
        handled = true;
        DeviceUnlockPlugin.answerResult(call, "ok");
    }
}
