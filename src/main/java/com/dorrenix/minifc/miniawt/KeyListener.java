package com.dorrenix.minifc.miniawt;

/**
 * Receives a key event: the action (1 pressed, 0 released) and the key code.
 */
public interface KeyListener {
    /**
     * Presses and releases both arrive here, told apart only by action.
     */
    void onKey(int action, int keyCode);
}
