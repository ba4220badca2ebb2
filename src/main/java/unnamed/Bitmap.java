package unnamed;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.PlatformInfo;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.m3g.Texture2D;

/**
 * Pixel data lives either in pixels, starting at pixelOffset and pixelCount entries long, or in a
 * mutable Image drawn through graphics. Drawing methods choose their path by which of these is
 * non-null.
 */
public final class Bitmap implements ArrayBuffer
{
	public int[] pixels;
	public int pixelOffset;
	public int pixelCount;

	public Image image;
	public Graphics graphics;

	public String path;

	/**
	 * The <code>Texture2D</code> for M3G rendering.
	 */
	public Texture2D texture;

	public boolean uploaded;

	public int transparentIndex = -1;
	public int width;
	public int height;

	public boolean alphaBlend;
	public boolean hasAlphaMask;
	public int transparentColor = -1;
	public float frameDelay;
	public int textureId = -1;
	public boolean opaque;
	public boolean blank;

	/**
	 * Whether a decoded PNG <code>Image</code> is kept alongside the pixel data.
	 */
	public static boolean keepSource = PlatformInfo.platform == 4 || PlatformInfo.platform == 1 || PlatformInfo.platform == 10;

	/**
	 * Created lazily at screen size by blendScaled, and shared by every bitmap.
	 */
	private static Bitmap cachedScreen;

	/**
	 * Buffer for drawing a single row.
	 */
	private static int[] scanlineBuffer = null;

	/** Position where the screen cache was drawn on the screen */
	private static int cachedX, cachedY;
	/** Size of the drawn screen cache */
	private static int cachedWidth, cachedHeight;

	public Bitmap()
	{
	}

	public Bitmap(int width, int height, boolean realTime)
	{
		this(width, height, realTime, null);
	}

	public Bitmap(int width, int height, boolean realTime, int[] pixels)
	{
		allocate(width, height, realTime, pixels);
	}

	public Bitmap(Bitmap source, int width, int height)
	{
		// The copy uses pixel data if the source has it, otherwise a mutable Image.
		allocate(width, height, source.pixels != null);

		alphaBlend = source.alphaBlend;
		transparentColor = source.transparentColor;
		hasAlphaMask = source.hasAlphaMask;
		frameDelay = source.frameDelay;

		if (source.pixels != null)
			MathUtils.resample(pixels, pixelOffset, this.width, this.height, source.pixels, source.pixelOffset, source.width, source.height, true);

		else
			graphics.drawImage(source.image, 0, 0, Graphics.TOP | Graphics.LEFT);

		// An Image is built only if the source had one and the new pixels start at offset 0.
		if (source.image != null)
			ensureImage();
	}

	/**
	 * Re-creates <code>image</code> from pixel data if <code>image</code> is not null.
	 */
	final public void refreshImage()
	{
		if (image != null)
			buildImage();
	}

	/**
	 * Creates <code>image</code> from pixel data.
	 */
	final public void ensureImage()
	{
		if (image == null)
			buildImage();
	}

	private void buildImage()
	{
		// Image.createRGBImage reads from index 0, so a bitmap whose pixels start at a non-zero
		// offset in a shared block gets no Image.
		if (pixels != null && pixelOffset == 0)
			image = Image.createRGBImage(pixels, width, height, true);
	}

	public final int getIndex()
	{
		return 2;
	}

	public final Object getPayload()
	{
		return pixels;
	}

	public final void setPayload(Object data)
	{
		pixels = (int[])data;
	}

	/**
	 * The allocator's array offset slot holds pixelOffset, and its length slot holds pixelCount.
	 */
	public final int getArrayOffset()
	{
		return pixelOffset;
	}

	public final void setArrayOffset(int priority)
	{
		pixelOffset = priority;
	}

	public final int getLength()
	{
		return pixelCount;
	}

	public final void setLength(int length)
	{
		pixelCount = length;
	}

	public final void dispose()
	{
		release(false);
	}

