// Stands in for the obfuscated androidx.fragment.app special-effects controller: o tells whether it
// runs a pop (back) transition.
package androidx.fragment.app;

public class m_2 {
    public final boolean o;

    public m_2(boolean isPop) {
        this.o = isPop;
    }
}
