/*
 * Builds the set of launch reminder dialogs, which ask to rate or recommend the app and to install
 * or rate two companion packages, and keeps it in one static cache. Each reminder is an anonymous
 * LaunchReminder that supplies its own accept action, key names and, for the companion reminders,
 * an availability check. All titles and messages are formatted when the set is built, so they come
 * from the first context passed and stay fixed while the cache lives.
 */
package app.alarms;

import android.content.Context;
import android.content.Intent;

import app.ads.AdsManager;
import app.reminders.LaunchReminder;
import app.reminders.LaunchReminderManager;
import app.store.AppInstallUtils;
import app.util.AppUtil;

import com.tallevel.pillreminder.R;

public class ReminderDialogs {

    /**
     * Filled on the first call; later calls get the same manager whatever context they pass.
     */
    private static LaunchReminderManager cachedDialogs;

    public static LaunchReminderManager getReminderDialogs(Context context){
        if(cachedDialogs == null) {
            cachedDialogs = buildReminderDialogs(context);
        }
        return cachedDialogs;
    }

    private static LaunchReminderManager buildReminderDialogs(Context context) {
        //Recordatorios
        LaunchReminderManager reminders = new LaunchReminderManager(8, "remLaunches");

        // Title and message are format strings filled with the app's display name.
        LaunchReminder rateApp = new LaunchReminder(LaunchReminder.TYPE_DEFAULT, String.format(context.getString(R.string.rateTitle), "Lady Pill Reminder"), String.format(context.getString(R.string.rateMessage), "Lady Pill Reminder")) {
            @Override
            protected void onAccept(Context context, boolean dontShowAgainChecked) {
                super.onAccept(context, dontShowAgainChecked);
                // After the base accept handling the don't-show-again flag is set to false,
                // whatever the checkbox held. rateApp, recommendApp, rateWidget and rateIconPack
                // all do this; the two install reminders do not.
                setDontShowAgain(context, false);
                AppUtil.openInStore(context, context.getPackageName());
            }

            @Override
            protected String getDontShowAgainKey() {
                // Each reminder returns its own pair of key strings, and no two of the six
                // reminders share one, so their don't-show-again and shown state stay separate.
                return "appReminderDontShowAgain";
            }

            @Override
            protected String getShownKey() {
                return "rateAppShown";
            }
        };



        LaunchReminder recommendApp = new LaunchReminder(LaunchReminder.TYPE_DEFAULT, context.getString(R.string.recommend_to_a_friend_summary),
                context.getString(R.string.recommend_to_a_friend_advice)
        ) {
            @Override
            protected void onAccept(Context context, boolean dontShowAgainChecked) {
                super.onAccept(context, dontShowAgainChecked);
                setDontShowAgain(context, false);

                // Shares a plain-text message through the system chooser; the text ends with a
                // newline and the store URL from AppUtil.
                Intent mailerIntent = new Intent(Intent.ACTION_SEND);
                mailerIntent.setType("text/plain");
                mailerIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(context.getString(R.string.recommend_subject), context.getString(com.huawei.hms.ads.fat.R.string.app_name)));
                mailerIntent.putExtra(Intent.EXTRA_TEXT, String.format(context.getString(R.string.recommend_text), context.getString(com.huawei.hms.ads.fat.R.string.app_name)) + "\n" + AppUtil.getHuaweiStoreUrl());
                context.startActivity(Intent.createChooser(mailerIntent, context.getString(R.string.recommend_to_a_friend_summary)));
            }

            @Override
            protected String getDontShowAgainKey() {
                return "recommendAppDontShowAgain";
            }

            @Override
            protected String getShownKey() {
                return "recommendAppShown";
            }
        };

