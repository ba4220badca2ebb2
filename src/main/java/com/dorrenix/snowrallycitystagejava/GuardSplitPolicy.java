/*
 * Hidden when the lowest level among v0, v1 and v2 exceeds 60; otherwise visible only while type
 * stays below 2 minus that level squared, shifted right by 10.
 */
package com.dorrenix.snowrallycitystagejava;

import unnamed.SceneObject;

final class GuardSplitPolicy extends SceneObject {
    public final boolean isVisible() {
        int materialLevel = this.v0.level;
        int minLevel;
        if ((minLevel = Math.min(this.v1.level, Math.min(materialLevel, this.v2.level))) > 60) {
            return false;
        } else if (this.type < 2 - ((minLevel * minLevel) >> 10)) {
            return true;
        }

        return false;
    }
}
