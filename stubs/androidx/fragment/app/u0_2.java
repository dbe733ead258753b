// Stands in for the obfuscated androidx.fragment.app transition helper: a is the platform transition
// implementation.
package androidx.fragment.app;

public class u0_2 {
    public static final z0_2 a = new z0_2();
}
