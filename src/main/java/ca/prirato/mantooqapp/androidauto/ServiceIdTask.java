/*
 * Packs two paged loaders into one no-argument function; mode is never passed in but fixed by
 * which constructor runs, so it is only ever 0 or 1.
 */
package ca.prirato.mantooqapp.androidauto;

import kotlin.jvm.functions.Function0;

/** Loads a page of items; the constructor used picks the request. */
public final class ServiceIdTask implements Function0<Object> {
    public final int mode;
    public final int position;
    public final MantooqMediaBrowserService service;

    /**
     * Position-first order sets mode 1, the recent-books page.
     */
    public ServiceIdTask(int position, MantooqMediaBrowserService service) {
        this.mode = 1;
        this.position = position;
        this.service = service;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return MantooqMediaBrowserService.loadCategoriesPage(this.position, this.service);
            default:
                return MantooqMediaBrowserService.loadRecentBooksPage(this.position, this.service);
        }
    }

    /**
     * Service-first order sets mode 0, the categories page; swapping the two arguments silently
     * changes which page loads.
     */
    public ServiceIdTask(MantooqMediaBrowserService service, int position) {
        this.mode = 0;
        this.service = service;
        this.position = position;
    }
}
