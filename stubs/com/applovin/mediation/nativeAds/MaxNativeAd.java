/*
 * Stand-in for the AppLovin MAX SDK, an ad service that can't run here: the native content of
 * an ad, what the loader renders into the bound views.
 */
package com.applovin.mediation.nativeAds;

import android.view.View;

public class MaxNativeAd {
    final String title;
    final String body;
    final String callToAction;
    final long timeToLiveMillis;
    private final float mediaContentAspectRatio;
    boolean expired;
    boolean rendered;
    boolean destroyed;
    View optionsView;

    public MaxNativeAd(String title, String body, String callToAction, float mediaContentAspectRatio,
                       long timeToLiveMillis) {
        this.title = title;
        this.body = body;
        this.callToAction = callToAction;
        this.mediaContentAspectRatio = mediaContentAspectRatio;
        this.timeToLiveMillis = timeToLiveMillis;
    }

    public boolean isExpired() {
        return expired;
    }

    public float getMediaContentAspectRatio() {
        return mediaContentAspectRatio;
    }

    /**
     * The ad network's options (ad choices) view; made anew by each render.
     */
    public View getOptionsView() {
        return optionsView;
    }
}
