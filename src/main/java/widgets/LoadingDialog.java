/*
 * Wraps an AppCompat AlertDialog that the static create builds once, with a ProgressBar as its
 * custom view below the message. Callers get a usable instance from create, then call show and
 * dismiss on it; both forward to the wrapped dialog.
 */
package widgets;

import android.app.Activity;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

/**
 * A dialog with a spinning progress bar, shown while the app waits.
 */
public class LoadingDialog {
    /**
     * Assigned only in create. An instance made with new has a null dialog, so show and dismiss
     * need create first.
     */
    protected AlertDialog dialog;

    /**
     * A null title shows no title bar, and then no icon either.
     */
    public static LoadingDialog create(Activity activity, int iconRes, String title, String message, boolean cancelable) {
        LoadingDialog loadingDialog = new LoadingDialog();
        // When cancelable is false, neither the back key nor a tap outside closes the dialog, so
        // dismiss is the only way to close it.
        loadingDialog.dialog = new AlertDialog.Builder(activity)
                .setIcon(iconRes)
                .setTitle(title)
                .setMessage(message)
                .setView(new ProgressBar(activity))
                .setCancelable(cancelable)
                .create();
        return loadingDialog;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
