package com.vallenex.android;

import android.os.AsyncTask;

/**
 * An {@link AsyncTask} whose {@link #exec} runs it on the shared thread pool, so tasks run in
 * parallel rather than one after another.
 */
public abstract class ParallelTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> exec(Params... params) {
        return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }
}
