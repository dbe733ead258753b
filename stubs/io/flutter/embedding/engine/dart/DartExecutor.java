// Stand-in for Flutter's io.flutter.embedding.engine.dart.DartExecutor: runs the app's Dart side (here
// ca.prirato.mantooqapp.dart.DartSide) and carries channel calls to it; before that, every call is unanswered.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;

import ca.prirato.mantooqapp.dart.DartSide;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile BinaryMessenger dart;

    private final BinaryMessenger binaryMessenger = (channel, method, arguments, reply) -> {
        BinaryMessenger running = dart;
        if (running == null) {
            // No Dart code runs yet, so no handler is registered for any channel.
            mainHandler.post(reply::notImplemented);
        } else {
            running.send(channel, method, arguments, reply);
        }
    };

    public boolean isExecutingDart() {
        return dart != null;
    }

    /** Starts the entrypoint once; later calls are ignored, as an engine runs one isolate. */
    public synchronized void executeDartEntrypoint(DartEntrypoint entrypoint) {
        if (dart == null) {
            dart = new DartSide(this);
        }
    }

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }

    /** The app's main(); the only entrypoint the app runs. */
    public static class DartEntrypoint {
        private DartEntrypoint() {
        }

        public static DartEntrypoint createDefault() {
            return new DartEntrypoint();
        }
    }
}