	public final void release(boolean fast)
	{
		// The block is handed back before the references are dropped. A fast release keeps
		// texture, loaded and path.
		Application._freeBlock(this);

		pixels = null;
		image = null;
		graphics = null;

		if (fast == false)
		{
			texture = null;
			uploaded = false;
			path = null;
		}
	}

	public final void allocate(int width, int height, boolean realTime)
	{
		allocate(width, height, realTime, null);
	}

	private void allocate(int width, int height, boolean realTime, int[] pixels)
	{
		// An already allocated bitmap is left unchanged: width and height are not updated either.
		if (this.pixels != null)
			return;

		this.width = width;
		this.height = height;

		// A 32 x 16 bitmap needs 512 entries.
		pixelCount = this.width * this.height;

		if (realTime)
		{
			if (pixels == null)
				Application._allocBlock(this, pixelCount, false);

			else
			{
				this.pixels = pixels;
				pixelOffset = 0;
			}
			// With graphics null, drawRegion into this bitmap copies pixels instead of rerouting
			// to paintRegion.
			graphics = null;
		}

		else
		{
			image = Image.createImage(this.width, this.height);
			graphics = image.getGraphics();
		}
	}

	public final void fill(int color)
	{
		if (pixels != null)
			MathUtils.fill(pixels, pixelOffset, pixelCount, color);

		else
		{
			graphics.setColor(color);
			graphics.fillRect(0, 0, width, height);
		}
	}

	public final void clearRegion(int alpha, int left, int top, int width, int height)
	{
		if (pixels != null)
		{
			// Abandon if entirely out of bounds
			if (left >= this.width || top >= this.height || width <= 0 || height <= 0)
				return;

			// Adjust edges if partially out of bounds
			if (left < 0)
			{
				width += left;
				left = 0;
			}
			if (top < 0)
			{
				height += top;
				top = 0;
			}
			if (left + width > this.width) width = this.width - left;
			if (top + height > this.height) height = this.height - top;

			if (width <= 0 || height <= 0)
				return;

			// Fill first line, then duplicate using System.arraycopy() for other lines
			int offset = pixelOffset + (top * this.width) + left;
			int pos = offset;
			for (int i = 0; i < width; i++)
				pixels[pos++] = 0;

			pos = offset + this.width;
			for (int j = 1; j < height; j++)
			{
				System.arraycopy(pixels, offset, pixels, pos, width);
				pos += this.width;
			}
		}

		else
		{
			graphics.setColor(0);
			graphics.fillRect(left, top, width, height);
		}
	}

	/**
	 * Loads PNG, GIF, MNG, or JPEG image with optional alpha channel.
	 *
	 * @param path Path to resource.
	 * @return <code>Bitmap</code> of image; errors while loading are printed and the bitmap is still returned.
	 */
	public static Bitmap loadImage(String path)
	{
		Bitmap bitmap = new Bitmap();
		bitmap.path = path;

		String name = path.toLowerCase();

		try
		{
			// The type is found by the extension appearing anywhere in the lower-cased path,
			// checked in this order. A path matching none of them returns an empty bitmap.
			if (name.indexOf(".gif") != -1)
				GifDecoder.decode(openStream(path), bitmap);

			else if (name.indexOf(".png") != -1)
			{
				Image image = PngDecoder.decodeImage(openStream(path));
				if (image != null)
				{
					bitmap.allocate(image.getWidth(), image.getHeight(), true);
					// The PNG is opened a second time, and this stream is read for its chunks
					// after the image is decoded.
					PngDecoder.readChunks(bitmap, new DataInputStream(Application.getResourceAsStream(path)));
					image.getRGB(bitmap.pixels, bitmap.pixelOffset, bitmap.width, 0, 0, bitmap.width, bitmap.height);
					// On platform 1, an alpha-blended PNG with a transparent colour is rekeyed by
					// applyColorKey.
					if (PlatformInfo.platform == 1 && bitmap.alphaBlend && bitmap.transparentColor != -1)
						applyColorKey(bitmap);
				}

				// A kept Image makes paintRegion use drawRegion instead of drawRGB.
				if (keepSource && image != null)
					bitmap.image = image;
			}

			else if (name.indexOf(".mng") != -1)
			{
				MngReader.decode(openStream(path), bitmap);
			}

			else if (name.indexOf(".jpg") != -1 || name.indexOf(".jpeg") != -1)
			{
				JpegDecoder decoder = new JpegDecoder();
				decoder.decode(openStream(path), new BufferWriter(bitmap));
			}
		}

		catch (Exception e)
		{
			System.out.println("ERROR: loading external image \"" + path + "\".");
			e.printStackTrace();
		}

		// On a failed load the bitmap is still returned, possibly with pixels still null.
		return bitmap;
	}

