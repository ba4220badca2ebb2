package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * Static M3G helpers.
 *
 * Supports:
 * - One-time setup of a textured quad (vertex buffer, appearance, polygon and compositing modes)
 * - Copying a 4x4 matrix into an M3G transform
 * - Baking material opacity into texture alpha and building M3G textures from bitmaps
 */
public final class TextureRenderer {

	private static VertexBuffer quadBuffer;
	private static Appearance quadAppearance;
	private static CompositingMode quadCompositing;

	static {
		new Transform();
	}

	/**
	 * Initializes the quad rendering objects once.
	 * Creates the vertex buffer and an appearance without material,
	 * without culling and with depth testing disabled.
	 *
	 * Quad vertex positions (z = -1):
	 *   (0,0)---(1,0)
	 *     |        |
	 *   (0,-1)--(1,-1)
	 *
	 * @param graphics3D The M3G graphics context
	 */
	public static void initQuad(Graphics3D graphics3D) {
		// Repeat calls do nothing; the quad objects are built only once.
		if (quadBuffer != null) return;

		// Quad vertex positions
		byte[] vertexCoordinateData = new byte[]{
			(byte) 0, (byte) 0, (byte) -1,
			(byte) 1,(byte) 0, (byte) -1,
			(byte) 0,(byte) -1, (byte) -1,
			(byte) 1,(byte) -1, (byte) -1,
		};

		// Texture coordinates
		byte[] textureData = new byte[]{
			(byte) 0, (byte) 0,
			(byte) 1, (byte) 0,
			(byte) 0, (byte) 1,
			(byte) 1, (byte) 1,
		};

		int vertexCount = vertexCoordinateData.length / 3;

		quadBuffer = new VertexBuffer();

		VertexArray vertexArray = new VertexArray(vertexCount, 3, 1);
		vertexArray.set(0, vertexCount, vertexCoordinateData);
		quadBuffer.setPositions(vertexArray, 1.0f, null);

		vertexArray = new VertexArray(vertexCount, 2, 1);
		vertexArray.set(0, vertexCount, textureData);
		quadBuffer.setTexCoords(0, vertexArray, 1.0f, null);

		int indices[] = new int[]{
			0, 2, 3,
			0, 3, 1
		};
		int stripLengths[] = new int[]{3, 3};
		// Each strip has 3 indices, so this draws two separate triangles, (0,2,3) and (0,3,1).
		TriangleStripArray tri = new TriangleStripArray(indices, stripLengths);

		Camera screenCamera = new Camera();

		quadAppearance = new Appearance();
		quadAppearance.setMaterial(null);

		PolygonMode pm = new PolygonMode();
		pm.setCulling(PolygonMode.CULL_NONE);
		quadAppearance.setPolygonMode(pm);

		quadCompositing = new CompositingMode();
		// With depth testing off, the quad is drawn over anything already rendered, whatever its
		// depth.
		quadCompositing.setDepthTestEnable(false);
		quadAppearance.setCompositingMode(quadCompositing);
	}

	private static float[] mapMatrix = new float[16];

	// Copies the matrix row by row into the transform.
	public static void setMatrix(Transform transform, Matrix4 m) {
		mapMatrix[0] = m.m00; mapMatrix[1] = m.m01; mapMatrix[2] = m.m02; mapMatrix[3] = m.m03;
		mapMatrix[4] = m.m10; mapMatrix[5] = m.m11; mapMatrix[6] = m.m12; mapMatrix[7] = m.m13;
		mapMatrix[8] = m.m20; mapMatrix[9] = m.m21; mapMatrix[10] = m.m22; mapMatrix[11] = m.m23;
		mapMatrix[12] = m.m30; mapMatrix[13] = m.m31; mapMatrix[14] = m.m32; mapMatrix[15] = m.m33;
		// The 16 values go in row-major order: element 3 is m03, the translation x of a
		// column-vector matrix.
		transform.set(mapMatrix);
	}

