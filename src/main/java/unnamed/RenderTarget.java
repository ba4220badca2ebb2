/*
 * Rasterizes triangles and single-colour edge lines into an int pixel surface with a shared depth
 * buffer, then pushes the result to a target bitmap's graphics. Each frame starts with bind, which
 * clears depth and reads fog. For each triangle, setTriangleState copies the material data, and
 * setAppearance then derives the depth bias, fog flag and fast-path choice from it, so these calls
 * must run in that order. drawTriangle reads v0 to v2, works out per-pixel gradients and per-row
 * edge steps in 16.16 fixed point, and hands each half of the triangle to drawSpan. drawSpan walks
 * the rows through the shared span and edge fields, and render copies the finished pixels out.
 */
package unnamed;

public final class RenderTarget {

    /**
     * Offscreen surface sized to the scene when constructed; pixels aliases its array, so spans
     * drawn here land in it directly.
     */
    public Bitmap surface;
    /**
     * When false, the general span path still tests depth but leaves the buffer unchanged; the
     * fast path and drawEdge write depth regardless of it.
     */
    public boolean depthWrite;
    /**
     * Triangle corners read by drawTriangle, in any order, since it sorts them by posY itself.
     */
    Vertex v0;
    Vertex v1;
    Vertex v2;
    /**
     * Position dotted with the context's light direction and tangent in drawTriangle to pick one
     * palette entry for the whole triangle when highlights are on.
     */
    int posX;
    int posY;
    int posZ;
    /**
     * Drawable size, the smaller of the scene and the bound target in each axis; width is also the
     * row stride used to index pixels and the depth buffer.
     */
    private int width;
    private int height;
    private TerrainRenderer context;
    private Bitmap target;
    private FogSettings fog;
    private int fogColor;
    private int tintColor;
    private int fogStart;
    /**
     * Fog bounds in whole depth units, compared with depth >> 16 in drawSpan.
     */
    private int fogEnd;
    /**
     * 65536 divided by the fog range, so (fogEnd - d) * fogScale >> 8 maps the range onto 0 to
     * 256.
     */
    private int fogScale;
    /**
     * Selects the colour formula in drawSpan: 1 uses the colour as is, 2 blends with the
     * background, 3 shades from the palette, 4 adds a highlight, and any other value takes the
     * bump and tint branch.
     */
    private int blendMode;
    private int blendLevel;
    private int shadeAmount;
    private int baseAlpha;
    private int keyColor;
    private int tintAmount;
    /**
     * Index into the 64 by 64 tables colorTable and alphaTable, with the column in the low six
     * bits and the row above them.
     */
    private int paletteIndex;
    /**
     * Wrap masks and row shift for texel addressing; width - 1 only acts as a modulo when the map
     * sizes are powers of two.
     */
    private int texMaskU;
    private int texMaskV;
    private int texShiftU;
    private int texShiftV;
    /**
     * Start of the current frame within each texel array, added to every lookup.
     */
    private int texOffset;
    private int alphaOffset;
    private int mipOffset;
    private int solidShade;
    private int lightU;
    private int lightV;
    private int mipMask;
    private int mipShift;
    private int offsetU;
    private int offsetV;
    /**
     * Per-pixel increments along a row: stepU for depth, stepS and stepT for the palette
     * coordinates, and shadeStepU and shadeStepV for the texture coordinates.
     */
    private int stepS;
    private int stepT;
    private int stepU;
    private int depthOffset;
    /**
     * Values at the left end of the current row plus both edge x positions; drawTriangle seeds
     * them and drawSpan adds the matching edgeStep field after each row.
     */
    private int spanLeftX;
    private int spanLeftU;
    private int spanRightX;
    private int edgeStepLeftX;
    private int edgeStepRightX;
    private int edgeStepU;
    private int spanLeftS;
    private int spanLeftT;
    private int edgeStepS;
    private int edgeStepT;
    private int spanLeftShadeU;
    private int spanLeftShadeV;
    private int shadeStepU;
    private int shadeStepV;
    private int edgeStepShadeU;
    private int edgeStepShadeV;
    private Bitmap2 texture;
    private Bitmap2 lightmap;
    private int[] pixels;
    private int[] colorTable;
    private int[] alphaTable;
    private int[] depthBuffer;
    private int[] textureTexels;
    private int[] alphaTexels;
    private int[] mipTexels;
    private boolean textured;
    private boolean fastPath;
    private boolean hasSecondary;
    private boolean keyed;
    private boolean fogEnabled;
    private boolean lit;
    private boolean mirrored;
    private boolean hasAlphaMap;
    private boolean halfRes;

