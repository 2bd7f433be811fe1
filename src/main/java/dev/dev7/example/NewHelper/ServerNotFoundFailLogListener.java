/*
 * Callback interface with two no-argument methods: onRetry and onExit.
 */
package dev.dev7.example.NewHelper;

public interface ServerNotFoundFailLogListener {
    void onRetry();

    void onExit();
}
