/*
 * Stand-in for a camera library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package logging;

public final class CameraLog {
    public static void error(String tag, String message) { android.util.Log.e(tag, message); }
    public static void debug(String tag, String message) { android.util.Log.d(tag, message); }
}
