/*
 * Swaps in the Huawei consent listener on the ConsentManager singleton, after super.onCreate has
 * run the shared startup and consent initialisation.
 */
package com.tallevel.pillreminder.application;

import huawei.HuaweiConsentListener;

import consent.ConsentManager;

public class HuaweiPillReminderApplication extends PillReminderApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        // Use the Huawei consent listener
        ConsentManager.getInstance().setListener(new HuaweiConsentListener());
    }
}
