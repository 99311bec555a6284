/*
 * Stand-in for a logging transport library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package encoding;

import logging.LogRequest;
public class LogRecord {
    public final LogRequest request;
    public LogRecord(LogRequest request) { this.request = request; }
}
