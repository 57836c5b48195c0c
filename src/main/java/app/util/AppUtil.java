/*
 * Collects static Android helpers with no shared state: they check and prompt for
 * battery-optimization exemption and notification access, build a feedback email intent with
 * optional file attachments, open store pages, read the app's version and recreate activities.
 * Each prompting method calls its matching check first, then either launches a system settings
 * screen or shows an info dialog built by DialogUtil. The email builder copies data into a private
 * attachment folder and exposes each copy through a FileProvider URI.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.tallevel.pillreminder.R;

import app.db.DatabaseHelper;
import app.store.AppInstallUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.TimeZone;

public class AppUtil {
    /**
     * Returns true while the app is still subject to battery optimization. Below API 23, where the
     * exemption does not exist, and when no PowerManager is available, it returns false.
     */
    public static boolean isBatteryOptimized(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

            PowerManager pwrm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pwrm != null) {
                String name = context.getPackageName();
                return !pwrm.isIgnoringBatteryOptimizations(name);
            }
        }

        return false;
    }

    /**
     * Returns a send-multiple intent addressed to one recipient, and adds the body only when it is
     * non-empty. Each flag adds one attachment, copied or written into a .mail-attachment folder
     * under the files directory and overwriting the copy from an earlier call.
     */
    public static Intent createFeedbackEmailIntent(Context context, String email, String subject, String body, boolean includeBasicInfo, boolean includePrefs, boolean includeDb) {
        Intent mIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        mIntent.setType("application/octet-stream");
        mIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        mIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (body != null && body.length() > 0) {
            mIntent.putExtra(Intent.EXTRA_TEXT, body);
        }

        ArrayList<Uri> uris = new ArrayList<>();

        String dataPath = context.getFilesDir().getAbsolutePath();

        try {
            File attachmentsPath = new File(context.getFilesDir(), ".mail-attachment/");
            attachmentsPath.mkdirs();

            if (includeDb) {
                File dbDestination = new File(context.getFilesDir(), ".mail-attachment/LadyPillReminder.db");

                // The files directory's parent is the app data directory, so this path resolves to
                // the databases folder beside it.
                File dbSource = new File(dataPath, "../databases/" + DatabaseHelper.DATABASE_NAME);
                FileUtil.copyFile(dbSource, dbDestination);

                uris.add(FileProvider.getUriForFile(context, "com.tallevel.pillreminder.fileprovider", dbDestination));
            }

            if (includePrefs) {
                File prefsFile = new File(context.getFilesDir(), ".mail-attachment/LadyPillReminder.xml");

                // Default shared preferences are stored in a file named after the package plus
                // _preferences.xml.
                File prefsSource = new File(dataPath, "../shared_prefs/" + context.getPackageName() + "_preferences.xml");
                FileUtil.copyFile(prefsSource, prefsFile);

                uris.add(FileProvider.getUriForFile(context, "com.tallevel.pillreminder.fileprovider", prefsFile));
            }

            if (includeBasicInfo) {
                String emailText = "App version: " + getVersionName(context);
                emailText += "\nAndroid version: " + android.os.Build.VERSION.RELEASE;
                emailText += "\nDevice: " + android.os.Build.MANUFACTURER + " - " + android.os.Build.MODEL;
                emailText += "\nTime Zone: " + TimeZone.getDefault().getID();
                emailText += "\nWidgets: " + (AppInstallUtils.isPackageInstalled(context, "com.tallevel.pillreminderwidget") ? "yes" : "no");
                emailText += "\nIcon Pack: " + (AppInstallUtils.isPackageInstalled(context, "com.tallevel.pillremindericons") ? "yes" : "no");

                File infoFile = new File(context.getFilesDir(), ".mail-attachment/LadyPillReminder.txt");

                FileOutputStream fos = new FileOutputStream(infoFile);
                try {
                    fos.write(emailText.getBytes());
                } finally {
                    fos.close();
                }

                uris.add(FileProvider.getUriForFile(context, "com.tallevel.pillreminder.fileprovider", infoFile));
            }

            // The streams and the read grant are set only after every attachment step has
            // succeeded; an exception in any step skips this block, so the intent comes back with
            // text only.
            if (uris.size() > 0) {
                mIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

                // Lets the receiving mail app open the FileProvider URIs, which it could not read
                // otherwise.
                mIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mIntent;
    }

    /**
     * Any failure to launch, such as no app handling the market URL, shows an error dialog
     * instead.
     */
    public static void openInStore(Context context, String packageName) {
        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getMarketUrl(packageName)));
            context.startActivity(marketIntent);
        } catch (Exception e) {
            DialogUtil.buildInfoDialogRes(context, R.string.error, R.string.error_market).show();
        }
    }

    /**
     * Does nothing below API 23. Opens the system exemption prompt only while the app is still
     * optimized; otherwise it tells the user the exemption is already in place.
     */
    public static void requestIgnoreBatteryOptimization(Activity thisActivity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        boolean batteryOptimizations = AppUtil.isBatteryOptimized(thisActivity);

        if (batteryOptimizations) {
            Intent promptIntent = new Intent();
            promptIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            promptIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            promptIntent.setData(Uri.parse("package:" + thisActivity.getPackageName()));
            thisActivity.startActivity(promptIntent);
        } else {
            DialogUtil.buildInfoDialogRes(thisActivity, null, R.string.troubleshooting_batery_optimization_already_enabled).show();
        }
    }

    public static String getMarketUrl(String packageName) {
        return "appmarket://details?id=" + packageName;
    }

    public static String getHuaweiStoreUrl() {
        return "https://appgallery.cloud.huawei.com/appDetail?pkgName=com.tallevel.pillreminder";
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    public static int getVersionCode(Context context) {
        PackageInfo pinfo;

        int versionCode = 0;

        try {
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            versionCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return versionCode;
    }

    /**
     * Returns an empty string when the package lookup fails; the feedback info file writes this
     * value.
     */
    public static String getVersionName(Context context) {
        PackageInfo pinfo;

        String versionName = "";

        try {
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return versionName;
    }

    /**
     * Posting to a Handler bound to the calling thread's Looper defers recreate until the current
     * message is handled, so the caller's remaining code runs first; the calling thread must have
     * a Looper.
     */
    public static void recreateDelayed(final Activity activity) {
        Handler handler = new Handler();
        handler.post(activity::recreate);
    }

    public static void doNothing(String param) {
    }

    public static void logError(String message) {
        Log.e("com.tallevel.pillreminder", message);
    }

    /**
     * Before API 26 it reports true without asking the system.
     */
    public static boolean areNotificationsEnabled(Context context){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            return true;
        }

        NotificationManagerCompat mNotificationManagerCompat = NotificationManagerCompat.from(context);

        return mNotificationManagerCompat.areNotificationsEnabled();
    }


    /**
     * Does nothing below API 26. Opens the app's notification settings only while notifications
     * are off; otherwise it shows a dialog saying they are already on.
     */
    public static void openNotificationSettings(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        if (!areNotificationsEnabled(activity)) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            activity.startActivity(intent);
        } else {
            DialogUtil.buildInfoDialogRes(activity, null, R.string.troubleshooting_notifications_disabled_already_enabled).show();
        }
    }
}
