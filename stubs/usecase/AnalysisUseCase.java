/*
 * Stand-in for a camera library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package usecase;

import android.util.Size;
import cameracore.AnalysisConfig;
import cameracore.ManagedSurface;
public class AnalysisUseCase extends CameraUseCase {
    public ManagedSurface surface;
    public final Analyzer analyzer = new Analyzer();
    public static final class Analyzer { public void clearCache() { } }
    public SessionConfigBuilder createPipeline(String cameraId, AnalysisConfig config, Size resolution) { return new SessionConfigBuilder(); }
}
