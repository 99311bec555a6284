/*
 * Runs one camera control action later: action 0 reapplies the mode currently held in
 * controlState, and any other value refreshes the session configuration.
 */
package app.core;

public final class ActionRunnable implements Runnable {
    public final int action;
    public final CameraControlCore service;

    public ActionRunnable(CameraControlCore service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                service.applyMode(service.controlState.mode);
                return;
            default:
                service.updateSessionConfig();
        }
    }

}
