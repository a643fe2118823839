package com.solvovel.weymouthNT;

/**
 * Resource ids the layouts read by a shared name.
 */
public final class ResourceIds
{
    private ResourceIds()
    {
    }

    public static final class StyleableIds
    {
        /**
         * Used by all three ScrimInsets layouts; index 0 is the scrim (insetForeground).
         */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private StyleableIds()
        {
        }
    }
}
