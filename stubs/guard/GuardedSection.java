/*
 * Stand-in for a logging transport library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package guard;

public interface GuardedSection { Object execute(); }
