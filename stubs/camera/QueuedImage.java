/*
 * Stand-in for a camera library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package camera;

import android.media.Image;
public class QueuedImage implements AutoCloseable {
    public final Image image;
    public final ImageDetails details;
    public QueuedImage(Image image, ImageDetails details) { this.image = image; this.details = details; }
    public Image getImage() { return image; }
    public ImageDetails getDetails() { return details; }
    public void close() { if (image != null) image.close(); }
}
