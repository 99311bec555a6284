/*
 * Stand-in for a camera library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package pipeline;

import java.util.HashMap;
import java.util.Map;
public class MutableOptions {
    public final Map<Object, Object> values = new HashMap<>();
    public static MutableOptions create() { return new MutableOptions(); }
    public void put(Object key, Object value) { values.put(key, value); }
}
