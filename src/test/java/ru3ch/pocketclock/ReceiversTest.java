/*
 * Checks the boot receiver and the home-screen widget through Robolectric broadcasts and the
 * shadow widget host. boot() sends the system boot broadcast and idles the main looper so
 * registered receivers run. A saved true "pref_isActive" must lead to a start request, the active
 * flag and an on icon on an open clock page, while false leads to none of these. A widget tap
 * toggles the service and the saved flag, as the clock page's button does. resetState clears the
 * static active flag and the receiver's static listener, because both outlive a single test.
 */
package ru3ch.pocketclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Sends the boot broadcast and uses the home-screen widget.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void resetState() {
        PocketClockService.setActive(false);
        // The listener is static, so a listener an activity set in one test would otherwise still
        // be attached in the next.
        StartupReceiver.setStartupListener(null);
    }

    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootRestoresTheSavedState() throws Exception {
        // The activity is launched first so the clock page exists, showing off, before the boot
        // broadcast arrives.
        MainActivity activity = MainActivityTest.launch();
        View clockPage = activity.pagerAdapter.getClockFragment().getView();
        assertEquals(R.drawable.ic_pocket_clock_off, MainActivityTest.drawableOf(clockPage, R.id.pc_icon));

        prefs.edit().putBoolean("pref_isActive", true).commit();
        boot();
        assertEquals(PocketClockService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(PocketClockService.isActive());
        assertEquals(R.drawable.ic_pocket_clock_on, MainActivityTest.drawableOf(clockPage, R.id.pc_icon));

        prefs.edit().putBoolean("pref_isActive", false).commit();
        boot();
        // No start request this time; the first boot's request was already taken off the queue by
        // getNextStartedService.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(PocketClockService.isActive());
        assertEquals(R.drawable.ic_pocket_clock_off, MainActivityTest.drawableOf(clockPage, R.id.pc_icon));
    }

    @Test
    public void widgetShowsTheStateAndATapTogglesTheService() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Creates two widget instances; both first show the off drawables because nothing is
        // active yet.
        int[] ids = widgets.createWidgets(WidgetProvider.class, R.layout.widget, 2);
        for (int id : ids) {
            assertEquals(R.drawable.ic_pocket_clock_off, MainActivityTest.drawableOf(widgets.getViewFor(id), R.id.wg_icon));
            assertEquals(R.drawable.appwidget_settings_ind_off_s,
                    MainActivityTest.drawableOf(widgets.getViewFor(id), R.id.wg_indicator));
        }

        widgets.getViewFor(ids[0]).findViewById(R.id.wg_button).performClick();
        // Idling lets the click's delivery reach the provider before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PocketClockService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(prefs.getBoolean("pref_isActive", false));
        // The host here ignores updates by component name, so a new widget shows what onUpdate gives now.
        View widget = widgets.getViewFor(widgets.createWidget(WidgetProvider.class, R.layout.widget));
        assertEquals(R.drawable.ic_pocket_clock_on, MainActivityTest.drawableOf(widget, R.id.wg_icon));
        assertEquals(R.drawable.appwidget_settings_ind_on_s, MainActivityTest.drawableOf(widget, R.id.wg_indicator));

        // The second widget's button toggles from the now-on state, which gives a stop request and
        // saves false.
        widgets.getViewFor(ids[1]).findViewById(R.id.wg_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PocketClockService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs.getBoolean("pref_isActive", true));
    }
}
