/*
 * Stand-in for a camera library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package usecase;

import android.util.Size;
import cameracore.CaptureConfig;
public class CaptureUseCase extends CameraUseCase {
    public SessionConfigBuilder sessionConfigBuilder;
    public void clearPipeline() { sessionConfigBuilder = null; }
    public SessionConfigBuilder createPipeline(String cameraId, CaptureConfig config, Size resolution) { return new SessionConfigBuilder(); }
}