    /**
     * The depth buffer is the context's pixelBuffer, not allocated here, so it needs at least as
     * many entries as the scene has pixels for bind and drawSpan to index it.
     */
    public RenderTarget(TerrainRenderer context) {
        this.context = context;
        this.depthWrite = true;
        Context view = this.context.scene;
        this.surface = new Bitmap(view.width, view.height, true, new int[view.width * view.height]);
        this.pixels = this.surface.pixels;
        this.depthBuffer = this.context.pixelBuffer;
        ColorBuffer colorBuffer = this.context.colorBuffer;
        this.colorTable = colorBuffer.diffuseTable;
        this.alphaTable = colorBuffer.specularTable;
    }

    // Releases the pixels array.
    public final void release() {
        this.pixels = null;  // Clear the pixel array...
        this.depthBuffer = null;  // Clear the depth buffer...
    }

    /**
     * When halfRes is set, spans fill only even rows and even columns, so each even pixel is first
     * copied into the odd pixel to its right, and each odd row is copied from the row above.
     */
    final void render() {
        if (this.halfRes) {
            int mPixels[] = this.pixels;
            int mWidth = this.surface.width;
            int mHeight = this.surface.height;
            int idx = 0;
            for (int yIdx = 0; yIdx < mHeight; yIdx++) {
                if ((yIdx & 1) == 0) {
                    // dst walks the odd columns of an even row; with width 5, column 0 goes into 1
                    // and column 2 into 3, while column 4 stays as it is.
                    int dst = idx + 1;
                    for (int xIdx = 1; xIdx < mWidth; xIdx += 2) {
                        mPixels[dst] = mPixels[dst - 1];
                        dst++;
                        dst++;
                    }

                } else {
                    // An odd row is never the first row, so idx - mWidth is always the even row
                    // just completed.
                    System.arraycopy(this.pixels, idx - mWidth, pixels, idx, mWidth);
                }
                idx += mWidth;
            }
        }
        Context view = this.context.scene;
        // The scan length is this.width, the stride the spans used, while the drawn size is the
        // scene's.
        this.target.graphics.drawRGB(
                this.pixels, 0, this.width,
                view.getScreenX(),
                view.getScreenY(),
                view.width,
                view.height,
                false
        );
    }

    /**
     * Must run before each frame's triangles: every depth slot is set to Integer.MAX_VALUE, so the
     * first strict less-than test at any pixel passes.
     */
    final void bind(Bitmap bmp) {
        this.halfRes = false;

        RenderConfig config = this.context.scene;
        this.target = bmp;
        this.width = Math.min(config.width, target.width);
        this.height = Math.min(config.height, target.height);
        MathUtils.fill(this.depthBuffer, 0, this.depthBuffer.length, 0x7fffffff);
        this.fog = this.context.scene.fog;
        if (this.fog != null) {
            this.fogColor = this.fog.color;
            this.fogStart = this.fog.start;
            this.fogEnd = this.fog.end;
            // For example, start 100 and end 356 give fogScale 256. Without scene fog the old
            // values stay, but fogEnabled then becomes false.
            this.fogScale = 65536 / (this.fog.end - this.fog.start);
        }
    }

    /**
     * Reads blendMode, textured and hasSecondary from setTriangleState and fog from bind, so it
     * has to follow both for fastPath to describe the current triangle.
     */
    final void setAppearance(Object3D appearance) {
        // Depth bias in 16.16: a depth offset of 0.5 gives 32768, which is subtracted from every
        // vertex depth in drawTriangle.
        this.depthOffset = (int) (appearance.depthOffset * 65536F);
        this.fogEnabled = this.fog != null && appearance.fogEnabled;
        // The fast path is taken only for blend mode 1 with a map, no secondary mask and no fog;
        // drawSpan then copies texels straight to the screen.
        this.fastPath = this.blendMode == 1 && this.textured
                && !this.hasSecondary && !this.fogEnabled;
        // A fogColor of -1 selects the fog colour. tintColor is what pixels past fogEnd become.
        this.tintColor = appearance.fogColor == -1 ? this.fogColor : appearance.fogColor;
    }

