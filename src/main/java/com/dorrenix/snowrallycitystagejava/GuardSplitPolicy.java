package com.dorrenix.snowrallycitystagejava;

import unnamed.SceneObject;

final class GuardSplitPolicy extends SceneObject {
    public final boolean isVisible() {
        int materialDistance = this.materialRef.level;
        int minDepth;
        // Objects farther than 60 are hidden.
        if ((minDepth = Math.min(this.meshRef.level, Math.min(materialDistance, this.textureRef.level))) > 60) {
            return false;
        } else if (this.type < 2 - ((minDepth * minDepth) >> 10)) {
            return true;
        }

        return false;
    }
}
