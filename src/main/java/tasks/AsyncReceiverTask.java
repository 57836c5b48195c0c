/*
 * A receiver builds a subclass with its context, its intent and a PendingResult, then calls
 * execute. handleIntent runs on AsyncTask's shared thread pool, and the PendingResult is finished
 * in a finally block afterwards. Exceptions thrown by handleIntent still end the broadcast, but
 * they are not caught here and go on to the pool thread.
 */
package tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

/**
 * Runs a receiver's work off the main thread, then finishes the receiver's pending result.
 */
public abstract class AsyncReceiverTask {
    private final Context context;
    private final Intent intent;
    /**
     * May be null, and then nothing is finished. Each call to execute finishes this same result,
     * so execute belongs once per instance.
     */
    private final BroadcastReceiver.PendingResult pendingResult;

    public AsyncReceiverTask(Context context, Intent intent, BroadcastReceiver.PendingResult pendingResult) {
        this.context = context;
        this.intent = intent;
        this.pendingResult = pendingResult;
    }

    /**
     * Runs on a pool thread, not the main thread. It must complete its work before returning,
     * because the broadcast is finished right after it returns.
     */
    protected abstract void handleIntent(Context context, Intent intent);

    public void execute() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handleIntent(context, intent);
                } finally {
                    // Finished even when the work fails, so the broadcast is not held open.
                    if (pendingResult != null) {
                        pendingResult.finish();
                    }
                }
            }
        });
    }
}
