/*
 * Stand-in for a camera library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package app.core;

import java.util.HashSet;
public class SessionResultCallback {
    public final Object resultListeners = new HashSet();
}
