/*
 * Packs two per-id loaders into one no-argument function: invoke passes the browser result, the
 * service and the media id to the static loader picked by mode.
 */
package ca.prirato.mantooqapp.androidauto;

import androidx.media.MediaBrowserServiceCompat;

import kotlin.jvm.functions.Function0;

/** Loads items for a media id into a browser result, chosen by mode. */
public final class ResultServiceKeyTask implements Function0<Object> {
    public final int mode;
    public final MediaBrowserServiceCompat.Result result;
    public final MantooqMediaBrowserService service;
    public final String mediaId;

    public ResultServiceKeyTask(MediaBrowserServiceCompat.Result result, MantooqMediaBrowserService service, String mediaId, int mode) {
        this.mode = mode;
        this.result = result;
        this.service = service;
        this.mediaId = mediaId;
    }

    @Override
    public final Object invoke() {
        // Mode 0 calls loadCategoryBooks and any other value loadBookChapters, both with the same
        // mediaId, so the caller must pair the mode with the matching kind of id.
        switch (this.mode) {
            case 0:
                return MantooqMediaBrowserService.loadCategoryBooks(this.result, this.service, this.mediaId);
            default:
                return MantooqMediaBrowserService.loadBookChapters(this.result, this.service, this.mediaId);
        }
    }
}
