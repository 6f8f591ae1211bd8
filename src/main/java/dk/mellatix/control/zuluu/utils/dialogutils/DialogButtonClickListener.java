/*
 * Callback run by DialogUtils after its connection-success dialog's OK button dismisses that
 * dialog.
 */
package dk.mellatix.control.zuluu.utils.dialogutils;

public interface DialogButtonClickListener {
    void onPositiveButtonClicked();
}
