/*
 * Turns a list of Listing items into rows showing a month/date string, a shortened title and a
 * count. New row views are inflated once and their three TextViews kept in a ViewHolder stored as
 * the view's tag, so a recycled row skips the findViewById lookups.
 */
package com.eldezo.utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.eldezo.R;
import com.eldezo.beans.Listing;

import java.util.List;

public class CustomCalendarAdapter extends ArrayAdapter<Listing> {

	private Activity activity;
	private List<Listing> listingsList;
	/**
	 * These three are instance fields reused by every getView call, not per-row state; each call
	 * overwrites them.
	 */
	ViewHolder holder;
	Listing listing;
	View view;

	public CustomCalendarAdapter(Activity activity, int textViewResourceId,
			List<Listing> reservationsList) {
		super(activity, textViewResourceId, reservationsList);
		this.activity = activity;
		this.listingsList = reservationsList;
	}

	// Class for holding View referece
	public static class ViewHolder {
		public TextView listingDateTextView;
		public TextView listingTitleTextView;
		public TextView listingCountTextView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		view = convertView;

		// A null convertView means the list has no row to recycle, so one is inflated; otherwise
		// the holder saved in its tag is read back.
		if (view == null) {
			LayoutInflater inflator = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflator.inflate(R.layout.screen_calendar_list_text_view,
					null);
			holder = new ViewHolder();
			holder.listingDateTextView = ((TextView) view
					.findViewById(R.id.listingDateTextView));
			holder.listingTitleTextView = ((TextView) view
					.findViewById(R.id.listingTitleTextView));
			holder.listingCountTextView = ((TextView) view
					.findViewById(R.id.listingCountTextView));
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Reads from the list given to the constructor, the same list passed to ArrayAdapter.
		listing = listingsList.get(position);

		// For a null item the row is returned with whatever text a recycled view already held.
		if (listing != null) {
			holder.listingDateTextView.setText(PWUtils.getMonthDate(listing.getDate()));
			holder.listingTitleTextView.setText(PWUtils.trimListingTitle(listing.getTitle()));
			// The count is turned into text explicitly, since an int passed to setText would be
			// read as a string resource id.
			holder.listingCountTextView.setText(Integer.toString(listing.getCount()));
		}

		return view;
	}

}
