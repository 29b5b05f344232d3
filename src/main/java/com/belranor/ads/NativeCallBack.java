package com.belranor.ads;

/**
 * Implemented by the caller, the Unity game, to hear what happens to a native ad. The ad infos
 * are the JSON objects that MaxNativeAD builds from the ad.
 */
public interface NativeCallBack {
    void onRevenuePaid(String adInfo);

    void onNativeAdLoaded(String adInfo);

    void onNativeAdLoadFailed(String error);

    void onNativeAdClicked(String adInfo);

    void onNativeAdExpired();

    void onAdClosed(Boolean byUser);
}
