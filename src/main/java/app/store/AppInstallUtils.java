/*
 * Tells whether a package is installed by asking the PackageManager for its info and treating
 * NameNotFoundException as absent. ensureInstalled combines that check with the install offer
 * dialogs kept by ReminderDialogs.
 */
package app.store;

import android.content.Context;
import android.content.pm.PackageManager;

import app.alarms.ReminderDialogs;
import app.util.AppUtil;

/**
 * Checks for the add-on packages through the PackageManager and offers them in the store.
 */
public class AppInstallUtils {

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags 0 requests only the basic info; the call succeeding is itself the test.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openInstallPage(Context context, String packageName) {
        AppUtil.openInStore(context, packageName);
    }

    /**
     * An add-on can only be rated once it is installed.
     */
    public static boolean shouldOfferRating(Context context, String packageName) {
        return isPackageInstalled(context, packageName);
    }

    /**
     * True when the package is installed. Otherwise, with showOffer, the install offer of that
     * add-on is shown, and false is returned.
     */
    public static boolean ensureInstalled(Context context, String packageName, boolean showOffer) {
        if (isPackageInstalled(context, packageName)) {
            return true;
        }

        if (showOffer) {
            // Only the icon pack's package name selects "buyIconPack"; every other name shows the
            // "buyWidget" offer.
            ReminderDialogs.getReminderDialogs(context).getDialog("com.tallevel.pillremindericons".equals(packageName) ? "buyIconPack" : "buyWidget").show(context);
        }

        return false;
    }
}
