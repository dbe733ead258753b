/*
 * Packs three channel requests into one no-argument function whose loosely typed argument and
 * callback slots are cast to what the chosen request needs. The casts happen only when invoke
 * runs, so a mismatch between mode and stored values surfaces then as a ClassCastException, not at
 * construction.
 */
package ca.prirato.mantooqapp.androidauto;

import kotlin.Function;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** Runs one of the channel's requests, chosen by mode. */
public final class ChannelTask implements Function0<Object> {
    public final int mode;
    public final FlutterEngineMethodChannel channel;
    /**
     * A string id for modes 0 and 1, a no-argument function for any other mode.
     */
    public final Object argument;
    /**
     * Typed loosely: modes 0 and 1 cast it to a one-argument function, other modes to a function of
     * no argument.
     */
    public final Function<Object> callback;

    public ChannelTask(FlutterEngineMethodChannel channel, Object argument, Function<Object> callback, int mode) {
        this.mode = mode;
        this.channel = channel;
        this.argument = argument;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                String bookGuid = (String) this.argument;
                return FlutterEngineMethodChannel.requestBookChapters(this.channel, bookGuid, (Function1<Object, Object>) this.callback);
            case 1:
                String bookId = (String) this.argument;
                return FlutterEngineMethodChannel.requestBookDetails(this.channel, bookId, (Function1<Object, Object>) this.callback);
            default:
                // The default mode reuses both slots for no-argument actions, handed to the
                // readiness request in argument-then-callback order.
                Function0<Object> startAction = (Function0<Object>) this.argument;
                Function0<Object> timeoutAction = (Function0<Object>) this.callback;
                return FlutterEngineMethodChannel.requestFlutterHandlersReady(this.channel, startAction, timeoutAction);
        }
    }
}
