// Stands in for the obfuscated androidx.fragment.app fragment type: only the shared element callback
// that runs when the fragment enters.
package androidx.fragment.app;

import androidx.core.app.SharedElementCallback;

public class G_2 {
    public SharedElementCallback enterTransitionCallback;
}
