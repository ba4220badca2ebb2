/*
 * Serves as the abstract base for a game screen: it draws through the inherited SceneCanvas and
 * receives pad input as a PadListener. Subclasses fill the shared fields (render config, cameras,
 * dialog, HUD, loader, sky dome) and implement findSpriteAt and startRace. showMessage fills and
 * shows the dialog. loadSkyDome prepares the sky texture, and it needs renderConfig and app
 * already set. dispose drops these references before handing over to SceneCanvas.dispose.
 */
package com.dorrenix.snowrallycommon;

import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.PadButton;
import com.dorrenix.minifc.miniawt.PadListener;
import com.dorrenix.minifc.miniawt.PlatformInfo;

import unnamed.AudioPlayer;
import unnamed.Bitmap;
import unnamed.Bitmap2;
import unnamed.Button;
import unnamed.CharBuffer;
import unnamed.ColorUtil;
import unnamed.Entity;
import unnamed.Node;
import unnamed.RenderConfig;
import unnamed.RenderPipeline;
import unnamed.SceneCanvas;
import unnamed.CollisionGrid;
import unnamed.Vector3;

public abstract class BaseScreen extends SceneCanvas implements PadListener {

	public boolean			isLowEnd				= (PlatformInfo.platform == 11)
															|| (PlatformInfo.platform == 4);

	public GenericApp				app;

	public String					label;

	public Vehicle[]				cameras;
	public Vehicle					camera;

	public Button					button;
	public Button					dialog;

	public RenderConfig				renderConfig;

	/** Vars for Dome */
	public Bitmap					skyNode;
	public Bitmap					skyTexture;
	public int						skyWidth;
	public int						skyHeight;
	public int						skyOffsetX;

	/** Coordinates buffer */
	public Vector3					scratchVec				= new Vector3();

	public float					lastX, lastY;

	public Node						hud;

	public CollisionGrid				loader;

	public boolean					paused;
	public boolean					running;
	public boolean					exitRequested;
	public RenderPipeline			menu;

	protected CharBuffer			clock					= CharBuffer.create();

	protected AudioPlayer			cache;

	protected int					frameCount;

	protected boolean				loaded;

	public BaseScreen(GenericApp app) {
		this.app = app;
	}

	public final void markFinished() {
		normalizeTextures = true;
	}

	/**
	 * Does nothing while getTemplateLoader() returns null; otherwise it disposes the loader and
	 * clears this class's references before the superclass cleanup.
	 */
	public final void dispose() {

		/** check instance */
		if (getTemplateLoader() == null) {
			return;
		}

		/** clean loader */
		if (loader != null) {
			loader.dispose();
			loader = null;
		}

		menu = null;

		/** clean hud node */
		hud = null;

		// clean cache
		cache = null;

		renderConfig = null;

		/** clean dialog */
		dialog = null;

		button = null;

		/** clean cameras */
		if (cameras != null) {

			// Each camera in the array releases its models before the array itself is dropped.
			for (int i = 0; i < cameras.length; i++) {
				cameras[i].clearModels();
			}

			cameras = null;
		}

		camera.clearModels();
		camera = null;

		// clean dome
		skyNode = null;
		skyTexture = null;

		// Called last, after this class's own references are released.
		super.dispose();
	}

	/**
	 * Pad callback that forwards the pressed button to Hud.drawIcon with this screen's render
	 * config.
	 */
	public final void handle(final PadButton sprite) {
		Hud.drawIcon(renderConfig, sprite);
	}

	public final void showMessage(String msg, String context, int type) {
		Entity child = dialog.getChild("txtMessage");
		child.setText(msg);

		child = dialog.getChild("txtContext");
		child.setText(context);

		Entity ok = dialog.getChild("btnOk");
		Entity yes = dialog.getChild("btnYes");
		Entity no = dialog.getChild("btnNo");

		// All three buttons are hidden first, so only the ones chosen by type appear. Type 1 shows
		// OK, type 2 shows Yes and No with Yes selected, and type 0 clears the selection. Any
		// other type shows no buttons and keeps the previous selection.
		ok.visible = false;
		yes.visible = false;
		no.visible = false;

		if (type == 1) {
			ok.status = 0;
			ok.visible = true;
			dialog.selected = ok;
		} else if (type == 2) {
			yes.status = 0;
			no.status = 0;
			yes.visible = true;
			no.visible = true;
			dialog.selected = yes;
		} else if (type == 0) {
			dialog.selected = null;
		}

		dialog.visible = true;
		dialog.repaint();

	}

	public final boolean isDialogVisible() {
		return (dialog != null && dialog.visible);
	}

	protected final void loadSkyDome(String path, int color, int paint) {

		// dome
		skyNode = renderConfig.getBuffer();

		final Bitmap2 indexedSky = effects.loadTexture(path, "skydome.jpg", false);
		skyTexture = indexedSky.frame;

		int width = skyTexture.width;
		int height = skyTexture.height;
		// Fills the five bottom rows with paint before the ten-row blend below runs over
		// them.
		skyTexture.fillRect(paint, 0, height - 5, width, 5);

		int[] pixels = skyTexture.pixels;

		int start = skyTexture.pixelOffset;

		// blend the bottom ten rows towards the given color
		for (int y = -10; y < 0; ++y) {

			int alpha = (255 - Math.abs(-5 - y) * 50);

			// Row height+y, one of the last ten rows, counted from the texture's pixelOffset.
			int offset = start + (height + y) * width;

			for (int x = 0; x < width; ++x) {
				pixels[offset] = ((255 << 24))
						| (ColorUtil.lerpColor(color, pixels[offset], alpha));
				offset++;
			}
		}

		skyTexture.refreshImage();

		// Both sizes come from the indexed texture through Desktop.toTextureSize. The resize is
		// skipped when graphicsEngineType is 2.
		skyWidth = Desktop.toTextureSize(indexedSky.width);
		skyHeight = Desktop
				.toTextureSize(indexedSky.height);

		if (app.graphicsEngineType != 2) {
			indexedSky.resize(skyWidth, skyHeight);
		}

		// Read again after the possible resize, so skyTexture points to the frame current at this
		// point.
		skyTexture = indexedSky.frame;

		System.gc();
	}

	public abstract void findSpriteAt(int ax, int ay);

	public abstract void startRace(int trackNo, int vehicleNo);
}