	/**
	 * Loads GIF or MNG image of at least one frame as list of <code>Bitmap</code> objects.
	 *
	 * @param path Path to resource.
	 * @return Array of <code>Bitmap</code> objects, or <code>null</code> for other file types.
	 */
	public static Bitmap[] loadFrames(String path)
	{
		Bitmap bitmap[] = null;

		// GIF frames
		if (path.indexOf(".gif") != -1 || path.indexOf(".GIF") != -1)
		{
			GifDecoder.decode(openStream(path), null);
			bitmap = GifDecoder.getFrames();

			for (int i = 0; i < bitmap.length; i++)
				bitmap[i].path = path;
		}

		// MNG frames
		else if (path.indexOf(".mng") != -1 || path.indexOf(".MNG") != -1)
		{
			MngReader.decode(openStream(path), null);
			bitmap = MngReader.takeFrames();
			for (int i = 0; i < bitmap.length; i++)
				bitmap[i].path = path;
		}

		return bitmap;
	}

	private static InputStream openStream(String path)
	{
		InputStream stream = Application.getResourceAsStream(path);
		// After reporting the missing resource, null is passed on to the decoder.
		if (stream == null)
		{
			Application.resourceNotFoundException(path);
			return null;
		}
		return stream;
	}

	private static void applyColorKey(Bitmap bitmap)
	{
		int pos = bitmap.pixelOffset;
		int count = bitmap.pixelCount;
		int[] pixels = bitmap.pixels;

		int transparentColor = bitmap.transparentColor;

		// Make every pixel opaque except those matching the transparent color
		int color, pixel;
		for (int i = 0; i < count; i++)
		{
			// Only the RGB part is compared, so the key matches only if transparentColor has no
			// alpha bits. A matching pixel keeps alpha 0; every other pixel becomes fully opaque.
			pixel = pixels[pos] & 0x00FFFFFF;
			color = (transparentColor == pixel ? pixel : 0xFF000000 | pixel);
			pixels[pos] = color;
			pos++;
		}
	}

	final public void paint(Graphics g, int x, int y)
	{
		paintRegion(g, x, y, -1, -1, -1, -1);
	}

	final public void paintRegion(Graphics g, int x, int y, int sx, int sy, int w, int h)
	{
		// Any negative argument means the whole bitmap. The width and height are then clipped at
		// the bitmap's right and bottom edges.
		if (sx < 0 || sy < 0 || w < 0 || h < 0)
		{
			sx = 0;
			sy = 0;
			w = width;
			h = height;
		}

		if ((sx + w) > width)
			w -= (sx + w) - width;

		if ((sy + h) > height)
			h -= (sy + h) - height;

		// Draw using Image when possible
		if (image != null)
			g.drawRegion(image, sx, sy, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);

		// Otherwise use drawRGB()
		else if (pixels != null)
		{
			// Clip against the screen before drawing on these platforms
			if (PlatformInfo.platform == 4 || PlatformInfo.platform == 1)
			{
				if ((x + w - 1) < 0 || (y + h - 1) < 0)
					return;

				int rx = sx;
				int ry = sy;
				int rw = w;
				int rh = h;
				int sx2 = x;
				int sy2 = y;
				if (x < 0)
				{
					rx = sx - x;
					rw = w - -x;
					sx2 = 0;
				}
				if (y < 0)
				{
					ry = sy - y;
					rh = h - -y;
					sy2 = 0;
				}

				int rx2 = Application.width;
				int ry2 = Application.height;
				int sx3 = x + w;
				int sy3 = y + h;

				if (x > rx2 || y > ry2)
					return;

				if ((x + w) > rx2)
					rw -= (sx3) - rx2;

				if ((y + h) > ry2)
					rh -= (sy3) - ry2;

				// On this platform the bottom row is drawn separately from a one-line buffer
				if (PlatformInfo.platform == 4 && rx != 0 && ry + rh == height)
				{
					if (scanlineBuffer == null) scanlineBuffer = new int[rx2];

					System.arraycopy(pixels, pixelOffset + (rx + ((ry + rh - 1) * width)), scanlineBuffer, 0, rw);
					g.drawRGB(scanlineBuffer, 0, rw, sx2, sy2 + rh - 1, rw, 1, (alphaBlend || hasAlphaMask));
					rh--;
				}

				g.drawRGB(pixels, pixelOffset + (rx + (ry * width)), width, sx2, sy2, rw, rh, (alphaBlend || hasAlphaMask));
			}
			else
				g.drawRGB(pixels, pixelOffset + (sx + (sy * width)), width, x, y, w, h, (alphaBlend || hasAlphaMask));
		}
	}

