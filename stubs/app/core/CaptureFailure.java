/*
 * Stand-in for a camera library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package app.core;

public class CaptureFailure { }
