/*
 * Runs as a sticky background service that watches the accelerometer and, when the phone is shaken
 * hard enough, hands the current time to vibration and sound helpers. Sensor listeners, the screen
 * and call receivers and the preference listener all start and stop one monitoring cycle, whose
 * state lives in static fields shared by every callback. startMonitoring arms the sensors and
 * resets the sample clock; stopMonitoring pushes that clock to Long.MAX_VALUE so that no sample is
 * processed. onSensorChanged turns samples into a shake speed and calls scheduleAlert,
 * rate-limited by nextTriggerTime. onCreate must load preferences before initialising sensors, and
 * onDestroy undoes every registration.
 */
package ru3ch.pocketclock;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.util.Calendar;

public class PocketClockService extends Service implements SensorEventListener {

    /**
     * The values are ordered so that anything at or below OTHER means no face-up or face-down
     * reading has been latched yet; the orientation listener relies on that comparison.
     */
    public enum FaceState {
        SENSOR_NOT_ACTIVATED(0),
        OTHER(1),
        FACE_UP(2),
        FACE_DOWN(3);

        private int value;

        FaceState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    // Объект, обновляющий содержимое настроечной базы
    private static SharedPreferences preferences;
    // Значения некоторых из параметров настроек
    private static boolean activeOnlyWhenLocked;
    private static boolean activeOnlyInPocket;
    private static boolean speakEnabled;
    private static boolean speakOnlyInNormal;
    private static boolean vibrateEnabled;
    /**
     * 0 disables orientation checks; 1 stops monitoring on face up, 2 on face down and 3 on
     * either, as tested in onSensorChanged.
     */
    private static int deactivationPosition;
    private static int shakeSensitivity;
    /**
     * Also read and written by other classes through the static methods; onStartCommand sets it
     * and toggleActive persists it under pref_isActive.
     */
    private static boolean isActive;
    private static boolean volumeAsMedia;
    /**
     * Passed to announceTime as the level unless volumeAsMedia is set, in which case -1 is passed
     * instead.
     */
    private static int volumeCustom;
    // Доступ к датчикам устройства
    public static SensorManager sensorManager;
    private static Sensor accelerometer;
    private static Sensor proximitySensor;
    private static Sensor orientationSensor;
    // Состояние устройства
    private static PowerManager.WakeLock wakeLock;
    private static KeyguardManager keyguardManager;
    private static TelephonyManager telephonyManager;
    private static AudioManager audioManager;
    // Планировщики воспроизведения звуков и вибрации
    private static VibrationHelper vibrationScheduler;
    private static SoundPlayer soundPlayer;

    private static boolean inCall;
    private static boolean nearObject;       // датчик приближения обнаружил близкий объект
    /**
     * Reset to SENSOR_NOT_ACTIVATED whenever the orientation listener is registered or
     * unregistered.
     */
    private static FaceState orientation;
    private static float accelX;
    private static float accelZ;
    /**
     * Values from the previously accepted sample, used to compute the change for the shake speed;
     * zeroed on every start and stop of monitoring.
     */
    private static float prevAccelX;
    private static float prevAccelZ;
    private static long lastSampleTime;      // время последнего замера акселерометра
    private static long nextTriggerTime;     // когда в следующий раз можно будет выдать время

