/*
 * Stand-in for the AppLovin MAX SDK, an ad service that can't run here: loads an ad unit's native
 * ads from an inventory that stands for the ad network, renders them into a bound view, reports
 * their clicks, impression revenue and expiry, and destroys them.
 */
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class MaxNativeAdLoader {
    private static final Map<String, Supplier<MaxAd>> INVENTORY = new HashMap<>();

    private final String adUnitId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MaxAdRevenueListener revenueListener;
    private MaxNativeAdListener nativeAdListener;

    /**
     * Stand-in only: what the ad network serves the unit from now on, a fresh ad each load; null
     * serves nothing.
     */
    public static void putInventory(String adUnitId, Supplier<MaxAd> fill) {
        INVENTORY.put(adUnitId, fill);
    }

    public MaxNativeAdLoader(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void setNativeAdListener(MaxNativeAdListener nativeAdListener) {
        this.nativeAdListener = nativeAdListener;
    }

    /**
     * Answers later on the main looper. A loaded ad expires once its time to live has passed,
     * unless it was destroyed first.
     */
    public void loadAd() {
        handler.post(() -> {
            Supplier<MaxAd> fill = INVENTORY.get(adUnitId);
            if (fill == null) {
                nativeAdListener.onNativeAdLoadFailed(adUnitId, new MaxError(204, "No Fill"));
                return;
            }
            MaxAd ad = fill.get();
            MaxNativeAd nativeAd = ad.getNativeAd();
            handler.postDelayed(() -> {
                if (!nativeAd.destroyed) {
                    nativeAd.expired = true;
                    nativeAdListener.onNativeAdExpired(ad);
                }
            }, nativeAd.timeToLiveMillis);
            nativeAdListener.onNativeAdLoaded(null, ad);
        });
    }

    /**
     * Fills the binder's views with the ad. A click on any of them is the ad's click; the first
     * render is its impression, which pays the revenue.
     */
    public void render(MaxNativeAdView view, MaxAd ad) {
        MaxNativeAd nativeAd = ad.getNativeAd();
        MaxNativeAdViewBinder binder = view.binder;
        Context context = view.getContext();
        setText(view, binder.titleTextViewId, nativeAd.title);
        setText(view, binder.bodyTextViewId, nativeAd.body);
        setText(view, binder.callToActionButtonId, nativeAd.callToAction);
        View icon = view.findViewById(binder.iconImageViewId);
        if (icon instanceof ImageView) {
            ((ImageView) icon).setImageDrawable(new ColorDrawable(Color.rgb(67, 160, 71)));
        }
        nativeAd.optionsView = plainView(context, Color.GRAY);
        addTo(view, binder.mediaContentViewGroupId, plainView(context, Color.rgb(144, 202, 249)));
        addTo(view, binder.optionsContentViewGroupId, nativeAd.optionsView);
        addTo(view, binder.starRatingContentViewGroupId, plainView(context, Color.rgb(255, 193, 7)));

        int[] ids = {binder.titleTextViewId, binder.bodyTextViewId, binder.iconImageViewId, binder.mediaContentViewGroupId,
                binder.optionsContentViewGroupId, binder.starRatingContentViewGroupId, binder.callToActionButtonId};
        for (int id : ids) {
            View bound = view.findViewById(id);
            if (bound != null) {
                bound.setOnClickListener(v -> nativeAdListener.onNativeAdClicked(ad));
            }
        }
        if (!nativeAd.rendered) {
            nativeAd.rendered = true;
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
        }
    }

    /**
     * Ends the ad: no expiry follows. The ad object still holds its native ad.
     */
    public void destroy(MaxAd ad) {
        ad.getNativeAd().destroyed = true;
    }

    /**
     * Ends the loader: a load still pending answers no more, and no expiry of its ads follows.
     */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }

    private static void setText(View view, int id, String text) {
        View target = view.findViewById(id);
        if (target instanceof TextView) {
            ((TextView) target).setText(text);
        }
    }

    private static void addTo(View view, int groupId, View child) {
        View group = view.findViewById(groupId);
        if (group instanceof ViewGroup) {
            ((ViewGroup) group).addView(child, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    private static View plainView(Context context, int color) {
        View view = new View(context);
        view.setBackgroundColor(color);
        return view;
    }
}
