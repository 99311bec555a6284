/*
 * Stand-in for a camera library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package preview;

import android.util.Size;
import usecase.PreviewSurfaceRequest;
public class SurfaceRequestCallback {
    public final SurfaceViewController owner;
    public PreviewSurfaceRequest surfaceRequest;
    public Size targetSize;
    public boolean surfaceProvided;
    public SurfaceRequestCallback(SurfaceViewController owner) { this.owner = owner; }
    public void cancelPreviousRequest() { surfaceRequest = null; }
    public boolean tryToComplete() { return false; }
}
