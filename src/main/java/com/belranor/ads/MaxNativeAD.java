/*
 * Shows a loaded AppLovin MAX native ad as an overlay across the whole activity, in one of several
 * layouts, and reports load, revenue, click, expiry and close events to a NativeCallBack. The
 * constructor parses a style setting for each network, closes the overlay when the activity
 * pauses, and wraps the window callback. While the overlay shows, each touch-down records which
 * registered ad part was hit and how far in dp it landed from the close control's center; the next
 * click event reports those values. load builds a fresh loader and starts loading; show picks a
 * renderer by network and style on the UI thread. Each renderer builds the views, registers hit
 * regions and starts a countdown, one tick per second, that reveals the close control. hideView
 * removes the overlay, destroys the ad and then notifies the callback.
 */
package com.belranor.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds at most one ad, one loader and one overlay container at a time, each replaced
 * in place by later loads and shows.
 */
public class MaxNativeAD {
    /**
     * Replaced on every load. A held ad must be destroyed through the loader that loaded it, so
     * tryDestroyAd runs before the loader is swapped.
     */
    private MaxNativeAdLoader nativeAdLoader;
    /**
     * Set only in onNativeAdLoaded and cleared by tryDestroyAd. show, showOnUiThread and the
     * network checks read its network name directly, so an ad must be held before show is called.
     */
    private MaxAd nativeAd;

    /**
     * Non-null only while an overlay is attached. It is created lazily in showOnUiThread and
     * nulled by performHide, and the countdown and hide paths treat null as nothing shown.
     */
    private ViewGroup mContainer = null;

    /**
     * Close button and countdown text for the half and full layouts. mCloseButton and
     * mCountDownText serve the adaptive layout, and isAdaptive decides which pair the countdown
     * and the touch tracking use.
     */
    private Button controlBtnOld;
    private TextView delayViewOld;
    private View mCloseButton;
    private TextView mCountDownText;
    /**
     * Seconds left before the close control appears. Each renderer resets it: 3 for half, 5 for
     * full, and at least 3 for adaptive.
     */
    private int mCountDown = 5;
    private Activity activity;
    /**
     * Filled by setADConfig; a network with no entry in the config keeps 0, which for Admob and
     * for Meta both select the adaptive layout.
     */
    private int mAdmobStyle;
    private int mFacebookStyle;
    /**
     * Read by loadCloseStyle as delay;size;position;adSize. With "3;1;1;0" the delay is 3, size 1
     * gives a 16 dp close button, position 1 puts it on the right, and adSize 0 leaves the media
     * aspect ratio unforced.
     */
    private String styleConfig = "3;1;1;0";
    private boolean isAdaptive;
    /**
     * Height in dp kept for the non-media part of the adaptive layout; the media height is capped
     * so media plus this amount fits the screen height.
     */
    private int mContentHeightDp = 160;
    /**
     * While false, the adaptive countdown text is taken from the native ad view rather than from
     * the action layout.
     */
    private boolean mUseTimeStyle = false;
    private NativeCallBack callback;
    private NativeStyle mCloseStyle;
    /**
     * Media width divided by height, taken at load with NaN and infinity turned into 0. It is
     * reported in every JSON payload and can be overwritten by renderNativeAdAdaptive with 16:9 or
     * 0.5.
     */
    private float aspectRatio;
    /**
     * Ad unit id given to every new loader; also prefixes the log lines.
     */
    private String id;

