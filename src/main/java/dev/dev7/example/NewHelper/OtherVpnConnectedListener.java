/*
 * Callback interface with two no-argument methods, one per button: disconnect and exit.
 */
package dev.dev7.example.NewHelper;

public interface OtherVpnConnectedListener {
    void onDisConnectButtonClicked();

    void onExitButtonClicked();
}
