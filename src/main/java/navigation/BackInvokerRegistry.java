package navigation;

import java.util.ArrayList;
import java.util.List;

/** Keeps the back callbacks; a back press goes to the one added last. */
public final class BackInvokerRegistry {
    private final List<BackInvokerCallback> callbacks = new ArrayList<>();

    private void addObserverForBackInvoker(BackInvokerCallback callback) {
        callbacks.add(callback);
    }

    /** Hands a back press to the callback added last; false when there is none. */
    public boolean onBackInvoked() {
        if (callbacks.isEmpty()) {
            return false;
        }
        callbacks.get(callbacks.size() - 1).onBackInvoked();
        return true;
    }

    public static void _access$addObserverForBackInvoker(BackInvokerRegistry registry, BackInvokerCallback callback) {
        registry.addObserverForBackInvoker(callback);
    }
}
