/*
 * Maps the stored pill pack colour, a number text from "1" to "12", to one of twelve styles, and
 * wraps contexts in that style so dialogs and screens take its colours. resolveColor then reads
 * single colour attributes from such a themed context.
 */
package app.alarms;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

import com.tallevel.pillreminder.R;

import app.prefs.ReminderPrefs;

/**
 * The app's themes, one for each pill pack colour, and the colours they hold.
 */
public class ThemeUtils {

    /**
     * Indexed by the colour name minus 1: "1" is PillTheme_Color1, "12" is PillTheme_Color12.
     */
    private static final int[] THEMES = new int[]{R.style.PillTheme_Color1, R.style.PillTheme_Color2,
            R.style.PillTheme_Color3, R.style.PillTheme_Color4, R.style.PillTheme_Color5, R.style.PillTheme_Color6,
            R.style.PillTheme_Color7, R.style.PillTheme_Color8, R.style.PillTheme_Color9, R.style.PillTheme_Color10,
            R.style.PillTheme_Color11, R.style.PillTheme_Color12};

    public static int getCurrentTheme(Context context) {
        // The stored colour "3" selects THEMES[2]. A text that is not a number, or a number
        // outside 1 to 12, throws instead of falling back.
        return THEMES[Integer.parseInt(ReminderPrefs.getPillPackColor(context)) - 1];
    }

    public static Context getThemedContext(Context context) {
        return new ContextThemeWrapper(context, getCurrentTheme(context));
    }

    public static Context getThemedContext(Context context, String colorName) {
        return new ContextThemeWrapper(context, THEMES[Integer.parseInt(colorName) - 1]);
    }

    /**
     * The colour that the context's theme gives to a colour attribute, such as R.attr.colorPrimary.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        // A theme that does not define the attribute gives 0. The TypedArray is recycled after the
        // read, so it must not be used again.
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }
}
