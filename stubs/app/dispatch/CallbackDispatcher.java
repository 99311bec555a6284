/*
 * Stand-in for a camera library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package app.dispatch;

import java.util.ArrayList;
import app.core.StreamStateObserver;
import cameracore.CameraInfo;
public class CallbackDispatcher {
    public final StreamStateObserver observer;
    public final ArrayList list;
    public final CameraInfo cameraInfo;
    public final int kind;
    public CallbackDispatcher(StreamStateObserver observer, ArrayList list, CameraInfo cameraInfo, int kind) {
        this.observer = observer; this.list = list; this.cameraInfo = cameraInfo; this.kind = kind;
    }
}
