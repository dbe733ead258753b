/*
 * Packs five service calls into one no-argument function: invoke passes the stored service to the
 * static helper picked by mode and returns that helper's result.
 */
package ca.prirato.mantooqapp.androidauto;

import kotlin.jvm.functions.Function0;

/** Runs one of the service's actions, chosen by mode. */
public final class ServiceTask implements Function0<Object> {
    public final int mode;
    public final MantooqMediaBrowserService service;

    public ServiceTask(MantooqMediaBrowserService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final Object invoke() {
        // Modes 0 to 3 map to start, ready, timeout and root-changed; every other value, negatives
        // included, calls stopEngine.
        switch (this.mode) {
            case 0:
                return MantooqMediaBrowserService.startEngine(this.service);
            case 1:
                return MantooqMediaBrowserService.onEngineReady(this.service);
            case 2:
                return MantooqMediaBrowserService.onEngineTimeout(this.service);
            case 3:
                return MantooqMediaBrowserService.notifyRootChanged(this.service);
            default:
                return MantooqMediaBrowserService.stopEngine(this.service);
        }
    }
}
