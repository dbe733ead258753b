/*
 * Wraps two result handlers in one function: invoke passes the stored handler and the incoming
 * result to the static channel helper picked by mode.
 */
package ca.prirato.mantooqapp.androidauto;

import kotlin.jvm.functions.Function1;

/** Forwards a method channel result to the channel callback selected by mode. */
public final class MethodResultHandler implements Function1<Object, Object> {
    public final int mode;
    public final Function1<Object, Object> handler;

    public MethodResultHandler(Function1<Object, Object> handler, int mode) {
        this.mode = mode;
        this.handler = handler;
    }

    @Override
    public final Object invoke(Object result) {
        switch (this.mode) {
            case 0:
                return FlutterEngineMethodChannel.parseListOrDefault(this.handler, result);
            default:
                // The Boolean cast throws ClassCastException for any non-Boolean result, while a
                // null result passes through as null.
                return FlutterEngineMethodChannel.deliverPremiumResult(this.handler, (Boolean) result);
        }
    }
}
