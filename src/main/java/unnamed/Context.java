/*
 * Base of a scene node: a rectangle placed relative to its parent, a background given by a color
 * or a bitmap, named children, and an optional render pipeline in overlay. When cached is set,
 * painting goes into a lazily created image at origin 0,0. flush redraws the overlay into that
 * image and, when double-buffered, builds a mask copy with transparent pixels zeroed. blit then
 * draws the cache at the node's position. Otherwise painting goes straight into buffer at screen
 * coordinates.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;

import javax.microedition.lcdui.Graphics;

public abstract class Context {

	// 左上角, 在父容器中的x, y
	public int offsetX, offsetY;
	// 宽、高
	public int width, height;
	// 渲染层
	public int mode;
	// 场景种类: 0 为二维精灵场景, 1 为三维场景
	public int type;
	// 精灵是否可见
	public boolean visible = true;
	// 背景色
	public int backColor;
	// 透明色
	public int transparentColor = 0;
	// 已加载的位图
	public Bitmap2 content;
	// 被创建出来的子对象
	public ObjectList children = new ObjectList(8, "Scene.groups");
	// 父场景
	public SceneCanvas parent;
	// 该精灵对父精灵的渲染管线
	public RenderObject overlay;
	// 缓存图像与遮罩 (cached 为 true 时使用)
	private Bitmap cacheImage, cacheMask;
	// 使用缓存进行渲染
	public boolean cached;
	// 用于 equals(String) 比较的名称
	public CharBuffer lookup = CharBuffer.empty();
	// 位图(别处创建)
	public Bitmap buffer;

	public void dispose() {
		if (lookup != null) {
			lookup.release();
			lookup = null;
		}
		// 子元素
		int i = 0;
		for (int len = children.size; i < len; i++) {
			NamedResource obj = (NamedResource) children.get(i);
			obj.dispose();
		}
		children.free();
		children = null;
		// 渲染管线
		if (overlay != null) {
			overlay.dispose();
			overlay = null;
		}
		releaseBuffers();
	}

	public final void draw(float elapsedTime) {
		if (overlay != null) {
			// Mode 2 is GL rendering: native drawing is finished before it and GL work is awaited
			// after it, so the two do not interleave on the desktop graphics.
			boolean viaGl = overlay.mode == 2 ? true
					: false;
			if (viaGl) {
				GlRenderer.egl.eglWaitNative(12379,
						Application.desktop.getGraphics());
			}
			overlay.render(elapsedTime);
			if (viaGl) {
				GlRenderer.egl.eglWaitGL();
			}
		}
	}

	// 按渲染层与渲染管线的模式绘制背景
	public final void paint() {
		// A backColor of 0xFFFFFFFF (-1) means no background fill throughout this class.
		int i = mode;

		if (i == 0) {
			paintTo(getBuffer());
		} else {
			int j = overlay.mode;
			if (j == 0) {
				// Overlay mode 0 yields a pixel node, and the background is written into its int
				// array: copied when the bitmap matches the node size, resampled otherwise.
				Bitmap localNode = ((RenderPipeline) overlay).createNode();
				int[] arrayOfInt = localNode.pixels;

				if (content == null) {
					if (backColor != 0xffffffff) {
						MathUtils.fill(arrayOfInt, 0, arrayOfInt.length, backColor);
					}
				} else {
					Bitmap bgBitmap = content.frame;
					int j1 = bgBitmap.width;
					int k1 = bgBitmap.height;
					if ((j1 == this.width) && (k1 == this.height)) {
						MathUtils.copy(arrayOfInt, 0, bgBitmap.pixels,
								bgBitmap.pixelOffset, arrayOfInt.length);
					} else {
						MathUtils.resample(arrayOfInt, 0, width, height,
								bgBitmap.pixels, bgBitmap.pixelOffset, j1, k1);
					}
				}
			} else if (j == 1) {
				paintTo(getBuffer());
			} else if (j == 2) {
				if (content == null) {
					int k = backColor;
					if (k != 0xffffffff) {
						GlUtil.clearArea(k);
					}
				} else {
					GlUtil.drawTexture(this,
							content.frame, 0, 0, width, height);
				}
			}
		}
	}

	private void paintTo(Bitmap bmp) {
		Graphics g = bmp.graphics;
		int j = getScreenX();
		int k = getScreenY();

		if (content == null) {
			if (backColor != 0xffffffff) {
				g.setColor(backColor);
				g.fillRect(j, k, width, height);
			}
		} else {
			Bitmap localBitmap = content.frame;
			if ((localBitmap.width == width) && (localBitmap.height == height))
				localBitmap.drawRegion(bmp, j, k, -1, -1, -1, -1);
			else
				localBitmap.drawScaledRegion(bmp, j, k, width, height, 0, 0,
						localBitmap.width, localBitmap.height);
		}
	}

	public final int getScreenX() {
		// A cached node paints into its own image, so its origin there is 0,0.
		return cached ? 0 : parent.originX + offsetX;
	}

	public final int getScreenY() {
		return cached ? 0 : parent.originY + offsetY;
	}

	public final Bitmap getBuffer() {
		if (cached) {
			if (cacheImage == null) {
				int i = width;
				int j = height;
				if (!Desktop.doubleBuffered) {
					// Without double buffering the cache is handed to GlUtil, and its sizes pass
					// through MathUtils.nextPowerOfTwo.
					i = MathUtils.nextPowerOfTwo(i);
					j = MathUtils.nextPowerOfTwo(j);
				}
				cacheImage = new Bitmap(i, j, false);
				cacheImage.transparentColor = transparentColor;
				cacheImage.alphaBlend = true;

				cacheMask = new Bitmap(i, j, true);
				cacheMask.transparentColor = transparentColor;
				cacheMask.alphaBlend = true;

				// With no bitmap and no color, the new cache is filled with transparentColor, so
				// the mask pass treats it as empty.
				if ((content == null) && (backColor == 0xFFFFFFFF)) {
					fillBackground();
				}
			}
			return cacheImage;
		}
		// Leaving cached mode drops any cache images, so switching back rebuilds them.
		releaseBuffers();
		return buffer;
	}

	private void releaseBuffers() {
		if (cacheImage != null) {
			cacheImage.dispose();
			cacheImage = null;
		}
		if (cacheMask != null) {
			cacheMask.dispose();
			cacheMask = null;
		}
	}

	private void fillBackground() {
		// getBuffer creates the cache when a full repaint comes before the first paint.
		Graphics g = getBuffer().graphics;
		g.setColor(transparentColor);
		g.fillRect(0, 0, width, height);
	}

	public final void repaint() {
		flush(false, 0.0F);
	}

	public final void repaintAll(boolean paramBoolean) {
		// The argument is ignored; a full repaint always passes cleared = true.
		flush(true, 0.0F);
	}

	public final void flush(boolean cleared, float elapsedTime) {
		if (!cached) {
			return;
		}
	
		if (cleared) {
			if ((content == null) && (backColor == -1)) {
				fillBackground();
			}
		}
	
		// 精灵如果不可见的话, 不进行内容渲染
		if (visible) {
			// The elapsed time is not passed on; the overlay is rendered with 0 here.
			draw(0.0f); // Redraw & Cache
			int j;
			int i;
			if (!Desktop.doubleBuffered) {
				// 更新渲染纹理
				GlUtil.invalidateTexture(cacheImage);
			} else {
				// j is the cache image's row width, used as the getRGB scan length and as the mask
				// row stride, which can exceed width.
				j = cacheImage.width;
				// 从图像读取像素到遮罩
				cacheImage.image.getRGB(cacheMask.pixels, cacheMask.pixelOffset,
						j, 0, 0, width, height);
				// 透明色像素置 0
				int[] arrayOfInt = cacheMask.pixels;
				i = cacheMask.pixelOffset;
				int k = 0;
				for (int m = height; k < m; k++) {
					int i1 = i;
					int i2 = 0;
					for (int i3 = width; i2 < i3; i2++) {
						// Only the RGB bits are compared, so pixel 0xFFFF00FF matches
						// transparentColor 0xFF00FF and becomes fully transparent 0.
						if ((arrayOfInt[i1] & 0xFFFFFF) == transparentColor) {
							arrayOfInt[i1] = 0;
						}
						i1++;
					}
					i += j;
				}
			}
		}
	}

	public final void blit() {
		if (!cached) {
			return;
		} else {
			int j = parent.originX + offsetX;
			int k = parent.originY + offsetY;
			if (!Desktop.doubleBuffered) {
				GlRenderer.egl.eglWaitNative(12379,
						Application.desktop.getGraphics());
				GlUtil.drawScaled(this);
				GlRenderer.egl.eglWaitGL();
			} else {
				cacheMask.drawRegion(buffer, j, k, 0, 0,
						width, height);
			}
		}
	}

	public final void addElement(String key, NamedResource object) {
		object.name.set(key);
		object.owner = this;
		children.add(object);
	}

	public final NamedResource getElement(String key) {
		return (NamedResource) children.getByName(key);
	}
	
	@Override
	public int hashCode() {
		return super.hashCode();
	}

	public boolean equals(Object obj) {
		// A String argument is compared with the lookup name; any other object equals only this
		// same instance, matching the identity hashCode.
		if (obj instanceof String) {
			if (lookup.compareTo((String) obj) == 0) return true;
			else return false;
		} else {
			if (this == obj) return true;
			else return false;
		}
	}

}
