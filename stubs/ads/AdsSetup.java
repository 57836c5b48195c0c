// Stand-in for the ads SDK's set-up (an outside service). It initialises and loads nothing.
package ads;

import android.app.Application;

public class AdsSetup {
    public static void initialize(Application application) {
    }
}
