/*
 * Shows a caller-built Dialog through an AndroidX DialogFragment and forwards cancel events to an
 * optional listener. newInstance rejects a null dialog, clears the dialog's own cancel and dismiss
 * listeners so only the fragment handles those events, and stores it. onCreateDialog returns that
 * dialog, or, when none is held, stops the fragment from displaying a dialog and supplies a
 * placeholder.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import checks.Preconditions;

public class SupportCancelableDialogFragment extends DialogFragment {
	private Dialog dialog;
  private DialogInterface.OnCancelListener cancelListener;
  private Dialog defaultDialog;

	public static SupportCancelableDialogFragment newInstance(Dialog dialog, DialogInterface.OnCancelListener listener) {
    SupportCancelableDialogFragment result = new SupportCancelableDialogFragment();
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
    if(dialog == null) {
      setShowsDialog(false);
      if(defaultDialog == null) {
        // The placeholder is built once from the fragment's context and reused on later calls.
        defaultDialog = new AlertDialog.Builder(Preconditions.requireNonNull(getContext())).create();
      }
      actualDialog = defaultDialog;
    }

    return actualDialog;
	}
  
  @Override
  public void show(FragmentManager manager, String tag) {
    super.show(manager, tag);
  }

  @Override
  public void onCancel(DialogInterface dialogInterface) {
    if (cancelListener != null) {
      cancelListener.onCancel(dialogInterface);
    }
  }
}
