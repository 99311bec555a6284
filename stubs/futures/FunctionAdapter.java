/*
 * Stand-in for a futures library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package futures;

public class FunctionAdapter {
    public final Object function;
    public FunctionAdapter(Object function) { this.function = function; }
}
