/*
 * Wraps a fixed-point OpenGL ES context for the renderer: init stores the GL10 handle and builds a
 * shared unit quad and its texture coordinates, setViewport maps a Context's screen rectangle into
 * GL's bottom-up viewport, and the draw calls stretch that quad over a bitmap. Bitmaps are changed
 * on the CPU before upload: blendTextures rewrites their alpha, and uploadTextureData swaps
 * channels and sends the pixels once per bitmap, until invalidateTexture clears its uploaded flag.
 * All state is static, including the viewport rectangle and the reused conversion arrays, so every
 * call shares one context and each helper's returned array is overwritten by its next call.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

import com.dorrenix.minifc.miniawt.Desktop;

public final class GlUtil {

    /**
     * Reused output arrays: loadMatrix, colorToFixed and vectorToFixed overwrite these on each
     * call, so a returned array must be consumed before the next call of the same helper.
     */
    private static int[] matrixBuffer = new int[16];
    private static int[] colorBuffer = new int[4];
    private static int[] vectorBuffer = new int[4];
    /**
     * Last rectangle set by setViewport, in GL's bottom-up coordinates without the Desktop offset;
     * clearArea scissors to it and drawTextureScaled restores it after drawing.
     */
    private static int viewportX;
    private static int viewportY;
    private static int viewportWidth;
    private static int viewportHeight;
    /**
     * Null until init and again after release; drawElements, drawScaled and uploadTextureData
     * return early when it is null, while setViewport, clearArea, loadMatrix and drawTextureScaled
     * use it directly and need init first.
     */
    private static GL10 glContext;
    private static ByteBuffer vertexBuffer;
    private static ByteBuffer texCoordBuffer;

    public static void init(GL10 gl) {
        String extensions;

        glContext = gl;

        if ((extensions = glContext.glGetString(7939)) != null) {
            if (extensions.indexOf("OES_draw_texture") != -1) {
            }
        }

        int[] verts;
        int i;

        // Unit quad as a triangle strip, 16.16 fixed point, in the byte order GL reads
        if (vertexBuffer == null) {
            // Each of the four vertices is x, y, z with 65536 meaning 1.0, giving corners (0,0),
            // (1,0), (0,1), (1,1) at z = 1; 12 ints take 48 bytes.
            vertexBuffer = ByteBuffer.allocateDirect((verts = new int[] {
                0, 0, 65536, 65536, 0, 65536, 0, 65536, 65536, 65536, 65536, 65536
            }).length << 2).order(ByteOrder.nativeOrder());

            for (i = 0; i < 12; ++i) {
                vertexBuffer.putInt(verts[i]);
            }

            // Rewind so GL reads from the first byte rather than from the position left after the
            // puts.
            vertexBuffer.rewind();
        }

        if (texCoordBuffer == null) {
            // One (s, t) pair per vertex in the same corner order as the quad, so texture origin
            // lands on quad origin.
            texCoordBuffer = ByteBuffer.allocateDirect((verts = new int[] {
                0, 0, 65536, 0, 0, 65536, 65536, 65536
            }).length << 2).order(ByteOrder.nativeOrder());

            for (i = 0; i < 8; ++i) {
                texCoordBuffer.putInt(verts[i]);
            }

            texCoordBuffer.rewind();
        }
    }

    public static void release() {
        glContext = null;
    }

    public static void setViewport(Context context) {
        SceneCanvas canvas = (SceneCanvas) context.parent;

        viewportX = canvas.screenX + context.offsetX;

        // GL counts rows from the bottom of the screen
        viewportY = Desktop.scaledHeight - 1 - (context.parent.screenY + context.offsetY + context.height);
        // Worked through: with scaledHeight 320, parent screenY 20, offsetY 10 and height 100,
        // viewportY is 320 - 1 - 130 = 189, and the viewport covers GL rows 189 to 290.
        viewportWidth = context.width;
        viewportHeight = context.height + 2;

        // The stored fields leave out Desktop.offsetX and offsetY, which are added only when
        // handed to GL, here, in clearArea and in the restore in drawTextureScaled.
        glContext.glViewport(viewportX + Desktop.offsetX, viewportY + Desktop.offsetY, viewportWidth, viewportHeight);
    }

    public static void clearArea(int color) {
        GL10 gl = glContext;
        // glClear ignores the viewport, so scissoring limits the clear to it; disabling the
        // scissor afterwards keeps later draws unclipped.
        gl.glEnable(GL10.GL_SCISSOR_TEST);
        gl.glScissor(viewportX + Desktop.offsetX,
                viewportY + Desktop.offsetY,
                viewportWidth, viewportHeight);
        // Each 0..255 channel shifted left by 8 approximates 16.16, so 255 becomes 65280, just
        // under 1.0; alpha is cleared to 0.
        gl.glClearColorx((color >> 16 & 0xff) << 8,
                (color >> 8 & 0xff) << 8, (color & 0xff) << 8, 0);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        gl.glDisable(GL10.GL_SCISSOR_TEST);
    }

    public static void loadMatrix(Matrix4 m) {
        // Each float times 65536 gives 16.16 fixed point, so 0.5 becomes 32768; the cast saturates
        // for values beyond about 32768.
        int[] buf = matrixBuffer;

        // Column-major order, 16.16 fixed point
        buf[0] = (int)(m.m00 * 65536.0f);
        buf[1] = (int)(m.m10 * 65536.0f);
        buf[2] = (int)(m.m20 * 65536.0f);
        buf[3] = (int)(m.m30 * 65536.0f);
        buf[4] = (int)(m.m01 * 65536.0f);
        buf[5] = (int)(m.m11 * 65536.0f);
        buf[6] = (int)(m.m21 * 65536.0f);
        buf[7] = (int)(m.m31 * 65536.0f);
        buf[8] = (int)(m.m02 * 65536.0f);
        buf[9] = (int)(m.m12 * 65536.0f);
        buf[10] = (int)(m.m22 * 65536.0f);
        buf[11] = (int)(m.m32 * 65536.0f);
        buf[12] = (int)(m.m03 * 65536.0f);
        buf[13] = (int)(m.m13 * 65536.0f);
        buf[14] = (int)(m.m23 * 65536.0f);
        buf[15] = (int)(m.m33 * 65536.0f);
        glContext.glLoadMatrixx(buf, 0);
    }

    public static int[] colorToFixed(int color, int brightness) {
        int[] buf = colorBuffer;
        // x << 16 >> 8 equals x << 8 for 0..255, so 255 maps to 65280; brightness fills the alpha
        // slot the same way.
        buf[0] = ColorUtil.red(color) << 16 >> 8;
        buf[1] = ColorUtil.green(color) << 16 >> 8;
        buf[2] = ColorUtil.blue(color) << 16 >> 8;
        buf[3] = brightness << 16 >> 8;
        return buf;
    }

    public static int[] vectorToFixed(Vector3 vec, float intensity) {
        int[] buf = vectorBuffer;
        buf[0] = (int)(vec.x * 65536.0f);
        buf[1] = (int)(vec.y * 65536.0f);
        buf[2] = (int)(vec.z * 65536.0f);
        buf[3] = 0;
        return buf;
    }

    public static void drawElements(Group3D group) {
        if (glContext == null) return;
        // Materials are handled in list order; the bump map counts only when detailLevel is 5.
        ObjectList materials = group.materials;
        int i = 0;
        for (int size = materials.size; i < size; i++) {
            Material2 mat = (Material2) materials.get(i);
            Bitmap2 diffuse = mat.diffuseMap;
            Bitmap2 active = mat.activeMap;
            Bitmap2 bump = (mat.detailLevel == 5) ? mat.bumpMap : null;
            boolean hasTex = (diffuse != null) || (active != null) || (bump != null);
            if (hasTex) {
                // With a mask map, blending runs only while mapLoaded is false; if there is no
                // diffuse map, blendTextures takes its mask-only branch and the packed result is
                // uploaded as luminance-alpha.
                if (active != null) {
                    if (!mat.mapLoaded) {
                        final int tileV = mat.tileV;
                        final Bitmap2 active2 = active;
                        blendTextures(diffuse, active, tileV, -1);
                    }
                    if (diffuse == null) uploadTexture(active, GL10.GL_LUMINANCE_ALPHA);
                } else {
                    // Without a mask, tileV acts as the intensity that overwrites the diffuse
                    // alpha; when diffuse is also null the call returns at once.
                    blendTextures(diffuse, null, mat.tileV, -1);
                }
                if (diffuse != null) uploadTexture(diffuse, GL10.GL_RGBA);
                if (bump != null) {
                    blendTextures(bump, null, mat.tileV, -1);
                    uploadTexture(bump, GL10.GL_RGBA);
                }
            }
        }
    }

    public static void uploadTexture(final Bitmap2 bmp, final int format) {
        if (bmp == null) return;
        final Bitmap b = bmp.getBitmap();
        uploadTextureData(b, format, bmp.filter);
        // After upload, a lazy bitmap's CPU copy is released when it still holds pixels or an
        // image.
        if (bmp.lazy && (b.pixels != null || b.image != null)) {
            b.release(true);
        }
    }

    private static void uploadTextureData(final Bitmap bmp, final int format, final int filter) {
        if (glContext == null) {
            return;
        }
        int texId = bmp.textureId;

        // -1 marks a bitmap with no GL texture name yet; the generated name is stored so later
        // calls reuse it.
        if (texId == -1) {
            int[] genBuffer = new int[1];
            glContext.glGenTextures(1, genBuffer, 0);
            bmp.textureId = genBuffer[0];
            texId = genBuffer[0];
        }

        glContext.glBindTexture(GL10.GL_TEXTURE_2D, texId);

        // filter 0 or 2 -> GL_NEAREST, else -> GL_LINEAR
        int filterMode;

        if (filter == 0) {
            filterMode = GL10.GL_NEAREST;
        } else if (filter == 2) {
            filterMode = GL10.GL_NEAREST;
        } else {
            filterMode = GL10.GL_LINEAR;
        }

        // These two parameters are the magnification and minification filters; they are set on
        // every call, even after the pixels were uploaded.
        glContext.glTexParameterx(GL10.GL_TEXTURE_2D, 10240, filterMode);

        glContext.glTexParameterx(GL10.GL_TEXTURE_2D, 10241, filterMode);

        if (!bmp.uploaded) {
            int[] pixels = bmp.pixels;

            int fmt = format;

            if (format != GL10.GL_LUMINANCE_ALPHA) {
                fmt = GL10.GL_RGBA;
            }

            if (pixels != null) {
                int pixelCount = bmp.pixelCount;
                int offset = bmp.pixelOffset;
                // Four bytes per pixel, written little-endian so each int below reaches GL as R, G,
                // B, A.
                ByteBuffer buf = ByteBuffer.allocateDirect(pixelCount << 2).order(ByteOrder.LITTLE_ENDIAN);
                int i = 0;
                while (i < pixelCount) {
                    // Example: 0x80FF0000, half-transparent red in ARGB, becomes 0x800000FF, whose
                    // little-endian bytes FF 00 00 80 give red 255 and alpha 128.
                    int p = pixels[offset++];
                    int alpha = p >>> 24;
                    int blue = p & 0xFF;

                    // Swap the red and blue channels, keep alpha on top
                    buf.putInt(alpha << 24 | blue << 16 | (p >> 8 & 0xFF) << 8 | p >> 16 & 0xFF);
                    ++i;
                }
                buf.rewind();

                glContext.glTexImage2D(GL10.GL_TEXTURE_2D, 0, fmt, bmp.width, bmp.height, 0, fmt, GL10.GL_UNSIGNED_BYTE, buf);
            }
            // Set even when pixels is null, so nothing is sent again until invalidateTexture
            // clears the flag.
            bmp.uploaded = true;
        }
    }

    public static void invalidateTexture(final Bitmap bmp) {
        // The next uploadTextureData call then resends the pixels under the existing texture name,
        // and blendTextures and colour keying process the bitmap again.
        bmp.uploaded = false;
    }

    public static void applyAlpha(final Bitmap2 bmp2, final Bitmap2 bmp1, final int intensity) {
        // Goes to the single-texture branch of blendTextures, which overwrites bmp2's alpha with
        // 255 - intensity when intensity is non-zero.
        blendTextures(bmp2, null, intensity, -1);
    }

    // Writes alpha into the source texture from the mask's values or from the intensity,
    // or packs the mask alone into two 16-bit entries per int
    public static void blendTextures(final Bitmap2 src, final Bitmap2 bmp, final int intensity, final int flag) {
        Bitmap2 texA = null;
        if (bmp != null) texA = bmp;
        if (src != null) texA = src;

        if (texA == null) return;

        if (src != null && bmp != null) {
            Bitmap b1 = src.getBitmap();

            // already on the GPU, nothing to do
            if (b1.uploaded) {
                return;
            }
            Bitmap b2 = bmp.getBitmap();

            // Opaque textures, or any flag other than -1, are left unchanged.
            if (flag == -1 && !b1.opaque) {

                if (!b1.hasAlphaMask) {
                    // take the alpha from the mask texture
                    final int pixelCount = b1.pixelCount;
                    int strOffset = b1.pixelOffset;
                    int secIdx = b2.pixelOffset;
                    final int[] strCol = b1.pixels;
                    final int[] secPixels = b2.pixels;
                    // The mask's alpha is scaled by 255 - intensity: mask alpha 200 with intensity
                    // 55 gives 200 * 200 >> 8 = 156; the mask must hold at least pixelCount pixels
                    // from its own offset.
                    final int intensityInner = 255 - intensity;
                    int count = strOffset + pixelCount;

                    while (strOffset < count) {
                        int alphaScaled = ColorUtil.alpha(secPixels[secIdx++]) * intensityInner >> 8;
                        strCol[strOffset] = strCol[strOffset] & 16777215 | alphaScaled << 24;
                        ++strOffset;
                    }
                    return;
                }

                if (intensity != 0) {
                    // scale the texture's own alpha
                    int strTexCount = b1.pixelCount;
                    int strIdx = b1.pixelOffset;
                    int[] strAlphaPixels = b1.pixels;
                    int intensityComp = 255 - intensity;
                    int applyEnd = strIdx + strTexCount;
                    int applyAlpha = strIdx;

                    while (applyAlpha < applyEnd) {
                        int orig = strAlphaPixels[applyAlpha];
                        // The arithmetic shift makes alphas of 128 and up negative, so 256 is
                        // added back: 0xC0 gives -64, then 192, and with intensity 55 becomes 192
                        // * 200 >> 8 = 150.
                        int alpha = orig >> 24;

                        if (alpha < 0) {
                            alpha += 256;
                        }
                        strAlphaPixels[applyAlpha] = orig & 16777215 | alpha * intensityComp >> 8 << 24;
                        ++applyAlpha;
                    }
                }
            }
            return;
        }

        if (src != null && bmp == null) {
            Bitmap b1 = src.getBitmap();
            if (b1.uploaded) {
                return;
            }

            // replace the alpha with the intensity
            if (intensity != 0) {
                final int pixelCount = b1.pixelCount;
                int strOffset = b1.pixelOffset;
                final int[] strCol = b1.pixels;
                // Every pixel keeps its RGB and gets the same alpha, e.g. intensity 55 gives alpha
                // 200.
                final int intensityInner = 255 - intensity << 24;
                int count = strOffset + pixelCount;

                for (int i = strOffset; i < count; i++) {
                    strCol[i] = strCol[i] & 16777215 | intensityInner;
                }
            }
            return;
        }

        if (src == null && bmp != null) {
            Bitmap b1 = bmp.getBitmap();
            if (b1.uploaded) {
                return;
            }
            int strTexCount = b1.pixelCount;
            int strIdx = b1.pixelOffset;
            final int[] strAlphaPixels = b1.pixels;
            final int blendColor = 255 - intensity;
            // Only half of pixelCount ints are written; the write index moves one slot per step
            // and the read index two, so writes never overtake reads and the packing can run in
            // place.
            int applyEnd = strIdx + (strTexCount >> 1);
            int readIdx = strIdx;

            // two source pixels per written int
            while (strIdx < applyEnd) {
                // Each 16-bit half holds a scaled alpha in its upper byte: alphas 255 and 128 with
                // intensity 0 give 254 and 127, packed as 0xFE007F00.
                strAlphaPixels[strIdx] = ColorUtil.alpha(strAlphaPixels[readIdx++]) * blendColor >> 8 << 8 << 16 | ColorUtil.alpha(strAlphaPixels[readIdx++]) * blendColor >> 8 << 8;
                ++strIdx;
            }
        }
    }

    public static void drawScaled(Context tex) {
        if (glContext != null) {
            Bitmap bmp = tex.getBuffer();
            int tw = bmp.width;
            int th = bmp.height;
            int dw = tex.width;
            int dh = tex.height;
            // The factors shrink texture coordinates to the used part of the buffer: a 240-wide
            // context on a 256-wide buffer gives 0.9375; equal sizes pass exactly 1.0 so no
            // texture scaling is applied.
            drawTextureScaled(tex, bmp, 0, 0, dw, dh, dw == tw ? 1.0f : (float) dw / tw, dh == th ? 1.0f : (float) dh / th);
        }
    }

    public static void drawTexture(Context tex, Bitmap bmp, int x, int y, int destW, int destH) {
        drawTextureScaled(tex, bmp, x, y, destW, destH, 1.0f, 1.0f);
    }

    public static void drawTextureScaled(Context tex, Bitmap bmp, int x, int y, int destW, int destH, float u0, float v0) {
        GL10 gl = glContext;
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glDisable(GL10.GL_ALPHA_TEST);
        gl.glDisable(GL10.GL_CULL_FACE);
        gl.glDisable(GL10.GL_LIGHTING);
        gl.glDisable(GL10.GL_FOG);
        gl.glDisable(GL10.GL_BLEND);

        gl.glMatrixMode(GL10.GL_TEXTURE);
        gl.glLoadIdentity();

        if (u0 != 1.0f || v0 != 1.0f) {
            gl.glScalex((int)(u0 * 65536.0f), (int)(v0 * 65536.0f), 65536);
        }

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();

        // Translating, then scaling stretches the unit quad to destW by destH pixels at x, y.
        gl.glTranslatex(x << 16, y << 16, 0);
        gl.glScalex(destW << 16, destH << 16, 65536);

        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        // Pushed so the caller's projection comes back; bottom and top are swapped so y grows
        // downward from the context's top-left corner, as on screen.
        gl.glOrthox(0, tex.width << 16, tex.height << 16, 0, -65536, 65536);

        // Save current viewport, restore after
        int oldVX = viewportX;
        int oldVY = viewportY;
        int oldVW = viewportWidth;
        int oldVH = viewportHeight;
        setViewport(tex);

        gl.glEnable(GL10.GL_TEXTURE_2D);
        // -1 means no colour key; otherwise, before the first upload, key-coloured pixels become
        // fully transparent and all others fully opaque.
        int colKey = bmp.transparentColor;
        if (colKey != -1) {
            gl.glEnable(GL10.GL_ALPHA_TEST);

            if (!bmp.uploaded) {
                int[] px = bmp.pixels;
                if (px != null) {
                    // pixels of the key color get no alpha, all others full alpha
                    int i = bmp.pixelOffset;
                    int end = bmp.pixelCount;
                    while (end > 0) {
                        int p = px[i];
                        int rgb = p & 16777215;

                        // A matching pixel keeps only its RGB, so its alpha is 0; -16777216 is
                        // 0xFF000000.
                        px[i] = colKey == rgb ? rgb : p | -16777216;
                        --end;
                        ++i;
                    }
                }
            }

        } else if (bmp.hasAlphaMask) {
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        }
        // Filter 2 selects nearest sampling; pixels are sent only if the bitmap is not marked
        // uploaded.
        uploadTextureData(bmp, GL10.GL_RGBA, 2);

        // GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, GL_REPLACE
        gl.glTexEnvx(8960, 8704, 7681);

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertexBuffer);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, texCoordBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnable(GL10.GL_DEPTH_TEST);

        gl.glMatrixMode(GL10.GL_PROJECTION);

        gl.glPopMatrix();
        // Restore viewport
        viewportX = oldVX;
        viewportY = oldVY;
        viewportWidth = oldVW;
        viewportHeight = oldVH;
        // The saved rectangle goes back to GL with the Desktop offset added, as in setViewport;
        // the matrix mode is left at projection.
        gl.glViewport(oldVX + Desktop.offsetX, oldVY + Desktop.offsetY, oldVW, oldVH);
    }
}
