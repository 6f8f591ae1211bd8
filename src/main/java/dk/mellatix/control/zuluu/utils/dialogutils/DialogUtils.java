package dk.mellatix.control.zuluu.utils.dialogutils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import dk.mellatix.control.zuluu.R;

public class DialogUtils {

    /**
     * Reused by later calls only while it is showing.
     */
    private static Dialog dialog;
    private static android.app.AlertDialog.Builder alertDialogBuilder;

    /**
     * Dialog telling that the host name was not found
     */
    public static void showUnknownHostDialog(final Context activity) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder
                (activity);
        builder.setTitle(activity.getString(R.string.ConnectionInfo));
        builder.setMessage(activity.getString(R.string.host_name_not_found));
        // Back and outside taps do nothing, so only OK closes this dialog.
        builder.setCancelable(false);

        // add a button
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Dialog created and shown on proximity device connection successful
     *
     */
    public static void connectionSuccessfullDialog(Context activity, final DialogButtonClickListener listener) {
        Dialog dialog = getAlertDialogInstance(activity, listener);
        // Keeps a repeated call from showing the shared dialog again while it is open.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * A call while the dialog shows returns that dialog; otherwise a new one is built for this
     * call's context and listener.
     */
    private static Dialog getAlertDialogInstance(Context activity, final DialogButtonClickListener listener) {
        if (alertDialogBuilder == null || !dialog.isShowing()) {
            alertDialogBuilder = new android.app.AlertDialog.Builder(activity);
            // set data to dialog
            alertDialogBuilder.setMessage(R.string.connection_successful)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            listener.onPositiveButtonClicked();
                        }
                    });

            return dialog = alertDialogBuilder.create();
        }
        return dialog;
    }
}
