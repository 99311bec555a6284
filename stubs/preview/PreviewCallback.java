/*
 * Stand-in for a camera library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package preview;

import java.util.ArrayList;
import app.core.StreamStateObserver;
import cameracore.CameraInfo;
public class PreviewCallback {
    public final StreamStateObserver observer;
    public final CameraInfo cameraInfo;
    public final ArrayList list;
    public int notInUse;
    public PreviewCallback(StreamStateObserver observer, CameraInfo cameraInfo, ArrayList list) { this.observer = observer; this.cameraInfo = cameraInfo; this.list = list; }
    public void onSurfaceNotInUse() { notInUse++; }
}
