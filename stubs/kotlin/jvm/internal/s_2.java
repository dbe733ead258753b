package kotlin.jvm.internal;

/**
 * Stand-in for an obfuscated Kotlin runtime class that no published build has: a shared Boolean
 * flag that lambdas capture and set (like Ref.BooleanRef).
 */
public final class s_2 implements java.io.Serializable {
    public boolean element;
}
