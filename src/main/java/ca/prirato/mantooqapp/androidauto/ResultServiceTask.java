/*
 * Packs two loaders that take no id into one no-argument function: invoke hands the browser result
 * and the service to loadRootItems for mode 0 and to loadCategories for every other mode.
 */
package ca.prirato.mantooqapp.androidauto;

import androidx.media.MediaBrowserServiceCompat;

import kotlin.jvm.functions.Function0;

/** Loads items for a browser result, chosen by mode. */
public final class ResultServiceTask implements Function0<Object> {
    public final int mode;
    public final MediaBrowserServiceCompat.Result result;
    public final MantooqMediaBrowserService service;

    public ResultServiceTask(MediaBrowserServiceCompat.Result result, MantooqMediaBrowserService service, int mode) {
        this.mode = mode;
        this.result = result;
        this.service = service;
    }

    @Override
    public final Object invoke() {
        // Neither loader takes an id, so the result and the service are the only state carried.
        switch (this.mode) {
            case 0:
                return MantooqMediaBrowserService.loadRootItems(this.result, this.service);
            default:
                return MantooqMediaBrowserService.loadCategories(this.result, this.service);
        }
    }
}
