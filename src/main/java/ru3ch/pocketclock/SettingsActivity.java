/*
 * Shows the preference screen and keeps its summaries in step with the stored values while the
 * screen is in the foreground. List settings show their selected entry. The volume entry shows
 * either a media-volume note or a percentage rounded to a multiple of 5. Speech and vibration are
 * kept so that at least one stays enabled, and the active-flag entry is removed from the screen.
 */
package ru3ch.pocketclock;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The custom volume is clamped to the music stream maximum and shown as a percentage. With
     * maxVolume 15, a stored 7 gives round(46.67) = 47, remainder 2, shown as 45, while 8 gives
     * 53, remainder 3, shown as 55. An unset value defaults to maxVolume, which is 100.
     */
    private void updateVolumeSummary(SharedPreferences prefs) {
        VolumeDialogPreference volumePref = (VolumeDialogPreference) findPreference("pref_volumeDialog");
        String summary;
        if (prefs.getBoolean("pref_volumeAsMedia",
                Boolean.parseBoolean(getString(R.string.pref_volumeAsMedia_default)))) {
            summary = getString(R.string.pref_volumeAsMedia_summ);
        } else {
            int volPercent = prefs.getInt("pref_volumeCustom", volumePref.maxVolume);
            if (volPercent > volumePref.maxVolume) volPercent = volumePref.maxVolume;
            volPercent = Math.round(((float) volPercent) / volumePref.maxVolume * 100);
            // round to the nearest multiple of 5
            int remainder = volPercent % 5;
            volPercent += (remainder < 3 ? -remainder : 5 - remainder);
            summary = getString(R.string.pref_volumeCustom_summ1) +
                    String.valueOf(volPercent) +
                    getString(R.string.pref_volumeCustom_summ2);
        }
        volumePref.setSummary(summary);
    } // end updateVolumeSummary

    /**
     * Removes the entry from the visible screen only; its stored value is untouched.
     */
    private void removePreference(String key) {
        Preference pref = findPreference(key);
        getPreferenceScreen().removePreference(pref);
    }

    /**
     * If both options are unchecked, otherKey (the other option) is checked again, so at least one
     * alert type always stays on.
     */
    private void enforceSpeakOrVibrate(String changedKey, String otherKey, SharedPreferences sharedPreferences) {
        // Both keys default to false when unset, so a missing value for the other option counts as
        // unchecked.
        boolean isChangedChecked = sharedPreferences.getBoolean(changedKey, false);
        boolean isOtherChecked = sharedPreferences.getBoolean(otherKey, false);
        if (!isChangedChecked && !isOtherChecked) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(otherKey, true);
            // This commit notifies the listener again for otherKey, which is now checked, so
            // enforcement stops there; setChecked updates the visible checkbox.
            editor.commit();
            ((CheckBoxPreference) findPreference(otherKey)).setChecked(true);
        }
    } // end enforceSpeakOrVibrate

    private void updateListSummary(String key) {
        ListPreference pref = (ListPreference) findPreference(key);
        // getEntry is the human-readable label for the stored value.
        pref.setSummary(pref.getEntry());
    } // end updateListSummary

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        removePreference("pref_isActive");
        // Summaries are filled once at creation; later updates come from the change listener.
        updateListSummary("pref_deactivationPosition");
        updateListSummary("pref_shakeSensitivity");
        updateVolumeSummary(PreferenceManager.getDefaultSharedPreferences(this));
    } // end onCreate

    @Override
    protected void onPause() {
        super.onPause();
        // The listener is active only between onResume and onPause, so changes made while the
        // screen is hidden do not update summaries, which onResume does not refresh.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    } // end onPause

    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    } // end onResume

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The list keys refresh their own summary, the two volume keys share the volume summary,
        // and speech and vibration each guard the other.
        if (key.equals("pref_deactivationPosition") ||
            key.equals("pref_shakeSensitivity")) {
            updateListSummary(key);
        } else if (key.equals("pref_volumeAsMedia") ||
                key.equals("pref_volumeCustom")) {
            updateVolumeSummary(sharedPreferences);
        } else if (key.equals("pref_speak")) {
            enforceSpeakOrVibrate(key, "pref_vibrate", sharedPreferences);
        } else if (key.equals("pref_vibrate")) {
            enforceSpeakOrVibrate(key, "pref_speak", sharedPreferences);
        }
    } // end onSharedPreferenceChanged

} // end SettingsActivity
