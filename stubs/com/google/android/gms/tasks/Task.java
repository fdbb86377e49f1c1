// Stand-in for Play services' Task: listeners for success, cancel and failure, and the three ways
// to end the task, each of which runs the listeners of its kind once.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    public interface OnSuccessListener<T> {
        void onSuccess(T result);
    }

    public interface OnCanceledListener {
        void onCanceled();
    }

    public interface OnFailureListener {
        void onFailure(Exception exception);
    }

    private final List<OnSuccessListener<? super TResult>> successListeners = new ArrayList<>();
    private final List<OnCanceledListener> canceledListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean complete;

    /**
     * Unlike Play services, which also calls a listener added after the task ends and posts it to
     * the main thread, this stub calls listeners only at completion, in the completing thread.
     */
    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        successListeners.add(listener);
        return this;
    }

    public Task<TResult> addOnCanceledListener(OnCanceledListener listener) {
        canceledListeners.add(listener);
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        failureListeners.add(listener);
        return this;
    }

    public void setResult(TResult result) {
        if (finish()) {
            successListeners.forEach(listener -> listener.onSuccess(result));
        }
    }

    public void cancel() {
        if (finish()) {
            canceledListeners.forEach(OnCanceledListener::onCanceled);
        }
    }

    public void setException(Exception exception) {
        if (finish()) {
            failureListeners.forEach(listener -> listener.onFailure(exception));
        }
    }

    private boolean finish() {
        final boolean first = !complete;
        complete = true;
        return first;
    }
}
