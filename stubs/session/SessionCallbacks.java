/*
 * Stand-in for a camera library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package session;

import android.hardware.camera2.CameraCaptureSession;
import android.view.Surface;
public final class SessionCallbacks {
    public static void onSurfacePrepared(Object callback, CameraCaptureSession session, Surface surface) {
        if (callback instanceof CameraCaptureSession.StateCallback) ((CameraCaptureSession.StateCallback) callback).onSurfacePrepared(session, surface);
    }
}
