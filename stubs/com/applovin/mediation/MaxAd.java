/*
 * Stand-in for the AppLovin MAX SDK, an ad service that can't run here: an ad as the network
 * served it. Only what MaxNativeAD calls, and what the stand-in's inventory needs.
 */
package com.applovin.mediation;

import com.applovin.mediation.nativeAds.MaxNativeAd;

public class MaxAd {
    private final String networkName;
    private final double revenue;
    private final String revenuePrecision;
    private final String networkPlacement;
    private final String placement;
    private final MaxNativeAd nativeAd;

    public MaxAd(String networkName, double revenue, String revenuePrecision, String networkPlacement,
                 String placement, MaxNativeAd nativeAd) {
        this.networkName = networkName;
        this.revenue = revenue;
        this.revenuePrecision = revenuePrecision;
        this.networkPlacement = networkPlacement;
        this.placement = placement;
        this.nativeAd = nativeAd;
    }

    public String getNetworkName() {
        return networkName;
    }

    public double getRevenue() {
        return revenue;
    }

    public String getRevenuePrecision() {
        return revenuePrecision;
    }

    public String getNetworkPlacement() {
        return networkPlacement;
    }

    public String getPlacement() {
        return placement;
    }

    public MaxNativeAd getNativeAd() {
        return nativeAd;
    }
}