    /**
     * Fields used only by blend modes above 1, and the bump map used only by mode 5, are refreshed
     * just when the mode needs them, so they otherwise keep earlier values.
     */
    final void setTriangleState(Material2 state) {
        this.blendMode = state.detailLevel;
        this.baseAlpha = state.color;
        this.texture = state.diffuseMap;
        this.lightmap = state.activeMap;
        this.keyed = state.mapLoaded;
        // A keyed material treats texels equal to keyColor as holes and does not use the second
        // map as a per-pixel mask.
        this.hasSecondary = this.lightmap != null && !this.keyed;
        // Only the low 24 bits are kept, so a texel with a nonzero top byte never equals the key
        // in drawSpan.
        this.keyColor = state.frame & 0xffffff;
        // With only a lightmap, pixelColor stays baseAlpha in drawSpan, and the computed texel
        // index only addresses the lightmap.
        this.textured = this.texture != null || this.lightmap != null;
        this.offsetU = state.shininess;
        this.offsetV = state.blend;
        this.mirrored = state.transparent;
        if (this.blendMode > 1) {
            this.lit = state.lit;
            this.blendLevel = state.tileV;
            this.shadeAmount = state.alpha;
            if (this.blendMode == 5) {
                this.tintAmount = state.tileU;
                if (state.bumpMap != null) {
                    Bitmap bitmap = state.bumpMap.getFrame();
                    this.mipTexels = bitmap.pixels;
                    this.mipOffset = bitmap.pixelOffset;
                    this.mipMask = Math.min(state.bumpMap.width, state.bumpMap.height) - 1;
                    // Rows are as long as the map is wide, whichever side the mask takes.
                    this.mipShift = MathUtils.nearestLog2(state.bumpMap.width);

                } else {
                    this.mipTexels = null;
                }
            }
        }
        // The lightmap sizes are written first, and the texture block below overwrites them, so
        // when both maps exist the texture's size addresses both arrays.
        if (this.lightmap != null) {
            this.texMaskU = this.lightmap.width - 1;
            this.texMaskV = this.lightmap.height - 1;
            this.texShiftU = this.lightmap.widthShift;
            this.texShiftV = this.lightmap.heightShift;
            Bitmap bitmap = this.lightmap.getFrame();
            this.alphaTexels = bitmap.pixels;
            this.alphaOffset = bitmap.pixelOffset;
            this.hasAlphaMap = bitmap.hasAlphaMask;

        } else {
            this.alphaTexels = null;
            this.hasAlphaMap = false;
        }
        if (this.texture != null) {
            this.texMaskU = this.texture.width - 1;
            this.texMaskV = this.texture.height - 1;
            this.texShiftU = this.texture.widthShift;
            this.texShiftV = this.texture.heightShift;
            Bitmap bitmap = this.texture.getFrame();
            this.textureTexels = bitmap.pixels;
            this.texOffset = bitmap.pixelOffset;

        } else {
            this.textureTexels = null;
        }
    }

