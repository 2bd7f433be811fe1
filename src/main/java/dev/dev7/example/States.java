/*
 * Keeps the last VPN state as an int code in a public static field. updateStates fills it from the
 * core library's enum and getCurrentState reads it back; the tests also reset the field directly.
 */
package dev.dev7.example;

import dev.dev7.lib.v2ray.utils.AppConfigs;

/**
 * The last VPN state that MainActivity received, as a number: 3813 connected, 4329 disconnected.
 */
public class States {
    public static final int CONNECTED = 3813;
    public static final int DISCONNECTED = 4329;
    public static final int CONNECTING = 2917;
    public static int LAST_V2RAY_STATE = DISCONNECTED;

    public static int getCurrentState() {
        return LAST_V2RAY_STATE;
    }

    public static void updateStates(AppConfigs.V2RAY_STATES state) {
        switch (state) {
            case V2RAY_CONNECTED:
                LAST_V2RAY_STATE = CONNECTED;
                break;
            case V2RAY_CONNECTING:
                LAST_V2RAY_STATE = CONNECTING;
                break;
            // Any other enum value, not only an explicit disconnected one, maps to DISCONNECTED.
            default:
                LAST_V2RAY_STATE = DISCONNECTED;
        }
    }
}
