/*
 * Keeps the home-screen widget in step with PocketClockService and lets a tap on it toggle the
 * service. Every update builds one RemoteViews from the widget layout, attaches a broadcast
 * PendingIntent aimed back at this provider, and sets the icons from
 * PocketClockService.isActive(). A tap arrives in onReceive tagged with CATEGORY_ALTERNATIVE,
 * which tells it apart from other broadcasts. The service is then toggled and all widgets are
 * redrawn. updateWidgets is static so MainFragment can refresh the widgets after its own toggle.
 */
package ru3ch.pocketclock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

public class WidgetProvider extends AppWidgetProvider {
   /**
    * Names this provider explicitly, so updateWidgets can update every instance without a list of
    * widget ids.
    */
   static final ComponentName component = new ComponentName("ru3ch.pocketclock", "ru3ch.pocketclock.WidgetProvider");

   private static RemoteViews buildViews(Context context, int appWidgetId) {
      RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget);
      // All widgets get the same PendingIntent, since the request code is 0 and the intent carries
      // no widget id.
      view.setOnClickPendingIntent(R.id.wg_button, createClickIntent(context, appWidgetId));
      applyIcons(view, context);
      return view;
   }

   public static void updateWidgets(Context context) {
      RemoteViews view = buildViews(context, -1);
      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
      appWidgetManager.updateAppWidget(WidgetProvider.component, view);
   }

   private static void applyIcons(RemoteViews view, Context context) {
      if (isServiceRunning()) {
         view.setImageViewResource(R.id.wg_icon, R.drawable.ic_pocket_clock_on);
         view.setImageViewResource(R.id.wg_indicator, R.drawable.appwidget_settings_ind_on_s);
      } else {
         view.setImageViewResource(R.id.wg_icon, R.drawable.ic_pocket_clock_off);
         view.setImageViewResource(R.id.wg_indicator, R.drawable.appwidget_settings_ind_off_s);
      }
   }

   private static boolean isServiceRunning() {
      return PocketClockService.isActive();
   }

   private static PendingIntent createClickIntent(Context context, int appWidgetId) {
      Intent clickIntent = new Intent();
      clickIntent.setClass(context, WidgetProvider.class);
      // This category is the marker onReceive checks to tell a tap from other broadcasts sent to
      // the provider.
      clickIntent.addCategory(Intent.CATEGORY_ALTERNATIVE);
      return PendingIntent.getBroadcast(context, 0, clickIntent, 0);
   }

   private void toggleService(Context context) {
      if (isServiceRunning()) {
         Intent serviceIntent = new Intent(context, PocketClockService.class);
         context.stopService(serviceIntent);
      } else {
         // Uses the same start rule as MainFragment: from API 26, startForegroundService is used.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, PocketClockService.class));
         } else {
            context.startService(new Intent(context, PocketClockService.class));
         }
      }
      // Flips the flag so the updateWidgets call in onReceive draws the new state.
      PocketClockService.toggleActive(context);
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      // The superclass still handles the standard widget broadcasts, such as the one that leads to
      // onUpdate.
      super.onReceive(context, intent);
      if (intent.hasCategory(Intent.CATEGORY_ALTERNATIVE)) {
         toggleService(context);
      }
      // Runs for every broadcast, not only taps, so the icons also refresh after system updates.
      updateWidgets(context);
   }

   @Override
   public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
      // One view serves all ids, since nothing in it depends on the id.
      RemoteViews view = buildViews(context, -1);
      for (int i = 0; i < appWidgetIds.length; ++i) {
         appWidgetManager.updateAppWidget(appWidgetIds[i], view);
      }
   }
}