    // Draws a triangle on the screen
    final void drawTriangle() {
        Vertex vA = this.v0;
        Vertex vB = this.v1;
        Vertex vC = this.v2;
        Material2 material = this.context.renderState;
        // Instead of filling, the set flag bits draw the edges B to C (bit 1), C to A (bit 2) and
        // A to B (bit 4), and the method then returns.
        if (material.twoSided) {
            int mFlags;
            if (((mFlags = material.flags) & 1) != 0) {
                this.drawEdge(vB, vC, this.baseAlpha);
            }
            if ((mFlags & 2) != 0) {
                this.drawEdge(vC, vA, this.baseAlpha);
            }
            if ((mFlags & 4) != 0) {
                this.drawEdge(vA, vB, this.baseAlpha);
            }
            return;
        }

        // Sorts the vertices by their Y position
        Vertex temp;
        if (vA.posY > vB.posY) {
            temp = vA;
            vA = vB;
            vB = temp;
        }
        if (vB.posY > vC.posY) {
            temp = vB;
            vB = vC;
            vC = temp;
        }
        if (vA.posY > vB.posY) {
            temp = vA;
            vA = vB;
            vB = temp;
        }
        // After the sort, vA is the top vertex and vC the bottom one, so these tests reject
        // triangles wholly below or above the screen, or with no rows.
        if (vA.posY >= this.height || vC.posY < 0) {
            return;
        }
        if (vA.posY == vC.posY) {
            return;
        }

        // Calculates the vertex positions
        int vAX = vA.posX << 16;
        int vBX = vB.posX << 16;
        int vCX = vC.posX << 16;
        int vAY = vA.posY;
        int vBY = vB.posY;
        int vCY = vC.posY;
        int depthOffset = this.depthOffset;
        // Subtracting the bias makes each vertex nearer, so the triangle can win strict depth
        // tests against surfaces at the same depth.
        int vAD = vA.vz - depthOffset;
        int vBD = vB.vz - depthOffset;
        int vCD = vC.vz - depthOffset;
        // X on the long edge A to C at B's row, shifted by 8 so the product fits in an int; A at x
        // 0, C at x 100, and B halfway down give 50 << 16.
        int vABX = vAX + ((vCX - vAX >> 8) * (vBY - vAY) / (vCY - vAY) << 8);

        // Calculates the palette lookup coordinates
        int vAU = vA.lightU << 16;
        int vAV = vA.lightV << 16;
        int vBU = vB.lightU << 16;
        int vBV = vB.lightV << 16;
        int vCU = vC.lightU << 16;
        int vCV = vC.lightV << 16;

        // Texture shifts and offsets
        int outW = this.texShiftU;
        int outH = this.texShiftV;
        int uOff = this.offsetU;
        int vOff = this.offsetV;

        // Calculates the texture coordinates
        int vAS = vA.u;
        int vAT = vA.v;
        int vBS = vB.u;
        int vBT = vB.v;
        int vCS = vC.u;
        int vCT = vC.v;

        // Flips the horizontal texture coordinate if the material is mirrored
        if (this.mirrored) {
            // u is 16.16 with 65536 as one whole texture, so mirroring maps 0.25 to 0.75.
            vAS = 65536 - vAS;
            vBS = 65536 - vBS;
            vCS = 65536 - vCS;
        }

        // Applies the texture offset and scale
        vAS = vAS + uOff << outW;
        // The sum is shifted as a whole, since + binds tighter than <<; a shift of log2 size makes
        // >> 16 a texel, so u 32768 with shift 6 gives column 32 of 64.
        vAT = vAT + vOff << outH;
        vBS = vBS + uOff << outW;
        vBT = vBT + vOff << outH;
        vCS = vCS + uOff << outW;
        vCT = vCT + vOff << outH;
        // Signed span at B's row; zero means the widest row has no width, and the triangle is
        // skipped.
        int width = vABX - vBX >> 16;
        if (width == 0) {
            return;
        }
        // 8-bit fraction of the way down A to C at B's row, so 50 of 100 rows gives 128; every
        // attribute on the long edge at that row is found with it.
        int vABFactor = ((vBY - vAY) << 8) / (vCY - vAY);
        int vABD = vAD + ((vCD - vAD >> 8) * vABFactor);
        int vABU = vAU + ((vCU - vAU >> 8) * vABFactor);
        int vABV = vAV + ((vCV - vAV >> 8) * vABFactor);
        int vABS = vAS + ((vCS - vAS >> 8) * vABFactor);
        int vABT = vAT + ((vCT - vAT >> 8) * vABFactor);

        // Calculates the step coordinates
        int invWidth = 65536 / width;
        // Gradients divide by the signed width, so they hold whichever side the long edge is on;
        // width 4 gives invWidth 16384, and a depth gap of 4 << 16 then steps 65536 per pixel.
        this.stepU = ((vABD - vBD >> 8) * invWidth) >> 8;
        this.stepS = ((vABU - vBU >> 8) * invWidth) >> 8;
        this.stepT = ((vABV - vBV >> 8) * invWidth) >> 8;
        this.shadeStepU = ((vABS - vBS >> 8) * invWidth) >> 8;
        this.shadeStepV = ((vABT - vBT >> 8) * invWidth) >> 8;
        // After the swap the B-side values are always the left end of the row, which drawSpan
        // needs since it walks rightwards from spanLeftX.
        if (width < 0) {
            int temp2 = vBX;
            vBX = vABX;
            vABX = temp2;
            int temp3 = vBD;
            vBD = vABD;
            vABD = temp3;
            int temp4 = vBU;
            vBU = vABU;
            vABU = temp4;
            int temp5 = vBV;
            vBV = vABV;
            vABV = temp5;
            int temp6 = vBS;
            vBS = vABS;
            vABS = temp6;
            int temp7 = vBT;
            vBT = vABT;
            vABT = temp7;
        }
        // Picks one palette entry for the whole triangle from its position against two light axes;
        // with both dot products zero this gives column 32 and row 32, index 2080.
        if (this.context.hasHighlight) {
            int scaledX = this.posX >> 5;
            int scaledY = this.posY >> 5;
            int scaledZ = this.posZ >> 5;
            int normX = (this.context.lightDirX * scaledX
                    + this.context.lightDirY * scaledY
                    + this.context.lightDirZ * scaledZ) >> 6;
            int normY = (this.context.lightTanX * scaledX
                    + this.context.lightTanY * scaledY
                    + this.context.lightTanZ * scaledZ) >> 6;
            this.paletteIndex = (normX * 31 >> 16) + 32 + ((normY * 31 >> 16) + 32 << 6);
            // 4095 is the last entry of the 64 by 64 table.
            if (this.paletteIndex > 4095) {
                this.paletteIndex = 4095;
            } else if (this.paletteIndex < 0) {
                this.paletteIndex = 0;
            }
            this.solidShade = ColorUtil.multiplyColors(this.baseAlpha,
                    this.colorTable[this.paletteIndex]);
            // Raw dot products kept for the lit bump-map lookup in drawSpan's mode-5 branch.
            if (this.mipTexels != null && this.blendMode == 5) {
                this.lightU = normX;
                this.lightV = normY;
            }
        }
        // The top half runs only if B is not above the screen. When A and B share a row, the edge
        // steps keep old values, but drawSpan then gets an empty range.
        if (vBY >= 0) {
            int yA = vBY - vAY;
            if (yA != 0) {
                int yAFactor = 65536 / yA;
                // The x steps split their shifts (>> 10, >> 2, then >> 4) so dx/dy stays 16.16
                // without int overflow; 10 pixels over 20 rows gives about 32760, roughly half a
                // pixel per row.
                this.edgeStepLeftX = ((vBX - vAX >> 10) * (yAFactor >> 2) >> 4);
                this.edgeStepRightX = ((vABX - vAX >> 10) * (yAFactor >> 2) >> 4);
                this.edgeStepU = ((vBD - vAD >> 8) * yAFactor >> 8);
                this.edgeStepShadeU = ((vBS - vAS >> 8) * yAFactor >> 8);
                this.edgeStepShadeV = ((vBT - vAT >> 8) * yAFactor >> 8);
                this.edgeStepS = ((vBU - vAU >> 8) * yAFactor >> 8);
                this.edgeStepT = ((vBV - vAV >> 8) * yAFactor >> 8);
            }
            // Both edges start at A: the left one heads to B and the right one to the long-edge
            // point at B's row.
            this.spanLeftX = vAX;
            this.spanRightX = vAX;
            this.spanLeftU = vAD;
            this.spanLeftS = vAU;
            this.spanLeftT = vAV;
            this.spanLeftShadeU = vAS;
            this.spanLeftShadeV = vAT;
            // Clipping at the top advances every edge value by -vAY rows, so drawing starts at row
            // 0 with the values that row would have had.
            if (vAY < 0) {
                this.spanLeftX -= vAY * this.edgeStepLeftX;
                this.spanRightX -= vAY * this.edgeStepRightX;
                this.spanLeftU -= vAY * this.edgeStepU;
                this.spanLeftS -= vAY * this.edgeStepS;
                this.spanLeftT -= vAY * this.edgeStepT;
                this.spanLeftShadeU -= vAY * this.edgeStepShadeU;
                this.spanLeftShadeV -= vAY * this.edgeStepShadeV;
                vAY = 0;
            }
            if (vBY < this.height) {
                this.drawSpan(vAY, vBY);
            } else {
                this.drawSpan(vAY, this.height);
            }
        }
        // The bottom half runs from B to C on the left and from the long-edge point to C on the
        // right, starting again from B's exact values rather than the ones accumulated down the
        // upper edge.
        if (vBY < this.height) {
            int pYC = vCY - vBY;
            if (pYC != 0) {
                int invPYC = 65536 / pYC;
                this.edgeStepLeftX = ((vCX - vBX >> 10) * (invPYC >> 2) >> 4);
                this.edgeStepRightX = ((vCX - vABX >> 10) * (invPYC >> 2) >> 4);
                this.edgeStepU = ((vCD - vBD >> 8) * invPYC >> 8);
                this.edgeStepShadeU = ((vCS - vBS >> 8) * invPYC >> 8);
                this.edgeStepShadeV = ((vCT - vBT >> 8) * invPYC >> 8);
                this.edgeStepS = ((vCU - vBU >> 8) * invPYC >> 8);
                this.edgeStepT = ((vCV - vBV >> 8) * invPYC >> 8);
            }
            this.spanLeftX = vBX;
            this.spanRightX = vABX;
            this.spanLeftU = vBD;
            this.spanLeftS = vBU;
            this.spanLeftT = vBV;
            this.spanLeftShadeU = vBS;
            this.spanLeftShadeV = vBT;
            if (vBY < 0) {
                this.spanLeftX -= vBY * this.edgeStepLeftX;
                this.spanRightX -= vBY * this.edgeStepRightX;
                this.spanLeftU -= vBY * this.edgeStepU;
                this.spanLeftS -= vBY * this.edgeStepS;
                this.spanLeftT -= vBY * this.edgeStepT;
                this.spanLeftShadeU -= vBY * this.edgeStepShadeU;
                this.spanLeftShadeV -= vBY * this.edgeStepShadeV;
                vBY = 0;
            }
            if (vCY < this.height) {
                this.drawSpan(vBY, vCY);
            } else {
                this.drawSpan(vBY, this.height);
            }
        }
    }

