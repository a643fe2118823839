/*
 * Builds the launcher activity through its whole lifecycle and checks its list. The list must have
 * seven rows, and its fourth row must carry Podcast7148's title string. A click on that row must
 * start the Podcast7148 activity.
 */
package com.solvovel.weymouthNT;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheSevenScreensAndOpensTheOneTapped() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.getListView();
        // Adapter positions count from zero, so 3 is the fourth row. The click below uses the same
        // index, so the title check and the started class must stay in step.
        assertEquals(7, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.Podcast7148_activity_title), list.getAdapter().getItem(3));

        shadowOf(list).performItemClick(3);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.solvovel.weymouthNT.Podcast7148", started.getComponent().getClassName());
    }
}
