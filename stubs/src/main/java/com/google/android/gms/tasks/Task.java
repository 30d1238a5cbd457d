// Stand-in for Play services Tasks (com.google.android.gms.tasks): a result that completes once and
// calls its listeners on the main thread, as the real Task does.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Concrete here, and without the cancellation, continuations, or Executor and Activity listener
 * overloads that the Play services Task has.
 */
public class Task<T> {
    private boolean done;
    private T value;
    private Exception error;
    private final List<Consumer<Task<T>>> listeners = new ArrayList<>();

    Task() {}

    public boolean isComplete() {
        return done;
    }

    public boolean isSuccessful() {
        return done && error == null;
    }

    public Exception getException() {
        return error;
    }

    public T getResult() {
        if (error != null) throw new RuntimeExecutionException(error);
        if (!done) throw new IllegalStateException("Task is not yet complete");
        return value;
    }

    void complete(T result, Exception e) {
        List<Consumer<Task<T>>> toCall;
        synchronized (this) {
            if (done) throw new IllegalStateException("Task is already complete");
            done = true;
            value = result;
            error = e;
            toCall = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Consumer<Task<T>> listener : toCall) post(listener);
    }

    private void post(Consumer<Task<T>> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.accept(this));
    }

    private Task<T> listen(Consumer<Task<T>> listener) {
        boolean now;
        synchronized (this) {
            now = done;
            if (!now) listeners.add(listener);
        }
        if (now) post(listener);
        return this;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        return listen(listener::onComplete);
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        return listen(task -> {
            if (task.isSuccessful()) listener.onSuccess(task.getResult());
        });
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return listen(task -> {
            if (task.getException() != null) listener.onFailure(task.getException());
        });
    }
}