	final public void drawTiled(Graphics g, int x, int y, int width, int height, int sx, int sy, int tileWidth, int tileHeight)
	{
		if (tileWidth == -1)
			tileWidth = this.width;

		if (tileHeight == -1)
			tileHeight = this.height;

		// Width 50 with tile width 16 gives 3 full tiles plus a 2-pixel tile. A tile size of -1
		// means the bitmap's own size, and 0 would divide by zero.
		int tilesX = width / tileWidth;
		int tilesY = height / tileHeight;

		// Find remaining pixels on partial tiles
		int modX = width - (tilesX * tileWidth);
		int modY = height - (tilesY * tileHeight);

		int tileW = tileWidth;
		int tileH = tileHeight;

		for (int row = 0; row <= tilesY; row++)
		{
			for (int col = 0; col <= tilesX; col++)
			{
				// Use the remaining size for the last row or column
				tileW = tileWidth;
				tileH = tileHeight;
				if (col == tilesX) tileW = modX;
				if (row == tilesY) tileH = modY;

				// Don't draw empty tiles
				if (tileW != 0 && tileH != 0)
					paintRegion(g, x + (col * tileWidth), y + (row * tileHeight), sx, sy, tileW, tileH);
			}
		}
	}

	final public void drawImage(Bitmap source, int x, int y)
	{
		drawRegion(source, x, y, -1, -1, -1, -1);
	}

