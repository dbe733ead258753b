package functions;

import core.ValueHolder;
import kotlin.jvm.functions.Function1;

/** A function of one value; usable wherever Kotlin takes a one-argument function. */
public interface PerformanceHolder extends ValueHolder, Function1<Object, Object> {
    @Override
    Object invoke(Object value);
}
