/*
 * Stand-in for a camera library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package pipeline;

public class CaptureSpec {
    public final int templateType;
    public CaptureSpec(int templateType) { this.templateType = templateType; }
}
