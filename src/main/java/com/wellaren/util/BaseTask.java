/*
 * Runs one piece of work off the main thread and hands its result back to the main thread. Its
 * status only moves forward, from PENDING through RUNNING to FINISHED. All tasks share one thread
 * pool and one main-thread Handler. A cancel flag is checked before the background work starts and
 * again before onPostExecute.
 */
package com.wellaren.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A background task: onPreExecute and onPostExecute run on the main thread, doInBackground on a
 * worker thread. A cancelled task skips onPostExecute. onProgressUpdate is never called; the
 * tasks override it.
 */
public abstract class BaseTask<Params, Progress, Result> {
    public enum TaskStatus { PENDING, RUNNING, FINISHED }

    /**
     * A cached pool shared by every task: idle threads are reused and new ones made when none is
     * free, so tasks can run side by side.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Volatile because this and the cancel flag are written on the main thread or by any caller
     * and read from the worker and from other threads.
     */
    private volatile TaskStatus status = TaskStatus.PENDING;
    private volatile boolean cancelled;

    public final TaskStatus getStatus() {
        return status;
    }

    /**
     * Only sets the flag: work already inside doInBackground runs on, but its onPostExecute is
     * skipped. Returns true only for the first cancel of a task not yet finished.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        boolean wasCancelled = cancelled;
        cancelled = true;
        return !wasCancelled && status != TaskStatus.FINISHED;
    }

    @SafeVarargs
    public final BaseTask<Params, Progress, Result> execute(final Params... params) {
        // Also throws after FINISHED, so a task object is never run twice.
        if (status != TaskStatus.PENDING) {
            throw new IllegalStateException("A task can be executed only once");
        }
        status = TaskStatus.RUNNING;
        // onPreExecute runs on the thread that calls execute. Cancelling inside it ends the task
        // here, as FINISHED, with nothing queued.
        onPreExecute();
        if (cancelled) {
            status = TaskStatus.FINISHED;
            return this;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // A cancel before the worker starts skips doInBackground and gives null. If
                // doInBackground throws, nothing is posted and the status stays RUNNING.
                final Result result = cancelled ? null : doInBackground(params);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        // Set before the cancel check, so a cancelled task also reaches FINISHED
                        // once this post runs on the main thread.
                        status = TaskStatus.FINISHED;
                        if (!cancelled) {
                            onPostExecute(result);
                        }
                    }
                });
            }
        });
        return this;
    }

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    @SuppressWarnings("unchecked")
    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }
}