    /*
      Fills the rows from y1 (inclusive) to y2 (exclusive) of the current
      triangle, advancing the edge values after every row.
     */
    private void drawSpan(int y1, int y2) {
        int aPixels[] = this.pixels;
        int aColorMap[] = this.colorTable;
        int aAlphaMap[] = this.alphaTable;
        int aDepthBuffer[] = this.depthBuffer;
        int aTexture[] = this.textureTexels;
        int aLightmap[] = this.alphaTexels;
        int aBumpMap[] = this.mipTexels;
        boolean aBumpMapTransparency = this.hasAlphaMap;
        int aTextureOffset = this.texOffset;
        int aLightmapOffset = this.alphaOffset;
        int aBumpMapOffset = this.mipOffset;
        boolean aShading = this.lit;
        boolean hFog = this.fogEnabled;
        boolean hTexturing = this.hasSecondary;
        int aPaletteColor = this.baseAlpha;
        boolean hResolution = this.keyed;
        int hResolutionLevel = this.keyColor;
        int aSurfaceType = this.tintAmount;
        int bBumpMapType = this.texMaskU;
        int bScrambleLevel = this.texMaskV;
        int bPixelDepth = this.texShiftU;
        Bitmap2 mRotation = this.texture;

        // Offset of the current row's start in both pixels and the depth buffer.
        int bPixelIndex = y1 * this.width;
        for (int n = y1; n < y2; n++) {
            // Half-resolution mode - Skips every other row.
            if (this.halfRes && (n & 1) != 0) {
                // Skipped rows still advance every edge value, so the rows after them stay aligned
                // with the triangle.
                bPixelIndex += this.width;
                this.spanLeftX += this.edgeStepLeftX;
                this.spanRightX += this.edgeStepRightX;
                this.spanLeftU += this.edgeStepU;
                this.spanLeftS += this.edgeStepS;
                this.spanLeftT += this.edgeStepT;
                this.spanLeftShadeU += this.edgeStepShadeU;
                this.spanLeftShadeV += this.edgeStepShadeV;
                continue;
            }
            // Exclusive right end with a quarter-pixel bias, capped at width; 10.8 pixels becomes
            // 11, so columns up to 10 are drawn.
            int ix = this.spanRightX + 16384 >> 16;
            if (ix >= this.width) {
                ix = this.width;
            }
            int xStart = this.spanLeftX >> 16;
            // Rows that are empty or lie wholly left of the screen draw nothing, but their edge
            // values still advance below.
            if (ix > xStart && ix > 0) {
                int depth;
                int shadeS;
                int shadeT;
                int texU;
                int texV;
                if (xStart >= 0) {
                    depth = this.spanLeftU;
                    shadeS = this.spanLeftS;
                    shadeT = this.spanLeftT;
                    texU = this.spanLeftShadeU;
                    texV = this.spanLeftShadeV;
                } else {
                    // For a negative xStart, subtracting xStart * step moves each value on by
                    // -xStart pixels; xStart -3 moves depth on by 3 * stepU before clamping to
                    // column 0.
                    depth = this.spanLeftU - xStart * this.stepU;
                    shadeS = this.spanLeftS - xStart * this.stepS;
                    shadeT = this.spanLeftT - xStart * this.stepT;
                    texU = this.spanLeftShadeU - xStart * this.shadeStepU;
                    texV = this.spanLeftShadeV - xStart * this.shadeStepV;
                    xStart = 0;
                }
                int pixelIndex = bPixelIndex + xStart;

                // Unblended, unfogged texture copy
                if (this.fastPath) {
                    for (int x = xStart; x != ix; x++) {
                        // Half-resolution mode - Skips half of the pixels.
                        if (this.halfRes && (x & 1) != 0) {
                            pixelIndex++;
                            depth += this.stepU;
                            texU += this.shadeStepU;
                            texV += this.shadeStepV;
                            continue;
                        }
                        // The column wraps through the width mask, and the wrapped row is shifted
                        // by the width's log2; column 5 of row 2 in a 64-wide map is entry 133.
                        int texel = aTexture[aTextureOffset +
                                ((texU >> 16 & bBumpMapType) +
                                ((texV >> 16 & bScrambleLevel) << bPixelDepth))];
                        // Strict less-than depth test, with key-coloured texels skipped; depth is
                        // written here whatever depthWrite says.
                        if (depth < aDepthBuffer[pixelIndex] && (!hResolution || texel != hResolutionLevel)) {
                            aPixels[pixelIndex] = texel;
                            aDepthBuffer[pixelIndex] = depth;
                        }
                        pixelIndex++;
                        depth += this.stepU;
                        texU += this.shadeStepU;
                        texV += this.shadeStepV;
                    }
                } else {
                    int pixel = 0;
                    // pixelColor is replaced by a texel only when a texture exists; otherwise the
                    // material's baseAlpha is the source colour.
                    int pixelColor = aPaletteColor;
                    for (int x = xStart; x != ix; x++) {
                        // Half-resolution mode - Skips half of the pixels.
                        if (this.halfRes && (x & 1) != 0) {
                            pixelIndex++;
                            depth += this.stepU;
                            if (this.textured) {
                                texU += this.shadeStepU;
                                texV += this.shadeStepV;
                            }
                            shadeS += this.stepS;
                            shadeT += this.stepT;
                            continue;
                        }
                        if (this.textured) {
                            pixel = (texU >> 16 & bBumpMapType) +
                                    ((texV >> 16 & bScrambleLevel) << bPixelDepth);
                            if (mRotation != null) {
                                pixelColor = aTexture[aTextureOffset + pixel];
                            }
                        }
                        if (depth < aDepthBuffer[pixelIndex] && (!hResolution || pixelColor != hResolutionLevel)) {
                            int background = aPixels[pixelIndex];
                            int color;
                            if (this.blendMode == 1) {
                                color = pixelColor;
                            } else if (this.blendMode == 2) {
                                color = pixelColor;
                                if (this.blendLevel != 0) {
                                    color = ColorUtil.lerpColor(background, color, this.blendLevel);
                                }
                            } else if (this.blendMode == 3) {
                                if (!aShading) {
                                    // lightU and lightV were shifted left 16, so >> 18 keeps a
                                    // quarter, masked to 64 cells; 100 and 40 give 25 + 10 * 64 =
                                    // 665. When lit, the per-triangle index stays.
                                    this.paletteIndex = (shadeS >> 18 & 63) +
                                            (shadeT >> 18 & 63) * 64;
                                }
                                if (mRotation != null) {
                                    color = ColorUtil.multiplyColors(aColorMap[this.paletteIndex], pixelColor);
                                } else {
                                    color = aShading ? this.solidShade : ColorUtil.multiplyColors(aPaletteColor, aColorMap[this.paletteIndex]);
                                }
                            } else if (this.blendMode == 4) {
                                int shaded;
                                if (aShading) {
                                    shaded = this.solidShade;
                                } else {
                                    this.paletteIndex = (shadeS >> 18 & 63) +
                                            (shadeT >> 18 & 63) * 64;
                                    shaded = ColorUtil.multiplyColors(aPaletteColor,
                                            aColorMap[this.paletteIndex]);
                                }
                                // With a texture, the texel times the palette entry replaces the
                                // shade worked out above.
                                if (mRotation != null) {
                                    shaded = ColorUtil.multiplyColors(aColorMap[this.paletteIndex], pixelColor);
                                }
                                if (this.blendLevel != 0) {
                                    shaded = ColorUtil.lerpColor(background, shaded, this.blendLevel);
                                }
                                // Highlight from alphaTable at the same palette entry, scaled by
                                // shadeAmount and added with saturation.
                                int highlight = ColorUtil.scale(aAlphaMap[this.paletteIndex], this.shadeAmount);
                                color = ColorUtil.addSaturated(shaded, highlight);
                            } else {
                                int shaded = 0;
                                // With a bump map, the diffuse shade starts at zero, and the bump
                                // texel below replaces the table highlight.
                                if (aBumpMap != null) {
                                    shaded = 0;
                                } else {
                                    if (aShading) {
                                        shaded = this.solidShade;
                                    } else {
                                        this.paletteIndex = (shadeS >> 18 & 63) +
                                                (shadeT >> 18 & 63) * 64;
                                        shaded = ColorUtil.multiplyColors(aPaletteColor, aColorMap[this.paletteIndex]);
                                    }
                                    if (mRotation != null) {
                                        shaded = ColorUtil.multiplyColors(aColorMap[this.paletteIndex], pixelColor);
                                    }
                                }
                                // A nonzero tintAmount is added to the shade with saturation
                                // before any background blend.
                                if (aSurfaceType != 0) {
                                    shaded = ColorUtil.addSaturated(shaded, aSurfaceType);
                                }
                                if (this.blendLevel != 0) {
                                    shaded = ColorUtil.lerpColor(background, shaded, this.blendLevel);
                                }
                                int highlight = ColorUtil.scale(aAlphaMap[this.paletteIndex], this.shadeAmount);
                                if (aBumpMap != null) {
                                    // Lit triangles index the bump map by the per-triangle dot
                                    // products, others by the row's palette coordinates >> 16;
                                    // both are wrapped by mipMask, and the row is shifted by
                                    // mipShift.
                                    highlight = aBumpMap[aBumpMapOffset + (aShading
                                            ? (this.lightU & this.mipMask) + ((this.lightV & this.mipMask) << this.mipShift)
                                            : (shadeS >> 16 & this.mipMask) + ((shadeT >> 16 & this.mipMask) << this.mipShift))];
                                }
                                color = ColorUtil.addSaturated(shaded, highlight);
                            }
                            // A second map that is present, on a material without a key, masks the
                            // colour against what is already on screen.
                            if (hTexturing) {
                                if (aBumpMapTransparency) {
                                    // The >> 24 shift keeps the sign, so a top byte of 0x80 gives
                                    // -128, which +256 turns into 128; a value of 255 leaves the
                                    // colour unblended.
                                    int alpha = pixelColor >> 24;
                                    if (alpha != 255) {
                                        if (alpha < 0) {
                                            alpha += 256;
                                        }
                                        color = ColorUtil.lerpColor(color, background, alpha);
                                    }
                                } else {
                                    // Read at the same texel index as the texture; only pure
                                    // 0xffffff skips the blend, and any other value blends by its
                                    // luma.
                                    int mask = aLightmap[aLightmapOffset + pixel];
                                    if (mask != 0xffffff) {
                                        int maskLevel = ColorUtil.getLuma(mask);
                                        color = ColorUtil.lerpColor(color, background, maskLevel);
                                    }
                                }
                            }
                            if (hFog) {
                                // Fog works on whole depth units; with start 100, end 356 and
                                // scale 256, depth 228 gives (128 * 256) >> 8 = 128, and past
                                // fogEnd the pixel becomes tintColor.
                                int fogDepth = depth >> 16;
                                if (fogDepth > this.fogStart) {
                                    if (fogDepth > this.fogEnd) {
                                        color = this.tintColor;
                                    } else {
                                        int fogDistance = this.fogEnd - fogDepth;
                                        int fogLevel = fogDistance * this.fogScale >> 8;
                                        color = ColorUtil.lerpColor(color, this.tintColor, fogLevel);
                                    }
                                }
                            }
                            aPixels[pixelIndex] = color;
                            if (this.depthWrite) {
                                aDepthBuffer[pixelIndex] = depth;
                            }
                        }
                        pixelIndex++;
                        depth += this.stepU;
                        // Texture coordinates advance only when a map exists, since nothing reads
                        // them otherwise.
                        if (this.textured) {
                            texU += this.shadeStepU;
                            texV += this.shadeStepV;
                        }
                        shadeS += this.stepS;
                        shadeT += this.stepT;
                    }
                }
            }
            // Moves to the next row and advances both edges and every left-end value by one row's
            // step.
            bPixelIndex += this.width;
            this.spanLeftX += this.edgeStepLeftX;
            this.spanRightX += this.edgeStepRightX;
            this.spanLeftU += this.edgeStepU;
            this.spanLeftS += this.edgeStepS;
            this.spanLeftT += this.edgeStepT;
            this.spanLeftShadeU += this.edgeStepShadeU;
            this.spanLeftShadeV += this.edgeStepShadeV;
        }
    }

