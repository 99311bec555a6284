/*
 * Stand-in for a logging transport library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package upload;

import transport.TransportKey;
public class RetryScheduler {
    public int lastAttempt;
    public void schedule(TransportKey key, int attempt, boolean force) { lastAttempt = attempt; }
}
