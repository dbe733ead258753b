// Stands in for Cloud Firestore's com.google.firebase.firestore.core.ActivityScope: ties a cleanup
// runnable to an activity, so that it runs once when that activity stops.
package com.google.firebase.firestore.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public class ActivityScope {
    /**
     * Cloud Firestore runs the runnable from a stop-listener fragment that it adds to the activity
     * on the UI thread; this stub adds no fragment and instead watches the lifecycle, or in b the
     * application's activity callbacks.
     */
    public static void a(FragmentActivity activity, Runnable runnable) {
        // Read through LifecycleOwner: FragmentActivity's own supertypes need a newer androidx.core.
        ((LifecycleOwner) (Object) activity).getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_STOP) {
                    owner.getLifecycle().removeObserver(this);
                    runnable.run();
                }
            }
        });
    }

    public static void b(Activity activity, Runnable runnable) {
        Application app = activity.getApplication();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityStopped(Activity stopped) {
                if (stopped == activity) {
                    app.unregisterActivityLifecycleCallbacks(this);
                    runnable.run();
                }
            }
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }
}
