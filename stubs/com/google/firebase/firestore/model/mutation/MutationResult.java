// Stands in for Cloud Firestore's com.google.firebase.firestore.model.mutation.MutationResult: the
// result of one written batch.
package com.google.firebase.firestore.model.mutation;

public class MutationResult {
    public final MutationBatch batch;

    public MutationResult(MutationBatch batch) {
        this.batch = batch;
    }
}
