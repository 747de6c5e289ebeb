/*
 * Third intro page, identical to WelcomeFragment1 except that it inflates fragment_welcome_page3.
 */
package com.evtebex.electronwheel.welcome;

import com.evtebex.electronwheel.R;

public class WelcomeFragment3 extends WelcomeFragment1 {
    public static WelcomeFragment3 newInstance(String param1, String param2) {
        return withParams(new WelcomeFragment3(), param1, param2);
    }

    @Override
    int layoutId() {
        return R.layout.fragment_welcome_page3;
    }
}
