package com.dorrenix.minifc.miniawt;

/**
 * Receives the index chosen in a selection.
 */
public interface SelectionListener {
	void onSelect(int sel);
}
