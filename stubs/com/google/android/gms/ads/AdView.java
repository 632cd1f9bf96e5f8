// Stand-in for Google Mobile Ads' AdView: an ad service is not rebuilt here. A plain empty view
// that takes the calls the screens make and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * This loads nothing and never throws; the real AdView throws if the size or unit id is unset.
     */
    public void loadAd(AdRequest request) {
    }

    public void destroy() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // No ad is ever loaded, so the view takes no room.
        setMeasuredDimension(0, 0);
    }
}
