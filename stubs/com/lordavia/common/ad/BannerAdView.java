/*
 * Stand-in for the Lordavia ad SDK (not available here): it never has an ad.
 */
package com.lordavia.common.ad;

import android.content.Context;
import android.view.View;

/** An empty view, of the ad size in dp, where a banner would show. */
public class BannerAdView extends View {
    private final AdSizes.AdSize size;
    private final String unitId;

    public BannerAdView(Context context, AdSizes.AdSize size, String unitId) {
        super(context);
        this.size = size;
        this.unitId = unitId;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (size.getWidth() * density), widthMeasureSpec),
                resolveSize((int) (size.getHeight() * density), heightMeasureSpec));
    }

    public void loadAd() {
        Logger.debug("no banner for " + unitId);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
