/*
 * Opens the podcast settings screen and checks that the play-mode list shows the chosen mode's
 * label as its summary and that PodcastPreferences.getDefaultPlayMode reads the choice back.
 */
package com.solvovel.weymouthNT;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void choosingAPlayModeShowsItsLabelAndIsReadBack() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // With no choice made, the summary shows the stream mode's label.
        assertEquals(activity.getString(R.string.pref_play_mode_stream), mode.getSummary().toString());
        assertEquals(activity.getString(R.string.options_menu_preferences), activity.getSupportActionBar().getTitle());

        // The stored value is the enum's name, so getDefaultPlayMode maps it back to DOWNLOAD.
        mode.setValue(PlayerType.DOWNLOAD.name());

        assertEquals(activity.getString(R.string.pref_play_mode_download), mode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
    }
}
