/*
 * Builds a page of TutorialActivity from a layout and wires its optional b_see and b_skip buttons
 * to move to the next page or end the tutorial. Subclasses change only layoutId, and newInstance
 * goes through withSection so every page carries its section number in its arguments.
 */
package com.evtebex.electronwheel.tutorial;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evtebex.electronwheel.R;

/**
 * Page PAGE_WELCOME_0. Its button moves on to the next page; the tutorial pages below take this
 * form with their own layout.
 */
public class Welcome_0_Fragment extends Fragment {
	private static final String ARG_SECTION_NUMBER = "section_number";

	public static Welcome_0_Fragment newInstance(int sectionNumber) {
		return withSection(new Welcome_0_Fragment(), sectionNumber);
	}

	/**
	 * Generic so each subclass's newInstance can return its own type while sharing one way of
	 * filling the arguments bundle.
	 */
	static <T extends Fragment> T withSection(T fragment, int sectionNumber) {
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	int layoutId() {
		return R.layout.fragment_welcome_0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Calls the overridable layoutId, so a subclass's layout is inflated with the same button
		// wiring.
		View rootView = inflater.inflate(layoutId(), container, false);
		View seeBtn = rootView.findViewById(R.id.b_see);
		// Either button may be absent from a layout; the null checks let such pages inflate
		// without failing.
		if (seeBtn != null) {
			seeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((TutorialActivity) getActivity()).advanceToNextPage();
				}
			});
		}
		View skipBtn = rootView.findViewById(R.id.b_skip);
		if (skipBtn != null) {
			skipBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((TutorialActivity) getActivity()).finishTutorial();
				}
			});
		}
		return rootView;
	}
}
