/*
 * Stand-in for a camera library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package cameracore;

import app.core.CaptureFailure;
import shared.MergedCallback;
public abstract class CaptureCallback {
    public void onCaptureCompleted(MergedCallback result) { }
    public void onCaptureFailed(CaptureFailure failure) { }
}
