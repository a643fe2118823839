/*
 * Runs the app under Robolectric: it boots the launcher activity against an AppHost that serves
 * files on localhost, then prints the launcher's list rows. When a screen name is given, it also
 * opens that activity, lets the started services run, and prints that activity's rows. The host is
 * created and its server started before any activity is built. The host is stopped in a finally
 * block, so its services and static state do not carry into the next test. Printing walks the
 * decor view twice: first to find the lists, then inside each row to collect its visible texts.
 */
package com.solvovel.weymouthNT;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The README's start command: runs the app under Robolectric, its host here (with AppHost for the services and the
 * feed stand-ins). It creates the manifest's launcher activity and prints its rows; given -Dscreen=NAME it opens that
 * screen (through the launcher when it lists it) and prints its title and list rows.
 * Run: mvn -q test -Dtest=AppStart [-Dscreen=Podcast7145]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Started before any activity is built, so a request made while an activity is set up
        // reaches a running server.
        AppHost host = new AppHost().serveStubs();
        // Reports external storage as mounted, so code that checks
        // Environment.getExternalStorageState sees it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
            print(launcher);
            // An unset property gives the empty string. The run then ends after the launcher is
            // printed, and the finally block still stops the host.
            String screen = System.getProperty("screen", "");
            if (screen.isEmpty()) {
                return;
            }
            String[] classes = launcher.getResources().getStringArray(R.array.podcast_classes);
            Intent intent = new Intent().setClassName(launcher, "com.solvovel.weymouthNT." + screen);
            // Position i is clicked only when entry i of podcast_classes ends in "." plus the
            // screen name, and the intent that click started replaces the direct one. For example,
            // Podcast7145 matches an entry ending ".Podcast7145" but not one ending
            // ".XPodcast7145". With no match, the class is opened directly by name.
            for (int i = 0; i < classes.length; i++) {
                if (classes[i].endsWith("." + screen)) {
                    shadowOf((AbsListView) launcher.findViewById(android.R.id.list)).performItemClick(i);
                    intent = shadowOf(launcher).getNextStartedActivity();
                }
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start and resume; the services it started
            // are run next, so the lists can fill before printing.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            host.runStartedServices();
            host.runStartedServices();
            print(activity);
        } finally {
            host.stop();
        }
    }

    /**
     * Prefers the support action bar's title when there is one. Only rows that exist as child
     * views are printed, not every adapter item.
     */
    private static void print(Activity activity) {
        CharSequence title = activity.getTitle();
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            title = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
        }
        System.out.println("== " + title);
        List<ViewGroup> lists = new ArrayList<>();
        findLists(activity.getWindow().getDecorView(), lists);
        for (ViewGroup list : lists) {
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                texts(list.getChildAt(i), texts);
                System.out.println("  " + String.join(" | ", texts));
            }
        }
    }

    /**
     * Stops descending at the first RecyclerView or AbsListView, so a list nested inside a row is
     * not listed on its own; its texts stay with that row.
     */
    private static void findLists(View view, List<ViewGroup> lists) {
        if (view instanceof RecyclerView || view instanceof AbsListView) {
            lists.add((ViewGroup) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findLists(((ViewGroup) view).getChildAt(i), lists);
            }
        }
    }

    private static void texts(View view, List<String> texts) {
        // An invisible or gone view hides its whole subtree, and a TextView with empty text adds
        // nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
