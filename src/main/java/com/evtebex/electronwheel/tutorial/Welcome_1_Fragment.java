/*
 * Second welcome page. Its "see" button scrolls the hosting TutorialActivity's pager to the next
 * page, and its "skip" button ends the tutorial through finishTutorial.
 */
package com.evtebex.electronwheel.tutorial;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.evtebex.electronwheel.R;

public class Welcome_1_Fragment extends Fragment {
	private static final String TAG = "Tutorial_1_Fragment";
	private static final String ARG_SECTION_NUMBER = "section_number";

	public static Welcome_1_Fragment newInstance(int sectionNumber) {
		Welcome_1_Fragment fragment = new Welcome_1_Fragment();
		Bundle args = new Bundle();
		// The section number goes into the arguments bundle, so it is restored when the framework
		// re-creates the fragment.
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * An empty public constructor is needed because the framework re-instantiates fragments
	 * reflectively.
	 */
	public Welcome_1_Fragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// attachToRoot is false because the pager adds the returned view itself.
		View rootView = inflater.inflate(R.layout.fragment_welcome_1,
				container, false);
		
		//GO TO PAGE TUTORIAL_0
		ImageButton seeBtn = (ImageButton) rootView.findViewById(R.id.b_see);
		// The cast needs the host to be a TutorialActivity; any other host throws
		// ClassCastException on click.
		seeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.i(TAG, "--- click() see");
				((TutorialActivity) getActivity()).advanceToNextPage();
			}
		});
		//SKIP TUTORIAL
		ImageButton skipBtn = (ImageButton) rootView.findViewById(R.id.b_skip);
		skipBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.i(TAG, "--- click() skip");
				((TutorialActivity) getActivity()).finishTutorial();
			}
		});

		return rootView;
	}
}
