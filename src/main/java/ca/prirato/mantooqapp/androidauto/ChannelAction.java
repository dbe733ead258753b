/*
 * Packs two paged channel requests into one no-argument function: invoke passes the channel,
 * callback and index to the static request helper picked by mode and returns that helper's result.
 */
package ca.prirato.mantooqapp.androidauto;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** Runs a paged channel request, chosen by mode. */
public final class ChannelAction implements Function0<Object> {
    public final int mode;
    public final FlutterEngineMethodChannel channel;
    public final Function1<Object, Object> callback;
    /**
     * Handed unchanged to whichever request runs, as its page index.
     */
    public final int index;

    public ChannelAction(FlutterEngineMethodChannel channel, Function1<Object, Object> callback, int index, int mode) {
        this.mode = mode;
        this.channel = channel;
        this.callback = callback;
        this.index = index;
    }

    @Override
    public final Object invoke() {
        // Mode 0 requests categories; every other value falls through to the recent-books request.
        switch (this.mode) {
            case 0:
                return FlutterEngineMethodChannel.requestCategories(this.channel, this.callback, this.index);
            default:
                return FlutterEngineMethodChannel.requestRecentBooks(this.channel, this.callback, this.index);
        }
    }
}
