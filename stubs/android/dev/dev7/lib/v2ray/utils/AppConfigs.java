// Stand-in for the VPN core library dev.dev7.lib.v2ray (a device-level service, not rebuilt here):
// the states that it broadcasts.
package dev.dev7.lib.v2ray.utils;

public class AppConfigs {
    public enum V2RAY_STATES {
        V2RAY_CONNECTED,
        V2RAY_DISCONNECTED,
        V2RAY_CONNECTING
    }
}
