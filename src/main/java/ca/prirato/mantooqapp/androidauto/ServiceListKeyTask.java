/*
 * Packs two child-list handlers into one no-argument function; the mode is fixed by constructor
 * parameter order rather than passed in, so it is only ever 0 or 1.
 */
package ca.prirato.mantooqapp.androidauto;

import java.util.List;

import kotlin.jvm.functions.Function0;

/** Passes loaded children for a parent id to the service; the constructor used picks the handler. */
public final class ServiceListKeyTask implements Function0<Object> {
    public final int mode;
    public final MantooqMediaBrowserService service;
    public final List items;
    public final String parentId;

    /**
     * Service-first order selects storeChildren.
     */
    public ServiceListKeyTask(MantooqMediaBrowserService service, List items, String parentId) {
        this.mode = 0;
        this.service = service;
        this.items = items;
        this.parentId = parentId;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                // Both helpers take the parent id before the items, whatever order the constructor
                // used.
                return MantooqMediaBrowserService.storeChildren(this.service, this.parentId, this.items);
            default:
                return MantooqMediaBrowserService.updateChildren(this.service, this.parentId, this.items);
        }
    }

    /**
     * List-first order selects updateChildren; the two constructors differ only in parameter
     * order.
     */
    public ServiceListKeyTask(List items, MantooqMediaBrowserService service, String parentId) {
        this.mode = 1;
        this.items = items;
        this.service = service;
        this.parentId = parentId;
    }
}