	/**
	 * Applies node opacity to the textures of every material of the model.
	 * Handles all texture modes: diffuse-only, active-only, diffuse×active,
	 * and the bump map of materials with scale 5.
	 *
	 * @param model The 3D model to update
	 */
	public static void applyNodeAlpha(Group3D model) {
		ObjectList materials = model.materials;
		int n = materials.size;
		for (int i = 0; i < n; i++) {
			Material2 mat = (Material2) materials.get(i);
			Bitmap2 diff = mat.diffuseMap;
			Bitmap2 active = mat.activeMap;
			// Only materials with scale 5 use their bump map here; for all others it is ignored.
			Bitmap2 waterMap = (mat.detailLevel == 5) ? mat.bumpMap : null;
			boolean needsUpdate = (diff != null || active != null || waterMap != null);

			if (!needsUpdate) continue;

			if (active != null) {
				// Bake step: combine active alpha with diffuse
				if (!mat.mapLoaded) {
					// While mapLoaded is false the active alpha is baked into the diffuse pixels;
					// if diffuse is null, the active map instead gets its alpha moved into the low
					// byte.
					blendLayerAlpha(diff, active, mat.tileV);
				}
				// Without diffuse the active map becomes a single-channel alpha texture
				if (diff == null) {
					applyTextureAlpha(active, Image2D.ALPHA);
				}
			} else {
				// No active map. Write fixed opacity to texture alpha
				blendLayerAlpha(diff, null, mat.tileV);
			}
			if(diff != null) {
				// This runs after the bake on purpose, since a texture that already exists stops
				// any later blendLayerAlpha write.
				applyTextureAlpha(diff, Image2D.RGBA);
			}
			// Bump map of scale-5 materials: apply opacity and build its RGBA texture
			if (waterMap != null) {
				blendLayerAlpha(waterMap, null, mat.tileV);
				applyTextureAlpha(waterMap, Image2D.RGBA);
			}
		}
	}

	/**
	 * Creates the bitmap's M3G texture if it doesn't exist yet and
	 * refreshes the bitmap when flagged.
	 *
	 * @param bitmap2 The bitmap (texture will be created if needed)
	 * @param format Image2D format; ALPHA uses the low byte of each pixel, other formats take the ARGB pixels
	 */
	public static void applyTextureAlpha(Bitmap2 bitmap2, int format) {
		if (bitmap2 == null) return;
		Bitmap b = bitmap2.getBitmap();
		int filterMode = bitmap2.filter;
		if (b.texture == null) {
			Image2D image2D;
			if(format != Image2D.ALPHA) {
				// ARGB pixels, alpha baked by blendLayerAlpha
				if(b.pixelOffset == 0) {
					// With a zero offset the whole pixel array is handed to the image, so it is
					// expected to hold exactly width*height pixels.
					image2D = new Image2D(format, Image.createRGBImage(b.pixels, b.width, b.height, true));
				}
				else {
					int[] p = b.pixels;
					int end = b.pixelOffset + b.pixelCount;
					// Four bytes per pixel in R, G, B, A order, so the buffer is length*4; e.g.
					// 0x80FF4020 is written as FF 40 20 80.
					byte[] rawPixels = new byte[b.pixelCount << 2];
					int index = 0;
					for(int offset = b.pixelOffset; offset < end; offset++){
						int pixel = p[offset];
						rawPixels[index++] = (byte) (pixel >> 16);
						rawPixels[index++] = (byte) (pixel >> 8);
						rawPixels[index++] = (byte) pixel;
						rawPixels[index++] = (byte) (pixel >> 24);
					}
					image2D = new Image2D(format, b.width, b.height, rawPixels);
				}
			}
			else {
				// Single-channel: low byte of each pixel
				int[] p = b.pixels;
				int end = b.pixelOffset + b.pixelCount;
				byte[] rawPixels = new byte[b.pixelCount];
				int index = 0;
				for(int offset = b.pixelOffset; offset < end; offset++){
					// The cast keeps only bits 0-7; blendLayerAlpha with no diffuse layer stores
					// the scaled alpha there.
					rawPixels[index++] = (byte) p[offset];
				}
				image2D = new Image2D(format, b.width, b.height, rawPixels);
			}
			b.texture = new Texture2D(image2D);
			// Filter modes 0 and 2 map to nearest sampling and every other value to linear.
			int filterSetting = ((filterMode == 0) || (filterMode == 2)) ? Texture2D.FILTER_NEAREST : Texture2D.FILTER_LINEAR;
			b.texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, filterSetting);
		}

