/*
 * Stand-in for a camera library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package usecase;

import android.util.Size;
public class ResetListener {
    public final int kind;
    public final Size resolution;
    public final String cameraId;
    public final Object config;
    public final CameraUseCase useCase;
    public ResetListener(int kind, CameraUseCase useCase, String cameraId, Object config, Size resolution) {
        this.kind = kind; this.useCase = useCase; this.cameraId = cameraId; this.config = config; this.resolution = resolution;
    }
}
