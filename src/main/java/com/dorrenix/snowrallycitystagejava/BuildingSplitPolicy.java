package com.dorrenix.snowrallycitystagejava;

import unnamed.SceneObject;

final class BuildingSplitPolicy extends SceneObject {
	public boolean isVisible() {
		int seconds, progress;
		progress = materialRef.level;
		seconds = Math.min(meshRef.level, progress);
		seconds = Math.min(seconds, textureRef.level);
		if(seconds > 60) return false;
		// Beyond 60 the object is hidden; below that, fewer types show as time grows, e.g. 32
		// gives 1024>>8 = 4, so 3-4 hides every type.
		if(type >= 3-(seconds*seconds>>8)) return false;
		return true;
	}
}
