/*
 * Stand-in for a camera library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package pipeline;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
public class FrozenOptions {
    public final Map<Object, Object> values;
    private FrozenOptions(Map<Object, Object> values) { this.values = values; }
    public static FrozenOptions copyOf(MutableOptions o) { return new FrozenOptions(Collections.unmodifiableMap(new HashMap<>(o.values))); }
}
