// Stands in for FlutterFire Crashlytics' obfuscated io.flutter.plugins.firebase.crashlytics.c_2: the callback
// that a sent status entry comes back through; run, it marks the entry with its code under the lock.
package io.flutter.plugins.firebase.crashlytics;

import player.ServiceHolder;
import player.ServiceLock;

public final class c_2 implements Runnable {
    private final ServiceHolder.StatusEntry entry;
    private final ServiceLock lock;
    private final int code;

    public c_2(ServiceHolder.StatusEntry entry, ServiceLock lock, int code) {
        this.entry = entry;
        this.lock = lock;
        this.code = code;
    }

    @Override
    public void run() {
        synchronized (lock) {
            entry.code = code;
        }
    }
}
