/*
 * Stand-in for a barcode-scanner plugin: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package io.capawesome.capacitorjs.plugins.mlkit.barcodescanning;

import android.graphics.Point;
import com.getcapacitor.PluginCall;
import barcode.DetectedBarcode;
import scanning.ScanTask;
public class BarcodeScannerPlugin {
    public int scanned;
    public static void c(BarcodeScannerPlugin plugin, PluginCall call) { call.unavailable("Barcode scanning is not available."); }
    public static void d(BarcodeScannerPlugin plugin, ScanTask task, PluginCall call) { call.unavailable("Barcode scanning is not available."); }
    public void notifyBarcodeScannedListener(DetectedBarcode barcode, Point imageSize) { scanned++; }
    public void notifyBarcodesScannedListener(DetectedBarcode[] barcodes, Point imageSize) { scanned += 0; }
}
