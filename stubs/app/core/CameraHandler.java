/*
 * Stand-in for a camera library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package app.core;

import java.util.HashSet;
import java.util.Set;
public class CameraHandler {
    public final AttachState attachState = new AttachState();
    public int configUpdates;
    public static final class AttachState {
        public final Set<String> inactive = new HashSet<>();
        public void setInactive(String id) { inactive.add(id); }
    }
    public void debugLog(String message, Throwable error) { android.util.Log.d("Camera", message, error); }
    public void updateCaptureSessionConfig() { configUpdates++; }
}
