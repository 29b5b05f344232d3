/*
 * Checks MaxNativeAD through the callbacks it makes and the views it adds to the activity. Each
 * test stocks the loader's inventory for one unit, builds the ad with a style config, loads it and
 * idles the main looper so that the posted load answers. It then shows, taps, idles or closes.
 * Every callback is logged as one string in calls, so assertions read the newest entry or parse
 * its JSON. Time moves only when idle is called, and that drives both the close countdown and the
 * 60 s expiry.
 */
package com.belranor.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs MaxNativeAD as the game does, on a Robolectric activity (320 x 470 px, the action bar
 * 56 px high), with the AppLovin stand-in serving the ads.
 */
@RunWith(RobolectricTestRunner.class)
public class MaxNativeADTest {
    private static final String UNIT = "unit";
    /**
     * Each callback as "<name> <argument>", such as "closed true", in the order it came; last and
     * lastJson read the newest.
     */
    private final List<String> calls = new ArrayList<>();
    private final NativeCallBack callback = new NativeCallBack() {
        public void onRevenuePaid(String adInfo) {
            calls.add("revenue " + adInfo);
        }

        public void onNativeAdLoaded(String adInfo) {
            calls.add("loaded " + adInfo);
        }

        public void onNativeAdLoadFailed(String error) {
            calls.add("failed " + error);
        }

        public void onNativeAdClicked(String adInfo) {
            calls.add("clicked " + adInfo);
        }

        public void onNativeAdExpired() {
            calls.add("expired");
        }

        public void onAdClosed(Boolean byUser) {
            calls.add("closed " + byUser);
        }
    };
    /**
     * Kept so that closePaths can pause and resume the activity, which is a close path of its own.
     */
    private ActivityController<Activity> controller;
    private Activity activity;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    private static void stock(String network, float ratio) {
        // A null network stocks nothing, so the next load fails with no fill; otherwise each load
        // gets a fresh ad with 60_000 ms to live.
        MaxNativeAdLoader.putInventory(UNIT, network == null ? null : () -> new MaxAd(network, 0.0125, "exact",
                "np-1", "home", new MaxNativeAd("Title", "Body", "Play", ratio, 60_000)));
    }

    private MaxNativeAD loaded(String network, float ratio, String config) {
        stock(network, ratio);
        MaxNativeAD ad = new MaxNativeAD(UNIT, activity, callback, config);
        ad.load();
        // The loader answers on the main looper, so without this idle neither the load callback
        // nor canShow would change.
        idle(0);
        return ad;
    }

    private static String styled(int style) {
        // Gives both entries one style, so any network that the config covers gets it.
        return "[{\"Network\":\"AdMob\",\"Style\":" + style + "},{\"Network\":\"FaceBook\",\"Style\":" + style + "}]";
    }

    private static void idle(int seconds) {
        // idleFor runs posted and delayed main-looper work up to that time, such as each step of
        // the countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String last() {
        return calls.get(calls.size() - 1);
    }

    private JSONObject lastJson(String call) throws Exception {
        // The message is the whole entry, so a failure shows which callback came last.
        assertTrue(last(), last().startsWith(call + " "));
        return new JSONObject(last().substring(call.length() + 1));
    }

