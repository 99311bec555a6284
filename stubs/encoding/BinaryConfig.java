/*
 * Stand-in for a logging transport library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package encoding;

import java.util.HashMap;
import java.util.Map;
public class BinaryConfig { public final Map encoders = new HashMap(); public final Map valueEncoders = new HashMap(); public Object fallback; }
