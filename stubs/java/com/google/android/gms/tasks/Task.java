// Stand-in for Google Play services Tasks (Task): a result completed once; listeners run on the main looper
// (queued at once if the task is already complete). A listener added with an Activity is dropped when it stops.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private boolean complete;
    private TResult result;
    private Exception exception;
    private final List<Runnable> pending = new ArrayList<>();

    protected Task() {
    }

    /** Completes the task once; later calls return false. */
    protected synchronized boolean complete(TResult result, Exception exception) {
        if (complete) return false;
        complete = true;
        this.result = result;
        this.exception = exception;
        for (Runnable r : pending) post(r);
        pending.clear();
        return true;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized TResult getResult() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        // The real Task wraps the failure in a RuntimeExecutionException, a RuntimeException
        // subclass; this stub throws a plain RuntimeException, so a catch of the specific type
        // will not match here.
        if (exception != null) throw new RuntimeException(exception);
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        return whenComplete(null, () -> listener.onComplete(this));
    }

    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        return whenComplete(activity, () -> listener.onComplete(this));
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return addOnSuccessListener(null, listener);
    }

    public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        return whenComplete(activity, () -> {
            if (isSuccessful()) listener.onSuccess(getResult());
        });
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return whenComplete(null, () -> {
            Exception e = getException();
            if (e != null) listener.onFailure(e);
        });
    }

    private synchronized Task<TResult> whenComplete(Activity activity, Runnable r) {
        Runnable run = activity == null ? r : new ActivityScoped(activity, r);
        if (complete) post(run);
        else pending.add(run);
        return this;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static final class ActivityScoped implements Runnable, Application.ActivityLifecycleCallbacks {
        private final Activity activity;
        private Runnable listener;

        ActivityScoped(Activity activity, Runnable listener) {
            this.activity = activity;
            this.listener = listener;
            activity.getApplication().registerActivityLifecycleCallbacks(this);
        }

        @Override
        public void run() {
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            if (listener != null) listener.run();
        }

        @Override
        public void onActivityStopped(Activity a) {
            if (a != activity) return;
            listener = null;
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }

        @Override
        public void onActivityCreated(Activity a, Bundle state) {
        }

        @Override
        public void onActivityStarted(Activity a) {
        }

        @Override
        public void onActivityResumed(Activity a) {
        }

        @Override
        public void onActivityPaused(Activity a) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle state) {
        }

        @Override
        public void onActivityDestroyed(Activity a) {
        }
    }
}
