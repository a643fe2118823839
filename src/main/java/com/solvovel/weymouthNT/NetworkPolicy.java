package com.solvovel.weymouthNT;

import android.os.Environment;

/**
 * Whether downloads and cached files may be used now.
 */
public final class NetworkPolicy
{
    private NetworkPolicy()
    {
    }

    /**
     * True while the external storage is mounted; every caller checks it before it downloads, deletes or uses a
     * cached file (and tells the user "external storage not available" when it is false).
     */
    public static boolean isAllowed()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
