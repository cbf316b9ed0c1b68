/*
 * Callback for a press on a tab that is already selected.
 */
package com.eldezo.utils;

public interface OnTabReselectListener {
	
	void onTabReselect();
	
}
