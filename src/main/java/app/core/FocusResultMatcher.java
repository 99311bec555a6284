/*
 * Checks capture results against the autofocus mode and start time a focus request waits on, and
 * resolves the handler's pending completer on the first match.
 */
package app.core;

import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import completer.ResultCompleter;

public final class FocusResultMatcher implements ResultMatcher {
    public final FocusHandler owner;
    public final int afMode;
    public final long timestampNs;

    public FocusResultMatcher(FocusHandler owner, int afMode, long timestampNs) {
        this.owner = owner;
        this.afMode = afMode;
        this.timestampNs = timestampNs;
    }

    @Override
    public final boolean matches(TotalCaptureResult result) {
        // A result matches when its AF mode equals afMode and it comes after timestampNs. The
        // completer is completed with null and then cleared, so a later match still returns true
        // but completes nothing.
        if (result.get(CaptureResult.CONTROL_AF_MODE).intValue() == afMode
                && CameraControlCore.isResultAfter(result, timestampNs)) {
            ResultCompleter completer = owner.completer;
            if (completer != null) {
                completer.complete(null);
                owner.completer = null;
            }
            return true;
        }
        return false;
    }
}
