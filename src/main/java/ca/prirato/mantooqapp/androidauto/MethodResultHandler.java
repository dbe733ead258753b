package ca.prirato.mantooqapp.androidauto;

import functions.PerformanceHolder;

/** Forwards a method channel result to the channel callback selected by mode. */
public final class MethodResultHandler implements PerformanceHolder {
    public final int mode;
    public final PerformanceHolder handler;

    public MethodResultHandler(PerformanceHolder holder, int mode) {
        this.mode = mode;
        this.handler = holder;
    }

    @Override
    public final Object invoke(Object result) {
        // Mode 0 parses a list; every other mode casts the result to Boolean, which throws
        // ClassCastException for any other non-null type.
        switch (this.mode) {
            case 0:
                return FlutterEngineMethodChannel.parseListOrDefault(this.handler, result);
            default:
                return FlutterEngineMethodChannel.deliverPremiumResult(this.handler, (Boolean) result);
        }
    }
}
