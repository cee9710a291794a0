package com.garsatro.apdk.interfaces;

/**
 * Receives the result of a background task on the main thread.
 */
public interface AsyncTaskCompleteListener<T> {
    void onTaskComplete(T result);
}
