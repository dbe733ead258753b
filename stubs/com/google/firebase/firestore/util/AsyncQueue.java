// Stands in for Cloud Firestore's com.google.firebase.firestore.util.AsyncQueue: its steps run a task
// and report how it ended.
package com.google.firebase.firestore.util;

import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

public class AsyncQueue {
    // Runs the task, keeps what it threw in the first slot, then releases the waiting thread.
    public static void b(Runnable task, Throwable[] thrown, Semaphore done) {
        try {
            task.run();
        } catch (Throwable t) {
            thrown[0] = t;
        }
        done.release();
    }

    // Calls the task on the executor and completes the source with its result or its error.
    public static <T> void c(Callable<T> task, Executor executor, TaskCompletionSource<T> source) {
        executor.execute(() -> {
            try {
                source.setResult(task.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
    }
}
