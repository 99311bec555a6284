/*
 * Stand-in for a camera library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package preview;

import completer.ResultCompleter;
public class CompleterConsumer {
    public final int kind;
    public final ResultCompleter completer;
    public CompleterConsumer(int kind, ResultCompleter completer) { this.kind = kind; this.completer = completer; }
}