	/**
	 * Draws a region of this bitmap into another bitmap using direct buffer copying.
	 *
	 * @param dest Target image.
	 * @param dx   Destination X.
	 * @param dy   Destination Y.
	 * @param sx   Start X.
	 * @param sy   Start Y.
	 * @param w    Width.
	 * @param h    Height.
	 */
	public final void drawRegion(Bitmap dest, int dx, int dy, int sx, int sy, int w, int h)
	{
		// Reroute as paintRegion() when target has a Graphics object
		if (dest.graphics != null)
		{
			paintRegion(dest.graphics, dx, dy, sx, sy, w, h);
			return;
		}

		final int destW = dest.width;
		final int destH = dest.height;
		final int srcW = width;
		final int srcH = height;

		if (sx < 0 || sy < 0 || w < 0 || h < 0)
		{
			sx = 0;
			sy = 0;
			w = srcW;
			h = srcH;
		}

		if (w <= 0 || h <= 0 || dx >= destW || dy >= destH || dx < -w || dy < -h)
			return;

		int areaX = dx;
		int areaY = dy;

		int areaW = w;
		int areaH = h;

		if (dx < 0)
		{
			// A negative dx moves the source start right by the hidden amount.
			sx -= dx;
			areaW -= -dx;
			areaX = 0;
		}

		if (dy < 0)
		{
			sy -= dy;
			areaH -= -dy;
			areaY = 0;
		}

		if (dx + w > destW)
			areaW -= (dx + w) - destW;

		if (dy + h > destH)
			areaH -= (dy + h) - destH;

		// Abandon if nothing visible
		if (areaW <= 0 || areaH <= 0)
			return;

		// Set destination pixels, target offset, and current target
		int[] destPixels = dest.pixels;
		int destOffset = dest.pixelOffset;

		// Set source pixels, source offset
		int[] pixels = this.pixels;
		int offset = pixelOffset;

		dx = areaX;
		dy = areaY;
		w = areaW;
		h = areaH;

		int color;
		int srcPos, destPos;

		// Speed up by copying lines at a time
		if (!alphaBlend)
		{
			sx = (offset + sx) + sy * srcW;
			dx = destOffset + dx + dy * destW;
			for (int y = 0; y < h; y++)
			{
				System.arraycopy(pixels, sx, destPixels, dx, w);
				sx += srcW;
				dx += destW;
			}
			return;
		}

		// Copy only pixels with non-zero alpha
		srcPos = offset + sx + sy * srcW;
		destPos = destOffset + dx + dy * destW;
		for (int y = 0, srcRowPos = srcPos, destRowPos = destPos; y < h; y++)
		{
			srcPos = srcRowPos;
			destPos = destRowPos;

			for (int x = 0; x < w; x++)
			{
				// Any non-zero alpha byte is copied as is, so partial alpha is not blended with
				// the destination.
				if ((color = pixels[srcPos]) >> 24 != 0)
					destPixels[destPos] = color;

				destPos++;
				srcPos++;
			}

			destRowPos += destW;
			srcRowPos += srcW;
		}
	}

