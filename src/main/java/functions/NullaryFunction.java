package functions;

import core.ValueHolder;
import kotlin.jvm.functions.Function0;

/** A function of no value; usable wherever Kotlin takes a function without arguments. */
public interface NullaryFunction extends ValueHolder, Function0<Object> {
    @Override
    Object invoke();
}
