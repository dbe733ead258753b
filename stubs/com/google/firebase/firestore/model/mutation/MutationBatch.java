// Stands in for Cloud Firestore's com.google.firebase.firestore.model.mutation.MutationBatch: a
// batch of writes, by id.
package com.google.firebase.firestore.model.mutation;

public class MutationBatch {
    public final int batchId;

    public MutationBatch(int batchId) {
        this.batchId = batchId;
    }
}
