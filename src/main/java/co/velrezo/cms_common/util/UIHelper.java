/*
 * Wraps one activity to show alert dialogs, toasts and an indeterminate progress dialog. The
 * *OnGuiThread, loading and close methods post their work with runOnUiThread, so the dialog fields
 * are touched on the UI thread; showErrorDialog(String) leaves that to its caller. Every alert
 * goes through show, which dismisses the previous alert before keeping the new one, so only one
 * alert is tracked at a time. The loading dialog is tracked separately and is replaced the same
 * way.
 */
package co.velrezo.cms_common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import co.velrezo.mobile.R;

/**
 * Dialogs and toasts for an activity. The *OnGuiThread methods may be called from any thread:
 * they post to the activity's UI thread. One message/error dialog and one loading dialog are
 * kept, and close() dismisses both.
 */
public class UIHelper {

    private final Activity activity;
    /**
     * The alert currently tracked. show replaces it and only close clears it.
     */
    private Dialog dialog;
    /**
     * Set by showLoadingDialog and nulled by dismissLoading, so a second dismiss does nothing.
     */
    private ProgressDialog loadingDialog;

    public UIHelper(Activity activity) {
        this.activity = activity;
    }

    public static void showToast(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    /**
     * Lets a worker thread show a toast. The parameters are final because the anonymous Runnable
     * captures them.
     */
    public static void showToastOnUIThread(final Activity activity, final String message, final int duration) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(activity, message, duration);
            }
        });
    }

    /**
     * A Yes/No question.
     */
    public void showMsgDialogOnGuiThread(String message, String title, DialogInterface.OnClickListener yesListener,
                                         DialogInterface.OnClickListener noListener, DialogInterface.OnCancelListener cancelListener) {
        // Cancelable is fixed to true here, so pressing back fires cancelListener instead of
        // either button.
        showMsgDialogOnGuiThread(message, title, true, activity.getString(R.string.Yes), activity.getString(R.string.No),
                yesListener, noListener, cancelListener);
    }

    /**
     * A question with the given button texts. A null listener just closes the dialog.
     */
    public void showMsgDialogOnGuiThread(final String message, final String title, final boolean cancelable,
                                         final String positiveText, final String negativeText,
                                         final DialogInterface.OnClickListener positiveListener,
                                         final DialogInterface.OnClickListener negativeListener,
                                         final DialogInterface.OnCancelListener cancelListener) {
        // The dialog is built inside the Runnable because creating and showing it must happen on
        // the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                show(new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(cancelable)
                        .setPositiveButton(positiveText, positiveListener)
                        .setNegativeButton(negativeText, negativeListener)
                        .setOnCancelListener(cancelListener)
                        .create());
            }
        });
    }

    public void showErrorDialogOnGuiThread(String message) {
        showErrorDialogOnGuiThread(message, null);
    }

    /**
     * An error with an OK button; okListener (null just closes it) runs when OK is pressed.
     */
    public void showErrorDialogOnGuiThread(final String message, final DialogInterface.OnClickListener okListener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showErrorDialog(message, okListener);
            }
        });
    }

    /**
     * Must be called on the UI thread.
     */
    public void showErrorDialog(String message) {
        showErrorDialog(message, null);
    }

    /**
     * Not cancelable, so back does nothing and the user must press OK. The title is the fixed text
     * "Error".
     */
    private void showErrorDialog(String message, DialogInterface.OnClickListener okListener) {
        show(new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Error")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.ok), okListener)
                .create());
    }

    /**
     * A progress dialog that the user cannot cancel; dismissLoadingDialog closes it.
     */
    public void showLoadingDialog(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dismisses any earlier loading dialog first, so a repeated call does not leave an
                // untracked one open on screen.
                dismissLoading();
                loadingDialog = new ProgressDialog(activity);
                loadingDialog.setMessage(message);
                loadingDialog.setIndeterminate(true);
                loadingDialog.setCancelable(false);
                loadingDialog.show();
            }
        });
    }

    public void dismissLoadingDialog() {
        // Posted just like the show call, so a dismiss issued right after showLoadingDialog runs
        // after it in the UI queue and still finds the dialog.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
            }
        });
    }

    /**
     * Dismisses whatever this helper still shows.
     */
    public void close() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
                // Nulled after dismiss so that a later show or close does not dismiss it again.
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });
    }

    /**
     * Every alert path ends here. The previous alert is dismissed before the new one is stored, so
     * only the newest one stays open.
     */
    private void show(Dialog newDialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = newDialog;
        dialog.show();
    }

    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
