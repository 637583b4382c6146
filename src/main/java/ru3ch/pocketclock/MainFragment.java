/*
 * Drives the main screen: a power button starts or stops PocketClockService, and menu buttons
 * report a page number to a MenuListener. The running state comes from
 * PocketClockService.isActive(), and toggleActive is called after every start or stop request to
 * keep that flag in step. After a toggle the fragment redraws its own icons and pushes the same
 * state to the home-screen widgets through WidgetProvider.updateWidgets. The host must call
 * setMenuListener for menu taps to reach anything. rootView is kept so refreshIcons can be called
 * from outside once the view exists.
 */
package ru3ch.pocketclock;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class MainFragment extends android.support.v4.app.Fragment {
   /**
    * Index of this page in the pager; nothing in this class assigns it.
    */
   public static int mainPage;

   public interface MenuListener {
      void onMenuSelected(int page);
   }
   /**
    * Null until setMenuListener is called, and menu taps are dropped while it is null.
    */
   MenuListener menuListener;

   /**
    * Kept after onCreateView so refreshIcons can find the icon views. It is null before the view
    * is created.
    */
   View rootView;

   private void toggleService() {
      Context appContext = getActivity().getApplicationContext();
      if (isServiceRunning()) {
         Intent serviceIntent = new Intent(appContext, PocketClockService.class);
         appContext.stopService(serviceIntent);
      } else {
         // From API 26 (O) this start must use startForegroundService; older versions use
         // startService.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appContext.startForegroundService(new Intent(appContext, PocketClockService.class));
         } else {
            appContext.startService(new Intent(appContext, PocketClockService.class));
         }
      }
      // Flips the shared flag after the start or stop request, so isServiceRunning reports the new
      // state to the icon refresh that follows.
      PocketClockService.toggleActive(appContext);
   }

   private static boolean isServiceRunning() {
      return PocketClockService.isActive();
   }

   private View.OnClickListener menuClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         // -1 marks settings. An unknown id falls through with 0, the clock page.
         int page = 0;
         // Help and About send whatever value is stored in those static fields. For example, if
         // the pager adapter stored 2 in helpPage, tapping help sends 2.
         switch (view.getId()) {
            case R.id.main_button_settings:
               page = -1; break;
            case R.id.main_button_help:
               page = HelpFragment.helpPage; break;
            case R.id.main_button_about:
               page = AboutFragment.aboutPage; break;
         }

         if (menuListener != null) {
            menuListener.onMenuSelected(page);
         }
      }
   };

   private View.OnClickListener powerClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         // The order matters. The flag must be toggled before refreshIcons and updateWidgets read
         // it, or both would show the old state.
         toggleService();
         refreshIcons();
         WidgetProvider.updateWidgets(getActivity().getApplicationContext());
      }
   };

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // inflate main view
      rootView = inflater.inflate(R.layout.main, container, false);

      // set listeners
      // power listener
      rootView.findViewById(R.id.pc_button).setOnClickListener(powerClickListener);
      // menu listeners
      rootView.findViewById(R.id.main_button_settings).setOnClickListener(menuClickListener);
      rootView.findViewById(R.id.main_button_help).setOnClickListener(menuClickListener);
      rootView.findViewById(R.id.main_button_about).setOnClickListener(menuClickListener);

      refreshIcons();

      return rootView;
   }

   public void setMenuListener(MenuListener menuListener) {
      this.menuListener = menuListener;
   }

   public void refreshIcons() {
      // Returns early when called before onCreateView has inflated the layout.
      if (rootView == null)
         return;
      ImageView pcIcon = rootView.findViewById(R.id.pc_icon);
      ImageView pcIndicator = rootView.findViewById(R.id.pc_indicator);

      // The large icon and the small indicator switch together between on and off drawables,
      // matching the widget's applyIcons.
      if (isServiceRunning()) {
         pcIcon.setImageResource(R.drawable.ic_pocket_clock_on);
         pcIndicator.setImageResource(R.drawable.appwidget_settings_ind_on_s);
      } else {
         pcIcon.setImageResource(R.drawable.ic_pocket_clock_off);
         pcIndicator.setImageResource(R.drawable.appwidget_settings_ind_off_s);
      }
   }

}
