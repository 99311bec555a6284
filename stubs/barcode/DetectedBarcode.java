/*
 * Stand-in for a barcode-scanner plugin: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package barcode;

import detection.BarcodeSource;
public class DetectedBarcode {
    public final Object source;
    public DetectedBarcode(BarcodeSource source) { this.source = source; }
}
