package com.dorrenix.snowrallycitystagejava;

import unnamed.SceneObject;

// ════════════════════════════════════════════════════════════
//  SPECTATOR SPLIT POLICY (splitting depends on the lowest level
//  of the three references)
// ════════════════════════════════════════════════════════════

final class SpectatorSplitPolicy extends SceneObject
{
    /**
     * Indexed by the lowest of the three levels; levels above 4 are never visible.
     */
    private static final int[] limits
        = { 2, 2, 1, 1, 1 };

    /**
     * Levels 0 and 1 allow types 0 and 1; levels 2 to 4 allow only type 0.
     */
    public final boolean isVisible()
    {
        int m = Math.min(v1.level,
            Math.min(v0.level,
                v2.level));
        // This check keeps m inside the five-entry limits table.
        if ( m > 4 ) return false;
        // Visible only when type is below the limit for that level, e.g. level 0 allows types 0
        // and 1.
        if ( type < limits[m] ) return true;
        return false;
    }
}
