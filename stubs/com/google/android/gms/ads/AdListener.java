// Stand-in for Google Mobile Ads' AdListener (an ad service, not served here): the callbacks
// that MainActivity overrides, each doing nothing by default.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdOpened() {
    }
}
