package com.torberen.spotz.sdk.api.utils;

import android.os.AsyncTask;

/**
 * Runs an API call off the main thread; the listener is called back on the main thread.
 */
public abstract class ApiTask<Q> extends AsyncTask<Q, Void, Void> {

    private final DefaultTaskRunner<Q, ?> taskRunner;

    protected ApiTask(DefaultTaskRunner<Q, ?> taskRunner) {
        this.taskRunner = taskRunner;
    }

    @SafeVarargs
    @Override
    protected final Void doInBackground(Q... requests) {
        taskRunner.run(requests[0]);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        taskRunner.deliver();
    }
}
