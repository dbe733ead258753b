// Stands in for the obfuscated androidx.fragment.app special-effects operation: field c is its
// fragment, and c(effect) completes one of its effects; the operation is complete once none is left.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

public class G0_2 {
    public final G_2 c;
    public final List<e_2> effects = new ArrayList<>();
    public boolean complete;

    public G0_2(G_2 fragment) {
        this.c = fragment;
    }

    public void c(e_2 effect) {
        if (effects.remove(effect) && effects.isEmpty()) {
            complete = true;
        }
    }
}
