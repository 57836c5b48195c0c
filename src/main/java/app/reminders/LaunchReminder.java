/*
 * Base class of the reminder dialogs that the launch counter or a menu can show. show builds the
 * dialog with a checkbox, and both buttons store the checkbox under the subclass's
 * getDontShowAgainKey. Accepting goes through onAccept, which subclasses extend with their action.
 * The shown flag under getShownKey is written by LaunchReminderManager, not here, and isAvailable
 * can be overridden to hide a reminder for other reasons.
 */
package app.reminders;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.tallevel.pillreminder.R;

import app.prefs.PrefUtil;
import app.util.DialogUtil;

/**
 * A message offered on app launches (see LaunchReminderManager) or from a menu: a dialog with a
 * title, a message, a "do not show again" checkbox and accept and cancel buttons. Subclasses give
 * the preference keys and what accepting does.
 */
public abstract class LaunchReminder {
    public static final int TYPE_DEFAULT = 0;

    protected int type;
    protected String title;
    protected String message;

    public LaunchReminder(int type, String title, String message) {
        this.type = type;
        this.title = title;
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Accepting stores the checkbox; cancelling stores it too, so the checkbox counts either way.
     */
    public void show(final Context context) {
        final CheckBox dontShowAgainCheckBox = new CheckBox(context);
        dontShowAgainCheckBox.setText(R.string.dont_show_again);
        FrameLayout checkBoxWrapper = new FrameLayout(context);
        // setPadding takes pixels, so the 20 dp side padding is converted for this screen by
        // dpToPx.
        int padding = (int) DialogUtil.dpToPx(20, context);
        checkBoxWrapper.setPadding(padding, 0, padding, 0);
        checkBoxWrapper.addView(dontShowAgainCheckBox);

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setView(checkBoxWrapper)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The checkbox state is passed to onAccept, so overrides can store it
                        // before they act.
                        onAccept(context, dontShowAgainCheckBox.isChecked());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling only stores the checkbox; the reminder's action runs only on
                        // accept.
                        setDontShowAgain(context, dontShowAgainCheckBox.isChecked());
                    }
                })
                .show();
    }

    /**
     * Does what accepting the dialog does, without showing it.
     */
    public void share(Context context) {
        // Passing false clears any stored "do not show again" mark, because the base onAccept
        // writes whatever value it is given.
        onAccept(context, false);
    }

    public boolean isAvailable(Context context) {
        // By default a reminder stays available until the user checks "do not show again".
        return !isDontShowAgain(context);
    }

    public boolean isDontShowAgain(Context context) {
        return PrefUtil.getBoolean(context, getDontShowAgainKey(), false);
    }

    /**
     * Set once the launch count has shown the reminder; it then offers it no more.
     */
    public boolean isShown(Context context) {
        return PrefUtil.getBoolean(context, getShownKey(), false);
    }

    public void setDontShowAgain(Context context, boolean value) {
        PrefUtil.putBoolean(context, getDontShowAgainKey(), value);
    }

    protected void onAccept(Context context, boolean dontShowAgainChecked) {
        // An override that skips this call loses the checkbox state on accept.
        setDontShowAgain(context, dontShowAgainChecked);
    }

    protected abstract String getDontShowAgainKey();

    protected abstract String getShownKey();
}
