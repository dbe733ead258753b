package kotlin.jvm.internal;

/**
 * Stand-in for an obfuscated Kotlin runtime class that no published build has: a shared object
 * reference that lambdas capture and set (like Ref.ObjectRef).
 */
public final class t_2 implements java.io.Serializable {
    public Object element;
}
