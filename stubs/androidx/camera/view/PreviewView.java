/*
 * Stand-in for a camera library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package androidx.camera.view;

import usecase.PreviewSurfaceRequest;
public class PreviewView {
    public final Implementation I = new Implementation();
    public static class Implementation {
        public PreviewSurfaceRequest request;
        public void d(PreviewSurfaceRequest request) { this.request = request; }
    }
}
