/*
 * Shows the ride segments returned by RideHistoryDataSource.getAllSegments in a list. Reloads read
 * the database on a worker thread and hand the result to a main-thread Handler, which installs a
 * new adapter. A tap opens the map for that segment, and a long press offers a delete menu. A
 * leftward fling slides the touched row and swaps its bike icon for a delete button. lastRowId
 * remembers which position shows that button, so a later fling or delete can slide it back.
 * onCreate must run before refresh, because it creates the Handler that refresh posts to.
 */
package com.evtebex.electronwheel.ridelist;

import android.app.ListFragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.evtebex.electronwheel.MainActivity;
import com.evtebex.electronwheel.R;
import com.evtebex.electronwheel.sqlite.RideHistoryDataSource;
import com.evtebex.electronwheel.sqlite.Segment;

import java.util.List;

public class RideListFragment extends ListFragment {

	private static final String TAG = RideListFragment.class.getSimpleName();

	private RideHistoryDataSource _rideHistoryDataSource;

	RideListItemAdapter listAdapter;

	/**
	 * List position whose delete button is currently revealed, or -1 when none is. The fling
	 * handler sets it, and a delete through the button clears it.
	 */
	private int lastRowId = -1;

	private Handler updateListHandler;

	private GestureDetector gestureDetector;
	private View.OnTouchListener gestureListener;


	public RideListFragment() {

	}

	public static RideListFragment newInstance() {
		RideListFragment fragment = new RideListFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created on the main thread, so runnables posted from refresh's worker thread run on the
		// main thread, where the adapter can be replaced.
		updateListHandler = new Handler();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_ride_list, container, false);
		// This first load runs on the calling thread; later reloads go through refresh.
		List<Segment> history = getRideHistoryDataSource().getAllSegments();

		listAdapter = new RideListItemAdapter(getActivity(), history);
		setListAdapter(listAdapter);

