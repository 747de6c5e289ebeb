/*
 * Tutorial page that works like Welcome_0_Fragment, with the same next and skip buttons, but
 * inflates fragment_tutorial_2.
 */
package com.evtebex.electronwheel.tutorial;

import com.evtebex.electronwheel.R;

/**
 * Page PAGE_TUTORIAL_2.
 */
public class Tutorial_2_Fragment extends Welcome_0_Fragment {
	public static Tutorial_2_Fragment newInstance(int sectionNumber) {
		return withSection(new Tutorial_2_Fragment(), sectionNumber);
	}

	@Override
	int layoutId() {
		return R.layout.fragment_tutorial_2;
	}
}