    /**
     * Each construction wraps whatever window callback the activity has at that moment, so a
     * second instance on the same activity wraps the first one's wrapper.
     */
    public MaxNativeAD(String id, Activity activity, NativeCallBack callback, String adConfig) {
        Log.d(TAG, "id:" + id + "ad config" + adConfig);
        this.id = id;
        this.activity = activity;
        this.callback = callback;
        // config ad.
        setADConfig(adConfig);

        // Callbacks registered on the Application fire for every activity, hence the identity
        // checks against this ad's own activity.
        this.activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            public void onActivityStarted(Activity a) {
            }

            public void onActivityResumed(Activity a) {
            }

            // A pause while showing counts as a non-user close: the overlay is removed, the ad
            // destroyed and onAdClosed(false) reported.
            public void onActivityPaused(Activity a) {
                if (MaxNativeAD.this.activity == a && showing) {
                    Log.d(TAG, "id:" + id + " close " + (nativeAd != null ? nativeAd.getNetworkName() : "null"));
                    hideView(null);
                }
            }

            public void onActivityStopped(Activity a) {

            }

            public void onActivitySaveInstanceState(Activity a, Bundle outState) {

            }

            public void onActivityDestroyed(Activity a) {
                // This ad's activity is gone, so the hook is released with it.
                if (MaxNativeAD.this.activity == a) {
                    a.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        });
        // The previous callback is captured before the replacement, and every method forwards to
        // it, so the activity's event handling is kept; the wrapper only observes touches.
        final Window.Callback originalCallback = activity.getWindow().getCallback();
        activity.getWindow().setCallback(new Window.Callback() {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                return originalCallback.dispatchKeyEvent(event);
            }

            @Override
            public boolean dispatchKeyShortcutEvent(KeyEvent event) {
                return originalCallback.dispatchKeyShortcutEvent(event);
            }

            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                // Only touch-downs during display are recorded, and the values persist until the
                // next such press, so a click report carries the most recent press.
                if (showing && event.getAction() == MotionEvent.ACTION_DOWN) {
                    float eventX = event.getX();
                    float eventY = event.getY();

                    // 计算关闭按钮中心距离
                    View closeView = isAdaptive ? mCloseButton : controlBtnOld;
                    if (closeView != null && mContainer != null) {
                        // On screen, like the press: getX and getY are relative to the parent.
                        int[] location = new int[2];
                        closeView.getLocationOnScreen(location);
                        float btnRootX = location[0];
                        float btnRootY = location[1];

                        // A 48 px button whose top-left is at (100, 200) has its center at (124,
                        // 224); a press at (124, 254) is 30 px away, which at density 3 gives 10
                        // dp.
                        float btnCenterX = btnRootX + closeView.getWidth() / 2f;
                        float btnCenterY = btnRootY + closeView.getHeight() / 2f;

                        float dx = eventX - btnCenterX;
                        float dy = eventY - btnCenterY;
                        float distancePx = (float) Math.sqrt(dx * dx + dy * dy);

                        // Dividing by density turns pixels into dp, so distances compare across
                        // screen densities.
                        float density = mContainer.getResources().getDisplayMetrics().density;
                        distance = distancePx / density;
                    }

                    // Holds the first registered region whose on-screen bounds contain the press,
                    // or "other" when none does.
                    part = findHitPart(eventX, eventY);
                }
                // Always forwards and returns the original result, so the overlay's own views
                // still receive the touch.
                return originalCallback.dispatchTouchEvent(event);
            }

            @Override
            public boolean dispatchTrackballEvent(MotionEvent event) {
                return originalCallback.dispatchTrackballEvent(event);
            }

            @Override
            public boolean dispatchGenericMotionEvent(MotionEvent event) {
                return originalCallback.dispatchGenericMotionEvent(event);
            }

            @Override
            public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
                return originalCallback.dispatchPopulateAccessibilityEvent(event);
            }

            @Override
            public View onCreatePanelView(int featureId) {
                return originalCallback.onCreatePanelView(featureId);
            }

            @Override
            public boolean onCreatePanelMenu(int featureId, Menu menu) {
                return originalCallback.onCreatePanelMenu(featureId, menu);
            }

            @Override
            public boolean onPreparePanel(int featureId, View view, Menu menu) {
                return originalCallback.onPreparePanel(featureId, view, menu);
            }

            @Override
            public boolean onMenuOpened(int featureId, Menu menu) {
                return originalCallback.onMenuOpened(featureId, menu);
            }

            @Override
            public boolean onMenuItemSelected(int featureId, MenuItem item) {
                return originalCallback.onMenuItemSelected(featureId, item);
            }