		return rootView;
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		gestureDetector = new GestureDetector(getActivity(), new MyGestureDetector());
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};

		// The touch listener returns the gesture listener's result, so only a fling that onFling
		// handles consumes the event. Other touches still reach the list for scrolling, taps and
		// long presses.
		getListView().setOnTouchListener(gestureListener);
		registerForContextMenu(getListView());
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, final int pos, final long id) {
				// id is the row's item id, which RideListItemAdapter sets to the segment's
				// database id, so the segment is fetched by id rather than by position.
				Segment segment = getRideHistoryDataSource().getSegment(id);
				((MainActivity)getActivity()).showRideMapFor(segment);
			}
		});

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.context_ride_item, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The context menu was registered on the ListView, so the menu info is the adapter's
		// context info and info.id is again the segment id.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
			case R.id.delete:
				long segmentId = info.id;
				getRideHistoryDataSource().deleteSegment(segmentId);
				// Slides back any row still showing its delete button before the list is rebuilt.
				hideDeleteButton(lastRowId);
				refresh();
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	public long startNewSegment() {
		long newSegmentId = getRideHistoryDataSource().createSegment();
		return newSegmentId;
	}

	public void hideDeleteButton(int position) {
		if (position == -1) return;

		// ListView children are only the visible rows, so the adapter position is turned into a
		// child index. Position 12 with first visible 10 gives child 2. A row scrolled off screen
		// gives null and nothing is done.
		int rowOffset =  getListView().getFirstVisiblePosition();

		View rowView = getListView().getChildAt(position-rowOffset);

		if (rowView == null) {
			return;
		}

		final View bikeIcon = rowView.findViewById(R.id.bikeIcon);
		final View deleteBtn = rowView.findViewById(R.id.b_delete);
		LinearLayout itemLayout = (LinearLayout) rowView.findViewById(R.id.item_row);

		// slide the row back over the delete button
		Animation fadeOut = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.00f, //fromXDelta

				Animation.RELATIVE_TO_SELF, 0.25f,  //toXDelta

				Animation.RELATIVE_TO_SELF, 0.00f, // fromYDelta

				Animation.RELATIVE_TO_SELF, 0.00f); //toYDelta

		//set duration to animation.

		fadeOut.setDuration(250);
		// The row moves a quarter of its own width to the right over 250 ms. The button and icon
		// are swapped only when the animation ends.
		itemLayout.startAnimation(fadeOut);

		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				deleteBtn.setVisibility(View.GONE);
				bikeIcon.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		// Drops the click listener so the hidden button no longer deletes anything.
		deleteBtn.setOnClickListener(null);
	}

	private void showDeleteButton(final int position) {
		// -1 also arrives when pointToPosition found no row under the fling's start point.
		if (position == -1) return;

		int rowOffset =  getListView().getFirstVisiblePosition();
		View rowView = getListView().getChildAt(position-rowOffset);
		if (rowView == null) {
			return;
		}

		final View bikeIcon = rowView.findViewById(R.id.bikeIcon);
		final View deleteBtn = rowView.findViewById(R.id.b_delete);

		LinearLayout itemLayout = (LinearLayout) rowView.findViewById(R.id.item_row);

		Animation fadeout = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.25f, //fromXDelta

				Animation.RELATIVE_TO_SELF, 0.00f,  //toXDelta

				Animation.RELATIVE_TO_SELF, 0.00f, // fromYDelta

				Animation.RELATIVE_TO_SELF, 0.00f); //toYDelta

		//set duration to animation.

		fadeout.setDuration(250);
		// The button replaces the icon at once, while the row slides from a quarter width to the
		// right back to its place.
		deleteBtn.setVisibility(View.VISIBLE);
		bikeIcon.setVisibility(View.GONE);
		itemLayout.startAnimation(fadeout);

		deleteBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The row may have been recycled for another ride since the button was revealed,
				// so the position is that of the row the tapped button sits in now.
				int rowPosition = getListView().getPositionForView(view);
				long segmentId = listAdapter.getItemId(rowPosition);
				hideDeleteButton(rowPosition);
				// Hiding runs before the delete and refresh, while the row view still shows this
				// position.
				getRideHistoryDataSource().deleteSegment(segmentId);
				refresh();
				lastRowId = -1;
			}
		});
	}

	/**
	 * Looks up the shared data source through the current activity on every call; the field only
	 * keeps the last result.
	 */
	private RideHistoryDataSource getRideHistoryDataSource() {
		_rideHistoryDataSource = RideHistoryDataSource.getInstance(getActivity());
		return _rideHistoryDataSource;
	}

	/**
	 * Reads all segments on a new thread, then posts them to the main-thread Handler, where
	 * UpdateListRunnable installs a fresh adapter.
	 */
	public void refresh() {
		updateListHandler.removeCallbacks(null);
		new Thread() {
			@Override
			public void run() {
				List<Segment> history = getRideHistoryDataSource().getAllSegments();
				updateListHandler.post(new UpdateListRunnable(history));
			}
		}.start();
	}

	private class UpdateListRunnable implements Runnable {

		private final List<Segment> history;

		UpdateListRunnable(List<Segment> history) {
			this.history = history;
		}

		@Override
		public void run() {
			// The screen was left before the reload finished: there is no list to show it in.
			if (getActivity() == null) {
				return;
			}
			listAdapter = new RideListItemAdapter(getActivity(), history);
			setListAdapter(listAdapter);
		}
	}


	/**
	 * Handles horizontal flings on the list: leftward ones reveal a row's delete button and
	 * rightward ones hide it. Distances are in pixels and velocities in pixels per second.
	 */
	public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		private static final int SWIPE_MAX_OFF_PATH = 250;
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			// Vertical drift of more than 250 px means a scroll, not a swipe.
			float dY = Math.abs(e1.getY() - e2.getY());
			if (dY > SWIPE_MAX_OFF_PATH) {
				return false;
			}

			// A leftward fling needs the start to lie more than 120 px right of the end (600 to
			// 450 gives 150) and an x speed above 200 px/s. The previously revealed row is slid
			// back first.
			if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				if (lastRowId != -1) {
					hideDeleteButton(lastRowId);
				}

				// The row is the one under the fling's start point. If there is none,
				// pointToPosition gives -1, showDeleteButton does nothing and lastRowId becomes
				// -1.
				int position = getListView().pointToPosition((int) e1.getX(), (int) e1.getY());
				showDeleteButton(position);
				lastRowId = position;
				return true;
			} else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				int position = getListView().pointToPosition((int) e1.getX(), (int) e1.getY());
				// A rightward fling hides the button only when it starts on the revealed row. On
				// any other row it is still consumed but changes nothing.
				if (position == lastRowId) {
					hideDeleteButton(position);
					lastRowId = -1;
				}
				return true;
			} else
				return false;
		}
	}
}
