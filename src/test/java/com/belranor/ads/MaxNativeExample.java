/*
 * Drives one load, show and close round of MaxNativeAD from system properties, printing each
 * callback and state instead of asserting. It stocks the loader's inventory for the unit, then
 * loads and idles so that the load answers. When canShow is true it shows the ad and prints the
 * overlay's view tree. It then steps one second at a time, printing any visible countdown, until a
 * close control is visible. It then closes, taps a view, pauses, calls close or waits, as then
 * says, and prints canShow and isExpired at the end.
 */
package com.belranor.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Plays the Unity game's part, so that each job can be run by hand (not a test: it prints what
 * happens). Inputs, as system properties: network (what the ad network serves, "none" for no
 * fill), config (the adConfig JSON), mimicry, ratio (the media's aspect ratio) and then (what
 * the player does once the close control shows: close, a view id name such as native_ad_action,
 * pause, closecall or wait). The README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class MaxNativeExample {
    private static final String UNIT = "example-unit";
    /**
     * Countdown texts of the layouts; only the visible ones are printed each second.
     */
    private static final int[] COUNTDOWNS = {R.id.native_dis_time, R.id.delay_time};
    /**
     * Close controls across the layouts; any of them may be absent from the layout in use, hence
     * the null checks below.
     */
    private static final int[] CLOSES = {R.id.native_ad_close, R.id.native_ad_close_left, R.id.b2x_inters_close_left, R.id.btn_close};

    @Test
    public void run() {
        String network = System.getProperty("network", "AdMob");
        String config = System.getProperty("config", "[{\"Network\":\"AdMob\",\"Style\":0},{\"Network\":\"FaceBook\",\"Style\":0}]");
        boolean mimicry = Boolean.parseBoolean(System.getProperty("mimicry", "false"));
        // The default is close to 16:9.
        float ratio = Float.parseFloat(System.getProperty("ratio", "1.7778"));
        String then = System.getProperty("then", "close");

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        // "none" stocks nothing, so the load fails and nothing is shown.
        MaxNativeAdLoader.putInventory(UNIT, "none".equals(network) ? null : () -> new MaxAd(network, 0.0125, "exact",
                "network-placement-1", "home", new MaxNativeAd("Dragon Quest", "Play now for free", "Install", ratio, 60_000)));

        NativeCallBack callback = new NativeCallBack() {
            public void onRevenuePaid(String adInfo) {
                System.out.println("onRevenuePaid " + adInfo);
            }

            public void onNativeAdLoaded(String adInfo) {
                System.out.println("onNativeAdLoaded " + adInfo);
            }

            public void onNativeAdLoadFailed(String error) {
                System.out.println("onNativeAdLoadFailed " + error);
            }

            public void onNativeAdClicked(String adInfo) {
                System.out.println("onNativeAdClicked " + adInfo);
            }

            public void onNativeAdExpired() {
                System.out.println("onNativeAdExpired");
            }

            public void onAdClosed(Boolean byUser) {
                System.out.println("onAdClosed " + byUser);
            }
        };
        MaxNativeAD ad = new MaxNativeAD(UNIT, activity, callback, config);
        System.out.println("before load: canShow " + ad.canShow() + ", isExpired " + ad.isExpired());
        ad.load();
        // Runs the posted load so that canShow reflects its answer.
        idle(0);
        System.out.println("after load: canShow " + ad.canShow() + ", isExpired " + ad.isExpired());

        if (ad.canShow()) {
            System.out.println("show(" + mimicry + ") returned " + ad.show(mimicry));
            idle(0);
            ViewGroup content = activity.findViewById(android.R.id.content);
            // The ad is added to the content view, so its last child is the overlay.
            print(content.getChildAt(content.getChildCount() - 1), "  ");
            View close = null;
            // The countdown is printed before each one-second idle and the closes are checked
            // after it, so "countdown 3" prints before the first second passes.
            while (close == null) {
                for (int id : COUNTDOWNS) {
                    View count = activity.findViewById(id);
                    if (count != null && count.getVisibility() == View.VISIBLE) {
                        System.out.println("countdown " + ((TextView) count).getText());
                    }
                }
                idle(1);
                for (int id : CLOSES) {
                    View view = activity.findViewById(id);
                    // When more than one close is visible, the last one in CLOSES order wins.
                    close = view != null && view.getVisibility() == View.VISIBLE ? view : close;
                }
            }
            System.out.println("close control shows: " + name(close) + "; then " + then);
            if (then.equals("pause")) {
                controller.pause();
            } else if (then.equals("closecall")) {
                ad.close();
            } else if (then.equals("wait")) {
                // 60 s more passes the ad's 60 s time to live, which counts from the load.
                idle(60);
            } else {
                // "close" taps the close control that was found; any other word is taken as a view
                // id name in the app's package and tapped.
                tap(activity, then.equals("close") ? close
                        : activity.findViewById(activity.getResources().getIdentifier(then, "id", activity.getPackageName())));
            }
        }
        // Runs what the last step posted before the final state prints.
        idle(0);
        System.out.println("at the end: canShow " + ad.canShow() + ", isExpired " + ad.isExpired());
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * A real press at the view's centre, through the activity window, as a finger would.
     */
    private static void tap(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                    at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
        }
        idle(0);
    }

    private static String name(View view) {
        // Views made in code have no resource id, so they print as their class name, such as View.
        return view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : view.getClass().getSimpleName();
    }

    private static void print(View view, String indent) {
        String[] visibility = {"visible", "invisible", "gone"};
        // VISIBLE, INVISIBLE and GONE are 0, 4 and 8, so dividing by 4 gives the indexes 0, 1 and
        // 2.
        System.out.println(indent + name(view) + " " + view.getWidth() + "x" + view.getHeight() + " " + visibility[view.getVisibility() / 4]);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each child prints two spaces deeper than its parent.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
