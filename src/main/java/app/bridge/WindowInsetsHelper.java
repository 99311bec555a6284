/*
 * Single-call helpers around platform APIs. They cover a biometric builder option, the Downloads
 * collection URI, WindowInsets builders and setters, and starting a foreground service with a
 * notification.
 */
package app.bridge;

import android.app.Notification;
import android.content.pm.ServiceInfo;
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
        // Selects the Downloads collection on the primary external storage volume.
        return MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
    }

    public static WindowInsets.Builder newInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    /**
     * Starts from the given insets' values, unlike the empty builder above.
     */
    public static WindowInsets.Builder newInsetsBuilderFrom(WindowInsets insets) {
        return new WindowInsets.Builder(insets);
    }

    public static void setSystemInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemWindowInsets(insets);
    }

    public static void startForegroundNotification(KeepAliveService service, Notification notice) {
        service.startForeground(KeepAliveService.NOTIFICATION_ID, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }

    public static void setStableInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setStableInsets(insets);
    }
}
