// Stand-in for the ads SDK's banner (an outside service). It loads and requests nothing: the
// banner is a plain grey placeholder view. Whether ads show at all is app.ads.AdsManager's rule.
package ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdManager {
    private View view;

    public void load(Context context, String unitId) {
        view = new View(context);
        view.setBackgroundColor(Color.LTGRAY);
    }

    /**
     * Banner height in dp.
     */
    public int getHeight(Context context) {
        return 50;
    }

    public View getView() {
        return view;
    }

    public void start(Context context) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        view = null;
    }
}
