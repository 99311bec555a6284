/*
 * Stand-in for a lifecycle library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package observable;

public class LiveDataHolder { public Object liveData = new androidx.lifecycle.b0_2(); }
