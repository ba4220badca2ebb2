package com.dorrenix.snowrallycitystagejava;

import unnamed.SceneObject;

final class BuildingSplitPolicy extends SceneObject {
	/**
	 * With the lowest level at 0, types 0 to 2 show; at 16, only types 0 and 1 show.
	 */
	public boolean isVisible() {
		int minLevel, materialLevel;
		materialLevel = v0.level;
		minLevel = Math.min(v1.level, materialLevel);
		minLevel = Math.min(minLevel, v2.level);
		if(minLevel > 60) return false;
		// Beyond 60 the object is hidden; below that, fewer types show as the level grows, e.g. 32
		// gives 1024>>8 = 4, so 3-4 hides every type.
		if(type >= 3-(minLevel*minLevel>>8)) return false;
		return true;
	}
}
