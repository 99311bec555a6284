/*
 * Single-call helpers around platform APIs. They cover a biometric builder option, the Downloads
 * collection URI, WindowInsets builders and setters, and starting a foreground service with a
 * notification.
 */
package app.bridge;

import android.app.Notification;
import android.graphics.Insets;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.WindowInsets;

import com.norbelio.mobile.KeepAliveService;

/** Version-gated helpers for platform APIs. */
public abstract class WindowInsetsHelper {

    /**
     * Returns the same builder, so calls can be chained.
     */
    public static BiometricPrompt.Builder disableConfirmation(BiometricPrompt.Builder b) {
        b.setConfirmationRequired(false);
        return b;
    }

    public static Uri downloadsUri() {
        Uri contentUri;
        // "external_primary" selects the Downloads collection on the primary external storage
        // volume.
        contentUri = MediaStore.Downloads.getContentUri("external_primary");
        return contentUri;
    }

    public static WindowInsets.Builder newInsetsBuilder() {
        WindowInsets.Builder Builder;
        Builder = new WindowInsets.Builder();
        return Builder;
    }

    /**
     * Starts from the given insets' values, unlike the empty builder above.
     */
    public static WindowInsets.Builder newInsetsBuilderFrom(WindowInsets insets) {
        WindowInsets.Builder Builder;
        Builder = new WindowInsets.Builder(insets);
        return Builder;
    }

    public static void setSystemInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemWindowInsets(insets);
    }

    public static void startForegroundNotification(KeepAliveService carousel, Notification notice) {
        // 7430 is the notification id passed to startForeground, and the third argument is the
        // foreground-service type flag.
        carousel.startForeground(7430, notice, 1073741824);
    }

    public static void setStableInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setStableInsets(insets);
    }
}
