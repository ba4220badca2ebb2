package com.dorrenix.minifc.miniawt;

/**
 * Callback for pad buttons.
 */
public interface PadListener {
    /**
     * Receives the PadButton that triggered the callback.
     */
    public void handle(PadButton button);
}