            @Override
            public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
                originalCallback.onWindowAttributesChanged(attrs);
            }

            @Override
            public void onContentChanged() {
                originalCallback.onContentChanged();
            }

            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                originalCallback.onWindowFocusChanged(hasFocus);
            }

            @Override
            public void onAttachedToWindow() {
                originalCallback.onAttachedToWindow();
            }

            @Override
            public void onDetachedFromWindow() {
                originalCallback.onDetachedFromWindow();
            }

            @Override
            public void onPanelClosed(int featureId, Menu menu) {
                originalCallback.onPanelClosed(featureId, menu);
            }

            @Override
            public boolean onSearchRequested() {
                return originalCallback.onSearchRequested();
            }

            @Override
            public boolean onSearchRequested(SearchEvent searchEvent) {
                return originalCallback.onSearchRequested(searchEvent);
            }

            @Override
            public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
                return originalCallback.onWindowStartingActionMode(callback);
            }

            @Override
            public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
                return originalCallback.onWindowStartingActionMode(callback, type);
            }

            @Override
            public void onActionModeStarted(ActionMode mode) {
                originalCallback.onActionModeStarted(mode);
            }

            @Override
            public void onActionModeFinished(ActionMode mode) {
                originalCallback.onActionModeFinished(mode);
            }
        });
    }

    /**
     * Last recorded touch-down values, starting as null and 0. distance keeps an earlier press's
     * value when no close view or container existed at the latest press.
     */
    private String part;
    private float distance;

    /**
     * Each load discards the held ad and its loader, and creates a new loader for the same ad unit.
     */
    public void load() {
        //清除老的广告
        tryDestroyAd();
        if (nativeAdLoader != null) {
            nativeAdLoader.destroy();
        }
        // Load Native Ad
        nativeAdLoader = new MaxNativeAdLoader(id);
        nativeAdLoader.setRevenueListener(ad -> {
            // Revenue is not tied to a press, so its payload carries an empty part and a zero
            // distance.
            callback.onRevenuePaid(getMaxAdJson(ad,"", 0));
            Log.d(TAG, "id:" + id + "  onRevenuePaid  " + ad.getRevenue() + "  " + ad.getNetworkName());
        });

        nativeAdLoader.setNativeAdListener(new NativeAdListener());

        // Loading is asynchronous; the result arrives in NativeAdListener.
        nativeAdLoader.loadAd();
        Log.d(TAG, "id:" + id + "start load");
    }

    /**
     * Destroys the held ad through the loader that loaded it, so both must be present, and lets
     * go of it.
     */
    private void tryDestroyAd() {
        //清除老的广告
        if (nativeAd != null && nativeAdLoader != null) {
            nativeAdLoader.destroy(nativeAd);
            nativeAd = null;
        }
    }

    /**
     * Registration order decides which part wins when regions overlap. Every renderer registers
     * media first.
     */
    private String findHitPart(float x, float y) {
        // 检查每个视图是否包含触摸坐标
        for (HitRegion region : mHitRegions) {
            if (region.view != null && isInside(region.view, x, y)) {
                return region.part;
            }
        }
        return "other";
    }

    /**
     * Bounds are compared on screen and inclusively, so a press exactly on the right or bottom
     * edge counts as inside.
     */
    private boolean isInside(View view, float x, float y) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);  // 获取视图在屏幕上的绝对左上角坐标

        float viewX = location[0];
        float viewY = location[1];
        float viewWidth = view.getWidth();
        float viewHeight = view.getHeight();

        // 检查坐标是否在范围内
        boolean isInside = x >= viewX && x <= (viewX + viewWidth) &&
                y >= viewY && y <= (viewY + viewHeight);
        if (isInside) {
            Log.d(TAG, "id:" + id + "On AD " + "ACTION_DOWN name: " + view);
        }
        return isInside;
    }

    /**
     * Rendering is posted to the UI thread and this returns at once. The returned value is the
     * configured style for the ad's network, not the branch taken: Admob style 1 returns 1 whether
     * or not isMimicry made it adaptive.
     */
    public int show(boolean isMimicry) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    showOnUiThread(isMimicry);
                } catch (Exception e) {
                    // Render failures are only printed here, so the caller still receives the
                    // style value.
                    e.printStackTrace();
                }
            }
        });

        return isMetaAd() ? mFacebookStyle : mAdmobStyle;
    }

    /**
     * Closing from code is reported as a non-user close, the same as an activity pause.
     */
    public void close() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    hideView(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // register a view with the name. 
    private final List<HitRegion> mHitRegions = new ArrayList<>();

    /**
     * Replaces the previous set. Names and views pair by index, and anything past the shorter
     * array is dropped. Null views, such as a layout without a rating view, are kept but skipped
     * by findHitPart.
     */
    private void registerHitRegions(String[] names, View[] views) {
        mHitRegions.clear();
        int size = Math.min(names.length, views.length);
        for (int i = 0; i < size; ++i) {
            mHitRegions.add(new HitRegion(names[i], views[i]));
        }
    }

    /**
     * Pairs a reported part name with the view whose screen bounds define that part.
     */
    private static class HitRegion {
        final String part;
        final View view;

        HitRegion(String part, View view) {
            this.part = part;
            this.view = view;
        }
    }

    /**
     * Must run on the UI thread. showing is set first so touch tracking starts, and a container
     * left from an earlier show is reused, its children replaced by the renderer. Meta ads use
     * styles 0 or 1 for adaptive, 2 for full and anything else for half. Every other network uses
     * the Admob style: 0 adaptive, 1 adaptive if isMimicry or else half, 2 full, and anything else
     * half.
     */
    public void showOnUiThread(boolean isMimicry) {
        showing = true;
        isAdaptive = false;

        // hide container
        if (mContainer == null) {
            mContainer = generateFullViewContainer(activity);
            mContainer.setBackgroundResource(R.drawable.half_ad_bg);
            // A clickable container consumes presses on its background, so they do not fall
            // through to the activity beneath.
            mContainer.setClickable(true);
        }
        if (isMetaAd()) {
            if (mFacebookStyle == 0 || mFacebookStyle == 1) {
                isAdaptive = true;
                renderNativeAdAdaptive(nativeAd);
            } else if (mFacebookStyle == 2) {
                renderNativeAdFull(nativeAd);
            } else {
                renderNativeAdHalf(nativeAd);
            }
            Log.d(TAG, "id:" + id + "  show   old " + nativeAd.getNetworkName() + "style " + mFacebookStyle);
        } else {
            if (mAdmobStyle == 0) {
                isAdaptive = true;
                renderNativeAdAdaptive(nativeAd);
            } else if (mAdmobStyle == 1) {
                if (isMimicry) {
                    //自适应
                    isAdaptive = true;
                    renderNativeAdAdaptive(nativeAd);
                } else {
                    //老版本模拟
                    renderNativeAdHalf(nativeAd);
                }
            } else if (mAdmobStyle == 2) {
                renderNativeAdFull(nativeAd);
            } else {
                renderNativeAdHalf(nativeAd);
            }
            Log.d(TAG, "id:" + id + "  show   old " + nativeAd.getNetworkName() + "style " + mAdmobStyle);
        }
    }

    /**
     * True from showOnUiThread until performHide; gates touch recording and the pause-time close.
     */
    private boolean showing;

    /**
     * True only for a held, unexpired ad. With no ad, canShow and isExpired are both false.
     */
    public boolean canShow() {
        return nativeAd != null && nativeAd.getNativeAd() != null && !nativeAd.getNativeAd().isExpired();
    }

    public boolean isExpired() {
        return nativeAd != null && nativeAd.getNativeAd() != null && nativeAd.getNativeAd().isExpired();
    }

    /**
     * Expects a JSON array of objects with Network and Style. Network matches "Admob" or
     * "FaceBook" ignoring case, other networks are ignored, and later entries override earlier
     * ones. [{"Network":"admob","Style":1},{"Network":"Facebook","Style":2}] sets 1 and 2.
     * Malformed JSON or a missing key stops parsing there and keeps the values already set.
     */
    public void setADConfig(String config) {
        Log.d(TAG, "id:" + id + "setADConfig  " + config);
        try {
            JSONArray arr = new JSONArray(config);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                if (obj.getString("Network").equalsIgnoreCase("Admob")) {
                    mAdmobStyle = obj.getInt("Style");
                } else if (obj.getString("Network").equalsIgnoreCase("FaceBook")) {
                    mFacebookStyle = obj.getInt("Style");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void onNativeAdClosed(Boolean byUser) {
        // The ad is destroyed, and no longer held, before the listener is notified of the close.
        tryDestroyAd();
        callback.onAdClosed(byUser);
    }

    /**
     * Rounds half up: 20 dp at density 2.75 is 55 + 0.5 = 55.5, which truncates to 55 px.
     */
    private int dp2px(Context ct, float fValue) {
        float fScale = ct.getResources().getDisplayMetrics().density;
        return (int) (fValue * fScale + 0.5f);
    }

    /**
     * Needs the view to already have layout params, which inflated children do.
     */
    private void setHeight(View view, float height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = dp2px(activity, height);
        view.setLayoutParams(params);
    }
    

    /**
     * The close counts as user-initiated only when a view, the close button, is passed. Hiding and
     * the close callback run on the UI thread in that order, so the overlay is gone before the
     * listener is told. With no overlay shown, or one already hidden, nothing is closed or told.
     */
    public void hideView(View view) {
        final boolean clickClose = view != null;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked inside the posted runnable, so when two hides are queued, such as a
                // pause and a close tap, only the first finds a container.
                if (mContainer == null) {
                    return;
                }
                performHide();
                onNativeAdClosed(clickClose);
            }
        });
    }

    /**
     * Receives the loader's events and forwards each to the callback, logging along the way.
     */
    private class NativeAdListener extends MaxNativeAdListener {
        @Override
        public void onNativeAdLoaded(final MaxNativeAdView nativeAdView, final MaxAd ad) {
            // A newly loaded ad replaces any held one, which is destroyed through the current
            // loader first.
            if (nativeAd != null) {
                nativeAdLoader.destroy(nativeAd);
            }

            nativeAd = ad;
            aspectRatio = ad.getNativeAd().getMediaContentAspectRatio();
            if (Float.isNaN(aspectRatio) || Float.isInfinite(aspectRatio)) {
                aspectRatio = 0;
            }
            // Load payloads carry an empty part and a zero distance, like revenue payloads.
            callback.onNativeAdLoaded(getMaxAdJson(ad, "", 0));

            Log.d(TAG, "id:" + id + " onNativeAdLoaded  " + ad.getNetworkName());
        }

        @Override
        public void onNativeAdLoadFailed(final String adUnitId, final MaxError error) {
            // Only the error text is passed on; any ad already held stays held.
            callback.onNativeAdLoadFailed(error.toString());
            Log.d(TAG, "id:" + id + "onNativeAdLoadFailed  " + error.toString());
        }

        @Override
        public void onNativeAdClicked(final MaxAd ad) {
            // part and distance come from the last touch-down the window wrapper recorded while
            // showing.
            Log.d(TAG, "id:" + id + "onNativeAdClicked part:" + part + " distance:" + distance);
            callback.onNativeAdClicked(getMaxAdJson(ad,part, distance));
        }

        @Override
        public void onNativeAdExpired(final MaxAd ad) {
            // Only notifies; the expired ad stays held until a later load or close destroys it.
            callback.onNativeAdExpired();

            Log.d(TAG, "id:" + id + "onNativeAdExpired");
        }

    }

    /**
     * Builds network, revenue, precision, placements, part, distance and aspect_ratio.
     * aspect_ratio reads the field, which adaptive rendering may have changed since load. If a put
     * throws, the keys added so far are still returned.
     */
    private String getMaxAdJson(MaxAd ad, String part, float distance) {
        JSONObject object = new JSONObject();
        try {
            // 基础信息
            object.put("network", ad.getNetworkName());
            object.put("revenue", ad.getRevenue());
            object.put("precision", ad.getRevenuePrecision());

            // 网络级信息（更底层）
            object.put("network_placement", ad.getNetworkPlacement());

            // MAX级信息（更顶层）
            object.put("placement", ad.getPlacement());

            // 位置与广告类型
            object.put("part", part);
            object.put("distance", safeNumber(distance));
            // 媒体内容的宽高比（16:9 表示 1.7777777778）
            object.put("aspect_ratio", safeNumber(aspectRatio));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * JSONObject.put rejects NaN and infinite doubles with a JSONException, so those become 0.0
     * and the rest of the payload survives.
     */
    private static double safeNumber(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return 0.0;
        }
        return value;
    }

    /**
     * Parses four integers; a malformed entry throws NumberFormatException, which
     * renderNativeAdAdaptive catches by hiding the overlay.
     */
    public void loadCloseStyle() {
        if (mCloseStyle == null) {
            mCloseStyle = new NativeStyle();
        }

        String[] result = styleConfig.split(";");
        mCloseStyle.setDelayTime(Integer.parseInt(result[0]));
        mCloseStyle.setSize(Integer.parseInt(result[1]));
        mCloseStyle.setPosition(Integer.parseInt(result[2]));
        mCloseStyle.setAdSize(Integer.parseInt(result[3]));
    }

    /**
     * Called once a second. With mCountDown at 3 the text reads 3, then 2 after one second and 1
     * after two; at three seconds the value is at most 1, so the close control replaces the text
     * and the chain stops. A null container, meaning the overlay was hidden, also ends the chain.
     */
    private void updateCloseCountDown() {
        if (mContainer == null) {
            return;
        }
        if (mCountDown <= 1) {
            if (!isAdaptive) {
                delayViewOld.setVisibility(View.GONE);
                controlBtnOld.setVisibility(View.VISIBLE);
            } else {
                mCountDownText.setVisibility(View.GONE);
                mCloseButton.setVisibility(View.VISIBLE);
            }
            return;
        }
        mCountDown--;
        if (!isAdaptive) {
            delayViewOld.setText(String.valueOf(mCountDown));
        } else {
            mCountDownText.setText(String.valueOf(mCountDown));
        }
        startCountDownTimer();
    }

    /**
     * Posts to the main looper, so the tick touches views on the UI thread whichever thread
     * started it.
     */
    private void startCountDownTimer() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                updateCloseCountDown();
            }
        }, 1000);
    }

    /**
     * Substring match on the lowercased network name; needs a held ad.
     */
    private boolean isMetaAd() {
        return nativeAd.getNetworkName().toLowerCase().contains("meta")
                || nativeAd.getNetworkName().toLowerCase().contains("facebook");
    }

    private boolean isPangleAd() {
        return nativeAd.getNetworkName().toLowerCase().contains("pangle");
    }

    private boolean isAdmobAd() {
        return nativeAd.getNetworkName().toLowerCase().contains("admob")
                || nativeAd.getNetworkName().toLowerCase().contains("google");
    }

    /**
     * Admob ads, and Meta ads in style 0, get the layout with the close row above the ad.
     */
    private boolean useTopStyle() { //只用顶部关闭按钮样式
        return isAdmobAd() || (isMetaAd() && mFacebookStyle == 0);
    }

    /**
     * Any exception here ends in a non-user hide, so a failed adaptive render closes the overlay
     * and reports onAdClosed(false).
     */
    private void renderNativeAdAdaptive(MaxAd ad) {
        try {

            LayoutInflater inflater = LayoutInflater.from(activity);
            MaxNativeAdView nativeAdView = createNativeAdView();
            final float windowWidth = activity.getResources().getDisplayMetrics().widthPixels;

            // The negated comparison also catches NaN. Meta ads always use 16:9.
            if (!(aspectRatio > 0) || isMetaAd()) {
                aspectRatio = 16.0f / 9.0f;
            }

            loadCloseStyle();

            // In the top style a positive adSize forces 0.5, so the media is twice as tall as it
            // is wide.
            if (useTopStyle() && mCloseStyle.getAdSize() > 0) {// Full 状态情况下使用固定的宽高比例
                aspectRatio = 0.5f;
            }

            Log.d(TAG, "aspectRatio   " + aspectRatio);

            // The top layout stacks the close row above the ad; the inside layout is overlaid on
            // the ad and keeps the left close when position is 0, the right one otherwise.
            View actionView = inflater.inflate(useTopStyle() ? R.layout.native_ad_top : R.layout.native_ad_inside, null);
            if (useTopStyle()) {
                mCloseButton = actionView.findViewById(R.id.native_ad_close);
            } else {
                View leftClose = actionView.findViewById(R.id.native_ad_close_left);
                View rightClose = actionView.findViewById(R.id.native_ad_close);

                if (mCloseStyle.getPosition() == 0) {
                    mCloseButton = leftClose;
                    rightClose.setVisibility(View.GONE);
                } else {
                    mCloseButton = rightClose;
                    leftClose.setVisibility(View.GONE);
                }
            }

            // Pangle gets 15 dp, size 0 gets 20 dp, and any other size gets 16 dp.
            if (isPangleAd()) {
                ViewGroup.LayoutParams params = mCloseButton.getLayoutParams();
                params.width = dp2px(activity, 15);
                params.height = dp2px(activity, 15);

                mCloseButton.setLayoutParams(params);
            } else if (mCloseStyle.getSize() == 0) {
                ViewGroup.LayoutParams params = mCloseButton.getLayoutParams();
                params.width = dp2px(activity, 20);
                params.height = dp2px(activity, 20);

                mCloseButton.setLayoutParams(params);
            } else {
                ViewGroup.LayoutParams params = mCloseButton.getLayoutParams();
                params.width = dp2px(activity, 16);
                params.height = dp2px(activity, 16);
                mCloseButton.setLayoutParams(params);
            }

            // INVISIBLE keeps the button's size and place, so revealing it does not shift the
            // layout, and distances measured during the countdown use its final position.
            mCloseButton.setVisibility(View.INVISIBLE);
            mCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideView(v);
                }
            });

            // The delay never drops below 3 seconds: a configured 1 becomes 3 and 5 stays 5.
            mCountDown = Math.max(mCloseStyle.getDelayTime(), 3);
            if (isAdmobAd() && mUseTimeStyle) {
                mCountDownText = actionView.findViewById(R.id.ad_native_dis_time);
            } else {
                mCountDownText = nativeAdView.findViewById(R.id.native_dis_time);
            }
            mCountDownText.setText(String.valueOf(mCountDown));
            mCountDownText.setVisibility(View.VISIBLE);

            if (mCloseStyle.getSize() == 0) {
                ViewGroup.LayoutParams params2 = mCountDownText.getLayoutParams();
                params2.width = dp2px(activity, 20);
                params2.height = dp2px(activity, 20);
                mCountDownText.setLayoutParams(params2);
            }


            View mediaView = nativeAdView.findViewById(R.id.native_ad_media);
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            // Top style reserves 152 dp for size 0 and 157 dp otherwise; the inside style reserves
            // 130 dp.
            mContentHeightDp = useTopStyle() ? (mCloseStyle.getSize() == 0 ? 152 : 157) : 130;
            if (aspectRatio > 0) {
                // Meta style 1 waits for a layout pass and corrects the media height from the
                // measured size instead.
                if (isMetaAd() && mFacebookStyle == 1) {
                    // 布局完成后再根据实际高度调整媒体视图
                    mediaView.getViewTreeObserver().addOnGlobalLayoutListener(new MediaLayoutListener(mediaView, displayMetrics));
                } else {
                    // At 1080 px width and ratio 0.5 this gives 2160 px. At density 3 the content
                    // takes 456 px, and 2616 exceeds a 2340 px screen, so an Admob ad gets 2340 −
                    // 516 = 1824 px.
                    int mediaHeight = (int) (windowWidth / aspectRatio);
                    //防止超长图，广告内容显示不全的情况
                    if (mediaHeight + dp2px(activity, mContentHeightDp) > displayMetrics.heightPixels) {
                        mediaHeight = displayMetrics.heightPixels - dp2px(activity, mContentHeightDp + (isAdmobAd() ? 20 : 0));
                    }
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mediaView.getLayoutParams();
                    layoutParams.height = mediaHeight;
                    mediaView.setLayoutParams(layoutParams);

                }
            } else {
                // With no positive ratio, the height comes from layout and is capped afterwards by
                // the listener.
                mediaView.getViewTreeObserver().addOnGlobalLayoutListener(new MediaLayoutListener(mediaView, displayMetrics));
            }

            // Binds the ad's assets into the binder's views before they are attached to the
            // container.
            nativeAdLoader.render(nativeAdView, ad);

            // Clears an earlier render when the container was reused.
            mContainer.removeAllViews();

            // The top style stacks the close row above the ad; otherwise a frame puts the action
            // layout after the ad, so it is drawn on top of it.
            if (useTopStyle()) {
                LinearLayout allView = new LinearLayout(activity);
                allView.setOrientation(LinearLayout.VERTICAL);
                allView.addView(actionView);
                allView.addView(nativeAdView);
                mContainer.addView(allView);
            } else {
                FrameLayout allView = new FrameLayout(activity);
                allView.addView(nativeAdView);
                allView.addView(actionView);
                mContainer.addView(allView);
            }

            View bodyView = nativeAdView.findViewById(R.id.native_ad_body);
            View actionViewNative = nativeAdView.findViewById(R.id.native_ad_action);
            View adTitle = nativeAdView.findViewById(R.id.native_ad_title);
            View adIcon = nativeAdView.findViewById(R.id.native_ad_icon);
            View adOptions = nativeAdView.findViewById(R.id.native_ad_logo);
            View adStar = nativeAdView.findViewById(R.id.native_ad_rating);
            // Region names follow the binder's asset views; media comes first, so it wins where
            // regions overlap.
            registerHitRegions(new String[]{"media", "title", "body", "action", "icon", "rating", "options"}, new View[]{mediaView, adTitle, bodyView, actionViewNative, adIcon, adStar, adOptions});

            startCountDownTimer();

            Log.d(TAG, "id:" + id + "  onNativeAdShow  " + ad.getNetworkName() + " " + ad.getNativeAd().getOptionsView());
        } catch (Exception e) {
            e.printStackTrace();
            // Hiding with no view makes the failure a non-user close that also destroys the ad.
            hideView(null);
        }
    }

    /**
     * One-shot correction that caps the media height once a layout pass has given it a real size.
     */
    private class MediaLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private final View mediaView;
        private final DisplayMetrics displayMetrics;

        public MediaLayoutListener(View mediaView, DisplayMetrics displayMetrics) {
            this.mediaView = mediaView;
            this.displayMetrics = displayMetrics;
        }

        @Override
        public void onGlobalLayout() {
            // Removed at once so the correction runs only for the first layout pass.
            mediaView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            // Binds to the calling thread's looper, here the UI thread that dispatches layout
            // callbacks; the 100 ms delay lets the measured height settle.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Same cap as the direct path: when media plus reserved content exceeds the
                    // screen, media gets the remainder, 20 dp less for Admob.
                    if (mediaView.getHeight() + dp2px(activity, mContentHeightDp) > displayMetrics.heightPixels) {
                        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mediaView.getLayoutParams();
                        int desiredHeight = displayMetrics.heightPixels - dp2px(activity, mContentHeightDp + (isAdmobAd() ? 20 : 0));
                        layoutParams.height = desiredHeight;
                        mediaView.setLayoutParams(layoutParams);
                    }
                }
            }, 100);
        }
    }

    /**
     * Non-adaptive half layout with fixed section heights; the left close button doubles as the
     * control and stays hidden until the countdown reveals it.
     */
    private void renderNativeAdHalf(MaxAd ad) {
        MaxNativeAdView nativeAdView = createNativeAdViewHalf();
        LinearLayout nativeLayout = nativeAdView.findViewById(R.id.native_layout);
        FrameLayout addTopView = nativeAdView.findViewById(R.id.top_layout);
        FrameLayout addMediaView = nativeAdView.findViewById(R.id.media_layout);
        RelativeLayout addBodyView = nativeAdView.findViewById(R.id.body_text_layout);
        LinearLayout addTitleView = nativeAdView.findViewById(R.id.title_layout);
        FrameLayout addActionView = nativeAdView.findViewById(R.id.cta_button_layout);
        FrameLayout addBottomView = nativeAdView.findViewById(R.id.bottom_layout);
        View halfIcon = nativeAdView.findViewById(R.id.xa_inters_icon_img);
        Button closeBtnLeft = nativeAdView.findViewById(R.id.b2x_inters_close_left);
        Button closeBtnRight = nativeAdView.findViewById(R.id.b2x_inters_close_right);
        closeBtnLeft.setVisibility(View.GONE);
        closeBtnRight.setVisibility(View.GONE);

        delayViewOld = nativeAdView.findViewById(R.id.delay_time);
        // Starts as "3s"; later ticks write bare digits such as "2" and "1".
        delayViewOld.setText("3s");
        TextView halfClickBtn = nativeAdView.findViewById(R.id.xa_inters_click_btn);
        controlBtnOld = closeBtnLeft;
        controlBtnOld.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideView(v);
            }
        });

        // The close button is 16 dp for Admob style 1 and 12 dp otherwise; the top row is 10 dp
        // taller than that.
        float btnSize = (isAdmobAd() && mAdmobStyle == 1) ? 16 : 12;
        // 广告内容高度
        setHeight(nativeLayout, 438);
        // 媒体资源高度 advertisingImgView
        setHeight(addMediaView, 230);
        // 广告描述
        setHeight(addBodyView, 45);
        setHeight(addTitleView, 80);
        setHeight(addActionView, 78);
        float reHeight = btnSize + 10;
        setHeight(addTopView, reHeight);
        // adTextForenoticeLayout说明
        setHeight(addBottomView, 0);
        // 行动号召语
        halfClickBtn.setTextSize(26.0f);
        //关闭按钮大小
        FrameLayout.LayoutParams closeParams = (FrameLayout.LayoutParams) controlBtnOld.getLayoutParams();
        closeParams.width = dp2px(activity, btnSize);
        closeParams.height = dp2px(activity, btnSize);
        closeParams.bottomMargin = dp2px(activity, 5.0f);
        controlBtnOld.setLayoutParams(closeParams);


        FrameLayout.LayoutParams delayParams = (FrameLayout.LayoutParams) delayViewOld.getLayoutParams();
        delayParams.width = dp2px(activity, reHeight);
        delayParams.height = dp2px(activity, btnSize + 5.0f);
        delayParams.bottomMargin = dp2px(activity, 5.0f);
        delayViewOld.setLayoutParams(delayParams);

        nativeAdLoader.render(nativeAdView, ad);

        mContainer.removeAllViews();

        // Admob style 1 fills the container; other cases wrap content and are centered by the
        // container's gravity.
        int param = (isAdmobAd() && mAdmobStyle == 1) ? FrameLayout.LayoutParams.MATCH_PARENT : FrameLayout.LayoutParams.WRAP_CONTENT;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(param, param);

        LinearLayout allView = new LinearLayout(activity);
        allView.setOrientation(LinearLayout.VERTICAL);
        allView.addView(nativeAdView, params);
        allView.setBackgroundColor(Color.BLACK);

        mContainer.addView(allView, params);

        registerHitRegions(new String[]{"media", "title", "body", "action", "icon"}, new View[]{addMediaView, addTitleView, addBodyView, addActionView, halfIcon});

        // Matches the "3s" text, so the close appears about three seconds after rendering.
        mCountDown = 3;
        startCountDownTimer();
    }

    /**
     * Full-screen layout whose close button stays hidden for five seconds.
     */
    private void renderNativeAdFull(MaxAd ad) {
        mCountDown = 5;
        LayoutInflater inflater = LayoutInflater.from(activity);
        View fullView = inflater.inflate(R.layout.max_native_full, null);

        delayViewOld = fullView.findViewById(R.id.delay_time);
        delayViewOld.setText(mCountDown + "s");
        controlBtnOld = fullView.findViewById(R.id.btn_close);
        controlBtnOld.setVisibility(View.GONE);
        controlBtnOld.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideView(v);
            }
        });

        // The binder works from an already inflated view rather than a layout id, and binds no
        // star rating.
        MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder(fullView)
                .setTitleTextViewId(R.id.ad_headline)
                .setBodyTextViewId(R.id.ad_body)
                .setIconImageViewId(R.id.ad_app_icon)
                .setMediaContentViewGroupId(R.id.ad_media)
                .setCallToActionButtonId(R.id.ad_call_to_action)
                .setOptionsContentViewGroupId(R.id.ad_options_view)
                .build();

        MaxNativeAdView nativeAdView = new MaxNativeAdView(binder, activity);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;

        nativeAdLoader.render(nativeAdView, ad);

        mContainer.removeAllViews();

        FrameLayout allView = new FrameLayout(activity);
        allView.addView(nativeAdView, params);
        mContainer.addView(allView, params);

        View adTitle = nativeAdView.findViewById(R.id.ad_headline);
        View bodyView = nativeAdView.findViewById(R.id.ad_body);
        View adIcon = nativeAdView.findViewById(R.id.ad_app_icon);
        View mediaView = nativeAdView.findViewById(R.id.ad_media);
        View actionView = nativeAdView.findViewById(R.id.ad_call_to_action);
        View optionsView = nativeAdView.findViewById(R.id.ad_options_view);
        // Regions are looked up after rendering, from the rendered ad view.
        registerHitRegions(new String[]{"media", "title", "body", "action", "icon", "options"}, new View[]{mediaView, adTitle, bodyView, actionView, adIcon, optionsView});

        startCountDownTimer();
    }

    /**
     * Detaches the overlay. Nulling the container also ends any running countdown and lets the
     * next show build a fresh one.
     */
    private void performHide() {
        if (mContainer == null) {
            return;
        }
        // Children are removed first, then the container itself is taken out of the activity's
        // content frame.
        mContainer.removeAllViews();
        destroySelf(mContainer);
        mContainer = null;
        showing = false;
    }

    /**
     * Both adaptive layouts are bound with the same ids, so the later lookups by those ids work
     * for either one.
     */
    private MaxNativeAdView createNativeAdView() {

        MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder(useTopStyle() ? R.layout.max_native_ad_standard_new : R.layout.max_native_ad_standard)
                .setTitleTextViewId(R.id.native_ad_title)
                .setBodyTextViewId(R.id.native_ad_body)
                .setIconImageViewId(R.id.native_ad_icon)
                .setMediaContentViewGroupId(R.id.native_ad_media)
                .setOptionsContentViewGroupId(R.id.native_ad_logo)
                .setStarRatingContentViewGroupId(R.id.native_ad_rating)
                .setCallToActionButtonId(R.id.native_ad_action)
                .build();

        return new MaxNativeAdView(binder, activity);
    }

    /**
     * Style 4 of the matching network selects the inside layout; every other case, including
     * networks that are neither Meta nor Admob, uses the top layout.
     */
    private MaxNativeAdView createNativeAdViewHalf() {
        int layout = R.layout.max_native_half_top;
        if (isMetaAd() && mFacebookStyle == 4) {
            layout = R.layout.max_native_half_inside;
        }
        if (isAdmobAd() && mAdmobStyle == 4) {
            layout = R.layout.max_native_half_inside;
        }

        MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder(layout)
                .setTitleTextViewId(R.id.xa_inters_title)
                .setBodyTextViewId(R.id.xa_inters_desc)
                .setIconImageViewId(R.id.xa_inters_icon_img)
                .setMediaContentViewGroupId(R.id.xa_media_content)
                .setCallToActionButtonId(R.id.xa_inters_click_btn)
                .build();

        return new MaxNativeAdView(binder, activity);
    }

    /**
     * Adds a full-size vertical layout to the activity's content frame, so the ad overlays the
     * whole activity.
     */
    static ViewGroup generateFullViewContainer(Activity activity) {
        // android.R.id.content is the frame holding the activity's own layout, so the container is
        // drawn above it.
        ViewGroup viewGroup = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);

        ViewGroup.LayoutParams rootParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        viewGroup.addView(container, rootParams);
        container.requestLayout();
        return container;
    }

    /**
     * Does nothing for a null or unattached view; otherwise removes it from its parent, which must
     * be a ViewGroup.
     */
    static void destroySelf(View view) {
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }
    }

    /**
     * Log tag shared by every message in this class.
     */
    private static final String TAG = "MaxNativeForUnity";

}
