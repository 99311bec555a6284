/*
 * Stand-in for a camera library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package app.core;

import android.media.ImageWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
public class ImageRequeueQueue {
    public final Queue images = new ArrayDeque();
    public ImageWriter writer;
    public final List results = new ArrayList();
}
