/*
 * Stand-in for a camera library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package app.core;

import java.util.concurrent.Executor;
public class ZoomHandler {
    public boolean active;
    public Object zoomState = new ZoomStateHolder();
    public Object zoomRequester;
    public Object control;
    public Object executor;
    public Object posted;
    public void postZoomState(Object state) { posted = state; }
}
