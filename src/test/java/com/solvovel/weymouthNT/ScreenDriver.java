package com.solvovel.weymouthNT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the screen tests do on a podcast's screens, as a user would: start the list screen from the launcher, tap,
 * long-press a row and pick from its menu, pick from the options menu, and read what the screens show. Each step that
 * can start services runs them through the AppHost.
 */
final class ScreenDriver {

    private ScreenDriver() {
    }

    /**
     * Mounts the storage, runs AsyncTasks at once, lets the player play every file for {@code playMillis} after
     * {@code prepareMillis}, and starts the host serving the stand-ins.
     */
    static AppHost startHost(int playMillis, int prepareMillis) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(playMillis, prepareMillis));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return new AppHost().serveStubs();
    }

    /** Taps entry {@code index} in the launcher, starts the screen it asks for, and runs what that starts. */
    static <T extends Activity> ActivityController<T> startFromLauncher(AppHost host, Class<T> screen, int index)
            throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(launcher.getListView()).performItemClick(index);
        ActivityController<T> controller =
                Robolectric.buildActivity(screen, shadowOf(launcher).getNextStartedActivity()).setup();
        host.runStartedServices();
        return controller;
    }

    /** Taps the row of the list screen, starts the episode screen it asks for, and runs what that starts. */
    static <T extends Activity> ActivityController<T> openEpisode(AppHost host, Activity screen, int row,
            Class<T> episode) throws Exception {
        row(screen, row).performClick();
        ActivityController<T> controller =
                Robolectric.buildActivity(episode, shadowOf(screen).getNextStartedActivity()).setup();
        host.runStartedServices();
        return controller;
    }

    /** Taps a view of the screen and runs the services it starts. */
    static void tap(AppHost host, Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        host.runStartedServices();
    }

    /** Long-presses the row: the entries of the context menu the framework shows for it, which stays open. */
    static List<String> rowMenu(Activity screen, int row) {
        assertTrue("no menu for row " + row, row(screen, row).performLongClick());
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        ListView items = ((AlertDialog) menu).getListView();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            entries.add(items.getAdapter().getItem(i).toString());
        }
        return entries;
    }

    /** Long-presses the row and picks the entry titled {@code titleId} from its context menu; runs no services. */
    static void pickFromRowMenu(Activity screen, int row, int titleId) {
        int entry = rowMenu(screen, row).indexOf(screen.getString(titleId));
        assertTrue(screen.getString(titleId) + " not offered in the menu of row " + row, entry >= 0);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(entry);
        AppHost.idleMain();
    }

    /** Long-presses the row, picks the entry titled {@code titleId} from its context menu and runs what it starts. */
    static void chooseFromRowMenu(AppHost host, Activity screen, int row, int titleId) throws Exception {
        pickFromRowMenu(screen, row, titleId);
        host.runStartedServices();
    }

    /** The item of the screen's options menu, as the screen prepares it now. */
    static MenuItem optionsItem(Activity screen, int id) {
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    /** Picks an item of the options menu, which must be shown, and runs the services it starts. */
    static void chooseFromMenu(AppHost host, Activity screen, int id) throws Exception {
        assertTrue(optionsItem(screen, id).isVisible());
        shadowOf(screen).clickMenuItem(id);
        host.runStartedServices();
    }

    /**
     * Picks "Refresh" in the options menu: the spinner turns while the manager fetches the feed again (a started
     * service whose action ends with {@code expandAction}), and stops after.
     */
    static void refreshFromMenu(AppHost host, Activity screen, String expandAction) throws Exception {
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(shadowOf(screen.getApplication()).peekNextStartedService().getAction().endsWith(expandAction));
        host.runStartedServices();
        assertFalse(refresh.isActionViewExpanded());
    }

    /** Picks "Share" in the options menu: the text shared. */
    static String shareFromMenu(Activity screen) {
        shadowOf(screen).clickMenuItem(R.id.share);
        return sharedText(screen);
    }

    /** The text of the share the screen started last. */
    static String sharedText(Activity screen) {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Picks "Go to the current track" in the options menu: the episode screen must start at {@code index}. */
    static void assertGoesToTrack(Activity screen, Class<? extends Activity> episode, int index) {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(episode.getName(), intent.getComponent().getClassName());
        assertEquals(index, intent.getIntExtra("TRACK_INDEX", -1));
    }

    /** Picks "Settings" in the options menu: the settings screen must start. */
    static void assertOpensSettings(Activity screen) {
        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Picks the track-info entry (group 6) for the row, as the row menu of the first app did. */
    static void pickTrackInfo(Activity screen, int row) {
        RoboMenuItem trackInfo = new RoboMenuItem(row);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
    }

    /** Picks the track-info entry for the row and lets its dialog show: the latest dialog. */
    static Dialog showTrackInfo(Activity screen, int row) {
        pickTrackInfo(screen, row);
        AppHost.idleMain();
        return ShadowDialog.getLatestDialog();
    }

    /** The row's view, the list laid out on a 1000 x 2000 screen. */
    private static View row(Activity screen, int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1000, 2000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of view {@code id} in every row, in order. */
    static List<String> rowTexts(Activity screen, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++) {
            texts.add(text(row(screen, i), id));
        }
        return texts;
    }

    static List<String> rowTitles(Activity screen) {
        return rowTexts(screen, R.id.row_title);
    }

    static String rowStatus(Activity screen, int position) {
        return text(row(screen, position), R.id.row_status);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Lets {@code millis} pass on the main looper: the player plays on, the screens' timers run. */
    static void idleFor(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }
}
