/*
 * Static wrappers, each making one platform call: they create builders for tracing config,
 * biometric prompts and precomputed-text params, and build those params.
 */
package app.bridge;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.text.PrecomputedText;
import android.text.TextPaint;
import android.webkit.TracingConfig;

/** Version-gated helpers for platform APIs. */
public abstract class ApiHelper {

    public static void initTracing() {
        // The builder is created and then dropped, so no tracing setting is applied.
        new TracingConfig.Builder();
    }

    public static BiometricPrompt.Builder newBiometricBuilder(Context context) {
        return new BiometricPrompt.Builder(context);
    }

    public static PrecomputedText.Params.Builder newTextParamsBuilder(TextPaint paint) {
        return new PrecomputedText.Params.Builder(paint);
    }

    public static void noop() {
    }

    public static void buildParams(PrecomputedText.Params.Builder builder) {
        // The built Params object is discarded, and callers get nothing back.
        builder.build();
    }
}
