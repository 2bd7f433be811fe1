/*
 * Three callbacks for the states connecting, connected and disconnected.
 */
package dev.dev7.example.NewHelper;

public interface ConditionListenerNew {
    void onConnecting();

    void onConnected();

    void onDisconnected();
}
