/*
 * Supplies four tab fragments to a view pager, creating each one once in the constructor and
 * returning that same instance whenever its position is requested. The dashboard and map fragments
 * receive one argument bundle whose "voice.enabled" flag carries the constructor's
 * startedByGoogleAssistant value. The getters let the caller reach the live instances directly.
 */
package com.evtebex.electronwheel;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;

import com.evtebex.electronwheel.dashboard.DashboardFragment;
import com.evtebex.electronwheel.ridelist.RideListFragment;
import com.evtebex.electronwheel.ridemap.DialogRideMapFragment;
import com.evtebex.electronwheel.settings.SettingsFragment;

import java.util.Locale;

/**
 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    private DashboardFragment dashboardFragment;
    private DialogRideMapFragment mapFragment;
    private SettingsFragment settingsFragment;
    private RideListFragment rideListFragment;
    private final Resources resources;

    /**
     * This one bundle object is passed to both the dashboard and the map factories.
     */
    Bundle args = new Bundle();

    public SectionsPagerAdapter(FragmentManager fm, boolean startedByGoogleAssistant, Resources resources) {
        super(fm);
        this.resources = resources;
        args.putBoolean("voice.enabled", startedByGoogleAssistant);

        dashboardFragment = DashboardFragment.newInstance(args);

        mapFragment = DialogRideMapFragment.newInstance(args);
        settingsFragment = SettingsFragment.newInstance();
        rideListFragment = RideListFragment.newInstance();
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        if (position == MainActivity.DASHBOARD_ID) {
            return dashboardFragment;
        } else if (position == MainActivity.RIDE_LIST_ID) {
            return rideListFragment;
        } else if (position == MainActivity.RIDE_MAP_ID) {
            return mapFragment;
        } else {
            return settingsFragment;
        }
    }

    @Override
    public int getCount() {
        // Show 4 total pages.
        return 4;
    }

    public SettingsFragment getSettingsFragment() {
        return settingsFragment;
    }

    public RideListFragment getHistoryFragment() {
        return rideListFragment;
    }

    public DialogRideMapFragment getMapFragment() {
        return mapFragment;
    }

    public DashboardFragment getDashboardFragment() {
        return dashboardFragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Every tab gets the same title string, upper-cased using the device's default locale.
        Locale l = Locale.getDefault();
        return resources.getString(R.string.title_main).toUpperCase(l);
    }
}
