/*
 * Stand-in for a camera library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package usecase;

import android.util.Size;
import cameracore.PreviewConfig;
public class PreviewUseCase extends CameraUseCase {
    public SessionConfigBuilder createPipeline(String cameraId, PreviewConfig config, Size resolution) { return new SessionConfigBuilder(); }
}
