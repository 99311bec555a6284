/*
 * Stand-in for a logging transport library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package logging;

public class LogRequest { public Object encoder; public final java.util.Map<String, Object> fields = new java.util.LinkedHashMap<>(); }
