/*
 * Stand-in for a logging transport library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package json;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import encoding.LogRecord;
import org.json.JSONObject;
public class JsonEncoderContext {
    public final Writer writer;
    private final boolean ignoreNulls;
    private JSONObject json;
    public JsonEncoderContext(Writer writer, Map encoders, Map valueEncoders, Object fallback, boolean ignoreNulls) { this.writer = writer; this.ignoreNulls = ignoreNulls; }
    public void add(LogRecord record) {
        json = new JSONObject();
        for (Map.Entry<String, Object> e : record.request.fields.entrySet()) {
            if (e.getValue() == null && ignoreNulls) continue;
            try { json.put(e.getKey(), e.getValue() == null ? JSONObject.NULL : e.getValue()); } catch (org.json.JSONException ignored) { }
        }
    }
    public void finish() throws IOException { writer.write(json == null ? "{}" : json.toString()); }
}
