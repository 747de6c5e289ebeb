/*
 * Binds a list of ride segments to list rows, showing each segment's label. It exposes the
 * segment's database id as the row's item id, so click and context-menu handlers can fetch the
 * segment by id.
 */
package com.evtebex.electronwheel.ridelist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evtebex.electronwheel.R;
import com.evtebex.electronwheel.sqlite.Segment;

import java.util.List;

public class RideListItemAdapter extends ArrayAdapter<Segment> {

	private static final String TAG = RideListItemAdapter.class.getSimpleName();

	List<Segment> segments;

	public RideListItemAdapter(Context context, List<Segment> segments) {
		// getView inflates list_item_ride itself rather than using the resource argument.
		super(context, -1, segments);
		this.segments = segments;
	}

	@Override
	public int getCount() {
		// A null list shows as an empty list.
		return segments == null ? 0 : segments.size();
	}

	@Override
	public Segment getItem(int position) {
		return segments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return segments.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a row is
		// first inflated.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_ride, parent, false);
			holder = new ViewHolder();
			holder.label = (TextView)convertView.findViewById(R.id.datetimeLabel);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Segment segment = segments.get(position);
		holder.label.setText(segment.getLabel());

		return convertView;
	}

	static class ViewHolder {
		private TextView label;
	}
}
