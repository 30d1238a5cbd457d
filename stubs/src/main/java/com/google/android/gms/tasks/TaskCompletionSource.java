// Stand-in for Play services Tasks: the side that completes a Task.
package com.google.android.gms.tasks;

/**
 * Has no trySetResult or trySetException, and a second set throws IllegalStateException, where
 * Play services throws its DuplicateTaskCompletionException subclass.
 */
public class TaskCompletionSource<T> {
    private final Task<T> task = new Task<>();

    public Task<T> getTask() {
        return task;
    }

    public void setResult(T result) {
        task.complete(result, null);
    }

    public void setException(Exception e) {
        task.complete(null, e);
    }
}
