package com.solvovel.weymouthNT;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick (e.g. one that toggles a view's visibility) now and then every 500 ms on the main thread, between
 * start() and stop().
 */
public class BlinkController implements Runnable
{
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkController(Runnable tick)
    {
        this.tick = tick;
    }

    public void start()
    {
        handler.removeCallbacks(this);
        handler.post(this);
    }

    public void stop()
    {
        handler.removeCallbacks(this);
    }

    @Override
    public void run()
    {
        tick.run();
        handler.postDelayed(this, INTERVAL_MILLIS);
    }
}
