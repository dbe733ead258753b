package ca.prirato.mantooqapp.androidauto;

import core.ValueHolder;
import functions.NullaryFunction;
import functions.PerformanceHolder;

/** Runs one of the channel's requests, chosen by mode. */
public final class ChannelTask implements NullaryFunction {
    public final int mode;
    public final FlutterEngineMethodChannel channel;
    public final Object argument;
    /**
     * Typed loosely: modes 0 and 1 cast it to PerformanceHolder, other modes to NullaryFunction.
     */
    public final ValueHolder callback;

    public ChannelTask(FlutterEngineMethodChannel channel, Object argument, ValueHolder holder, int mode) {
        this.mode = mode;
        this.channel = channel;
        this.argument = argument;
        this.callback = holder;
    }

    @Override
    public final Object invoke() {
        // Argument and callback must match the mode or the casts throw ClassCastException. Modes 0
        // and 1 take a String id; any other mode takes start and timeout actions.
        switch (this.mode) {
            case 0:
                String bookGuid = (String) this.argument;
                return FlutterEngineMethodChannel.requestBookChapters(this.channel, bookGuid, (PerformanceHolder) this.callback);
            case 1:
                String bookId = (String) this.argument;
                return FlutterEngineMethodChannel.requestBookDetails(this.channel, bookId, (PerformanceHolder) this.callback);
            default:
                NullaryFunction startAction = (NullaryFunction) this.argument;
                NullaryFunction timeoutAction = (NullaryFunction) this.callback;
                return FlutterEngineMethodChannel.requestFlutterHandlersReady(this.channel, startAction, timeoutAction);
        }
    }
}
