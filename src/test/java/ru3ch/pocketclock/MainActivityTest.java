/*
 * Drives MainActivity through Robolectric as a user would. launch() resolves the launcher intent
 * to the activity and builds it fully set up, and each test then clicks views and checks the pager
 * position, started intents, stored preferences and drawables. drawableOf reports which drawable
 * resource an ImageView shows, and ReceiversTest reuses both helpers. The service's active flag is
 * static and outlives a test, so resetState clears it after each one. The saved "pref_isActive"
 * value and the clock page's on/off drawables are checked together, so the page has to follow the
 * saved state.
 */
package ru3ch.pocketclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Starts the app as the launcher does, then uses the clock page's views.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void resetState() {
        // Static state survives between tests in the same JVM, so without this reset a test that
        // turns the service on would leave later tests starting in the on state.
        PocketClockService.setActive(false);
    }

    /** Starts the activity that answers the launcher's intent, the way the home screen does. */
    static MainActivity launch() throws Exception {
        // Builds the same MAIN/LAUNCHER intent the home screen sends, limited to this package so
        // only its own launcher activity can match.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolving through the package manager checks that the manifest really declares a
        // launcher activity; if it declares none, resolveActivity gives null and the test fails
        // here.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        // The launcher entry has to be MainActivity itself; an alias or splash activity would fail
        // this check.
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);
        // setup() runs create, start, post-create, resume and visible, so the pager and its
        // fragments have views by the time the activity is returned.
        return Robolectric.buildActivity(MainActivity.class,
                launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup().get();
    }

    static int drawableOf(View root, int id) {
        // Only works on an ImageView; the shadow gives the resource id the drawable was created
        // from, so callers compare against R.drawable ids rather than images.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startShowsClockPageWithSavedState() throws Exception {
        // Boot restore sets the state from the saved flag before the activity opens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("pref_isActive", true).commit();
        // The receiver is called directly rather than through a broadcast, so the restored state
        // is in place before launch() builds the clock page.
        new StartupReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));

        MainActivity activity = launch();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Three pages, and the activity opens on the first, index 0, which is the clock page.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        // pagerAdapter is read as a field of the activity to reach the clock fragment's view.
        View clockPage = activity.pagerAdapter.getClockFragment().getView();
        assertTrue(clockPage.isShown());
        assertEquals(R.drawable.ic_pocket_clock_on, drawableOf(clockPage, R.id.pc_icon));
        assertEquals(R.drawable.appwidget_settings_ind_on_s, drawableOf(clockPage, R.id.pc_indicator));
    }

    @Test
    public void powerSwitchStartsAndStopsTheService() throws Exception {
        MainActivity activity = launch();
        View clockPage = activity.pagerAdapter.getClockFragment().getView();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // The first click starts from the default off state: it should request the service, save
        // true and switch both drawables to on.
        clockPage.findViewById(R.id.pc_button).performClick();
        assertEquals(PocketClockService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        assertTrue(prefs.getBoolean("pref_isActive", false));
        assertEquals(R.drawable.ic_pocket_clock_on, drawableOf(clockPage, R.id.pc_icon));
        assertEquals(R.drawable.appwidget_settings_ind_on_s, drawableOf(clockPage, R.id.pc_indicator));

        // The second click undoes each effect of the first: a stop request, false saved and the
        // off drawables.
        clockPage.findViewById(R.id.pc_button).performClick();
        assertEquals(PocketClockService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs.getBoolean("pref_isActive", true));
        assertEquals(R.drawable.ic_pocket_clock_off, drawableOf(clockPage, R.id.pc_icon));
        assertEquals(R.drawable.appwidget_settings_ind_off_s, drawableOf(clockPage, R.id.pc_indicator));
    }

    @Test
    public void menuTurnsPagesAndBackReturnsToClock() throws Exception {
        MainActivity activity = launch();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);

        // Settings opens a separate activity instead of turning a page, so the pager stays on 0.
        activity.findViewById(R.id.main_button_settings).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, pager.getCurrentItem());

        activity.findViewById(R.id.main_button_help).performClick();
        assertEquals(1, pager.getCurrentItem());
        // Back from a page other than the clock returns to page 0 instead of closing the activity.
        activity.onBackPressed();
        assertEquals(0, pager.getCurrentItem());

        activity.findViewById(R.id.main_button_about).performClick();
        assertEquals(2, pager.getCurrentItem());
        activity.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(activity.isFinishing());

        // Only a back press while already on page 0 finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutPageOpensLinksAndShowsVersion() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.main_button_about).performClick();
        // buttons and urls are matched by index, so the two arrays must stay the same length and
        // in the same order.
        int[] buttons = {R.id.about_button_r3iLogo, R.id.about_button_facebook, R.id.about_button_googlePlus,
                R.id.about_button_googlePlay, R.id.about_button_mail};
        int[] urls = {R.string.about_facebook_url, R.string.about_facebook_url, R.string.about_googlePlus_url,
                R.string.about_googlePlay_url, R.string.about_mail_url};
        for (int i = 0; i < buttons.length; ++i) {
            activity.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            // Index 4 is the mail button, which is expected to send SENDTO; every other button is
            // expected to send VIEW.
            assertEquals(i == 4 ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, started.getAction());
            assertEquals(activity.getString(urls[i]), started.getDataString());
        }
        assertTrue(activity.getString(R.string.about_mail_url).startsWith("mailto:"));
        // With no email app installed, the mail button opens nothing and the app keeps running.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // checkActivities(true) makes Robolectric check each started intent against installed
        // activities. None handles the mail link here, so the click must start nothing and must
        // not crash.
        activity.findViewById(R.id.about_button_mail).performClick();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // The about page's version text must equal the package's versionName as read from the
        // package manager.
        String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        assertEquals("1.0", versionName);
        assertEquals(versionName, ((TextView) activity.findViewById(R.id.app_version)).getText().toString());
    }
}
