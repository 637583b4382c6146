/*
 * A dialog preference for the alert volume: a checkbox chooses media volume, and otherwise a
 * slider from 0 to the music stream maximum sets a custom level. Releasing the slider plays the
 * current time at the chosen level as a preview through the dialog's own SoundPlayer. OK saves the
 * values, and every way of closing the dialog stops the preview. maxVolume is public because the
 * settings screen uses it to turn the stored level into a percentage.
 */
package ru3ch.pocketclock;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Calendar;

public class VolumeDialogPreference extends DialogPreference {

    private SharedPreferences preferences;
    /**
     * Set to 1 if the audio service query throws.
     */
    public int maxVolume;
    private CheckBox volumeAsMediaCheckBox;
    private TextView customVolumeTitle;
    private SeekBar customVolumeSeekBar;
    private SoundPlayer soundPlayer;

    public VolumeDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.preferences_volume);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {
            maxVolume = 1;
        }
    } // end VolumeDialogPreference

    /**
     * The custom level is written only when the checkbox is off, so an earlier custom level
     * survives a switch to media volume.
     */
    private void savePreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("pref_volumeAsMedia", volumeAsMediaCheckBox.isChecked());
        if (!volumeAsMediaCheckBox.isChecked()) {
            editor.putInt("pref_volumeCustom", customVolumeSeekBar.getProgress());
        }
        editor.commit();
    } // end savePreferences

    private void stopSoundPlayer() {
        if (soundPlayer != null) {
            soundPlayer.stop();
            soundPlayer = null;
        }
    } // end stopSoundPlayer

    /**
     * Runs each time the dialog opens, so each opening gets a fresh SoundPlayer; if construction
     * throws, soundPlayer stays null and previews are skipped.
     */
    @Override
    protected void onBindDialogView(View view) {
        Context context = view.getContext();
        try {
            soundPlayer = new SoundPlayer(context);
        } catch (Exception e) {}
        // Режим громкости
        volumeAsMediaCheckBox = view.findViewById(R.id.volumeAsMedia);
        volumeAsMediaCheckBox.setChecked(preferences.
                getBoolean("pref_volumeAsMedia",
                        Boolean.parseBoolean(context.getString(R.string.pref_volumeAsMedia_default))));
        volumeAsMediaCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        // Собственный уровень громкости
        customVolumeTitle = view.findViewById(R.id.customVolume_title);
        customVolumeTitle.setVisibility(volumeAsMediaCheckBox.isChecked() ? View.GONE : View.VISIBLE);
        customVolumeSeekBar = view.findViewById(R.id.customVolume);
        customVolumeSeekBar.setVisibility(volumeAsMediaCheckBox.isChecked() ? View.GONE : View.VISIBLE);
        customVolumeSeekBar.setMax(maxVolume);
        // An unset custom volume starts at the maximum, the same default SettingsActivity uses.
        customVolumeSeekBar.setProgress(preferences.getInt("pref_volumeCustom", maxVolume));
        customVolumeSeekBar.setOnSeekBarChangeListener(seekBarListener);
    } // end onBindDialogView

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                savePreferences();
                // fall through: playback is stopped in both cases
            case DialogInterface.BUTTON_NEGATIVE:
                stopSoundPlayer();
                break;
            default:
                break;
        }
        super.onClick(dialog, which);
    } // end onClick

    // Back or a tap outside closes the dialog without onClick, so playback is stopped here too.
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        stopSoundPlayer();
    }

    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Choosing media volume hides the slider and its title; clearing the checkbox shows
            // them again.
            if (buttonView.getId() == R.id.volumeAsMedia) {
                customVolumeTitle.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                customVolumeSeekBar.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        }

    };

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Each release stops any running preview before announcing the current time at the
            // slider value, so previews do not overlap. Midnight and noon are announced as 12
            // because HOUR is the 12-hour field.
            if (soundPlayer != null) {
                Calendar curTime = Calendar.getInstance();
                int hours = curTime.get(Calendar.HOUR);
                if (hours == 0) hours = 12;
                soundPlayer.stop();
                soundPlayer.announceTime(hours, curTime.get(Calendar.MINUTE),
                        customVolumeSeekBar.getProgress());
            }
        }

    };

}
