/*
 * Starts the clock service when the stored active flag is on. It then copies that flag into the
 * service's static state, updates widgets through WidgetProvider and notifies the activity's
 * listener if one is set. On Android O and later startForegroundService is used, which obliges the
 * service to call startForeground, as its onCreate does.
 */
package ru3ch.pocketclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class StartupReceiver extends BroadcastReceiver {

    /**
     * Static, so it outlives receiver instances; MainActivity sets it in onCreate and clears it in
     * onDestroy.
     */
    private static StartupListener callback;

    public interface StartupListener {
        void onStartup();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // запускаем сервис
        final SharedPreferences myPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        boolean isActive = myPreferences.getBoolean("pref_isActive",
                Boolean.parseBoolean(context.getString(R.string.pref_isActive_default)));
        if (isActive) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, PocketClockService.class));
            }
            else
            {
                context.startService(new Intent(context, PocketClockService.class));
            }
        }
        PocketClockService.setActive(isActive);
        WidgetProvider.updateWidgets(context);
        if (callback != null) callback.onStartup();
    } // end onReceive

    public static void setStartupListener(StartupListener _callback) {
        callback = _callback;
    }
}