	/**
	 * Draws a scaled region of this bitmap into another bitmap using nearest-neighbour sampling.
	 *
	 * @param dest Target image.
	 * @param dx   Destination X.
	 * @param dy   Destination Y.
	 * @param dw   Desired output width.
	 * @param dh   Desired output height.
	 * @param sx   Source X.
	 * @param sy   Source Y.
	 * @param sw   Source width.
	 * @param sh   Source height.
	 */
	public final void drawScaledRegion(Bitmap dest, int dx, int dy, int dw, int dh, int sx, int sy, int sw, int sh)
	{
		// Reroute as drawScaled() when target has no pixel data
		if (dest.pixels == null)
		{
			drawScaled(dest.graphics, dx, dy, dw, dh, sx, sy, sw, sh);
			return;
		}

		if (dw <= 0 || dh <= 0) return;

		int drawW = width;
		int drawH = height;

		if (sx < 0 || sy < 0 || sw < 0 || sh < 0)
		{
			sx = 0;
			sy = 0;
			sw = drawW;
			sh = drawH;
		}

		if (dx >= dest.width || dy >= dest.height || dx < -dw || dy < -dh) return;

		// No scaling: use normal draw() method
		if (dw == sw && dh == sh)
			drawRegion(dest, dx, dy, sx, sy, sw, sh);

		// Nearest-neighbour scaling with 10-bit fixed point steps
		else
		{
			int startX = dx;
			int startY = dy;
			int targetW = dw;
			int targetH = dh;

			if (dx < 0)
			{
				startX = 0;
				targetW -= 0 - dx;
				// A left clip moves the source start by the hidden target width scaled back: dx
				// -10, sw 32, dw 64 moves sx by 5. The fraction is dropped.
				sx += (0 - dx) * sw / dw;
			}

			if (dy < 0)
			{
				startY = 0;
				targetH -= 0 - dy;
				sy += (0 - dy) * sh / dh;
			}

			if (dx + dw > dest.width)
				targetW -= dx + dw - dest.width;

			if (dy + dh > dest.height)
				targetH -= dy + dh - dest.height;

			if (targetW <= 0 || targetH <= 0) return;

			dx = startX;
			dy = startY;

			boolean opaque = !alphaBlend;
			int[] destPixels = dest.pixels;
			int[] srcPixels = pixels;
			int destWidth = dest.width;
			int srcWidth = width;
			int destOffset = dest.pixelOffset;
			int srcOffset = pixelOffset;

			// Source step per target pixel, in 10-bit fixed point: sw 32 and dw 64 give 512, so
			// each target pixel advances half a source pixel.
			int src_exec_x_inc = (sw << 10) / dw;
			int src_exec_y_inc = (sh << 10) / dh;

			int dest_ptr = destOffset + dx + (dy * destWidth);
			int src_exec_ptr_y = srcOffset + sx + (sy * srcWidth);
			int src_exec_y = 0;

			if (opaque)
			{
				// p0 starts at -1 so the first row is always sampled. Later, a target row that
				// maps to the same source row as the one before (when upscaling vertically) is
				// copied from the row above.
				int p0 = -1;

				for (int i = 0; i < targetH; i++)
				{
					if (p0 != src_exec_ptr_y)
					{
						// The row's array index is shifted into fixed point as a whole. This holds
						// only while the index (offset included) stays below 2^21, or the shift
						// overflows an int.
						int src_exec_x = src_exec_ptr_y << 10;
						int pos = dest_ptr;
						for (int j = 0; j < targetW; j++)
						{
							destPixels[pos++] = srcPixels[src_exec_x >> 10];
							src_exec_x += src_exec_x_inc;
						}
						p0 = src_exec_ptr_y;
					}

					// Same source row as before: copy the previous target row
					else
						System.arraycopy(destPixels, dest_ptr - destWidth, destPixels, dest_ptr, targetW);

					src_exec_y += src_exec_y_inc;
					// When downscaling, one target row can pass several source rows, so the
					// pointer moves one row per whole 1024.
					while (src_exec_y >= 1024)
					{
						src_exec_ptr_y += srcWidth;
						src_exec_y -= 1024;
					}
					dest_ptr += destWidth;
				}
			}

			else
			{
				int pixel;

				for (int i = 0; i < targetH; i++)
				{
					int src_exec_x = src_exec_ptr_y << 10;
					int pos = dest_ptr;
					for (int j = 0; j < targetW; j++)
					{
						if ((pixel = srcPixels[src_exec_x >> 10]) >> 24 != 0) destPixels[pos] = pixel;
						pos++;

						src_exec_x += src_exec_x_inc;
					}

					src_exec_y += src_exec_y_inc;
					while (src_exec_y >= 1024)
					{
						src_exec_ptr_y += srcWidth;
						src_exec_y -= 1024;
					}
					dest_ptr += destWidth;
				}
			}
		}
	}

	/**
	 * Draws a scaled region to a <code>Graphics</code> context through the shared screen cache, without an alpha
	 * mask or extra transparency.
	 *
	 * @param g  The <code>Graphics</code> context.
	 * @param dx Destination X.
	 * @param dy Destination Y.
	 * @param dw Desired output width.
	 * @param dh Desired output height.
	 * @param sx Source X.
	 * @param sy Source Y.
	 * @param sw Source width.
	 * @param sh Source height.
	 */
	final public void drawScaled(Graphics g, int dx, int dy, int dw, int dh, int sx, int sy, int sw, int sh)
	{
		if (dw <= 0 || dh <= 0)
			return;

		if (sx < 0 || sy < 0 || sw < 0 || sh < 0)
		{
			sx = 0;
			sy = 0;
			sw = width;
			sh = height;
		}

		// Same size as image data: draw regular as unscaled area
		if (dw == sw && dh == sh)
			paintRegion(g, dx, dy, sx, sy, sw, sh);

		// Otherwise draw scaled
		else
		{
			if (image != null)
				blendScaled(g, null, 0, dx, dy, dw, dh, sx, sy, sw, sh);

			else if (pixels != null)
				blendScaled(g, null, 0, dx, dy, dw, dh, sx, sy, sw, sh);
		}
	}

