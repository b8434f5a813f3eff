// Stand-in for Google Mobile Ads' banner: no ad service is reachable here. It is an empty view that
// logs, under the tag "AdView", each request it loads and each lifecycle call it receives.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only logs, unlike the real AdView, which fetches and displays an ad.
     */
    public void loadAd(AdRequest request) {
        Log.i("AdView", "loadAd " + request.testDevices);
    }

    public void pause() {
        Log.i("AdView", "pause");
    }

    public void resume() {
        Log.i("AdView", "resume");
    }

    public void destroy() {
        Log.i("AdView", "destroy");
    }
}
