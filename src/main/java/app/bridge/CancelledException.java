/*
 * IOException with the fixed message "cancelled", so it can pass through code that declares
 * IOException.
 */
package app.bridge;

import java.io.IOException;

/**
 * Raised when a transfer is stopped by the caller.
 */
public final class CancelledException extends IOException {
    public CancelledException() {
        super("cancelled");
    }
}
