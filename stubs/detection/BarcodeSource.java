/*
 * Stand-in for a barcode-scanner plugin: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package detection;

import parcel.ParcelData;
public class BarcodeSource {
    public final int kind;
    public final ParcelData data;
    public BarcodeSource(int kind, ParcelData data) { this.kind = kind; this.data = data; }
}
