// Stand-in for the consent SDK's store listener (an outside service). It does nothing.
package huawei;

import consent.ConsentManager;
import consent.ConsentStatus;

public class HuaweiConsentListener implements ConsentManager.ConsentListener {
    @Override
    public boolean isBlocking() {
        return false;
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onStatus(ConsentStatus consentStatus) {
    }

    @Override
    public void onFinished() {
    }
}
