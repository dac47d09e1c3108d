// Stand-in for the Audience Network SDK (com.facebook.ads), an ad service that no registry here
// serves: only what imgview calls, so that its ad code runs with no network and no account.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/** A plain grey placeholder of the size's height in dp. */
public class AdView extends View {
    public AdView(Context context, String placementId, AdSize size) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
        setMinimumHeight((int) (size.height * context.getResources().getDisplayMetrics().density));
    }

    /**
     * loadAd requests nothing here; the SDK fetches an ad for the placement.
     */
    public void loadAd() {
    }
}
