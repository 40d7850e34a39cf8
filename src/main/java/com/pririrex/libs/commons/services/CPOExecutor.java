/*
 * Queues batches of ContentProviderOperations on one shared background thread. A Builder collects
 * an authority, the operations and an optional PendingIntent. schedule copies the operations and
 * hands the batch to the single-thread executor, which applies the batches in submission order and
 * then sends the intent as a completion signal. Failures are logged and swallowed, so the only
 * sign of one is a completion intent that never arrives.
 */
package com.pririrex.libs.commons.services;

import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Applies batches of content provider operations off the main thread, one batch after another.
 */
public final class CPOExecutor {
    private static final String CLASSNAME = CPOExecutor.class.getName();

    /**
     * A single worker thread means batches never overlap and run in the order they were scheduled.
     */
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    private CPOExecutor() {
    }

    public static final class Builder {
        private final Context mContext;
        private final ArrayList<ContentProviderOperation> mOperations = new ArrayList<>();
        private String mAuthority;
        private PendingIntent mPendingIntent;

        public Builder(Context context) {
            // The application context is kept because the batch may run after the calling screen
            // is gone.
            mContext = context.getApplicationContext();
        }

        public Builder authority(String authority) {
            mAuthority = authority;
            return this;
        }

        public Builder addOperation(ContentProviderOperation operation) {
            mOperations.add(operation);
            return this;
        }

        public Builder addOperations(Collection<ContentProviderOperation> operations) {
            mOperations.addAll(operations);
            return this;
        }

        /**
         * @param pendingIntent sent after the batch is applied; may be {@code null}.
         */
        public Builder pendingIntent(PendingIntent pendingIntent) {
            mPendingIntent = pendingIntent;
            return this;
        }

        /**
         * Applies the operations as one batch, then sends the pending intent.
         */
        public void schedule() {
            // The copy keeps operations added to the builder after schedule out of the batch
            // already queued.
            final ArrayList<ContentProviderOperation> operations = new ArrayList<>(mOperations);
            EXECUTOR.execute(() -> {
                try {
                    // All the operations go to the provider of the authority in one applyBatch
                    // call, and the intent is sent only if that call returns without throwing.
                    mContext.getContentResolver().applyBatch(mAuthority, operations);
                    if (mPendingIntent != null) mPendingIntent.send();
                } catch (Exception e) {
                    Log.e(CLASSNAME, e.getMessage(), e);
                }
            });
        }
    }
}
