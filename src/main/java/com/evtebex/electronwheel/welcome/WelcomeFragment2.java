/*
 * Second intro page, identical to WelcomeFragment1 except that it inflates fragment_welcome_page2.
 */
package com.evtebex.electronwheel.welcome;

import com.evtebex.electronwheel.R;

public class WelcomeFragment2 extends WelcomeFragment1 {
    public static WelcomeFragment2 newInstance(String param1, String param2) {
        return withParams(new WelcomeFragment2(), param1, param2);
    }

    @Override
    int layoutId() {
        return R.layout.fragment_welcome_page2;
    }
}
