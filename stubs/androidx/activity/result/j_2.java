/*
 * Stand-in for a font callback: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package androidx.activity.result;

import android.graphics.Typeface;
public class j_2 {
    public Typeface typeface;
    public void c(Typeface typeface) { this.typeface = typeface; }
}
