/*
 * Stand-in for a barcode-scanner plugin: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package encoding;

public class BarcodeRecord extends parcel.ParcelData {
    public final String value;
    public BarcodeRecord(String value) { this.value = value; }
}
