/*
 * Stand-in for a camera library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package usecase;

import android.util.Size;
import android.view.Surface;
import java.util.concurrent.Executor;
import preview.CompleterConsumer;
public class PreviewSurfaceRequest {
    public final Size resolution;
    public Surface surface;
    public PreviewSurfaceRequest(Size resolution) { this.resolution = resolution; }
    public void provideSurface(Surface surface, Executor executor, CompleterConsumer consumer) { this.surface = surface; }
}
