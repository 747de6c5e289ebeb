/*
 * Intro page of WelcomeLauncher that only inflates a layout. Subclasses override layoutId and
 * build themselves through withParams, which stores two strings in the arguments bundle.
 */
package com.evtebex.electronwheel.welcome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evtebex.electronwheel.R;

/**
 * First intro page of WelcomeLauncher; the other pages take this form with their own layout.
 */
public class WelcomeFragment1 extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public static WelcomeFragment1 newInstance(String param1, String param2) {
        return withParams(new WelcomeFragment1(), param1, param2);
    }

    /**
     * Generic so each subclass's newInstance returns its own type. Both strings go into the
     * arguments under fixed keys, and either may be null.
     */
    static <T extends Fragment> T withParams(T fragment, String param1, String param2) {
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Overridden by the later pages. onCreateView inflates whatever layout this returns.
     */
    int layoutId() {
        return R.layout.fragment_welcome_page1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(layoutId(), container, false);
    }
}
