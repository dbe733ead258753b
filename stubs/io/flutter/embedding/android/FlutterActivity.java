// Stand-in for Flutter's io.flutter.embedding.android.FlutterActivity: an Activity that hosts a FlutterEngine,
// runs its Dart entrypoint and reports its first frame.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;
    private boolean firstFrameShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = provideFlutterEngine(this);
        if (flutterEngine == null) {
            flutterEngine = new FlutterEngine(this);
        }
        if (!flutterEngine.getDartExecutor().isExecutingDart()) {
            flutterEngine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (!firstFrameShown) {
            // The first frame is drawn after the activity shows, on the main looper.
            firstFrameShown = true;
            new Handler(Looper.getMainLooper()).post(this::onFlutterUiDisplayed);
        }
    }

    public FlutterEngine provideFlutterEngine(Context context) {
        return null;
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public void onFlutterUiDisplayed() {
    }
}
