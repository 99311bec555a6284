/*
 * Stand-in for a camera library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package cameracore;

import java.util.concurrent.atomic.AtomicBoolean;
import app.core.StreamStateObserver;
public class ObserverAdapter {
    public final AtomicBoolean active = new AtomicBoolean(true);
    public final StreamStateObserver observer;
    public ObserverAdapter(StreamStateObserver observer) { this.observer = observer; }
}
