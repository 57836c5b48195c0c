/*
 * Shows a caller-built Dialog through a platform DialogFragment and forwards the fragment's cancel
 * callback to an optional listener. newInstance rejects a null dialog, clears the dialog's own
 * cancel and dismiss listeners so only the fragment reacts to those events, and stores it.
 * onCreateDialog returns that dialog, or, when none is held, stops the fragment from displaying a
 * dialog and returns a placeholder.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import checks.Preconditions;

public class CancelableDialogFragment extends DialogFragment {
  private Dialog dialog;
  private DialogInterface.OnCancelListener cancelListener;
  private Dialog defaultDialog;

  public static CancelableDialogFragment newInstance(Dialog dialog, DialogInterface.OnCancelListener listener) {
    CancelableDialogFragment result = new CancelableDialogFragment();
    dialog = Preconditions.checkNotNull(dialog, "Cannot display null dialog");
    dialog.setOnCancelListener(null);
    dialog.setOnDismissListener(null);
    result.dialog = dialog;
    if (listener != null) {
      result.cancelListener = listener;
    }

    return result;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog actualDialog = dialog;
    // With no stored dialog, as in a fragment built without newInstance, the placeholder is
    // created once from the activity and reused on later calls.
    if(dialog == null) {
      setShowsDialog(false);
      if(defaultDialog == null) {
        defaultDialog = new AlertDialog.Builder(Preconditions.requireNonNull(getActivity())).create();
      }
      actualDialog = defaultDialog;
    }

    return actualDialog;
  }

  @Override
  public void onCancel(DialogInterface dialogInterface) {
    if (cancelListener != null) {
      cancelListener.onCancel(dialogInterface);
    }
  }

  @Override
  public void show(FragmentManager manager, String tag) {
    super.show(manager, tag);
  }
}
