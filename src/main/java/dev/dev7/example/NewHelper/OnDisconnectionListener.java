/*
 * Callback interface with a single no-argument method, onDisconnected, returning nothing.
 */
package dev.dev7.example.NewHelper;

public interface OnDisconnectionListener {
    void onDisconnected();
}
