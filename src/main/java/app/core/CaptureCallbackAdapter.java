/*
 * Collects completed capture results into the owner's results list, keeping only
 * TotalCaptureResult instances.
 */
package app.core;

import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import pipeline.CaptureListener;

public final class CaptureCallbackAdapter extends CaptureListener {
    public final ImageRequeueQueue owner;

    public CaptureCallbackAdapter(ImageRequeueQueue owner) {
        this.owner = owner;
    }

    @Override
    public final void onCaptureCompleted(CaptureResultHolder completed) {
        CaptureResult captureResult = (CaptureResult) completed.result;

        // Null and partial results are skipped; the instanceof test alone would also reject null.
        if (captureResult == null || !(captureResult instanceof TotalCaptureResult)) return;

        owner.results.add((TotalCaptureResult) captureResult);
    }
}
