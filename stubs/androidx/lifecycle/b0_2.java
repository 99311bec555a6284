/*
 * Stand-in for a lifecycle library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package androidx.lifecycle;

import java.util.LinkedHashSet;
import java.util.Set;
public class b0_2 {
    public final Set<Object> sources = new LinkedHashSet<>();
    public void e(Object source) { sources.add(source); }
    public void h(Object source) { sources.remove(source); }
}
