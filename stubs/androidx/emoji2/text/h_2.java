/*
 * Stand-in for an emoji library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package androidx.emoji2.text;

public class h_2 {
    public final s_2 a;
    public h_2(s_2 loader) { this.a = loader; }
}
