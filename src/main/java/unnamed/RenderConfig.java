package unnamed;

import com.dorrenix.minifc.miniawt.Application;

public final class RenderConfig extends Context {
	public boolean lightingEnabled = true;

	public int ambientColor;

	public FogSettings fog;

	public Node camera;

	public ObjectList lights = new ObjectList(2,"Scene3D.lights");

	public int flags;

	public Material2 renderState;

	static {
		try {
			// probes for the M3G API; a missing class is ignored
			Class.forName("javax.microedition.m3g.Graphics3D");
		} catch (ClassNotFoundException e) {
		}
		new ReadOnlyVector3();
	}

	/**
	 * Create a 3D context with the given position, size, depth and bitmap.
	 */
	public RenderConfig (final int posX, final int posY, final int width, final int height, final int depth,final Bitmap2 bitmap) {
		type = 1;

		offsetX = posX; offsetY = posY;
		this.width = width; this.height = height;
		// minimum size is 8
		if(this.width<8)this.width = 8;
		if(this.height<8)this.height = 8;

		this.backColor = depth;
		this.content = bitmap;
	}



	/**
	 * Clean this rendering context.
	 */
	public final void dispose() {
		super.dispose();

		if (lights != null) {
			DirectionalLight light;
			// Walks the list from the end; each light's name table is released and cleared before
			// the list itself is emptied and dropped.
			for (int i = lights.size - 1; 0 <= i; i--) {
				light = (DirectionalLight) lights.get(i);
				{
					{
						if (light.nameTable != null) {light.nameTable.dispose(); light.nameTable = null; }
					}
				}
			}
			lights.clear();
			lights = null;
		}


		{
			if (camera != null)
			{
				camera.dispose();
				camera = null;
			}
		}
	}

	/**
	 * Initialize render context.
	 */
	public final void initGraphics(final int mode) {
		RenderConfig context;
		int bitmapLen;
		Group3D model;

		String errorMessage;

		context = this;
		// Returns early once a pipeline exists, so repeated calls never rebuild it; without a
		// parent screen nothing is created.
		if (overlay != null) return;
		if (context.parent == null) return;

		errorMessage = "Error: unsupported rendering pipeline implementation.";

		bitmapLen = context.children.size;
		for (int i = 0; i < bitmapLen; i++) {
			model = (Group3D) context.children.get(i);
			model.setVisible(true);
			model.setFrame(mode);
		}


		// The pipeline must exist before the camera, because camera setup reads it from this
		// context.
		context.overlay = RenderPipeline.create(mode, context, null);
		if (context.overlay == null) Application.throwException(errorMessage);

		// Camera uses a 45 degree field of view with near plane 1 and far plane 10000.
		context.camera = Node.create(mode, context, context.width, context.height, 45f, 1f, 10000f, 0, null);
		if (context.camera == null) Application.throwException(errorMessage);
		Application.gc();
	}


	/**
	 * Add a named 3D group to this context.
	 */
	final public void add(final String name, final NamedResource element) {
		addElement(name, element);
	}

	/**
	 * Add light to this context.
	 */
	final public void add(final String name, final DirectionalLight light) {
		// The light must already own a name table; it is added to the lights list that dispose
		// walks.
		light.nameTable.setName(name);
		lights.add(light);
	}
}
