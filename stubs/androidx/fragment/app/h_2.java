/*
 * Stand-in for a fragment library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package androidx.fragment.app;

public class h_2 extends g_2 { }
