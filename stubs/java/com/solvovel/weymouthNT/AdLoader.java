package com.solvovel.weymouthNT;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service (banner and interstitial ads), which is not rebuilt here. A banner loads nothing,
 * an ad-then-launch call runs the launcher at once, and the lifecycle calls do nothing.
 */
public final class AdLoader
{
    private AdLoader()
    {
    }

    /**
     * Would load a banner into the layout; loads nothing.
     */
    public static void loadBanner(Activity activity, LinearLayout layout)
    {
    }

    /**
     * Would reset the ad state when a screen restarts; does nothing.
     */
    public static void reset()
    {
    }

    /**
     * Would show an interstitial ad and then run the launcher; runs it at once.
     */
    public static void runAfterAd(Activity activity, Runnable launcher)
    {
        launcher.run();
    }

    /**
     * Would tell the ad service that the activity stopped; does nothing.
     */
    public static void onActivityStop(Activity activity)
    {
    }
}
