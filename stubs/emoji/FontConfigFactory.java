/*
 * Stand-in for an emoji library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package emoji;

public final class FontConfigFactory {
    /** No font provider can be reached here, so no config is made. */
    public static androidx.emoji2.text.h_2 create(Object context) { return null; }
}
