/*
 * Stand-in for a fragment library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package androidx.fragment.app;

import android.graphics.Rect;
import android.view.View;
public class m1 {
    public static void b(View view, Rect rect) { view.getGlobalVisibleRect(rect); }
}
