/*
 * Tutorial page that works like Welcome_0_Fragment, with the same next and skip buttons, but
 * inflates fragment_tutorial_0.
 */
package com.evtebex.electronwheel.tutorial;

import com.evtebex.electronwheel.R;

/**
 * Page PAGE_TUTORIAL_0.
 */
public class Tutorial_0_Fragment extends Welcome_0_Fragment {
	public static Tutorial_0_Fragment newInstance(int sectionNumber) {
		return withSection(new Tutorial_0_Fragment(), sectionNumber);
	}

	@Override
	int layoutId() {
		return R.layout.fragment_tutorial_0;
	}
}
