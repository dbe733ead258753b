// Stands in for the obfuscated androidx.fragment.app transition implementation (FragmentTransitionImpl's role).
package androidx.fragment.app;

public class z0_2 {
}
