/*
 * Stand-in for a camera library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package app.core;

import quirks.AeModeQuirk;
public class StillCaptureRunner {
    public CameraControlCore control = new CameraControlCore();
    public int mode;
    public boolean keepTemplate;
    public AeModeQuirk aeQuirk = new AeModeQuirk();
}
