// Stands in for Firebase Performance's com.google.firebase.perf.session.SessionManager: a makes the
// session the current one for the given context.
package com.google.firebase.perf.session;

import android.content.Context;

public class SessionManager {
    public volatile Context context;
    public volatile PerfSession perfSession;

    public static void a(SessionManager manager, Context context, PerfSession session) {
        manager.context = context;
        manager.perfSession = session;
    }
}