		// The texture is built only once, so later pixel changes reach it only through this
		// flagged refresh.
		if (bitmap2.lazy) { // Only if flagged
			if (b.pixels != null || b.image != null) b.release(true);
		}
	}

	public static void blendLayerAlpha(Bitmap2 layerA, Bitmap2 layerB, int opacity) {

		if (layerA != null && layerB != null) {
			// Both layers present. Guard against double-write when texture already uploaded.
			Bitmap bmA = layerA.getBitmap();
			// Once a texture exists the pixels are taken as final, so a second call cannot scale
			// alpha twice.
			if(bmA.texture != null) return;

			Bitmap bmB = layerB.getBitmap();
			if (!bmA.hasAlphaMask) {
				// A.alpha = B.alpha * (255 - opacity) / 256
				int n = bmA.pixelCount;
				int targetOff = bmA.pixelOffset;
				int sourceOff = bmB.pixelOffset;
				int[] target = bmA.pixels;
				int[] source = bmB.pixels;
				// Opacity is expected in 0..255, where 0 leaves alpha nearly whole; e.g. opacity
				// 55 gives mask 200 and alpha 255 becomes 255*200>>8 = 199.
				int mask = 255 - opacity;

				for (int end = targetOff + n; targetOff < end; targetOff++) {
					// The source is read from bmB's own offset for bmA.length pixels, so B has to
					// hold at least as many pixels as A.
					int alpha = (mask * ColorUtil.alpha(source[sourceOff++])) >> 8;
					target[targetOff] = (alpha << 24) | (target[targetOff] & 0x00FFFFFF);
				}
			}
			else {
				// With opacity 0 the scaling would still shave alpha slightly (255*255>>8 = 254),
				// so it is skipped.
				if(opacity == 0) return;
				// A.alpha = A.alpha * (255 - opacity) / 256
				int n = bmA.pixelCount;
				int targetOff = bmA.pixelOffset;
				int[] target = bmA.pixels;
				int mask = 255 - opacity;

				for (int end = targetOff + n; targetOff < end; targetOff++) {
					int alpha = target[targetOff] >>> 24;
					target[targetOff] = (((alpha * mask) >> 8) << 24) | (target[targetOff] & 0x00FFFFFF);
				}
			}

		} else if (layerA != null && layerB == null) {
			Bitmap bmA = layerA.getBitmap();
			// Opacity 0 leaves the existing alpha unchanged instead of forcing it to 255.
			if (opacity == 0) return;
			if (bmA.texture != null) return; // Double-write guard

			// Only A: set alpha to the fixed node opacity, RGB unchanged.
			int n = bmA.pixelCount;
			int offset = bmA.pixelOffset;
			int[] target = bmA.pixels;
			// Every pixel gets the same alpha; e.g. opacity 55 gives alpha 200 (0xC8).
			int mask = (255 - opacity) << 24;

			for (int end = offset + n; offset < end; offset++) {
				target[offset] = target[offset] & 0xFFFFFF | mask;
			}

		} else if (layerA == null && layerB != null) {
			// Only B: replace each pixel with its scaled alpha in the low byte
			Bitmap bmB = layerB.getBitmap();
			if (bmB.texture != null) return; // Double-write guard
			int n = bmB.pixelCount;
			int offset = bmB.pixelOffset;
			int[] target = bmB.pixels;
			int mask = 255 - opacity;

			for (int end = offset + n; offset < end; offset++) {
				// The result is at most 254 and takes the place of the whole pixel, clearing RGB,
				// so this bitmap is then only usable as an ALPHA texture.
				target[offset] = ColorUtil.alpha(target[offset]) * mask >> 8;
			}
		}
	}
}
