/*
 * Packs four ways of delivering a list into one no-argument function: invoke hands the stored
 * browser result and item list to the static send helper picked by mode and returns what that
 * helper returns.
 */
package ca.prirato.mantooqapp.androidauto;

import androidx.media.MediaBrowserServiceCompat;

import java.util.List;

import kotlin.jvm.functions.Function0;

/** Delivers a list of items to a browser result, chosen by mode. */
public final class ResultListTask implements Function0<Object> {
    public final int mode;
    public final MediaBrowserServiceCompat.Result result;
    public final List items;

    public ResultListTask(MediaBrowserServiceCompat.Result result, List items, int mode) {
        this.mode = mode;
        this.result = result;
        this.items = items;
    }

    @Override
    public final Object invoke() {
        // Modes 0 to 2 pick sendItems, sendCategoryItems and sendBookItems; any other value,
        // negatives included, goes to sendSearchItems.
        switch (this.mode) {
            case 0:
                return MantooqMediaBrowserService.sendItems(this.result, this.items);
            case 1:
                return MantooqMediaBrowserService.sendCategoryItems(this.result, this.items);
            case 2:
                return MantooqMediaBrowserService.sendBookItems(this.result, this.items);
            default:
                return MantooqMediaBrowserService.sendSearchItems(this.result, this.items);
        }
    }
}
