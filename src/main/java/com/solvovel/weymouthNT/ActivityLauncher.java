package com.solvovel.weymouthNT;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the given intent from the activity when run (e.g. after an ad).
 */
public class ActivityLauncher implements Runnable
{
    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent)
    {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run()
    {
        activity.startActivity(intent);
    }
}