    /**
     * onCreate ignores the result; if audioManager stays null, getRingerMode falls back to the
     * normal ringer mode.
     */
    private boolean initAudioManager() {
        try {
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void releaseAudioManager() {
        audioManager = null;
    }

    private boolean initSchedulers() {
        Context ctx = getApplicationContext();
        vibrationScheduler = new VibrationHelper(ctx);
        soundPlayer = new SoundPlayer(ctx);
        return true;
    }

    private void releaseSchedulers() {
        vibrationScheduler = null;
        soundPlayer = null;
    } // end releaseSchedulers

    /**
     * Returns the vibration length in milliseconds, or 0 when vibration is off or activation is
     * refused. The caller adds this to the next-trigger delay, so a new alert cannot start while
     * one is still vibrating.
     */
    private int scheduleAlert() {
        if (!canActivate())
            return 0;
        Calendar calendar = Calendar.getInstance();
        // Times within ten seconds of the next minute are rounded up: 3:59:52 is announced as
        // 4:00, and 12:59:55 becomes HOUR 1 because HOUR is the 12-hour field.
        if (calendar.get(Calendar.SECOND) >= 50)
            calendar.add(Calendar.MINUTE, 1);
        int hours = calendar.get(Calendar.HOUR);
        int minutes = calendar.get(Calendar.MINUTE);
        // HOUR reports both midnight and noon as 0, which is announced as 12.
        if (hours == 0)
            hours = 12;
        int time = 0;
        // Устанавливаем вибрацию
        if (vibrateEnabled) {
            time = vibrationScheduler.vibrateTime(hours, minutes);
            // The wake lock also turns the screen on, and it is held for exactly the vibration
            // length, after which its timeout releases it.
            if (wakeLock != null)
                wakeLock.acquire(time);
        }
        // Устанавливаем звуковое объявление
        if (speakEnabled && (!speakOnlyInNormal ||
                (speakOnlyInNormal && (getRingerMode() == AudioManager.RINGER_MODE_NORMAL)))) {
            // Speech runs when it is enabled and either is not limited to normal mode or the
            // ringer is normal; -1 is passed in place of a custom level when media volume is
            // chosen.
            soundPlayer.announceTime(hours, minutes, volumeAsMedia ? -1 : volumeCustom);
        }
        return time;
    }

    /**
     * The null checks let this run after releaseSchedulers, or when onCreate failed before
     * initSchedulers.
     */
    private void cancelAlerts() {
        if (vibrationScheduler != null) {
            vibrationScheduler.cancel();
        }
        if (soundPlayer != null) {
            soundPlayer.stop();
        }
    }

    /**
     * When alerts are limited to the locked state, an unlocked device both refuses the alert and
     * stops monitoring. If the keyguard query throws, for instance because keyguardManager is
     * null, activation is allowed.
     */
    private boolean canActivate() {
        if (activeOnlyWhenLocked) {
            try {
                if (keyguardManager.inKeyguardRestrictedInputMode())
                    return true;
                else {
                    stopMonitoring();
                    return false;
                }
            } catch (Exception e) {
                return true;
            }
        } else
            return true;
    } // end canActivate

    /**
     * Any failure, including a null audioManager, yields RINGER_MODE_NORMAL, so speech that is
     * limited to normal mode still plays.
     */
    private int getRingerMode() {
        int result = AudioManager.RINGER_MODE_NORMAL;
        try {
            result = audioManager.getRingerMode();
        } catch (Exception e) {
        }
        return result;
    } // end getRingerMode

    /**
     * Flips the shared flag and persists it synchronously with commit under pref_isActive, the key
     * StartupReceiver reads.
     */
    public static void toggleActive(Context context) {
        isActive = !isActive;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("pref_isActive", isActive);
        editor.commit();
    } // end toggleActive

    /**
     * The list settings are stored as strings and parsed to int, while pref_volumeCustom is stored
     * as an int by the volume dialog; every default comes from a string resource.
     */
    private void loadPreferences(SharedPreferences sharedPreferences) {
        speakEnabled = sharedPreferences.getBoolean("pref_speak",
                Boolean.parseBoolean(getString(R.string.pref_speak_default)));
        speakOnlyInNormal = sharedPreferences.getBoolean("pref_speakOnlyInNormal",
                Boolean.parseBoolean(getString(R.string.pref_speakOnlyInNormal_default)));
        vibrateEnabled = sharedPreferences.getBoolean("pref_vibrate",
                Boolean.parseBoolean(getString(R.string.pref_vibrate_default)));
        activeOnlyWhenLocked = sharedPreferences.getBoolean("pref_activeOnlyWhenLocked",
                Boolean.parseBoolean(getString(R.string.pref_activeOnlyWhenLocked_default)));
        activeOnlyInPocket = sharedPreferences.getBoolean("pref_activeOnlyInPocket",
                Boolean.parseBoolean(getString(R.string.pref_activeOnlyInPocket_default)));
        deactivationPosition = Integer.parseInt(
                sharedPreferences.getString("pref_deactivationPosition", getString(R.string.pref_deactivationPosition_default)));
        shakeSensitivity = Integer.parseInt(
                sharedPreferences.getString("pref_shakeSensitivity", getString(R.string.pref_shakeSensitivity_default)));
        volumeAsMedia = sharedPreferences.getBoolean("pref_volumeAsMedia",
                Boolean.parseBoolean(getString(R.string.pref_volumeAsMedia_default)));
        volumeCustom = sharedPreferences.getInt("pref_volumeCustom",
                Integer.parseInt(getString(R.string.pref_volumeCustom_default)));
    } // end loadPreferences

    public static void setActive(boolean active) {
        isActive = active;
    }

    public static boolean isActive() {
        return isActive;
    }

    /**
     * Current values are loaded before the listener is registered, so the first change callback
     * compares against real values.
     */
    private void initPreferences() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        loadPreferences(preferences);
        registerPrefListener();
    } // end initPreferences

    /**
     * The listener is kept in a field because SharedPreferences holds registered listeners only
     * weakly.
     */
    private void registerPrefListener() {
        try {
            preferences.registerOnSharedPreferenceChangeListener(prefListener);
        } catch (Exception e) {
        }
    } // end registerPrefListener

    private void unregisterPrefListener() {
        try {
            preferences.unregisterOnSharedPreferenceChangeListener(prefListener);
            preferences = null;
        } catch (Exception e) {
        }
    } // end unregisterPrefListener

    /**
     * Returns false only when an exception is thrown, since getDefaultSensor returns null for an
     * absent sensor. Monitoring starts at once unless it is limited to the locked state, in which
     * case the screen-on broadcast starts it.
     */
    private boolean initSensors() {
        try {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            initProximitySensor();
            initOrientationSensor();
            if (!activeOnlyWhenLocked) {
                return startMonitoring();
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    } // end initSensors

    /**
     * Listening stops before the sensor references are dropped, because the unregister calls need
     * sensorManager.
     */
    private void releaseSensors() {
        stopMonitoring();
        releaseProximitySensor();
        releaseOrientationSensor();
        sensorManager = null;
        accelerometer = null;
    } // end releaseSensors

    /**
     * Setting both times to -1 lets the first accelerometer sample pass both time checks. Its
     * speed comes out near zero because diffTime spans the whole epoch, so it mainly fills
     * prevAccel, and the first real shake can trigger at once.
     */
    private boolean startMonitoring() {
        prevAccelX = 0f;
        prevAccelZ = 0f;
        accelX = 0f;
        accelZ = 0f;
        nextTriggerTime = -1;   // for correctly initialization in onSensorChanged()
        lastSampleTime = -1;    // for correctly initialization in onSensorChanged()
        boolean result = false;
        try {
            // The orientation sensor is only needed when a deactivation position is chosen, and
            // the proximity sensor only in pocket mode.
            if (deactivationPosition != 0)
                registerOrientationListener();
            if (activeOnlyInPocket) {
                registerProximityListener();
            }
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            result = true;
        } catch (Exception e) {
        }
        return result;
    } // end startMonitoring

    /**
     * With both times at Long.MAX_VALUE, time - lastSampleTime is negative in onSensorChanged, so
     * late samples are ignored. Unregistering this listener removes it from every sensor it was
     * registered for.
     */
    private void stopMonitoring() {
        prevAccelX = 0f;
        prevAccelZ = 0f;
        accelX = 0f;
        accelZ = 0f;
        nextTriggerTime = Long.MAX_VALUE; // for avoiding any clock outputs
        lastSampleTime = Long.MAX_VALUE;  // for avoiding any clock outputs
        try {
            sensorManager.unregisterListener(this);
            unregisterProximityListener();
            unregisterOrientationListener();
        } catch (Exception e) {
        }
    } // end stopMonitoring

    private boolean initProximitySensor() {
        try {
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            return true;
        } catch (Exception e) {
            return false;
        }
    } // end initProximitySensor

    private void releaseProximitySensor() {
        unregisterProximityListener();
        proximitySensor = null;
    } // end releaseProximitySensor

    protected SensorEventListener proximityListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        } // end onAccuracyChanged

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Once a value below 1.0 is seen, nearObject stays true until the listener is
            // registered or unregistered again, so a single covered reading enables alerts for the
            // rest of the monitoring cycle.
            if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                if (!nearObject) {
                    nearObject = ( event.values[0] < 1.0 );
                }
            }
        } // end onSensorChanged
    }; // end proximityListener

