/*
 * Stand-in for a camera library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package usecase;

public abstract class CameraUseCase {
    public Object camera;
    public String cameraId;
    public Object sessionConfig;
    public int resets;
    public Object getCamera() { return camera; }
    public String getCameraId() { return cameraId; }
    public void updateSessionConfig(Object config) { sessionConfig = config; }
    public void notifyReset() { resets++; }
}
