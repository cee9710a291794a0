package com.garsatro.apdk.interfaces;

/**
 * Receives the result of processing a network error, usually a message for the user.
 */
public interface NetworkErrorProcessingCompleteListener<T> {
    void onProcessingComplete(T result);
}
