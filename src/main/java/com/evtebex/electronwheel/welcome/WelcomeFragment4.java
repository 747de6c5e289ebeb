/*
 * Last intro page: it replaces onCreateView to inflate its own layout and sends b_ok clicks to the
 * hosting WelcomeLauncher.
 */
package com.evtebex.electronwheel.welcome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evtebex.electronwheel.R;

/**
 * Last intro page: its OK button asks for the missing permissions.
 */
public class WelcomeFragment4 extends WelcomeFragment1 {
    public static WelcomeFragment4 newInstance(String param1, String param2) {
        return withParams(new WelcomeFragment4(), param1, param2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Names its layout directly, so overriding layoutId would not change this page.
        View rootView = inflater.inflate(R.layout.fragment_welcome_page4, container, false);
        // The layout must contain b_ok, since the lookup result is used without a null check.
        rootView.findViewById(R.id.b_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((WelcomeLauncher) getActivity()).onOkButtonClicked();
            }
        });
        return rootView;
    }
}
