// Stands in for Firebase Performance's com.google.firebase.perf.session.PerfSession: a session, by id.
package com.google.firebase.perf.session;

public class PerfSession {
    public final String sessionId;

    public PerfSession(String sessionId) {
        this.sessionId = sessionId;
    }
}
