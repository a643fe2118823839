package com.solvovel.weymouthNT;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Must match the key in the preference XML; PodcastPreferences.getDefaultPlayMode reads the
     * same key.
     */
    static final String DEFAULT_PLAY_MODE_KEY = "DEFAULT_PLAY_MODE";
    private ListPreference playModePref;


    /**
     * Sets up the preference screen and looks up the play mode preference.
     */
    @Override
    public final void a() {
        // The preference manager exists only after super.onCreate, so this guard fails fast when
        // it is called too early.
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        final PreferenceScreen preferenceScreen =
                this.a_4.a(d_3, b());
        final PreferenceManager dataStore = this.a_4;
        if (preferenceScreen != dataStore.c) {
            if (dataStore.c != null) {
                dataStore.c.l();
            }

            dataStore.c = preferenceScreen;
            if (preferenceScreen != null) {
                b = true;
                if (c && !e.hasMessages(1)) {
                    e.obtainMessage(1).sendToTarget();
                }
            }
        }
        // onResume dereferences this, so the screen must contain a ListPreference under this key;
        // any other type throws ClassCastException here.
        playModePref = (ListPreference) b().c(DEFAULT_PLAY_MODE_KEY);
    }

    @Override
    public void onPause() {
        super.onPause();
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            // Paired with the registration in onResume, so changes are only handled while the
            // fragment is visible.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        playModePref.a( (CharSequence) playModePref.f().toString() );
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        final Preference preference = a(key);
        // Only ListPreference changes are reflected; other preference types are ignored.
        if (preference instanceof ListPreference) {
            final CharSequence summary = ((ListPreference) preference).f();
            preference.a(summary);
        }
    }

}
