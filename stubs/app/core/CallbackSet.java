/*
 * Stand-in for a camera library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package app.core;

import java.util.HashMap;
import java.util.HashSet;
import completer.ResultCompleter;
public final class CallbackSet {
    public final Object listeners = new HashSet();
    public final Object executors = new HashMap();
    public final StillCaptureRunner runner;
    public final ResultCompleter completer;
    public CallbackSet(StillCaptureRunner runner, ResultCompleter completer) { this.runner = runner; this.completer = completer; }
}
