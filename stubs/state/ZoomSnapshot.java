/*
 * Stand-in for a camera library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package state;

import app.core.ZoomStateHolder;
public class ZoomSnapshot {
    public final float ratio;
    public ZoomSnapshot(float ratio) { this.ratio = ratio; }
    public static ZoomSnapshot of(ZoomStateHolder holder) { return new ZoomSnapshot(holder.ratio); }
}
