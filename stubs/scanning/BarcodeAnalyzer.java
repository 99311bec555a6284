/*
 * Stand-in for a barcode-scanner plugin: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package scanning;

import java.util.HashMap;
public class BarcodeAnalyzer {
    public Object scanner;
    public Object plugin;
    public final HashMap counts = new HashMap();
}
