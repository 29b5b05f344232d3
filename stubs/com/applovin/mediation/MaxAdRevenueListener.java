/*
 * Stand-in for the AppLovin MAX SDK, an ad service that can't run here: told of an ad's
 * impression revenue.
 */
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
