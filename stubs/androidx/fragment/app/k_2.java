/*
 * Stand-in for a fragment library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package androidx.fragment.app;

import android.view.ViewGroup;
public class k_2 {
    public final ViewGroup a;
    public k_2(ViewGroup container) { this.a = container; }
    public static void a(r1_2 operation) { operation.completed++; }
}
