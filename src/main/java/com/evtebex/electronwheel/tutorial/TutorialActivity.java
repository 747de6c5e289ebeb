/*
 * Runs a five-page swipeable tutorial whose pages the inner adapter builds by index. The page
 * fragments call back into advanceToNextPage and finishTutorial. finishTutorial stores a "launched
 * before" preference flag, opens MainActivity and closes this activity. The starting page comes
 * from the launching intent's START_PAGE extra and defaults to page 1.
 */
package com.evtebex.electronwheel.tutorial;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.evtebex.electronwheel.MainActivity;
import com.evtebex.electronwheel.R;

import java.util.Locale;

public class TutorialActivity extends Activity {
	SharedPreferences sharedpreferences;
	SharedPreferences.Editor prefsEditor;
	ViewPager mViewPager;
	SectionsPagerAdapter mSectionsPagerAdapter;
	
	/**
	 * Intent extra key holding the page index to show first; a missing extra means PAGE_WELCOME_1.
	 */
	public static final String START_PAGE = "START_PAGE";
	/**
	 * Page indices must match the cases in getItem. PAGE_TOTAL is the page count, so a new page
	 * needs an index, a case and a larger PAGE_TOTAL.
	 */
	public static final int PAGE_WELCOME_0 = 0;
	public static final int PAGE_WELCOME_1 = 1;
	public static final int PAGE_TUTORIAL_0 = 2;
	public static final int PAGE_TUTORIAL_1 = 3;
	public static final int PAGE_TUTORIAL_2 = 4;
	public static final int PAGE_TOTAL = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		
		sharedpreferences = getSharedPreferences(
				getString(R.string.shared_preferences), MODE_PRIVATE);
		prefsEditor = sharedpreferences.edit();
		

		mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		
		// Starting on page 1 leaves page 0 to the left. onStart then replaces this with the
		// intent's page each time the activity becomes visible, so coming back from the background
		// resets the page.
		mViewPager.setCurrentItem(PAGE_WELCOME_1);
	}

	
	@Override
	protected void onStart() {
		super.onStart();
		int startPage = getIntent().getIntExtra(START_PAGE, PAGE_WELCOME_1);
		mViewPager.setCurrentItem(startPage);
	}

	
	
	public void advanceToNextPage() {
		int currentIndex = mViewPager.getCurrentItem();
		// Scrolls one page right with animation, e.g. from PAGE_WELCOME_1 (1) to PAGE_TUTORIAL_0
		// (2).
		mViewPager.setCurrentItem(currentIndex + 1, true);
	}

	public void finishTutorial() {
		//SET FLAG TO SKIP TUTORIAL IN THE FUTURE
		prefsEditor.putBoolean(getString(R.string.pref_launched_before), true);
		// commit writes synchronously, so the flag is stored before this activity finishes.
		prefsEditor.commit();

		Intent i = new Intent(this, MainActivity.class);
		startActivity(i);
		// Finishing removes the tutorial from the back stack, so Back from MainActivity does not
		// return here.
		finish();
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			Fragment fragment = null;

			switch (position) {
			case PAGE_WELCOME_0: {
				// Each fragment gets a one-based section number: position 0 passes 1, position 4
				// passes 5. A position outside 0..4 returns null; getCount keeps the pager inside
				// that range.
				fragment = Welcome_0_Fragment.newInstance(position + 1);
				break;
			}
			case PAGE_WELCOME_1: {
				fragment = Welcome_1_Fragment.newInstance(position + 1);
				break;
			}
			case PAGE_TUTORIAL_0: {
				fragment = Tutorial_0_Fragment.newInstance(position + 1);
				break;
			}
			case PAGE_TUTORIAL_1: {
				fragment = Tutorial_1_Fragment.newInstance(position + 1);
				break;
			}
			case PAGE_TUTORIAL_2: {
				fragment = Tutorial_2_Fragment.newInstance(position + 1);
				break;
			}
			}

			return fragment;
		}

		@Override
		public int getCount() {
			// Show total pages.
			return PAGE_TOTAL;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Locale l = Locale.getDefault();
			// Every page shows the same title, upper-cased with the default locale's rules.
			return getString(R.string.title_tutorial).toUpperCase(l);
		}
	}
}
