/*
 * Adapts two service scheduling helpers to Runnable, so the stored action can be handed wherever a
 * Runnable is required; run passes the service and the action to the helper picked by mode, and
 * any value that helper returns is dropped.
 */
package ca.prirato.mantooqapp.androidauto;

import kotlin.jvm.functions.Function0;

/** Hands an action to the service, chosen by mode. */
public final class ServiceRunnable implements Runnable {
    public final int mode;
    public final MantooqMediaBrowserService service;
    public final Function0<Object> action;

    public ServiceRunnable(MantooqMediaBrowserService service, Function0<Object> action, int mode) {
        this.mode = mode;
        this.service = service;
        this.action = action;
    }

    @Override
    public final void run() {
        // Mode 0 uses runWhenEngineReady; any other value uses runOnMainThread.
        switch (this.mode) {
            case 0:
                MantooqMediaBrowserService.runWhenEngineReady(this.service, this.action);
                return;
            default:
                MantooqMediaBrowserService.runOnMainThread(this.service, this.action);
                return;
        }
    }
}
