package com.dorrenix.snowrallycitystagejava;

import unnamed.SceneObject;

final class PathwaySplitPolicy extends SceneObject
{	
	public final boolean isVisible()
	{
		// Decided by the smallest of the three levels
		int p = v0.level;
		// Level 0 lets types 0 to 3 through; level 16 lets types 0 to 2 through.
		int q = Math.min(v1.level, Math.min(p, v2.level));

		if (q > 60)
		{
			return false;
		}
		
		// The threshold shrinks as the lowest level grows; with q = 32, 32*32>>8 is 4, so no type
		// passes.
		if (this.type < 4 - (q * q >> 8)) 
		{
			return true;
		}

		return false;
	}

}
