/*
 * The four text alerts go through show, which makes them non-cancelable and skips them when the
 * activity is finishing, so each one can close only through its buttons. The confirm dialog and
 * the two wait dialogs use custom layouts on a transparent window. The wait dialogs are returned
 * unshown and non-cancelable, so the caller must both show and dismiss them.
 */
package dev.dev7.example.NewHelper;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dragonalwaysbest.org.R;

/**
 * The dialogs of the splash and the main screen.
 */
public class DialogHelper {

    /**
     * Every button both closes the dialog and calls the listener, and it cannot be cancelled, so
     * the user must pick Disconnect or Exit.
     */
    public static void showOtherVpnConnectedDialog(Activity activity, OtherVpnConnectedListener listener) {
        show(activity, new AlertDialog.Builder(activity)
                .setMessage("Another VPN is connected. Disconnect it to use this app")
                .setPositiveButton("Disconnect", (dialog, id) -> listener.onDisConnectButtonClicked())
                .setNegativeButton("Exit", (dialog, id) -> listener.onExitButtonClicked()));
    }

    /**
     * Only a Retry button, so the dialog stays up until the user retries.
     */
    public static void showNetworkErrorDialog(Activity activity, NetworkErrorListener listener) {
        show(activity, new AlertDialog.Builder(activity)
                .setMessage("No internet connection")
                .setPositiveButton("Retry", (dialog, id) -> listener.onRetry()));
    }

    /**
     * Like the network error dialog, but with an Exit choice as well.
     */
    public static void showServerNotFoundFailLogDialog(Activity activity, ServerNotFoundFailLogListener listener) {
        show(activity, new AlertDialog.Builder(activity)
                .setMessage("Server not found")
                .setPositiveButton("Retry", (dialog, id) -> listener.onRetry())
                .setNegativeButton("Exit", (dialog, id) -> listener.onExit()));
    }

    public static void showServerNotFoundDialog(Activity activity) {
        // The ok button has no listener, so it only closes the dialog.
        show(activity, new AlertDialog.Builder(activity)
                .setMessage("Server not found")
                .setPositiveButton("ok", null));
    }

    public static void showConfirmDisconnectDialog(Activity activity, ConfirmDisconnectListener listener) {
        Dialog confirmDialog = new Dialog(activity);
        // Transparent window background, so only the layout's own shape shows.
        confirmDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        confirmDialog.setContentView(R.layout.confirm_dis_dialog);
        // Dismisses before calling the listener, so the dialog is already closed when the listener
        // runs, even if it opens another screen.
        confirmDialog.findViewById(R.id.txt_yes).setOnClickListener(view -> {
            confirmDialog.dismiss();
            listener.onYesClicked();
        });
        // No only closes the dialog, and the listener hears nothing.
        confirmDialog.findViewById(R.id.txt_no).setOnClickListener(view -> confirmDialog.dismiss());
        // Left cancelable, so back or an outside tap closes it just as No does.
        confirmDialog.show();
    }

    public static Dialog getAcDialog(Activity activity) {
        return getWaitDialog(activity, "please wait for connecting");
    }

    public static Dialog getAdDialog(Activity activity) {
        return getWaitDialog(activity, "please wait for Disconnecting");
    }

    private static Dialog getWaitDialog(Activity activity, String text) {
        Dialog dialog = new Dialog(activity);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.dialog);
        // Back cannot close a wait dialog; only the caller's dismiss can.
        dialog.setCancelable(false);
        ((TextView) dialog.findViewById(R.id.txt_dialog)).setText(text);
        return dialog;
    }

    private static void show(Activity activity, AlertDialog.Builder builder) {
        if (!activity.isFinishing()) {
            // setCancelable(false) here overrides any earlier setting on the builder, so back and
            // outside taps do nothing.
            builder.setCancelable(false).create().show();
        }
    }
}
