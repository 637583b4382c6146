/*
 * Runs PocketClockService under Robolectric with a shadow accelerometer, vibrator, audio manager
 * and media player, and checks how shakes, sensor readings, broadcasts and call states turn into
 * vibration patterns and spoken clips. setUp makes every raw clip recognisable: it maps each raw
 * resource's start offset to its name, and the media info provider adds that name to played
 * whenever a clip is loaded. Tests can then compare played with the list clipsFor expects. The
 * helpers shake the device, run the main looper forward and work out which time should be spoken.
 * tearDown destroys the service, stops the player and resets the static active flag so nothing
 * carries into the next test.
 */
package ru3ch.pocketclock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the service as the system does: created by Robolectric, fed sensor events and broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PocketClockServiceTest {

    private Application app;
    private SharedPreferences prefs;
    private ShadowSensorManager sensors;
    private Sensor accelerometer;
    private ShadowVibrator vibrator;
    private AudioManager audio;
    /**
     * Set by startService; stays null in tests that never start the service, which tearDown checks
     * before destroying.
     */
    private ServiceController<PocketClockService> service;
    /** The clips the media player was given, in order, by their resource names. */
    private final List<String> played = new ArrayList<>();
    /**
     * The X value of the last reading shake sent. It alternates between 0 and 30, so every shake
     * jumps by 30 from the previous reading, even across calls.
     */
    private float lastX;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Each raw clip is told apart by its offset in the resource package.
        Map<DataSource, String> clips = new HashMap<>();
        // Keys every file-descriptor data source by its offset alone, so the source the player
        // builds for a raw resource equals the one built from the same offset below.
        DataSource.setFileDescriptorTransform((fd, offset) -> String.valueOf(offset));
        // Reflects over every field of the generated raw class and turns each field name back into
        // a resource id with getIdentifier.
        for (java.lang.reflect.Field clip : R.raw.class.getFields()) {
            int id = app.getResources().getIdentifier(clip.getName(), "raw", app.getPackageName());
            // try-with-resources closes each descriptor as soon as its start offset has been read.
            try (AssetFileDescriptor afd = app.getResources().openRawResourceFd(id)) {
                clips.put(DataSource.toDataSource(String.valueOf(afd.getStartOffset())), clip.getName());
            }
        }
        // Runs whenever the player loads a source: it logs the clip name and reports a 100 ms
        // duration with no preparation delay, so each clip ends quickly once the looper is idled.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(clips.get(source));
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        new SoundPlayer(app).stop();
        PocketClockService.setActive(false);
    }

    private void startService() {
        // create() followed by a single start command with flags 0 and start id 1, the same order
        // the system uses.
        service = Robolectric.buildService(PocketClockService.class).create().startCommand(0, 1);
    }

    private void send(Sensor sensor, float... values) {
        // The shadow hands the event only to listeners registered at that moment, so a service
        // that has stopped listening gets nothing; tests rely on this to see that monitoring
        // stopped.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
    }

    /** Two accelerometer readings 150 ms apart whose X+Z differ by 30: a shake above every sensitivity. */
    private void shake() throws InterruptedException {
        send(accelerometer, lastX, 0, 0);
        // Waits on the real clock, not the looper's fake clock, so the two readings are 150 ms
        // apart in real time.
        Thread.sleep(150);
        // Flips the value: 0 becomes 30 and 30 becomes 0.
        lastX = lastX == 0 ? 30 : 0;
        send(accelerometer, lastX, 0, 0);
    }

    /** Lets the announcement play to its end. */
    private void finishPlaying() {
        // Runs the main looper's queued and delayed tasks across 5 simulated seconds, far longer
        // than a queue of 100 ms clips.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Idling lets receivers registered on the main looper handle the broadcast before the
        // caller asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int[] announcedTime() {
        Calendar calendar = Calendar.getInstance();
        // From second 50 onward the next minute is expected to be spoken; for example 14:59:55
        // becomes 15:00.
        if (calendar.get(Calendar.SECOND) >= 50) calendar.add(Calendar.MINUTE, 1);
        int hours = calendar.get(Calendar.HOUR);
        // HOUR runs from 0 to 11, so 0 is reported as 12; the 14:59:55 example gives {3, 0}.
        return new int[] {hours == 0 ? 12 : hours, calendar.get(Calendar.MINUTE)};
    }

    private static List<String> clipsFor(int hours, int minutes) {
        // The expected clips are the lead clip, then the hour, then the minutes.
        List<String> clips = new ArrayList<>(Arrays.asList("tits", "t" + hours));
        // Whole tens and 11 to 19 take a single clip and 0 adds none, so 12:00 gives only the lead
        // and t12, and 3:20 adds t20.
        if (minutes % 10 == 0 || (minutes > 10 && minutes < 20)) {
            if (minutes > 0) clips.add("t" + minutes);
        } else {
            // Any other minute is split into a tens clip and a ones clip, so 1:05 gives t0 and t5
            // and 7:47 gives t40 and t7.
            clips.add("t" + (minutes / 10 * 10));
            clips.add("t" + (minutes % 10));
        }
        return clips;
    }

    @Test
    public void shakeVibratesAndSpeaksTheTimeThenCoolsDown() throws Exception {
        startService();
        assertTrue(PocketClockService.isActive());
        // The system rejects a foreground notification on a channel with importance none.
        String channel = shadowOf(service.get()).getLastForegroundNotification().getChannelId();
        // A notification channel must exist for that id and must have an importance above none.
        assertTrue(app.getSystemService(NotificationManager.class).getNotificationChannel(channel).getImportance()
                > NotificationManager.IMPORTANCE_NONE);
        int mediaVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The minute may roll over during shake's 150 ms pause, so the time is taken before and
        // after, and whichever matches the played clips is used.
        int[] before = announcedTime();
        shake();
        int[] after = announcedTime();
        assertTrue(vibrator.isVibrating());
        long[] pattern = vibrator.getPattern();
        finishPlaying();
        int[] time = played.equals(clipsFor(before[0], before[1])) ? before : after;
        assertEquals(clipsFor(time[0], time[1]), played);
        // Replaying that time through VibrationHelper must rebuild the exact pattern the service
        // vibrated.
        new VibrationHelper(app).vibrateTime(time[0], time[1]);
        assertArrayEquals(vibrator.getPattern(), pattern);
        // Media volume: the stream is left as it was.
        assertEquals(mediaVolume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        played.clear();
        // Cancelling clears the vibrating state, so the check after the next shake sees only new
        // vibration.
        app.getSystemService(Vibrator.class).cancel();
        // A second shake straight after the first falls inside the cool-down, so it gives neither
        // vibration nor clips.
        shake();
        assertFalse(vibrator.isVibrating());
        assertTrue(played.isEmpty());
    }

    @Test
    public void customVolumeIsSetWhilePlayingAndPutBack() throws Exception {
        // With media volume turned off and a custom level of 4, against a media volume of 9, the
        // test can tell the two levels apart.
        prefs.edit().putBoolean("pref_volumeAsMedia", false).putInt("pref_volumeCustom", 4).commit();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        startService();
        shake();
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        finishPlaying();
        assertFalse(played.isEmpty());
        // Once the clips have ended, the media stream is back at the 9 it had before the shake.
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void onlyInPocketSetInSettingsWaitsForANearReading() throws Exception {
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // The proximity sensor is added before startService so the service can find it when it
        // starts.
        sensors.addSensor(proximity);
        startService();
        // The running service hears the change made in the settings.
        prefs.edit().putBoolean("pref_activeOnlyInPocket", true).commit();
        shake();
        assertFalse(vibrator.isVibrating());
        // A proximity reading of 0 counts as near; after it the same kind of shake is accepted.
        send(proximity, 0f);
        shake();
        assertTrue(vibrator.isVibrating());
    }

    @Test
    public void lyingFaceDownStopsMonitoringAndAlerts() throws Exception {
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        sensors.addSensor(orientation);
        prefs.edit().putString("pref_deactivationPosition", "3").commit();
        startService();
        // In this position the shake still alerts.
        send(orientation, 0f, 90f, 0f);
        shake();
        assertTrue(vibrator.isVibrating());
        // An orientation reading of -170 puts the device face down; the assertions follow one more
        // accelerometer reading.
        send(orientation, 0f, -170f, 0f);
        send(accelerometer, lastX, 0, 0);
        assertTrue(vibrator.isCancelled());
        assertFalse(sensors.hasListener(service.get()));
    }

    @Test
    public void onlyWhenLockedFollowsKeyguardScreenAndUnlock() throws Exception {
        prefs.edit().putBoolean("pref_activeOnlyWhenLocked", true).commit();
        ShadowKeyguardManager keyguard = shadowOf(app.getSystemService(KeyguardManager.class));
        startService();

        // Not locked: a shake gives nothing and monitoring stops.
        broadcast(Intent.ACTION_SCREEN_ON);
        // Screen-on turns listening on even while the device is not locked; the shake then finds
        // no lock and stops listening.
        assertTrue(sensors.hasListener(service.get()));
        shake();
        assertFalse(vibrator.isVibrating());
        assertFalse(sensors.hasListener(service.get()));

        // Makes the keyguard report restricted input mode, so the device counts as locked at the
        // next screen-on.
        keyguard.setInRestrictedInputMode(true);
        broadcast(Intent.ACTION_SCREEN_ON);
        shake();
        assertTrue(vibrator.isVibrating());
        // Only the first clip is checked, because the later clips load only as the looper runs.
        assertEquals("tits", played.get(0));

        // Unlocking cuts the announcement off.
        broadcast(Intent.ACTION_USER_PRESENT);
        assertTrue(vibrator.isCancelled());
        finishPlaying();
        // Only the lead clip was ever loaded: unlocking stopped the queue before the looper
        // reached the hour clip.
        assertEquals(1, played.size());
        assertFalse(sensors.hasListener(service.get()));
    }

    @Test
    public void speechOnlyInNormalRingerMode() throws Exception {
        // Vibrate ringer mode is not normal, so this shake should vibrate but load no clip.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        startService();
        shake();
        assertTrue(vibrator.isVibrating());
        finishPlaying();
        assertTrue(played.isEmpty());
    }

    @Test
    public void callsStopAndResumeMonitoring() throws Exception {
        startService();
        shake();
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        // The shadow tells registered phone-state listeners at once. Ringing cancels vibration and
        // stops sensor listening, and idle brings listening back.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(vibrator.isCancelled());
        assertFalse(sensors.hasListener(service.get()));
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(sensors.hasListener(service.get()));
        played.clear();
        shake();
        assertTrue(vibrator.isVibrating());
    }

    @Test
    public void vibrationCountsThreesAndOnesWithAShortPulseForZero() {
        VibrationHelper helper = new VibrationHelper(app);
        // 5:07 = one long and two short, the zero's short fallback, two long and one short.
        assertEquals(9150, helper.vibrateTime(5, 7));
        // In the pattern, 500 is a long pulse and 150 a short one, 600 separates pulses within a
        // number, 2000 separates numbers, and 50, 100, 50 stands for zero.
        assertArrayEquals(new long[] {0, 500, 600, 150, 600, 150, 2000, 50, 100, 50, 2000, 500, 600, 500, 600, 150, 600},
                vibrator.getPattern());
        // 12:34 = four long, one long, one long and one short.
        helper.vibrateTime(12, 34);
        assertArrayEquals(new long[] {0, 500, 600, 500, 600, 500, 600, 500, 2000, 500, 2000, 500, 600, 150, 600},
                vibrator.getPattern());
    }

    @Test
    public void clipQueueForEachMinuteRange() {
        SoundPlayer player = new SoundPlayer(app);
        int[][] times = {{12, 0}, {1, 5}, {3, 20}, {5, 25}, {6, 30}, {7, 47}};
        String[][] expected = {{"tits", "t12"}, {"tits", "t1", "t0", "t5"}, {"tits", "t3", "t20"},
                {"tits", "t5", "t20", "t5"}, {"tits", "t6", "t30"}, {"tits", "t7", "t40", "t7"}};
        for (int i = 0; i < times.length; ++i) {
            // played is cleared for each time, so every comparison sees only that announcement's
            // clips.
            played.clear();
            player.announceTime(times[i][0], times[i][1], -1);
            finishPlaying();
            assertEquals(Arrays.asList(expected[i]), played);
        }
    }
}
