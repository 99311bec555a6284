/*
 * Stand-in for an Android compatibility library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package compat;

import android.os.Handler;
import android.os.Looper;
public final class AsyncHandlers {
    public static Handler createAsync(Looper looper) { return Handler.createAsync(looper); }
}
