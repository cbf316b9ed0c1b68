/*
 * Exercises PWSQLiteAdapter against the app's database under Robolectric, writing rows through
 * small helpers and reading back the first column of each query. Every test opens the adapter for
 * writing first and closes it last. The setup in AppTest resets the adapter's static
 * DROP_TABLE_NAME before each test.
 */
package com.eldezo;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.eldezo.beans.Listing;
import com.eldezo.beans.Location;
import com.eldezo.beans.Reservation;
import com.eldezo.utils.PWSQLiteAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** PWSQLiteAdapter: the keyword search, the chosen location and dropping a table. */
public class PWSQLiteAdapterTest extends AppTest {

	private final PWSQLiteAdapter adapter = new PWSQLiteAdapter(RuntimeEnvironment.getApplication());

	/**
	 * Collects column 0 of every row in cursor order, then closes the cursor so callers need not;
	 * an empty cursor gives an empty list.
	 */
	private static List<String> first(Cursor cursor) {
		List<String> values = new ArrayList<>();
		while (cursor.moveToNext()) {
			values.add(cursor.getString(0));
		}
		cursor.close();
		return values;
	}

	private void reservation(String id, String name, String email) {
		Reservation reservation = new Reservation();
		reservation.setId(id);
		reservation.setCustomer_name(name);
		reservation.setCustomer_email(email);
		adapter.insertReservations(reservation);
	}

	private void location(int id, String address, int selected) {
		Location location = new Location();
		location.setId(id);
		location.setAddress(address);
		location.setSelected(selected);
		adapter.insertLocations("now", location);
	}

	@Test
	public void keywordSearchMatchesIdNameOrEmailAnywhereIgnoringCase() {
		adapter.openToWrite();
		reservation("1003", "Bob Jones", "bob@mail.example");
		reservation("1001", "Alice Smith", "alice@mail.example");
		reservation("2001", "Erin Green", "erin@other.example");
		// Matching is a case-insensitive substring test over id, name and email: SMI hits a name,
		// 100 hits two ids, other. hits an email. The expected order puts 1001 before 1003, the
		// reverse of insertion.
		assertEquals(List.of("1001"), first(adapter.getReservationsByKeyword("SMI")));
		assertEquals(List.of("1001", "1003"), first(adapter.getReservationsByKeyword("100")));
		assertEquals(List.of("2001"), first(adapter.getReservationsByKeyword("other.")));
		assertEquals(List.of(), first(adapter.getReservationsByKeyword("zzz")));
		adapter.close();
	}

	@Test
	public void choosingALocationLeavesOnlyItSelected() {
		adapter.openToWrite();
		location(1, "100 Main St", 1);
		location(2, "5 Harbor Way", 0);
		assertEquals(List.of("100 Main St"), first(adapter.getLastSelectedLocation()));
		// The value 2 matches both stored rows, not just the one that was selected; afterwards no
		// row counts as last selected.
		assertEquals(2, adapter.resetLocationSelected());
		assertEquals(List.of(), first(adapter.getLastSelectedLocation()));
		Location harbor = new Location();
		harbor.setId(2);
		// Only the id is set here, so updateLocationSelected finds the row by id alone.
		adapter.updateLocationSelected(harbor);
		assertEquals(List.of("5 Harbor Way"), first(adapter.getLastSelectedLocation()));
		adapter.close();
	}

	@Test
	public void droppingATableEmptiesAndRecreatesOnlyThatTable() {
		adapter.openToWrite();
		Listing listing = new Listing();
		listing.setTitle("Old");
		adapter.insertListings("now", listing);
		reservation("1001", "Alice Smith", "alice@mail.example");
		// Dropping listings empties that table but keeps the reservation stored before it, and the
		// listings table still accepts inserts afterwards.
		adapter.dropTable("listings");
		assertEquals(List.of(), first(adapter.getAllListings()));
		listing.setTitle("New");
		adapter.insertListings("now", listing);
		assertEquals(List.of("New"), first(adapter.getAllListings()));
		assertEquals(List.of("1001"), first(adapter.getAllReservations()));
		adapter.close();
	}
}
