package com.dorrenix.snowrallycitystagejava;

import unnamed.SceneObject;

final class GuardSplitPolicy extends SceneObject {
    public final boolean isVisible() {
        int materialLevel = this.materialRef.level;
        int minLevel;
        // Objects farther than 60 are hidden.
        if ((minLevel = Math.min(this.meshRef.level, Math.min(materialLevel, this.textureRef.level))) > 60) {
            return false;
        } else if (this.type < 2 - ((minLevel * minLevel) >> 10)) {
            return true;
        }

        return false;
    }
}