    private boolean registerProximityListener() {
        nearObject = false;
        boolean result = false;
        try {
            sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            result = true;
        } catch (Exception e) {
        }
        return result;
    } // end registerProximityListener

    private void unregisterProximityListener() {
        nearObject = false;
        try {
            sensorManager.unregisterListener(proximityListener);
        } catch (Exception e) {
        }
    } // end unregisterProximityListener

    private boolean initOrientationSensor() {
        try {
            orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            return true;
        } catch (Exception e) {
            return false;
        }
    } // end initOrientationSensor

    private void releaseOrientationSensor() {
        unregisterOrientationListener();
        orientationSensor = null;
    } // end releaseOrientationSensor

    protected SensorEventListener orientationListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // nothing
        }  // end onAccuracyChanged

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                // Updates only while no face-up or face-down state is latched. A pitch within 20
                // degrees of flat counts as face up and one within 20 degrees of 180 as face down;
                // for example, a pitch of -170 gives 170 and FACE_DOWN.
                if (orientation.getValue() <= FaceState.OTHER.getValue()) {
                    float pitch = Math.abs(event.values[1]);
                    if ((pitch >= 0) && (pitch <= 20)) {
                        orientation = FaceState.FACE_UP;
                    } else if ((pitch >= 160) && (pitch <= 180)) {
                        orientation = FaceState.FACE_DOWN;
                    } else {
                        orientation = FaceState.OTHER;
                    }
                }
            }
        } // end onSensorChanged
    }; // end orientationListener

    private boolean registerOrientationListener() {
        // Resetting to SENSOR_NOT_ACTIVATED makes onSensorChanged skip accelerometer samples until
        // the first orientation reading arrives.
        orientation = FaceState.SENSOR_NOT_ACTIVATED;
        try {
            sensorManager.registerListener(orientationListener, orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
            return true;
        } catch (Exception e) {
            return false;
        }
    } // end registerOrientationListener

    private void unregisterOrientationListener() {
        orientation = FaceState.SENSOR_NOT_ACTIVATED;
        try {
            sensorManager.unregisterListener(orientationListener);
        } catch (Exception e) {
        }
    } // end unregisterOrientationListener

    /**
     * Screen off always stops monitoring, and screen on restarts it unless a call is active. When
     * alerts are limited to the locked state, unlocking stops monitoring and cuts any running
     * alert.
     */
    protected BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                stopMonitoring();
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                if (!inCall) {
                    startMonitoring();
                }
            } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
                if (activeOnlyWhenLocked) {
                    stopMonitoring();
                    cancelAlerts();
                }
            }
        } // end onReceive
    }; // end screenReceiver

    private boolean registerReceivers() {
        try {
            // The dim wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on when scheduleAlert
            // acquires it.
            wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP, "DontGoToSleep");
            keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            // The same receiver is registered for three filters, and the single unregisterReceiver
            // call in unregisterReceivers removes all three.
            registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
            registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
            registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
            return true;
        } catch (Exception e) {
            return false;
        }
    } // end registerReceivers

    private void unregisterReceivers() {
        try {
            unregisterReceiver(screenReceiver);
            wakeLock = null;
            keyguardManager = null;
        } catch (Exception e) {
        }
    } // end unregisterReceivers

    protected PhoneStateListener phoneListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Ringing or an active call stops monitoring and cancels running alerts. A return to
            // idle restarts monitoring whatever the screen state is.
            if ((state == TelephonyManager.CALL_STATE_OFFHOOK) ||
                (state == TelephonyManager.CALL_STATE_RINGING)) {
                inCall = true;
                stopMonitoring();
                cancelAlerts();
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                inCall = false;
                startMonitoring();
            }
            super.onCallStateChanged(state, incomingNumber);
        } // end onCallStateChanged
    }; // end phoneListener

    private boolean registerPhoneListener() {
        // inCall starts false; the screen receiver checks it before restarting monitoring.
        inCall = false;
        boolean result = false;
        try {
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    } // end registerPhoneListener

    private void unregisterPhoneListener() {
        try {
            if (telephonyManager != null) {
                telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
                telephonyManager = null;
            }
        } catch (Exception e) {}
    } // end unregisterPhoneListener

    protected SharedPreferences.OnSharedPreferenceChangeListener prefListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only a change to one of these three settings restarts or stops monitoring; other
            // settings take effect through the reloaded static fields.
            boolean lastActiveOnlyWhenLocked = activeOnlyWhenLocked;
            boolean lastActiveOnlyInPocket = activeOnlyInPocket;
            int lastDeactivationPosition = deactivationPosition;
            loadPreferences(sharedPreferences);
            if (lastActiveOnlyWhenLocked != activeOnlyWhenLocked ||
                lastActiveOnlyInPocket != activeOnlyInPocket ||
                lastDeactivationPosition != deactivationPosition) {
                // When limited to the locked state, monitoring stops and waits for the next
                // screen-on. Otherwise it restarts at once, re-registering the sensors according
                // to the new settings.
                if (activeOnlyWhenLocked) {
                    stopMonitoring();
                } else {
                    startMonitoring();
                }
            }
        } // end onSharedPreferenceChanged
    }; // end prefListener

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId)
    {
        // START_STICKY asks the system to recreate the service after it is killed; isActive is set
        // on every start command.
        isActive = true;
        return START_STICKY;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    } // end onAccuracyChanged

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // при повороте в горизонтальную плоскость - отключаемся
            if (deactivationPosition != 0) {
                // With no orientation reading yet, the sample is skipped entirely.
                if (orientation == FaceState.SENSOR_NOT_ACTIVATED) {
                    return;
                } else if (((deactivationPosition == 1) && (orientation == FaceState.FACE_UP)) ||
                        ((deactivationPosition == 2) && (orientation == FaceState.FACE_DOWN)) ||
                        ((deactivationPosition == 3) && ((orientation == FaceState.FACE_UP) ||
                                (orientation == FaceState.FACE_DOWN)))) {
                    // After stopMonitoring, lastSampleTime is Long.MAX_VALUE, so the rest of this
                    // call takes no sample.
                    stopMonitoring();
                    cancelAlerts();
                }
            }
            long time = System.currentTimeMillis();
            // Samples less than 100 ms after the last accepted one are dropped.
            if ((time - lastSampleTime) > 100) {
                long diffTime = time - lastSampleTime;
                lastSampleTime = time;
                accelX = event.values[0];
                accelZ = event.values[2];
                // Speed is the change in X plus Z per millisecond, scaled by 10000; Y is not used.
                // For example, a combined change of 2.0 over 200 ms gives 2.0 / 200 * 10000 = 100,
                // which is then compared against shakeSensitivity.
                float speed = Math.abs(accelX + accelZ - prevAccelX - prevAccelZ) / diffTime * 10000;
                prevAccelX = accelX;
                prevAccelZ = accelZ;
                if ((speed > shakeSensitivity) &&
                    (!activeOnlyInPocket ||
                     (activeOnlyInPocket && nearObject))) {
                    if (time >= nextTriggerTime) {
                        // After an alert, the next one is blocked for 3 s, or for 1 hour when
                        // limited to the locked state, plus the vibration length. For example,
                        // 3000 + 4000 ms of vibration blocks for 7 s.
                        nextTriggerTime = time + (activeOnlyWhenLocked ? 3600000 : 3000);
                        nextTriggerTime += scheduleAlert();
                    }
                }
            }
        }
    } // end onSensorChanged

    @Override
    public void onCreate() {
        super.onCreate();

        // From Android O a service started with startForegroundService must call startForeground
        // soon after, so a silent channel is created for that; the system rejects a foreground
        // notification on a channel with importance none.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            final String CHANNELID = getPackageName();
            NotificationChannel channel = new NotificationChannel(
                    CHANNELID,
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW
            );

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            assert notificationManager != null;

            notificationManager.createNotificationChannel(channel);

            Notification notification = new Notification.Builder(this, CHANNELID)
                    .setAutoCancel(true)
                    .build();

            startForeground(1,notification);
        }

        // Preferences must be loaded before initSensors, which reads activeOnlyWhenLocked,
        // deactivationPosition and activeOnlyInPocket.
        initPreferences();
        if (!initSensors()) {
            Toast.makeText(this, R.string.message_applicationCantWork, Toast.LENGTH_LONG).show();
            // On failure the service stops itself without registering receivers, listeners or
            // helpers; the release steps in onDestroy tolerate that through their null checks and
            // try blocks.
            stopSelf();
        } else {
            registerReceivers();
            registerPhoneListener();
            initAudioManager();
            initSchedulers();
        }
    } // end onCreate

    @Override
    public void onDestroy() {
        // The preference listener is removed first, so a late change cannot restart monitoring
        // during teardown. cancelAlerts runs before releaseSchedulers because it needs the
        // helpers.
        unregisterPrefListener();
        releaseSensors();
        unregisterReceivers();
        unregisterPhoneListener();
        releaseAudioManager();
        cancelAlerts();
        releaseSchedulers();
    } // end onDestroy

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started and never bound.
        return null;
    } // end onBind

} // end PocketClockService
