/*
 * Stand-in for a camera library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package options;

import pipeline.FrozenOptions;
public class RequestOptions {
    public final FrozenOptions options;
    public RequestOptions(FrozenOptions options) { this.options = options; }
    public static Object keyFor(Object key) { return "camera2.captureRequest.option." + key; }
}
