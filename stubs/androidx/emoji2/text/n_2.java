/*
 * Stand-in for an emoji library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package androidx.emoji2.text;

public class n_2 {
    public final Object a;
    public n_2(Object context) { this.a = context; }
}
