// Stands in for Cloud Firestore's com.google.firebase.firestore.core.FirestoreClient: the client's
// signed-in user, its written mutation batches and its loaded bundles, with the steps that its
// tasks run on them.
package com.google.firebase.firestore.core;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.firestore.LoadBundleTask;
import com.google.firebase.firestore.auth.User;
import com.google.firebase.firestore.bundle.BundleReader;
import com.google.firebase.firestore.model.mutation.MutationBatch;
import com.google.firebase.firestore.model.mutation.MutationResult;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import kotlin.Unit;

public class FirestoreClient {
    public volatile User user;
    public final List<MutationBatch> batches = new ArrayList<>();
    public final List<BundleReader> bundles = new ArrayList<>();

    // Loads the bundle into the client, then reports it loaded on the task.
    public static void c(FirestoreClient client, BundleReader reader, LoadBundleTask task) {
        synchronized (client.bundles) {
            client.bundles.add(reader);
        }
        task.loaded = reader;
    }

    // Writes the batches and completes the source with one result for each.
    public static void e(FirestoreClient client, List<MutationBatch> batches, TaskCompletionSource<List<MutationResult>> source) {
        List<MutationResult> results = new ArrayList<>();
        synchronized (client.batches) {
            for (MutationBatch batch : batches) {
                client.batches.add(batch);
                results.add(new MutationResult(batch));
            }
        }
        source.setResult(results);
    }

    // Completes the source with the written batches of the user who has this uid.
    public static void i(FirestoreClient client, String uid, TaskCompletionSource<Map<User, List<MutationBatch>>> source) {
        synchronized (client.batches) {
            source.setResult(Collections.singletonMap(new User(uid), new ArrayList<>(client.batches)));
        }
    }

    public static void q(List<TaskCompletionSource<Unit>> promises, FirestoreClient client) {
        for (TaskCompletionSource<Unit> promise : promises) {
            promise.trySetResult(Unit.INSTANCE);
        }
    }

    public static void s(FirestoreClient client, TaskCompletionSource<Void> source) {
        source.trySetResult(null);
    }

    public static void u(FirestoreClient client, User user) {
        client.user = user;
    }
}
