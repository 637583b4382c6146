package ru3ch.pocketclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does, then uses the clock page's views.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void resetState() {
        PocketClockService.setActive(false);
    }

    /** Starts the activity that answers the launcher's intent, the way the home screen does. */
    static MainActivity launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        Class<?> activityClass = Class.forName(info.activityInfo.name);
        return (MainActivity) Robolectric.buildActivity(activityClass.asSubclass(MainActivity.class),
                launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup().get();
    }

    static int drawableOf(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startShowsClockPageWithSavedState() throws Exception {
        // Boot restore sets the state from the saved flag before the activity opens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("pref_isActive", true).commit();
        new StartupReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));

        MainActivity activity = launch();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        View clockPage = activity.pagerAdapter.getClockFragment().getView();
        assertTrue(clockPage.isShown());
        assertEquals(R.drawable.ic_pocket_clock_on, drawableOf(clockPage, R.id.pc_icon));
        assertEquals(R.drawable.appwidget_settings_ind_on_s, drawableOf(clockPage, R.id.pc_indicator));
    }
}