	/**
	 * Scales image for use with <code>Graphics</code> context with alpha <code>Bitmap</code> and alpha value
	 * blending.
	 *
	 * @param g     The <code>Graphics</code> context.
	 * @param mask  The alpha <code>Bitmap</code>. If <code>null</code>, uses source alpha.
	 * @param alpha Transparency from 0 (source alpha unchanged) to 255 (fully transparent).
	 * @param dx    Destination X.
	 * @param dy    Destination Y.
	 * @param dw    Desired output width.
	 * @param dh    Desired output height.
	 * @param sx    Source X.
	 * @param sy    Source Y.
	 * @param sw    Source width.
	 * @param sh    Source height.
	 */
	final public void drawBlended(Graphics g, Bitmap mask, int alpha, int dx, int dy, int dw, int dh, int sx, int sy, int sw, int sh)
	{
		if (dw <= 0 || dh <= 0)
			return;

		if (sx < 0 || sy < 0 || sw < 0 || sh < 0)
		{
			sx = 0;
			sy = 0;
			sw = width;
			sh = height;
		}

		// Blending onto a Graphics needs pixel data; an Image-only bitmap passes only when alpha
		// is 0, and blendScaled then draws nothing for it.
		if (image != null && alpha == 0)
			blendScaled(g, mask, alpha, dx, dy, dw, dh, sx, sy, sw, sh);

		else if (pixels != null)
			blendScaled(g, mask, alpha, dx, dy, dw, dh, sx, sy, sw, sh);
	}

	/**
	 * Scales image into the shared screen cache with alpha <code>Bitmap</code> and alpha value blending, then
	 * draws the touched area to the <code>Graphics</code> context.
	 *
	 * @param g     The <code>Graphics</code> context.
	 * @param mask  The alpha <code>Bitmap</code>. If <code>null</code>, uses source alpha.
	 * @param alpha Transparency from 0 (source alpha unchanged) to 255 (fully transparent).
	 * @param dx    Destination X.
	 * @param dy    Destination Y.
	 * @param dw    Desired output width.
	 * @param dh    Desired output height.
	 * @param sx    Source X.
	 * @param sy    Source Y.
	 * @param sw    Source width.
	 * @param sh    Source height.
	 */
	private void blendScaled(Graphics g, Bitmap mask, int alpha, int dx, int dy, int dw, int dh, int sx, int sy, int sw, int sh)
	{
		boolean drawCache = false;

		// Create screen cache bitmap if one has not been created
		if (cachedScreen == null)
		{
			cachedScreen = new Bitmap(Application.width, Application.height, true);
			cachedScreen.hasAlphaMask = true;
		}

		// Final target Bitmap
		Bitmap target = cachedScreen;

		// Only draw if image has pixel data and the area touches the cache
		if (pixels != null && dx < target.width && dy < target.height && dx >= -dw && dy >= -dh)
		{
			int areaX = dx;
			int areaY = dy;
			int areaW = dw;
			int areaH = dh;

			if (dx < 0)
			{
				areaX = 0;
				areaW -= 0 - dx;
				sx += (0 - dx) * sw / dw;
			}

			if (dy < 0)
			{
				areaY = 0;
				areaH -= 0 - dy;
				sy += (0 - dy) * sh / dh;
			}

			if (dx + dw > target.width)
				areaW -= dx + dw - target.width;

			if (dy + dh > target.height)
				areaH -= dy + dh - target.height;

			if (areaW > 0 && areaH > 0)
			{
				drawCache = true;

				// Save area drawn to cache
				cachedX = areaX;
				cachedY = areaY;
				cachedWidth = areaW;
				cachedHeight = areaH;

				// Set destination pixels, target offset
				int[] destPixels = target.pixels;
				int destOffset = target.pixelOffset;
				int destWidth = target.width;

				// Set source pixels, source offset
				int[] srcPixels = pixels;
				int srcOffset = pixelOffset;
				int srcWidth = width;

				int[] maskPixels = (mask != null ? mask.pixels : null);

				// Inverts the transparency into an opacity factor: 0 becomes 255 (pixel alpha
				// kept) and 255 becomes 0. Blending is needed only when a mask is given or the
				// factor is below 255.
				alpha = 255 - alpha;
				boolean transparent = (maskPixels != null || alpha != 255);

				// Source steps per target pixel in 10-bit fixed point
				int srcExecXInc = (sw << 10) / dw;
				int srcExecYInc = (sh << 10) / dh;

				int destPtr = destOffset + areaX + (areaY * destWidth);
				int srcExecPtrY = srcOffset + sx + (sy * srcWidth);
				int srcExecY = 0;

				int p0 = -1;

				int pixel;
				int value;

				for (int i = 0; i < areaH; i++)
				{
					if (p0 != srcExecPtrY)
					{
						int srcExecX = srcExecPtrY << 10;
						int pos = destPtr;

						if (transparent)
						{
							for (int j = 0; j < areaW; j++)
							{
								pixel = srcPixels[srcExecX >> 10];

								// Take alpha from the mask luminosity, otherwise from the pixel as unsigned byte
								if (maskPixels != null)
									value = ColorUtil.getLuma(maskPixels[srcExecX >> 10]);

								else if ((value = pixel >> 24) < 0)
									value += 256;

								// Blend alpha with the opacity value and replace it in the pixel
								destPixels[pos++] = value * alpha >> 8 << 24 | pixel & 0xFFFFFF;
								srcExecX += srcExecXInc;
							}
						}

						else
						{
							// Draw pixel as normal, with existing Alpha value
							for (int j = 0; j < areaW; j++)
							{
								destPixels[pos++] = srcPixels[srcExecX >> 10];
								srcExecX += srcExecXInc;
							}
						}

						p0 = srcExecPtrY;
					}

					// Same source row as before: copy the previous target row
					else
						System.arraycopy(destPixels, destPtr - destWidth, destPixels, destPtr, areaW);

					srcExecY += srcExecYInc;
					while (srcExecY >= 1024)
					{
						srcExecPtrY += srcWidth;
						srcExecY -= 1024;
					}
					destPtr += destWidth;
				}
			}
		}

		// Only the area written by this call is painted, at the same screen position it occupies
		// in the cache.
		if (drawCache)
			cachedScreen.paintRegion(g, cachedX, cachedY, cachedX, cachedY, cachedWidth, cachedHeight);
	}

