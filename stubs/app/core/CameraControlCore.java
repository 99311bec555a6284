/*
 * Stand-in for a camera library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package app.core;

import java.util.List;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
public class CameraControlCore {
    public final CallbackSet captureListeners = new CallbackSet(null, null);
    public final ControlState controlState = new ControlState();
    public final ImageRequeueQueue imageQueue = new ImageRequeueQueue();
    public long sessionUpdates;
    public int appliedMode;
    public List submitted;
    public static final class ControlState { public int mode; }
    public long updateSessionConfig() { return ++sessionUpdates; }
    public void applyMode(int mode) { appliedMode = mode; }
    public void submitCaptureRequests(List requests) { submitted = requests; }
    public static boolean isResultAfter(TotalCaptureResult result, long timestampNs) {
        Long ts = result.get(CaptureResult.SENSOR_TIMESTAMP);
        return ts != null && ts > timestampNs;
    }
}
