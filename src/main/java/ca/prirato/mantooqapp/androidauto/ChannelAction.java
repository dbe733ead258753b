package ca.prirato.mantooqapp.androidauto;

import functions.NullaryFunction;
import functions.PerformanceHolder;

/** Runs a paged channel request, chosen by mode. */
public final class ChannelAction implements NullaryFunction {
    public final int mode;
    public final FlutterEngineMethodChannel channel;
    public final PerformanceHolder callback;
    /**
     * Passed through as given; no range check here.
     */
    public final int index;

    public ChannelAction(FlutterEngineMethodChannel channel, PerformanceHolder holder, int index, int mode) {
        this.mode = mode;
        this.channel = channel;
        this.callback = holder;
        this.index = index;
    }

    @Override
    public final Object invoke() {
        // Mode 0 requests categories; any other value requests recent books. The index goes to
        // both requests unchanged.
        switch (this.mode) {
            case 0:
                return FlutterEngineMethodChannel.requestCategories(this.channel, this.callback, this.index);
            default:
                return FlutterEngineMethodChannel.requestRecentBooks(this.channel, this.callback, this.index);
        }
    }
}
