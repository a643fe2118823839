/*
 * Builds the podcast preference screen from an XML resource and keeps each list preference's
 * summary showing its selected entry. The play mode list is looked up once when the screen is
 * created, and its summary is refreshed on every resume. A shared-preferences listener, registered
 * in onResume and removed in onPause, updates list summaries while the screen is visible.
 */
package com.solvovel.weymouthNT;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Key under which the default play mode is stored; PodcastPreferences reads the same key and
     * converts the stored string to a PlayerType.
     */
    static final String DEFAULT_PLAY_MODE_KEY = "DEFAULT_PLAY_MODE";
    private ListPreference playModePref;


    /**
     * Sets up the preference screen and looks up the play mode preference.
     */
    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        playModePref = (ListPreference) findPreference(DEFAULT_PLAY_MODE_KEY);
    }

    @Override
    public void onPause() {
        super.onPause();
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed here because the change listener is unregistered while paused, so changes made
        // then never reach it.
        playModePref.setSummary( playModePref.getEntry().toString() );
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // A key with no preference on this screen gives null, which fails the instanceof test and
        // is ignored.
        final Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            final CharSequence summary = ((ListPreference) preference).getEntry();
            preference.setSummary(summary);
        }
    }

}
