/*
 * Packs two list callbacks into one function: invoke receives a loaded result and passes the
 * service, the parent id and the result, cast to List, to the static handler picked by mode.
 */
package ca.prirato.mantooqapp.androidauto;

import java.util.List;

import kotlin.jvm.functions.Function1;

/** Receives a loaded list for a parent id, chosen by mode. */
public final class ServiceListHandler implements Function1<Object, Object> {
    public final int mode;
    public final MantooqMediaBrowserService service;
    public final String parentId;

    public ServiceListHandler(MantooqMediaBrowserService service, String parentId, int mode) {
        this.mode = mode;
        this.service = service;
        this.parentId = parentId;
    }

    @Override
    public final Object invoke(Object result) {
        // Both branches cast to a raw List, so a non-list result throws ClassCastException and
        // null passes through unchanged.
        switch (this.mode) {
            case 0:
                return MantooqMediaBrowserService.onBooksLoaded(this.service, this.parentId, (List) result);
            default:
                return MantooqMediaBrowserService.onChaptersLoaded(this.service, this.parentId, (List) result);
        }
    }
}
