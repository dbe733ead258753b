package core;

/** The app's common supertype of its function objects, whatever their arity. */
public interface ValueHolder extends kotlin.Function<Object> {
}
