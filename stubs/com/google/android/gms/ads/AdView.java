/*
 * Stand-in for the ad service's banner view (not rebuilt here): it fetches nothing and shows a
 * placeholder of the standard banner height (50dp), one solid colour with the word "Anuncio".
 * A tap on it counts as the user opening an ad, reported to the AdListener.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Anuncio");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.DKGRAY);
        setMinHeight(Math.round(50 * getResources().getDisplayMetrics().density));
        setClickable(true);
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
