package com.solvovel.weymouthNT;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**<pre><b>Preferences Activity</b><br>Simple settings such as Player mode.<br>
 * </pre>
 */
public class PodcastPreferences extends AppCompatActivity {

    /**
     * toolbar included in the activity's layout XML
     */
    protected Toolbar toolbar;

    /**
     * Reads the default Player mode from the default shared preferences.
     * @param context the caller's context
     * @return the default Player mode (STREAM unless changed by the user)
     */
    public static PlayerType getDefaultPlayMode(final Context context) {
        // STREAM is used when no preference is stored. valueOf throws if the stored value is not a
        // PlayerType name, so the list values must match the enum names exactly.
        PlayerType ptype = PlayerType.STREAM;
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            ptype = PlayerType.valueOf(
                    prefs.getString(PodcastPreferencesFragment.DEFAULT_PLAY_MODE_KEY,
                    PlayerType.STREAM.name()) );
        }
        return ptype;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // include the preferences list layout
        setContentView(R.layout.podcast_preferences_layout);
        // a simple call to add the PodcastPreferencesFragment to the layout.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
        // set up the toolbar as action bar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The layout may lack a toolbar; the action bar setup below is then also skipped if none
        // exists.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        // show the preferences title in the toolbar
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Home closes the screen, and the item is still passed to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Called on every stop of this activity.
        AdLoader.onActivityStop(this);
    }
}
