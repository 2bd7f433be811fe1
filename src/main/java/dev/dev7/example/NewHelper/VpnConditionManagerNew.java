package dev.dev7.example.NewHelper;

import dev.dev7.lib.v2ray.utils.AppConfigs.V2RAY_STATES;

/**
 * The VPN's state as the core library last broadcast it (MainApplication hands it on), told to the
 * one screen that listens, at each change.
 */
public class VpnConditionManagerNew {
    private static V2RAY_STATES state = V2RAY_STATES.V2RAY_DISCONNECTED;
    private static ConditionListenerNew listener;

    public static boolean isConnected() {
        return state == V2RAY_STATES.V2RAY_CONNECTED;
    }

    public static void setOnStatesChangeListener(ConditionListenerNew conditionListener) {
        listener = conditionListener;
    }

    /**
     * Shows the connecting state at once, before the core library reports it.
     */
    public static void emulateConnecting() {
        onStateChanged(V2RAY_STATES.V2RAY_CONNECTING);
    }

    public static void onStateChanged(V2RAY_STATES newState) {
        if (newState == state) {
            return;
        }
        state = newState;
        if (listener == null) {
            return;
        }
        switch (newState) {
            case V2RAY_CONNECTED:
                listener.onConnected();
                break;
            case V2RAY_CONNECTING:
                listener.onConnecting();
                break;
            default:
                listener.onDisconnected();
        }
    }
}
