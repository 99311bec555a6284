/*
 * Stand-in for a camera library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package preview;

import android.view.SurfaceView;
public class SurfaceViewController {
    public final SurfaceView surfaceView;
    public final SurfaceRequestCallback surfaceCallback = new SurfaceRequestCallback(this);
    public SurfaceViewController(SurfaceView surfaceView) { this.surfaceView = surfaceView; }
}