    private void press(float x, float y, int... actions) {
        for (int action : actions) {
            // Sent through the decor view, so the touch passes down the window's hierarchy as a
            // finger's would.
            activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        idle(0);
    }

    private void tap(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Aims at the centre of the view's on-screen box: a view at (10, 100) of 80 x 40 is
        // pressed at (50, 120).
        press(at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
    }

    /**
     * The seconds after show until the close control of the given id shows.
     */
    private int secondsUntilClose(String network, int style, int closeId) {
        MaxNativeAD ad = loaded(network, 1.5f, styled(style));
        ad.show(false);
        int seconds = 0;
        // Checked before each idle, so 0 means the close was visible at once; the 10 s cap ends
        // the loop when it never shows, and 10 is then returned.
        while (activity.findViewById(closeId).getVisibility() != View.VISIBLE && seconds < 10) {
            idle(1);
            seconds++;
        }
        // Removes the overlay, so the next call's findViewById sees only its own views.
        ad.close();
        return seconds;
    }

    private int mediaHeight(String network, float ratio) {
        MaxNativeAD ad = loaded(network, ratio, "[]");
        ad.show(false);
        // The media height set on the layout params, in px, which equals dp at the default
        // density.
        int height = activity.findViewById(R.id.native_ad_media).getLayoutParams().height;
        ad.close();
        return height;
    }

    @Test
    public void loadReportsTheAdAndMakesItShowable() throws Exception {
        stock("Google AdMob", 1.5f);
        MaxNativeAD ad = new MaxNativeAD(UNIT, activity, callback, "[]");
        assertFalse(ad.canShow());
        assertFalse(ad.isExpired());
        ad.load();
        idle(0);

        JSONObject json = lastJson("loaded");
        assertEquals("Google AdMob", json.getString("network"));
        assertEquals(0.0125, json.getDouble("revenue"), 0);
        assertEquals("exact", json.getString("precision"));
        assertEquals("np-1", json.getString("network_placement"));
        assertEquals("home", json.getString("placement"));
        // A load has no pressed part, so part is empty and distance is 0 until a click fills them.
        assertEquals("", json.getString("part"));
        assertEquals(0, json.getDouble("distance"), 0);
        assertEquals(1.5, json.getDouble("aspect_ratio"), 1e-6);
        assertTrue(ad.canShow());
        assertFalse(ad.isExpired());
    }

    @Test
    public void noFillReportsTheLoadFailure() {
        MaxNativeAD ad = loaded("AdMob", 1.5f, "[]");
        stock(null, 0);
        ad.load();
        idle(0);
        // A null inventory fails with MaxError 204, and the failed reload leaves nothing showable
        // although an ad had loaded before.
        assertTrue(last(), last().startsWith("failed MaxError{code=204"));
        assertFalse(ad.canShow());
    }

    @Test
    public void expiryIsReportedAndEndsShowing() {
        MaxNativeAD ad = loaded("AdMob", 1.5f, "[]");
        // stock gave the ad 60_000 ms to live, so 60 s of idling reaches the expiry.
        idle(60);
        assertEquals("expired", last());
        assertFalse(ad.canShow());
        assertTrue(ad.isExpired());
    }

    @Test
    public void showOverlaysTheAdPaysRevenueAndCountsDownToTheClose() throws Exception {
        MaxNativeAD ad = loaded("AdMob", 1.5f, styled(0));
        // show returns the style it used, 0 here from styled(0).
        assertEquals(0, ad.show(false));

        View close = activity.findViewById(R.id.native_ad_close);
        assertNotNull(activity.findViewById(android.R.id.content).findViewById(R.id.native_ad_action));
        assertEquals("AdMob", lastJson("revenue").getString("network"));
        // The countdown steps 3, 2, 1 once a second while the close stays invisible; after the
        // third second the countdown is gone and the close shows.
        for (String count : new String[]{"3", "2", "1"}) {
            assertEquals(count, ((TextView) activity.findViewById(R.id.native_dis_time)).getText().toString());
            assertEquals(View.INVISIBLE, close.getVisibility());
            idle(1);
        }
        assertEquals(View.GONE, activity.findViewById(R.id.native_dis_time).getVisibility());
        assertEquals(View.VISIBLE, close.getVisibility());
    }

    /**
     * Meta: 0 top bar, 1 close inside, 2 full, else half; others: 0 top bar (AdMob) or close
     * inside, 1 adaptive only when mimicking, 2 full, else half; style 4 puts the half's close
     * inside its media.
     */
    @Test
    public void layoutFollowsNetworkAndStyle() {
        // Facebook with style 0 gets the top bar, and Pangle's inside close is 15 px wide where
        // Unity Ads' is 16.
        assertEquals("0 top 16", shown("Facebook", 0, false));
        assertEquals("1 inside 16", shown("Meta", 1, false));
        assertEquals("2 full", shown("Meta", 2, false));
        assertEquals("3 half top_layout", shown("Meta", 3, false));
        assertEquals("4 half media_layout", shown("Meta", 4, false));
        assertEquals("1 top 16", shown("AdMob", 1, true));
        assertEquals("1 half top_layout", shown("AdMob", 1, false));
        assertEquals("4 half media_layout", shown("AdMob", 4, false));
        assertEquals("0 inside 15", shown("Pangle", 0, false));
        assertEquals("0 inside 16", shown("Unity Ads", 0, false));
    }

    private String shown(String network, int style, boolean mimicry) {
        MaxNativeAD ad = loaded(network, 1.5f, styled(style));
        // show's return, then the kind: "full" when btn_close exists, "half" plus the name of its
        // close's parent, else "top" when the top bar's countdown exists or "inside", followed by
        // the close's width.
        String shown = ad.show(mimicry) + " ";
        View halfClose = activity.findViewById(R.id.b2x_inters_close_left);
        if (activity.findViewById(R.id.btn_close) != null) {
            shown += "full";
        } else if (halfClose != null) {
            shown += "half " + activity.getResources().getResourceEntryName(((View) halfClose.getParent()).getId());
        } else {
            shown += (activity.findViewById(R.id.ad_native_dis_time) != null ? "top " : "inside ")
                    + activity.findViewById(R.id.native_ad_close).getLayoutParams().width;
        }
        ad.close();
        return shown;
    }

    @Test
    public void setADConfigMatchesAnyCaseAndKeepsStylesReadBeforeAnError() {
        MaxNativeAD ad = loaded("AdMob", 1.5f, "[{\"Network\":\"aDMOB\",\"Style\":2},{\"Network\":\"facebook\",\"Style\":3}]");
        // The array is cut off, so none of it applies, and AdMob keeps style 2 from the aDMOB
        // entry, which matched regardless of case.
        ad.setADConfig("[{\"Network\":\"AdMob\",\"Style\":0},");
        assertEquals(2, ad.show(false));
        // ADMOB 4 is read, then the FaceBook entry without Style stops the reading, so FaceBook 0
        // is never reached and Facebook keeps 3, as the reload below checks.
        ad.setADConfig("[{\"Network\":\"ADMOB\",\"Style\":4},{\"Network\":\"FaceBook\"},{\"Network\":\"FaceBook\",\"Style\":0}]");
        assertEquals(4, ad.show(false));
        stock("Facebook", 1.5f);
        ad.load();
        idle(0);
        assertEquals(3, ad.show(false));
    }

    @Test
    public void closeShowsAfterThreeSecondsOrFiveForFull() {
        // Meta style 1 and AdMob style 3 (half) show their close after 3 s; AdMob style 2 (full)
        // shows it after 5 s.
        assertEquals(3, secondsUntilClose("Meta", 1, R.id.native_ad_close));
        assertEquals(3, secondsUntilClose("AdMob", 3, R.id.b2x_inters_close_left));
        assertEquals(5, secondsUntilClose("AdMob", 2, R.id.btn_close));
    }

    /**
     * xhdpi makes 2 px one dp, so the expected distance is the px distance between the centres of
     * action and close, halved.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void clickReportsThePressedPartAndItsDistanceInDpFromTheClose() throws Exception {
        loaded("AdMob", 1.5f, "[]").show(false);
        // Idles past the 3 s countdown so that the close control shows before the tap.
        idle(3);
        View action = activity.findViewById(R.id.native_ad_action);
        tap(action);

        JSONObject json = lastJson("clicked");
        assertEquals("action", json.getString("part"));
        int[] actionAt = new int[2];
        int[] closeAt = new int[2];
        View close = activity.findViewById(R.id.native_ad_close);
        action.getLocationOnScreen(actionAt);
        close.getLocationOnScreen(closeAt);
        double dx = actionAt[0] + action.getWidth() / 2.0 - closeAt[0] - close.getWidth() / 2.0;
        double dy = actionAt[1] + action.getHeight() / 2.0 - closeAt[1] - close.getHeight() / 2.0;
        // Centres 120 px apart give 60 dp; the 0.5 allows for rounding.
        assertEquals(Math.hypot(dx, dy) / 2, json.getDouble("distance"), 0.5);

        tap(activity.findViewById(R.id.native_ad_title));
        assertEquals("title", lastJson("clicked").getString("part"));
        // A touch down at the corner, then a click on the media with no press on a named part,
        // reports "other".
        press(0, 0, MotionEvent.ACTION_DOWN);
        activity.findViewById(R.id.native_ad_media).performClick();
        assertEquals("other", lastJson("clicked").getString("part"));
    }

    @Test
    public void closePathsReportWhetherTheUserClosed() {
        MaxNativeAD ad = loaded("AdMob", 1.5f, "[]");
        // Before show, close reports nothing: the newest entry is still the load.
        ad.close();
        assertTrue(last(), last().startsWith("loaded "));
        ad.show(false);
        idle(3);
        tap(activity.findViewById(R.id.native_ad_close));
        // A second close after the user's close adds no "closed false".
        ad.close();
        assertEquals("closed true", last());
        assertNull(activity.findViewById(R.id.native_ad_action));
        assertFalse(ad.canShow());

        // Closing by call and pausing the activity while the ad shows both report closed false and
        // remove the overlay; each round reloads first, since canShow is false after a close.
        for (Runnable closing : new Runnable[]{ad::close, controller::pause}) {
            ad.load();
            idle(0);
            ad.show(false);
            closing.run();
            assertEquals("closed false", last());
            assertNull(activity.findViewById(R.id.native_ad_action));
        }
        calls.clear();
        // With nothing shown, pausing the activity makes no callback.
        controller.resume().pause();
        assertTrue(calls.isEmpty());
    }

    /**
     * Media height is the screen width over the ratio (Meta always 16:9), shrunk so that the
     * ad's other parts still fit the screen's height, with 20 dp more for AdMob.
     */
    @Test
    public void mediaHeightFollowsTheRatioAndFitsTheScreen() {
        // 320 / 2 = 160 for Pangle; Meta uses 16:9 whatever the ratio, so 320 * 9 / 16 = 180;
        // AdMob at 0.5 would need 640 px, more than the 470 px screen, so it is capped at 293.
        assertEquals(160, mediaHeight("Pangle", 2f));
        assertEquals(180, mediaHeight("Meta", 2f));
        assertEquals(470 - 157 - 20, mediaHeight("AdMob", 0.5f));
    }
}
