/*
 * Stand-in for the ad service's listener (not rebuilt here): AdView calls onAdOpened when the
 * user taps it.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdOpened() {
    }
}
