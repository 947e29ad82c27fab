/*
 * Stand-in for the ad service's banner view (not rebuilt here): it shows no ad and fetches
 * nothing. A tap on it counts as the user opening an ad, reported to the AdListener.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public boolean performClick() {
        if (adListener != null) {
            adListener.onAdOpened();
        }
        return super.performClick();
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