    /**
     * Draws a depth-tested line between two vertices in a single color.
     */
    private void drawEdge(Vertex v1, Vertex v2, int color) {
        // If both endpoints share a clip bit, they lie outside the same side, so the line cannot
        // cross the screen.
        if ((v1.clip & v2.clip) != 0) {
            return;
        }
        int dx = Math.abs(v1.posX - v2.posX);
        int dy = Math.abs(v1.posY - v2.posY);
        int pixels[] = this.pixels;
        int depth[] = this.depthBuffer;
        int z;
        int step;
        int pos;
        // Steps one pixel at a time along the longer axis, carrying the other axis in 16.16; from
        // (0,0) to (4,2), step 32768 gives y 0, 0, 1, 1, 2.
        if (dx > dy) {
            if (v1.posX > v2.posX) {
                Vertex temp = v1;
                v1 = v2;
                v2 = temp;
            }
            z = v1.vz;
            if (dx > 0) {
                // Reuses the stepU field, which drawTriangle recomputes before each fill. Depth
                // here is raw vz without the appearance bias.
                this.stepU = (v2.vz - z) / dx;
                step = (v2.posY - v1.posY << 16) / dx;
            } else {
                step = 0;
            }
            pos = v1.posY << 16;
            int start = v1.posX;
            int end = v2.posX;
            // Both endpoints are drawn, and each pixel is bounds-checked; a pixel that passes the
            // depth test always writes depth, whatever depthWrite says.
            for (int x = start; x <= end; x++) {
                int y = pos >> 16;
                if (x >= 0 && x < this.width && y >= 0 && y < this.height) {
                    int pixelIndex = y * this.width + x;
                    if (z < depth[pixelIndex]) {
                        pixels[pixelIndex] = color;
                        depth[pixelIndex] = z;
                    }
                }
                z += this.stepU;
                pos += step;
            }

        } else {
            // This branch also takes the single-point case where dx and dy are both 0: step stays
            // 0 and exactly one pixel is drawn.
            if (v1.posY > v2.posY) {
                Vertex temp = v1;
                v1 = v2;
                v2 = temp;
            }
            z = v1.vz;
            if (dy > 0) {
                this.stepU = (v2.vz - z) / dy;
                step = (v2.posX - v1.posX << 16) / dy;
            } else {
                step = 0;
            }
            pos = v1.posX << 16;
            int start = v1.posY;
            int end = v2.posY;
            for (int y = start; y <= end; y++) {
                int x;
                if ((x = pos >> 16) >= 0 && x < this.width && y >= 0 && y < this.height) {
                    int pixelIndex = y * this.width + x;
                    if (z < depth[pixelIndex]) {
                        pixels[pixelIndex] = color;
                        depth[pixelIndex] = z;
                    }
                }
                z += this.stepU;
                pos += step;
            }
        }
    }
}