	/**
	 * Fills a region of the internal pixel array or <code>Image</code> with the specified color.
	 *
	 * @param color Color value in format 0xRRGGBB; pixel data is filled fully opaque.
	 * @param x 	X-position of top-left corner.
	 * @param y 	Y-position of top-left corner.
	 * @param w 	Width of region.
	 * @param h 	Height of region.
	 */
	public final void fillRect(int color, int x, int y, int w, int h)
	{
		if (w <= 0 || h <= 0)
			return;

		// Fill using Graphics when there is no pixel data
		if (pixels == null)
		{
			graphics.setColor(color);
			graphics.fillRect(x, y, w, h);
		}

		else
		{
			// Force the color opaque
			color |= 0xFF000000;

			// Fill entire array when the region covers the whole bitmap
			if (x == 0 && y == 0 && w == width && h == height)
				fill(color);

				// Fill region of array otherwise
			else
			{
				int right = x + w;
				int bottom = y + h;

				// right and bottom are taken before the left and top clipping, so the right-edge
				// trim still uses the original span.
				if (x >= width || right <= 0 || y >= height || bottom <= 0)
					return;

				if (x < 0)
				{
					w -= -x;
					x = 0;
				}
				if (y < 0)
				{
					h -= -y;
					y = 0;
				}

				if (right > width)
				{
					w -= right - width;
				}
				if (bottom > height)
				{
					h -= bottom - height;
				}

				// Fill using System.arraycopy() if possible
				if (pixels != null)
				{
					int offset = pixelOffset + (y * width) + x;
					int pos = offset;
					for (int i = 0; i < w; i++)
						pixels[pos++] = color;

					pos = offset + width;
					for (int j = 1; j < h; j++)
					{
						System.arraycopy(pixels, offset, pixels, pos, w);
						pos += width;
					}
				}

				// Otherwise fill using Graphics method
				else
				{
					graphics.setColor(color);
					graphics.fillRect(x, y, w, h);
				}
			}
		}
	}
}
