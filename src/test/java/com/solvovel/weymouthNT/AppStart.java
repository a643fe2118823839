package com.solvovel.weymouthNT;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: runs the app under Robolectric, its host here. It creates the manifest's launcher
 * activity and prints its rows; given -Dscreen=NAME it taps that screen in the launcher, starts it and prints
 * what it shows. Run: mvn -q test -Dtest=AppStart [-Dscreen=Podcast7145]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.findViewById(android.R.id.list);
        System.out.println("== " + launcher.getString(R.string.app_name));
        String screen = System.getProperty("screen", "");
        int tapped = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + list.getAdapter().getItem(i));
            if (screen.equals(launcher.getResources().getStringArray(R.array.podcast_classes)[i].replaceAll(".*\\.", ""))) {
                tapped = i;
            }
        }
        if (tapped >= 0) {
            shadowOf(list).performItemClick(tapped);
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            System.out.println("started " + intent.getComponent().getClassName());
        }
    }
}
