/*
 * Hosts a three-page swipeable pager: the clock fragment first, then help and about pages. The
 * activity builds the clock fragment itself and hands it to the adapter. It wires the fragment's
 * menu either to switch pages or to open settings. The clock fragment is told to refresh its icons
 * when the clock page is selected, when the activity resumes and when the startup receiver fires.
 * The adapter stores page indices in static fields of the fragment classes, and the activity reads
 * them back for its comparisons.
 */
package ru3ch.pocketclock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

public class MainActivity extends FragmentActivity {

    ViewPager pager;
    ClockPagerAdapter pagerAdapter;
    /**
     * Refreshes only when the newly selected page is the clock page, because refreshClock itself
     * checks the current item.
     */
    private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            refreshClock();
        }
    };

    /**
     * Compares against the index the adapter stored in MainFragment.mainPage when it created the
     * clock page, then asks the adapter's own clock fragment instance to redraw its icons.
     */
    private void refreshClock() {
        if (pager.getCurrentItem() == MainFragment.mainPage) {
            pagerAdapter.getClockFragment().refreshIcons();
        }
    }

    @Override
    public void onBackPressed() {
        // From help or about, Back first returns to the clock page; only on the clock page does it
        // close the activity as usual.
        if (pager.getCurrentItem() != MainFragment.mainPage) {
            pager.setCurrentItem(MainFragment.mainPage);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Dropping the saved fragment state makes the pager create its pages through getItem
        // again, so the clock page is the new MainFragment built below with its menu listener and
        // not a restored instance the adapter does not hold.
        if (savedInstanceState != null) {
            // remove Fragments inherited Activity state
            savedInstanceState.remove("android:support:fragments");
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The listener is a static field in StartupReceiver, so it is cleared in onDestroy.
        StartupReceiver.setStartupListener(new StartupCallback());
        PageSelector menuListener = new PageSelector();
        MainFragment clockFragment = new MainFragment();
        clockFragment.setMenuListener(menuListener);
        pagerAdapter = new ClockPagerAdapter(getSupportFragmentManager(), clockFragment);
        pager = findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // With three pages the limit is 2, so every page stays created while the user swipes.
        pager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
        pager.setOnPageChangeListener(pageChangeListener);
    }

    @Override
    protected void onDestroy() {
        StartupReceiver.setStartupListener(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshClock();
    }

    private class PageSelector implements MainFragment.MenuListener {

        @Override
        public void onMenuSelected(int position) {
            // Position -1 is the menu's signal for settings; any other value is taken as a pager
            // page index.
            if (position == -1) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            } else {
                pager.setCurrentItem(position);
            }
        }
    }

    private class StartupCallback implements StartupReceiver.StartupListener {

        @Override
        public void onStartup() {
            refreshClock();
        }
    }

    /**
     * Page 0 always returns the single clock fragment passed in, while pages 1 and 2 get new
     * fragments each time getItem is called; getItem also writes each page's index into a static
     * field of that fragment class.
     */
    public static class ClockPagerAdapter extends FragmentPagerAdapter {

        MainFragment clockFragment;

        public ClockPagerAdapter(FragmentManager fm, MainFragment mainFragment) {
            super(fm);
            this.clockFragment = mainFragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            switch (position) {
                case 0:
                    MainFragment.mainPage = position;
                    return clockFragment;
                case 1:
                    HelpFragment.helpPage = position;
                    return new HelpFragment();
                default:
                    AboutFragment.aboutPage = position;
                    return new AboutFragment();
            }
        }

        public MainFragment getClockFragment() {
            return clockFragment;
        }
    }
}
