/*
 * Builds AlertDialogs for one-button notices and two-button choices, turning string resource ids
 * into text first. It also converts dp to pixels and styles whole strings. The builders return
 * dialogs without showing them, so callers must call show().
 */
package app.util;

import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AlertDialog;

import com.tallevel.pillreminder.R;

public class DialogUtil {

    /**
     * Has a single Close button. With a null listener the button only dismisses the dialog, and a
     * null title leaves the dialog without one.
     */
    public static AlertDialog buildInfoDialog(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        return dialogBuilder.setMessage(message).setTitle(title).setPositiveButton(R.string.close, listener).create();
    }

    /**
     * A null titleRes gives a dialog with no title, while the message resource is required.
     */
    public static AlertDialog buildInfoDialogRes(Context context, Integer titleRes, int messageRes) {
        String title = titleRes != null ? context.getString(titleRes) : null;
        String message = context.getString(messageRes);

        return buildInfoDialog(context, title, message, null);
    }

    public static AlertDialog buildSimpleDialog(Context context, String title, String message) {
        return buildInfoDialog(context, title, message, null);
    }

    public static AlertDialog buildYesNoDialogRes(Context context, Integer titleRes, int messageRes, DialogInterface.OnClickListener yesListener) {
        String title = titleRes != null ? context.getString(titleRes) : null;
        String message = context.getString(messageRes);

        return buildYesNoDialog(context, title, message, yesListener);
    }

    public static AlertDialog buildYesNoDialog(Context context, String title, String message, DialogInterface.OnClickListener yesListener) {
        return buildChoiceDialog(context, title, message, context.getString(R.string.yes), context.getString(R.string.no), yesListener);
    }

    /**
     * The back button and outside touches cannot cancel the dialog, so the user must pick an
     * answer. The negative button cancels it and runs nothing else.
     */
    public static AlertDialog buildChoiceDialog(Context context, String title, String message, String yesText, String noText, DialogInterface.OnClickListener yesListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        return dialogBuilder.setMessage(message).setTitle(title).setCancelable(false)
                .setPositiveButton(yesText, yesListener)
                .setNegativeButton(noText, (dialog, id) -> dialog.cancel())
                .create();
    }

    /**
     * The scale is densityDpi divided by the 160 dpi baseline, so on a 160 dpi screen the value
     * comes back unchanged.
     */
    public static float dpToPx(float valueInDp, Context context) {
        DisplayMetrics metrics = getDisplayMetrics(context);
        // Example: 10 dp at 480 dpi gives 30 px.
        return valueInDp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static SpannableString styleTextNoUnderline(String text, int style) {
        return styleText(text, style, false);
    }

    /**
     * Spans the whole string. Style is a Typeface style constant such as Typeface.BOLD, and
     * underline adds a second span over the same range.
     */
    public static SpannableString styleText(String text, int style, boolean underline) {
        SpannableString textSpan = new SpannableString(text);
        textSpan.setSpan(new StyleSpan(style), 0, text.length(), 0);

        if (underline) {
            textSpan.setSpan(new UnderlineSpan(), 0, text.length(), 0);
        }

        return textSpan;
    }
}
