/*
 * Callback receiving a check-in status, device location id and start and end times.
 */
package com.eldezo.utils;

public interface OnCheckInListener {
	
	public void setStatus(String status, String checkin_status, String device_location_id, String start_time, String end_time);

}
