/*
 * Stand-in for a futures library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package completer;

public class ResultCompleter {
    public Object value;
    public Exception error;
    public void complete(Object value) { this.value = value; }
    public void fail(Exception error) { this.error = error; }
}
