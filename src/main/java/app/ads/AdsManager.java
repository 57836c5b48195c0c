/*
 * Decides whether ads show by asking the package manager, through AppInstallUtils, for the two
 * add-on packages; ads show only while both are missing.
 */
package app.ads;

import android.content.Context;

import app.store.AppInstallUtils;

/**
 * Ads show while neither add-on is installed: the install offers say that an add-on removes them.
 */
public class AdsManager {

    public static boolean shouldShowAds(Context context) {
        return !AppInstallUtils.isPackageInstalled(context, "com.tallevel.pillreminderwidget")
                && !AppInstallUtils.isPackageInstalled(context, "com.tallevel.pillremindericons");
    }
}
