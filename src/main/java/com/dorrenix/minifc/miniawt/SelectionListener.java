package com.dorrenix.minifc.miniawt;

/**
 * Receives the action (1 pressed, 0 released, 3 dragged) on the element just chosen or touched.
 */
public interface SelectionListener {
	void onSelect(int action);
}
