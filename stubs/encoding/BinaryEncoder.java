/*
 * Stand-in for a logging transport library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package encoding;

import java.nio.charset.StandardCharsets;
import java.util.Map;
public class BinaryEncoder {
    public BinaryEncoder(Map encoders, Map valueEncoders, Object fallback) { }
    public byte[] encode(LogRecord record) { return String.valueOf(record.request.fields).getBytes(StandardCharsets.UTF_8); }
}