        // The ads note is added to the message only if AdsManager.shouldShowAds was true when the
        // set was built, and the cached text is never rebuilt afterwards.
        LaunchReminder buyWidget = new LaunchReminder(LaunchReminder.TYPE_DEFAULT,
                context.getString(R.string.install) + " \"" + context.getString(R.string.store_item_widgets) + "\"",
                context.getString(R.string.buy_widget_message) + "\n\n" + context.getString(R.string.install_question) + (AdsManager.shouldShowAds(context) ? "\n(" + context.getString(R.string.installing_remove_ads) + ")" : "")
        ) {
            @Override
            protected void onAccept(Context context, boolean dontShowAgainChecked) {
                super.onAccept(context, dontShowAgainChecked);
                // Accepting only opens the install page, leaving the don't-show-again state as the
                // base handling set it.
                AppInstallUtils.openInstallPage(context, "com.tallevel.pillreminderwidget");
            }

            @Override
            protected String getDontShowAgainKey() {
                return "widgetBuyReminderDontShowAgain";
            }

            @Override
            protected String getShownKey() {
                return "buyWidgetShown";
            }

            @Override
            public boolean isAvailable(Context context) {
                // Offered only while the widget package is not installed; once it is installed,
                // rateWidget's own check decides whether a rating prompt appears.
                return !AppInstallUtils.isPackageInstalled(context, "com.tallevel.pillreminderwidget");
            }
        };

        LaunchReminder rateWidget = new LaunchReminder(LaunchReminder.TYPE_DEFAULT,
                String.format(context.getString(R.string.rateTitle), context.getString(R.string.store_item_widgets)),
                String.format(context.getString(R.string.rateMessage), "Lady Pill Widgets")) {
            @Override
            protected void onAccept(Context context, boolean dontShowAgainChecked) {
                super.onAccept(context, dontShowAgainChecked);
                setDontShowAgain(context, false);
                AppUtil.openInStore(context, "com.tallevel.pillreminderwidget");
            }

            @Override
            protected String getDontShowAgainKey() {
                return "widgetReminderDontShowAgain";
            }

            @Override
            protected String getShownKey() {
                return "rateWidgetShown";
            }

            @Override
            public boolean isAvailable(Context context) {
                return AppInstallUtils.shouldOfferRating(context, "com.tallevel.pillreminderwidget");
            }
        };

        LaunchReminder buyIconPack = new LaunchReminder(LaunchReminder.TYPE_DEFAULT,
                context.getString(R.string.install) + " \"" + context.getString(R.string.store_item_icon_pack) + "\"",
                context.getString(R.string.buy_icon_pack_message) + "\n\n" + context.getString(R.string.install_question) + (AdsManager.shouldShowAds(context) ? "\n(" + context.getString(R.string.installing_remove_ads) + ")" : "")
        ) {
            @Override
            protected void onAccept(Context context, boolean dontShowAgainChecked) {
                super.onAccept(context, dontShowAgainChecked);
                AppInstallUtils.openInstallPage(context, "com.tallevel.pillremindericons");
            }

            @Override
            protected String getDontShowAgainKey() {
                return "buyIconPackDontShowAgain";
            }

            @Override
            protected String getShownKey() {
                return "buyIconPackShown";
            }

            @Override
            public boolean isAvailable(Context context) {
                // Same pairing as the widget reminders: the install prompt while the icon pack
                // package is absent, then a rating prompt governed by
                // AppInstallUtils.shouldOfferRating.
                return !AppInstallUtils.isPackageInstalled(context, "com.tallevel.pillremindericons");
            }
        };

        LaunchReminder rateIconPack = new LaunchReminder(LaunchReminder.TYPE_DEFAULT,
                String.format(context.getString(R.string.rateTitle), context.getString(R.string.store_item_icon_pack)),
                String.format(context.getString(R.string.rateMessage), "Lady Pill Icon Pack")) {
            @Override
            protected void onAccept(Context context, boolean dontShowAgainChecked) {
                super.onAccept(context, dontShowAgainChecked);
                setDontShowAgain(context, false);
                AppUtil.openInStore(context, "com.tallevel.pillremindericons");
            }

            @Override
            protected String getDontShowAgainKey() {
                return "rateIconPackDontShowAgain";
            }

            @Override
            protected String getShownKey() {
                return "rateIconPackShown";
            }

            @Override
            public boolean isAvailable(Context context) {
                return AppInstallUtils.shouldOfferRating(context, "com.tallevel.pillremindericons");
            }
        };

        // Each reminder is registered under its own id string, and the manager receives them in
        // this order.
        reminders.addReminder("rateApp", rateApp);
        reminders.addReminder("recommendApp", recommendApp);
        reminders.addReminder("buyWidget", buyWidget);
        reminders.addReminder("rateWidget", rateWidget);
        reminders.addReminder("buyIconPack", buyIconPack);
        reminders.addReminder("rateIconPack", rateIconPack);

        return reminders;
    }
}
