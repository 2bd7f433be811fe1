/*
 * Callback interface with a single method, onRetry, taking no arguments.
 */
package dev.dev7.example.NewHelper;

public interface NetworkErrorListener {
    void onRetry();
}
