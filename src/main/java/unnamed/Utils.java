package unnamed;

import com.dorrenix.minifc.miniawt.Application;

public final class Utils {
    /**
     * Sets the power saving level that paces the event loop: after each frame it sleeps 1 + 10 *
     * level ms, so 5 gives 51 ms. The second argument is not used.
     */
    public static void setFrameRate(int level, boolean enabled) {
        // The level is a static of Application, so it paces the whole application.
        Application.powerSavingLevel = level;
    }
}
