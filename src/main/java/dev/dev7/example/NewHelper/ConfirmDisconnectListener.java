/*
 * Called only when the user taps yes in DialogHelper's disconnect confirmation.
 */
package dev.dev7.example.NewHelper;

public interface ConfirmDisconnectListener {
    void onYesClicked();
}
