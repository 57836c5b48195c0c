/*
 * Abstract dialog fragment that runs an optional Runnable on each dismissal, after the superclass
 * has handled it. The setter returns this so the call can be chained.
 */
package ui.fragments;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatDialogFragment;

public abstract class DismissibleDialog extends AppCompatDialogFragment {
    protected Runnable dismissAction;

    @Override
    public void onDismiss(final DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        if (this.dismissAction != null) {
            this.dismissAction.run();
        }
    }

    public DismissibleDialog setDismissAction(final Runnable dismissAction) {
        this.dismissAction = dismissAction;
        return this;
    }
}
