// Stands in for Firebase Performance's com.google.firebase.perf.v1.ApplicationProcessState: whether
// the app was in the foreground or background.
package com.google.firebase.perf.v1;

public enum ApplicationProcessState {
    FOREGROUND,
    BACKGROUND
}
