/*
 * Opens SettingsActivity under Robolectric and works its preference list and volume dialog through
 * views, as a user would. tap finds a preference's row in the list adapter by key and clicks it,
 * choose then picks an entry in the dialog that opens, and summary reads the text shown under a
 * row. The tests check which options exist, that list summaries follow the chosen entry, that
 * speech and vibration cannot both be off, and that the volume dialog writes preferences only on
 * OK and plays a sample at the chosen level. openSettings gives every media source a 100 ms
 * duration so samples end once the looper is run forward.
 */
package ru3ch.pocketclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Uses the settings screen and its volume dialog through their views.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SettingsActivity activity;
    private SharedPreferences prefs;

    @Before
    public void openSettings() {
        // Every clip reports 100 ms with no preparation delay, so a sample finishes within the 5 s
        // idle used below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @After
    public void stopPlayer() {
        // Stops any sample left playing, so it does not carry into the next test.
        new SoundPlayer(activity).stop();
    }

    /** Taps the row of the preference with this key, as the user does in the settings list. */
    private void tap(String key) {
        ListAdapter adapter = activity.getListView().getAdapter();
        // Rows are scanned in order, skipping items that are not Preferences, and the first row
        // whose key matches is clicked.
        for (int i = 0; i < adapter.getCount(); ++i) {
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                activity.getListView().performItemClick(null, i, i);
                // Idling lets the dialog or state change the click posts take effect before the
                // caller looks for it.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // An unknown key fails the test here instead of passing without a click.
        throw new AssertionError("no row for " + key);
    }

    /** Opens the list of this preference and picks the entry at this index. */
    private void choose(String key, int index) {
        // After the tap, the latest dialog is the list that this preference opened; index is the
        // entry's position in that list.
        tap(key);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String summary(String key) {
        return activity.findPreference(key).getSummary().toString();
    }

    private AlertDialog openVolumeDialog() {
        tap("pref_volumeDialog");
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsEveryOptionButTheActiveSwitch() {
        assertNull(activity.findPreference("pref_isActive"));
        for (String key : new String[] {"pref_speak", "pref_speakOnlyInNormal", "pref_vibrate",
                "pref_activeOnlyWhenLocked", "pref_activeOnlyInPocket", "pref_deactivationPosition",
                "pref_shakeSensitivity", "pref_volumeDialog"}) {
            assertNotNull(key, activity.findPreference(key));
        }
    }

    @Test
    public void listSummariesFollowTheChosenEntry() {
        String[] sensitivities = activity.getResources().getStringArray(R.array.pref_shakeSensitivity_entries);
        // The default summary is entry 1. Picking entry 2 stores "1200", so the stored value
        // differs from the entry text shown.
        assertEquals(sensitivities[1], summary("pref_shakeSensitivity"));
        choose("pref_shakeSensitivity", 2);
        assertEquals("1200", prefs.getString("pref_shakeSensitivity", null));
        assertEquals(sensitivities[2], summary("pref_shakeSensitivity"));

        choose("pref_deactivationPosition", 3);
        // The stored value is the string "3", and the summary shows entry 3 of the position list.
        assertEquals("3", prefs.getString("pref_deactivationPosition", null));
        assertEquals(activity.getResources().getStringArray(R.array.pref_deactivationPosition_entries)[3],
                summary("pref_deactivationPosition"));
    }

    @Test
    public void speechAndVibrationCannotBothBeOff() {
        CheckBoxPreference speak = (CheckBoxPreference) activity.findPreference("pref_speak");
        CheckBoxPreference vibrate = (CheckBoxPreference) activity.findPreference("pref_vibrate");
        // With vibration off, speech is the only output left.
        tap("pref_vibrate");
        assertFalse(vibrate.isChecked());
        // Turning speech off then forces vibration back on, both on the checkbox and in stored
        // preferences.
        tap("pref_speak");
        assertTrue(vibrate.isChecked());
        assertTrue(prefs.getBoolean("pref_vibrate", false));
        assertFalse(speak.isChecked());

        // The rule also works the other way: turning vibration off forces speech back on.
        tap("pref_vibrate");
        assertTrue(speak.isChecked());
        assertTrue(prefs.getBoolean("pref_speak", false));
        assertFalse(vibrate.isChecked());
    }

    @Test
    public void volumeDialogSavesOnOkAndPlaysASampleOnRelease() {
        AlertDialog dialog = openVolumeDialog();
        CheckBox asMedia = (CheckBox) dialog.findViewById(R.id.volumeAsMedia);
        SeekBar slider = (SeekBar) dialog.findViewById(R.id.customVolume);
        // By default the media volume is used, so the slider and its title stay hidden until the
        // box is unchecked.
        assertTrue(asMedia.isChecked());
        assertEquals(View.GONE, slider.getVisibility());
        asMedia.performClick();
        assertEquals(View.VISIBLE, slider.getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.customVolume_title).getVisibility());
        // Runs posted work before the slider is touched.
        shadowOf(Looper.getMainLooper()).idle();

        // Press the slider in its middle and release it there.
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int mediaVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        long now = SystemClock.uptimeMillis();
        // Touching the middle of the slider puts the level near half its range, away from both
        // ends.
        float x = slider.getWidth() / 2f, y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        int level = slider.getProgress();
        // The level must differ from the media volume; otherwise the restore check below would
        // pass without any change.
        assertTrue(level > 0 && level < 15 && level != mediaVolume);
        // The sample plays at the chosen level; the media volume comes back when it ends.
        assertEquals(level, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Five simulated seconds are far longer than the 100 ms sample, so playback has ended by
        // now.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertEquals(mediaVolume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The level is set directly before OK; OK must save both the unchecked box and this level.
        slider.setProgress(11);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("pref_volumeAsMedia", true));
        assertEquals(11, prefs.getInt("pref_volumeCustom", -1));
        // 11 of 15 is 73 percent, shown rounded to 75.
        assertEquals("Custom volume: 75%", summary("pref_volumeDialog"));
    }

    @Test
    public void volumeDialogCancelSavesNothing() {
        AlertDialog dialog = openVolumeDialog();
        dialog.findViewById(R.id.volumeAsMedia).performClick();
        ((SeekBar) dialog.findViewById(R.id.customVolume)).setProgress(3);
        // Cancel comes after the box is unchecked and the level is moved, so neither key may be
        // written.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.contains("pref_volumeAsMedia"));
        assertFalse(prefs.contains("pref_volumeCustom"));
        // With nothing stored, the summary stays the media-volume text.
        assertEquals(activity.getString(R.string.pref_volumeAsMedia_summ), summary("pref_volumeDialog"));
    }

    @Test
    public void volumeSummaryRoundsThePercentToFive() {
        // The summary is worked out from the stored values when it is read, so no dialog is needed
        // here.
        prefs.edit().putBoolean("pref_volumeAsMedia", false).putInt("pref_volumeCustom", 7).commit();
        // 7 of 15 is 47 percent.
        assertEquals("Custom volume: 45%", summary("pref_volumeDialog"));
        prefs.edit().putInt("pref_volumeCustom", 1).commit();
        // 1 of 15 is 7 percent.
        assertEquals("Custom volume: 5%", summary("pref_volumeDialog"));
        // A stored level of 20 is above 15, yet the summary shows 100%.
        prefs.edit().putInt("pref_volumeCustom", 20).commit();
        assertEquals("Custom volume: 100%", summary("pref_volumeDialog"));
        // Switching back to media volume brings back the plain summary, whatever custom level is
        // stored.
        prefs.edit().putBoolean("pref_volumeAsMedia", true).commit();
        assertEquals(activity.getString(R.string.pref_volumeAsMedia_summ), summary("pref_volumeDialog"));
    }
}
