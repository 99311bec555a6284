/*
 * Stand-in for an emoji library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package loading;

public abstract class LoaderCallback {
    public abstract void onFailed(Throwable error);
}
