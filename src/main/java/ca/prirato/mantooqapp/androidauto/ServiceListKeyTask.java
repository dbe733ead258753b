package ca.prirato.mantooqapp.androidauto;

import java.util.List;

import functions.NullaryFunction;

/** Passes loaded children for a parent id to the service; the constructor used picks the handler. */
public final class ServiceListKeyTask implements NullaryFunction {
    /**
     * Fixed by which constructor runs, never by a passed value.
     */
    public final int mode;
    public final MantooqMediaBrowserService service;
    public final List items;
    public final String parentId;

    /**
     * Service first stores the children; list first, in the other constructor, updates them
     * instead. The parent id goes to both.
     */
    public ServiceListKeyTask(MantooqMediaBrowserService mantooqMediaBrowserService, List list, String str) {
        this.mode = 0;
        this.service = mantooqMediaBrowserService;
        this.items = list;
        this.parentId = str;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                List items = this.items;
                String parentId = this.parentId;
                // storeChildren takes the parent id before the list.
                return MantooqMediaBrowserService.storeChildren(this.service, parentId, items);
            default:
                List items2 = this.items;
                return MantooqMediaBrowserService.updateChildren(this.service, this.parentId, items2);
        }
    }

    public ServiceListKeyTask(List list, MantooqMediaBrowserService mantooqMediaBrowserService, String str) {
        this.mode = 1;
        this.items = list;
        this.service = mantooqMediaBrowserService;
        this.parentId = str;
    }
}
