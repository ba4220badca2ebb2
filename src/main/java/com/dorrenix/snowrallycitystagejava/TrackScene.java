/*
 * Builds the 3D scene for one track stage. It loads a terrain model chosen by scene name and road
 * type and prepares it for the active graphics engine. It then loads a road piece from the common
 * scene folder and merges it into the terrain. Both models come through game.tasks, which reports
 * through wasCached whether the road group was already loaded. unload disposes the terrain and
 * releases the road piece names from the task cache.
 */
package com.dorrenix.snowrallycitystagejava;

import unnamed.Group3D;
import unnamed.TextureRenderer;
import unnamed.Object3D;
import unnamed.Vector3;
import unnamed.ThreeDsLoader;
import unnamed.Matrix4;
import unnamed.GlUtil;

public final class TrackScene
{
	private StageScreen game;
	public int useCount;
	public float spacing;
	public Group3D terrain;
	
	public static final int[] ROAD_OFFSETS = {0, -2, 0, 0, -1}; 
	private static String[] ROAD_NAMES = {"cross", "tee", "turn", "line", "end"}; 
	
	public TrackScene(StageScreen canvas, String scenePath, String sceneName, int roadType)
	{
		game = canvas;
		useCount = 0;

		// Road types 0 to 4 add a suffix: for scene name "stage" and roadType 2 this gives
		// "stage_turn.3DS". Any other value, such as -1, loads plain "stage.3DS".
		String sceneId = roadType >= 0 && roadType <= 4?
				sceneName + "_" + ROAD_NAMES[roadType] + ".3DS" : 
				sceneName + ".3DS";

		// The loader's silent flag is raised only around this one acquire and lowered right after.
		ThreeDsLoader.silent= true;
		terrain = game.tasks.acquire("/scenes/" + scenePath + "/",
				sceneId, 100.100006f, game.effects, "terrain", null, null);
		ThreeDsLoader.silent = false;
		if (terrain != null) 
		{
			terrain.removeObject("terrain");
			if (game.app.graphicsEngineType > 0)
			{
				terrain.setFrame(game.app.graphicsEngineType);
				terrain.update();
				if (game.app.graphicsEngineType == 1)
				{
					TextureRenderer.applyNodeAlpha(terrain);
				}
				else
				{
					GlUtil.drawElements(terrain);		
				}
			}

			// A road type outside 0 to 4 falls back to the cross piece.
			boolean isGenericRoad = roadType >= 0 && roadType <= 4;
			String roadSceneId = isGenericRoad ?
					"road_" + ROAD_NAMES[roadType] + ".3DS" : "road_cross.3DS";
			
			Group3D road = game.tasks.acquire("/scenes/common/",
					roadSceneId, 100.100006f, game.effects, "terrain", null, null);
			road.removeObject("terrain");
			// Filtering, pruning and engine setup run only for a freshly loaded road group, not
			// for one that game.tasks returned from its cache.
			if (!game.tasks.wasCached)  
			{ 
				if (game.app.graphicsEngineType > 0)
				{
					road.getObject("r_pathway").skinInfo.diffuseMap.filter = 1;
					road.getObject("r_shoulder").skinInfo.diffuseMap.filter = 1;
					road.setFrame(game.app.graphicsEngineType);
					removeNonPathwayParts(road);
					if (game.app.graphicsEngineType == 1)
					{
						TextureRenderer.applyNodeAlpha(road);
					}
					else
					{
						GlUtil.drawElements(road);		
					}
				}
			}
			terrain.mergeWith(road, false);
		}

		spacing = 200;
	}

	/**
	 * Releases every part whose render state is not "r_pathway", so only the pathway remains in
	 * the merged scene.
	 */
	private static void removeNonPathwayParts(Group3D road)
	{
		for (int i = 0, n = road.objects.size; i < n; i++) 
		{
			Object3D part = (Object3D)road.objects.get(i);
			if (!part.renderState.equalsString("r_pathway"))
			{
				part.release();
			}
		}
	}
	
	public final void unload()
	{
		if (terrain != null) 
		{
			terrain.dispose();
			terrain = null;
		}
		// Releases all five road piece names, whichever one this scene acquired.
		for (int i = 0; i <= 4; i++)
		{
			game.tasks.release("road_" + ROAD_NAMES[i] + ".3DS");
		}
	}
	
	static
	{
		new Matrix4();
		new Vector3();
		new Vector3();
	}
	
}
