/*
 * Holds at most one banner view at a time and takes Unity's calls from any thread, handing the
 * view work to the main thread. load reads the current activity on the calling thread; then, on
 * the main thread, it records the unit id and asks loadBannerImpl for a view, which place attaches
 * to the activity hidden. show and hide only change visibility and notify the subclass once a view
 * is held, so calling them before a view arrives does nothing. destroy marks the client at once,
 * then removes the view and lets the subclass release the unit.
 */
package com.unity3d.ads.plugins.banner;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.ads.plugins.PluginManager;
import com.unity3d.ads.plugins.QueryCallback;
import com.unity3d.ads.plugins.base.ErrorClient;
import com.unity3d.ads.plugins.transform.UnityBannerCallback2;
import com.unity3d.ads.plugins.utils.L;
import com.unity3d.ads.plugins.utils.Utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One banner per client, driven by Unity's C#: load, show, hide and destroy, with extra parameters
 * per unit id. The subclass makes and loads the view; this class places it at the bottom centre of
 * the current activity, hidden until show. Unity calls from its own thread, so the work runs on
 * the main thread.
 */
public abstract class BaseSingleBannerClient {
    protected final String mPlatform;
    protected final UnityBannerCallback2 mUnityHandler;
    /**
     * A concurrent map, because extras are set from Unity's thread while subclasses may read them
     * on the main thread; each unit id keeps one Bundle.
     */
    protected final Map<String, Bundle> mExtraParameters = new ConcurrentHashMap<>();

    /**
     * mUnitId and mBannerView are read and written only inside runnables passed to runOnMain, so
     * only on the main thread.
     */
    private String mUnitId;
    private View mBannerView;
    /**
     * Volatile, because destroy writes it on the caller's thread while isDestroyed may be read on
     * another thread.
     */
    private volatile boolean mDestroyed;

    protected BaseSingleBannerClient(String platform, UnityBannerCallback2 handler) {
        mPlatform = platform;
        mUnityHandler = handler;
    }

    /**
     * A later value for the same unit and key overwrites the earlier one.
     */
    public void setExtraParameter(String unitId, String key, String value) {
        // computeIfAbsent makes a Bundle only for the first key of a unit, so all keys of one unit
        // collect in the same Bundle.
        mExtraParameters.computeIfAbsent(unitId, id -> new Bundle()).putString(key, value);
    }

    /**
     * The size is in dp. With no activity to place the banner on, the load fails at once.
     */
    public void load(final String unitId, final int width, final int height, final int biddingCpm) {
        // Read before the thread hop, so the banner goes on the activity that was current when
        // Unity called.
        final Activity activity = PluginManager.getCurrentActivity();
        if (activity == null) {
            // This failure is reported on the caller's thread, unlike the rest of load, which runs
            // on the main thread.
            mUnityHandler.OnAdFailedToLoad(unitId, ErrorClient.create(-1, "No activity to place the banner on"));
            return;
        }
        L.i(mPlatform + " banner load " + unitId + " " + width + "x" + height);
        runOnMain(() -> {
            // Recorded before the subclass is asked, so show, hide and destroy name this unit even
            // if no view ever arrives; a later load replaces it.
            mUnitId = unitId;
            // The callback keeps the requested dp size for placement; if it never fires,
            // mBannerView stays as it was.
            loadBannerImpl(activity, unitId, width, height, biddingCpm, view -> place(activity, view, width, height));
        });
    }

    public void show() {
        runOnMain(() -> {
            if (mBannerView != null) {
                mBannerView.setVisibility(View.VISIBLE);
                // The subclass hears about every show, even when the view was already visible.
                onBannerShown(mUnitId);
            }
        });
    }

    public void hide() {
        runOnMain(() -> {
            if (mBannerView != null) {
                mBannerView.setVisibility(View.GONE);
                onBannerHidden(mUnitId);
            }
        });
    }

    public void destroy() {
        // Set before posting, so isDestroyed turns true at once, even while the removal still
        // waits in the main queue.
        mDestroyed = true;
        runOnMain(() -> {
            // Only a view attached to a ViewGroup is removed; a view with no parent is simply
            // dropped.
            if (mBannerView != null && mBannerView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mBannerView.getParent()).removeView(mBannerView);
            }
            mBannerView = null;
            // mUnitId is null only when no load has reached the main thread yet, so in that case
            // the subclass has nothing to release.
            if (mUnitId != null) {
                destroyInternalImpl(mUnitId);
            }
        });
    }

    protected boolean isDestroyed() {
        return mDestroyed;
    }

    /**
     * A view that is already placed keeps its place and visibility.
     */
    private void place(Activity activity, View view, int width, int height) {
        // Tracked before the parent check, so a reused view is still the one that show and hide
        // act on.
        mBannerView = view;
        if (view.getParent() == null) {
            view.setVisibility(View.GONE);
            // The size converts to pixels: for example, 320x50 dp at density 3 gives 960x150 px.
            // The view is anchored at the bottom centre, over the activity's content.
            activity.addContentView(view, new FrameLayout.LayoutParams(
                    (int) Utils.convertDpToPixel(width), (int) Utils.convertDpToPixel(height),
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
    }

    private static void runOnMain(Runnable runnable) {
        // On the main thread the runnable runs inline, before the method returns; from any other
        // thread it is posted and runs later, in call order.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Makes or reuses the view for the unit, hands it to queryCallback, then loads it.
     */
    protected abstract void loadBannerImpl(Activity activity, String unitId, int width, int height,
                                           int biddingCpm, QueryCallback<View> queryCallback);

    /**
     * Called on the main thread right after the view turns visible; onBannerHidden follows a hide
     * the same way, and destroyInternalImpl runs after the view is removed.
     */
    protected abstract void onBannerShown(String unitId);

    protected abstract void onBannerHidden(String unitId);

    protected abstract void destroyInternalImpl(String unitId);
}
