/*
 * Stand-in for a camera library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package pipeline;

import java.util.ArrayList;
import java.util.List;
import app.core.CallbackSet;
import app.core.CaptureResultHolder;
import options.RequestOptions;
public class CaptureSpecBuilder {
    public int templateType;
    public CaptureResultHolder imageResult;
    public final List<RequestOptions> options = new ArrayList<>();
    public final List<CallbackSet> callbacks = new ArrayList<>();
    public static CaptureSpecBuilder from(CaptureSpec spec) { CaptureSpecBuilder b = new CaptureSpecBuilder(); b.templateType = spec.templateType; return b; }
    public void addOptions(RequestOptions o) { options.add(o); }
    public void addCallback(CallbackSet c) { callbacks.add(c); }
    public CaptureSpecBuilder build() { return this; }
}
