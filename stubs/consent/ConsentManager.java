// Stand-in for the consent SDK (an outside service). It asks nothing and loads nothing: listen()
// reports that it started, the status it holds and that it finished. With YES_ONLY the app runs
// only on a yes, so that is the status it holds unless a test sets another.
package consent;

import android.app.Activity;
import android.content.Context;

public class ConsentManager {
    private static ConsentManager instance;

    private ConsentStatus status;
    private ConsentListener listener;

    private ConsentManager(ConsentRequirement requirement) {
        status = requirement == ConsentRequirement.YES_ONLY ? ConsentStatus.USER_SAID_YES : ConsentStatus.UNKNOWN;
    }

    public static void initialize(Context context, ConsentRequirement requirement, String privacyPolicyUrl, String publisherId, String appName) {
        instance = new ConsentManager(requirement);
    }

    public static ConsentManager getInstance() {
        return instance;
    }

    public void setListener(ConsentListener listener) {
        this.listener = listener;
    }

    public void listen(Activity activity, ConsentListener listener) {
        report(listener);
        if (this.listener != null) {
            report(this.listener);
        }
    }

    public ConsentStatus getStatus() {
        return status;
    }

    /**
     * Only tests call this.
     */
    public void setStatus(ConsentStatus status) {
        this.status = status;
    }

    private void report(ConsentListener listener) {
        listener.onStarted();
        listener.onStatus(status);
        listener.onFinished();
    }

    public interface ConsentListener {
        boolean isBlocking();

        void onStarted();

        void onStatus(ConsentStatus consentStatus);

        void onFinished();
    }
}
