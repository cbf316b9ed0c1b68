/*
 * Turns a list of Reservation items into rows showing a "#"-prefixed id and a customer name. Row
 * views are reused through a ViewHolder kept in each view's tag, and a customer name equal to
 * PWConstant.NO_RESULTS marks a placeholder row whose id text is left untouched.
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
import com.eldezo.beans.Reservation;

import java.util.List;

public class CustomReservationAdapter extends ArrayAdapter<Reservation> {

	private Activity activity;
	private List<Reservation> reservationList;
	View view;

	public CustomReservationAdapter(Activity activity, int textViewResourceId,
			List<Reservation> reservationsList) {
		super(activity, textViewResourceId, reservationsList);
		this.activity = activity;
		this.reservationList = reservationsList;
	}

	// Class for holding View referece
	public static class ViewHolder {
		public TextView listingRidTextView;
		public TextView listingCustomerTextView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		view = convertView;

		if (view == null) {
			LayoutInflater inflator = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflator.inflate(R.layout.screen_reservation_list_text_view,
					null);
			holder = new ViewHolder();
			holder.listingRidTextView = ((TextView) view
					.findViewById(R.id.listingRidTextView));
			holder.listingCustomerTextView = ((TextView) view
					.findViewById(R.id.listingCustomerTextView));
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		Reservation reservation = reservationList.get(position);

		if (reservation != null) {
			// For the placeholder row the id field is not written; otherwise a null id shows empty
			// text and an id of 42 shows "#42".
			if (!PWConstant.NO_RESULTS.equals(reservation.getCustomer_name())) {
				if (reservation.getId() == null) {
					holder.listingRidTextView.setText("");
				} else {
					holder.listingRidTextView.setText("#" + reservation.getId());
				}
			}

			// A null customer name shows the NO_RESULTS text, the same text that marks the
			// placeholder row above.
			if (reservation.getCustomer_name() == null) {
				holder.listingCustomerTextView.setText(PWConstant.NO_RESULTS);
			} else {
				holder.listingCustomerTextView.setText(reservation
						.getCustomer_name());
			}
		}

		return view;
	}

}
