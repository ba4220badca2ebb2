/*
 * Draws a scene of object groups with a fixed-point software pipeline. render(float) walks the
 * visible groups, culls groups or objects by bounds, picks a level-of-detail list by distance,
 * gives each object a depth sort key and queues it. After quickSort, renderEntry draws each queued
 * object: projectVertex moves every vertex into 16.16 view space and screen space, faces whose
 * vertices share an outside clip bit or face away are dropped, and faces crossing the near
 * distance are cut by clipEdge. Remaining triangles go to the RenderTarget directly or through
 * subdivide. Matrices, light axes and scratch vertices are fields set per entry and read by the
 * helper methods, so one object is drawn at a time.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

public final class TerrainRenderer extends RenderPipeline {
  ColorBuffer colorBuffer;
  /**
   * Light axes in fixed point (matrix entry times 2048), set by renderEntry for each object and
   * read by shadeVertex.
   */
  int lightDirX;
  int lightDirY;
  int lightDirZ;
  int lightTanX;
  int lightTanY;
  int lightTanZ;
  int[] pixelBuffer;
  private int maxSubdivDepth;
  /**
   * One midpoint vertex per subdivision level, indexed by depth, so a deeper call never overwrites
   * the midpoints its parent still needs.
   */
  private Vertex[] midVertsA;
  private Vertex[] midVertsB;
  private Vertex[] midVertsC;
  private int viewWidth;
  private int viewHeight;
  private int focalLength;
  private int centerX;
  private int centerY;
  /**
   * Node that decides whether a triangle is split further; when null, triangles are drawn without
   * subdivision.
   */
  private SceneObject splitState;
  /**
   * True for unlit materials above detail level 2; it turns on normal interpolation and
   * shadeVertex for clipped and split vertices.
   */
  private boolean perVertexShading;
  boolean hasHighlight;
  private RenderTarget rasterizer;
  /**
   * Model-view matrix of the current object in fixed point: rotation terms times 8192,
   * translations (viewM3, viewM7, viewM11) times 65536.
   */
  private int viewM0;
  private int viewM1;
  private int viewM2;
  private int viewM3;
  private int viewM4;
  private int viewM5;
  private int viewM6;
  private int viewM7;
  private int viewM8;
  private int viewM9;
  private int viewM10;
  private int viewM11;
  /**
   * Output vertices of near-plane clipping, reused for every face.
   */
  private Vertex tmpVertexA;
  private Vertex tmpVertexB;
  private Vector3 scratchVec0;
  private Vector3 scratchVec1;
  private Matrix4 lightTransform;
  private Matrix4 viewTransform;
  /**
   * Stays true until renderEntry meets the first entry that fails its textured test, which then
   * turns depth writing off.
   */
  private boolean firstPassPending;
  /**
   * Counts the extra triangles made by clipping and subdivision; reset at the start of each frame.
   */
  private int triangleCount;
  /** flips on every frame that advances time, for the texture animation of the groups */
  private boolean frameParity;

  /**
   * The light tables are built once, from the lights present at construction; render(float) does
   * not rebuild them.
   */
  public TerrainRenderer(RenderConfig config) {
    super(0, config);
    tmpVertexA = new Vertex();
    tmpVertexB = new Vertex();
    scratchVec0 = new Vector3();
    scratchVec1 = new Vector3();
    lightTransform = new Matrix4();
    viewTransform = new Matrix4();
    pixelBuffer = new int[config.width * config.height];
    colorBuffer = new ColorBuffer();
    buildLightTables(colorBuffer, this.scene.lights, this.scene.ambientColor);
    Application.gc();
    rasterizer = new RenderTarget(this);
    // Eight midpoints per edge match the depth cap of eight in subdivide.
    midVertsA = new Vertex[8];
    midVertsB = new Vertex[8];
    midVertsC = new Vertex[8];

    for (int i = 0; i < 8; i++) {
      midVertsA[i] = new Vertex();
      midVertsB[i] = new Vertex();
      midVertsC[i] = new Vertex();
    }
  }

  /* Fills the diffuse and specular lookup tables for a 64x64 grid of surface normals. */
  private static void buildLightTables(ColorBuffer buffer, ObjectList lights, int ambientColor) {
    // One scratch normal is reused for every grid cell and light.
    Vector3 normal = new Vector3();
    int ambientR = ColorUtil.red(ambientColor);
    int ambientG = ColorUtil.green(ambientColor);
    int ambientB = ColorUtil.blue(ambientColor);
    int lightCount = lights.size;
    int[] diffuseR = new int[lightCount];
    int[] diffuseG = new int[lightCount];
    int[] diffuseB = new int[lightCount];
    int[] specularR = new int[lightCount];
    int[] specularG = new int[lightCount];
    int[] specularB = new int[lightCount];
    float[] specularLevel = new float[lightCount];
    float[] specularPower = new float[lightCount];

    for (int li = 0; li < lightCount; li++) {
      // Every entry of the light list must be a DirectionalLight, or the cast throws.
      DirectionalLight light = (DirectionalLight) lights.get(li);
      int diffuse = light.diffuseColor;
      diffuseR[li] = ColorUtil.red(diffuse);
      diffuseG[li] = ColorUtil.green(diffuse);
      diffuseB[li] = ColorUtil.blue(diffuse);
      int specular = light.specularColor;
      specularR[li] = ColorUtil.red(specular);
      specularG[li] = ColorUtil.green(specular);
      specularB[li] = ColorUtil.blue(specular);
      // specularPower becomes an integer exponent: 1024 / 4096 = 0.25, whose reciprocal is 4. The
      // 0.01 floor caps the exponent at 100.
      specularLevel[li] = light.specularLevel / 255.0f;
      specularPower[li] = light.specularPower / 4096.0f;
      specularPower[li] = specularPower[li] < 0.01f ? 0.01f : specularPower[li];
      specularPower[li] = 1.0f / specularPower[li];
    }

    // The grid covers normal x and y from -1 to 31/32 in steps of 1/32; z is 1 minus
    // MathUtils.fixedSqrt of the squared xy length, clamped at zero.
    for (int gy = -32; gy < 32; gy++) {
      float ny = gy * 0.03125f;

      for (int gx = -32; gx < 32; gx++) {
        // Addition binds before the shift, so the index is (gx + 32) + (gy + 32) * 64: corner
        // (-32, -32) maps to 0 and (31, 31) to 4095.
        int index = gx + 32 + (gy + 32 << 6);
        float nx = gx * 0.03125f;
        float height = 1.0f - MathUtils.fixedSqrt(nx * nx + ny * ny, 30);
        float nz = height > 0.0f ? height : 0.0f;
        int specB = 0;
        int specG = 0;
        int specR = 0;
        int r = ambientR;
        int g = ambientG;
        int b = ambientB;

        for (int li = 0; li < lightCount; li++) {
          DirectionalLight light = (DirectionalLight) lights.get(li);
          normal.set(nx, ny, nz);
          int intensity = (int) (255.0f * Vector3.dot(light.direction, normal));
          int lit = intensity > 0 ? intensity : 0;
          // Diffuse adds colour times intensity over 256 to the ambient term: a channel of 200 at
          // intensity 128 adds 100. Sums are clamped to 255 when stored.
          r += diffuseR[li] * lit >> 8;
          g += diffuseG[li] * lit >> 8;
          b += diffuseB[li] * lit >> 8;
          float spec = specularLevel[li] * MathUtils.pow(lit / 255.0f, (int) specularPower[li]);
          specR += (int) (specularR[li] * spec);
          specG += (int) (specularG[li] * spec);
          specB += (int) (specularB[li] * spec);
        }

        buffer.diffuseTable[index] = ColorUtil.rgb(Math.min(r, 255), Math.min(g, 255), Math.min(b, 255));
        buffer.specularTable[index] = ColorUtil.rgb(Math.min(specR, 255), Math.min(specG, 255), Math.min(specB, 255));
      }
    }
  }
  /**
   * The colour tables are dropped and the rasterizer released after the base class has disposed
   * its own state.
   */
  public final void dispose() {
    super.dispose();
    colorBuffer = null;
    rasterizer.release();
  } // end method dispose
  /**
   * Draws nothing; frames are drawn by render(float).
   */
  public final void render() {
  } // end method render
  public final Bitmap createNode() {
    return rasterizer.surface;
  } // end method createNode

  public final void render(float time) {
    // Only a positive time step flips the parity passed to updateTextures, so a frame with zero
    // time keeps the texture animation phase.
    if (time > 0.0f) {
      frameParity = !frameParity;
    }

    // Clearing the cached material forces renderEntry to call setTriangleState for the first entry
    // of the frame.
    renderState = null;
    triangleCount = 0;
    scene.paint();
    Bitmap bmp = scene.getBuffer();
    rasterizer.bind(bmp);
    Camera2 cam = (Camera2) scene.camera;
    viewWidth = cam.width;
    viewHeight = cam.height;
    centerX = viewWidth >> 1;
    centerY = viewHeight >> 1;
    focalLength = cam.getScale();
    Matrix4 viewMatrix = cam.getView();
    // Near and far fade limits in 16.16 fixed point, used for groups whose own fadeStart or
    // fadeEnd is not positive: 2.5 becomes 163840.
    int defaultFadeNear = (int) (cam.nearPlane * 65536.0f);
    int defaultFadeFar = (int) (cam.farPlane * 65536.0f);

    // The inherited minX, minY and sliceCount are used here as counters of drawn groups, projected
    // vertices and processed faces.
    minX = 0;
    minY = 0;
    sliceCount = 0;
    ObjectList groups = scene.children;

    for (int g = 0; g < groups.size; g++) {
      Group3D grp = (Group3D) groups.get(g);

      if (!grp.visible) {
        continue;
      }

      grp.updateTextures(time, frameParity);
      this.boundMin = grp.fadeStart > 0.0f ? (int) (grp.fadeStart * 65536.0f) : defaultFadeNear;
      this.boundMax = grp.fadeEnd > 0.0f ? (int) (grp.fadeEnd * 65536.0f) : defaultFadeFar;
      grp.pivot.setRotation(grp.orientation);
      grp.modelView.setProduct(viewMatrix, grp.pivot);

      if (grp.renderFlags != 0) {
        setupOrientation(grp.renderFlags, viewMatrix, grp.pivot, grp.modelView);
      }

      // The group's view-space origin drives both the blend mode 1 culling and the level-of-detail
      // choice.
      grp.modelView.getTranslation(scratchVec0);

      if (grp.blendMode == 1 && isCulled(scratchVec0, grp.size2)) {
        continue;
      }

      minX++;
      ObjectList objects = grp.objects;
      int objCount = objects.size;

      if (grp.lodGroups != null) {
        // Index is distance over lodDistance minus one: z = -35 with lodDistance 10 gives 3.5,
        // truncated to 3, so index 2; with lodCount 2 it is clamped to 1. Closer than one
        // lodDistance the index is negative and the full object list is kept.
        int lodIdx = (int) Math.abs(scratchVec0.z / grp.lodDistance) - 1;

        if (lodIdx >= 0) {
          lodIdx = lodIdx < grp.lodCount ? lodIdx : grp.lodCount - 1;
          objects = grp.lodGroups[lodIdx];
          objCount = objects.size;
        }
      }

      for (int o = 0; o < objCount; o++) {
        Object3D obj = (Object3D) objects.get(o);

        if (!obj.enabled) {
          continue;
        }

        Material2 appearance = obj.skinInfo;
        // Textured here means tileV is zero and the active map is absent or loaded; the same test
        // decides depth writing in renderEntry.
        boolean textured = appearance.tileV == 0 && (appearance.activeMap == null || appearance.mapLoaded);
        viewTransform.setProduct(grp.modelView, obj.transform);
        viewTransform.transformPointTo(obj.center, scratchVec1);

        // Blend mode 2 culls each object by its own centre and bounding radius, where mode 1 culls
        // the whole group.
        if (grp.blendMode == 2 && isCulled(scratchVec1, obj.boundingRadius)) {
          continue;
        }

        // Textured objects get a sort key of 65536 minus depth and the
        // rest get depth plus scale, so the two kinds order differently after quickSort.
        int zKey = (int) (scratchVec1.z * 10.0f);
        obj.sortKey = textured ? (65536 - zKey) : zKey + (int) (obj.scaleFactor * 10.0f);
        objectQueue.add(obj);
      }
    }

    int queued = objectQueue.size;

    if (queued != 0) {
      quickSort((Object[]) objectQueue.elements, objectQueue.offset, 0, queued - 1);
    }

    firstPassPending = true;
    // Depth writes start on for each frame; renderEntry switches them off at the first entry
    // failing its textured test, so entries before it in sorted order write depth and later ones
    // do not.
    rasterizer.depthWrite = true;

    for (int qi = 0; qi < queued; qi++) {
      Object3D obj2 = (Object3D) objectQueue.get(qi);
      Group3D grp2 = obj2.appearance;
      // The fade limits are recomputed from each entry's own group, since sorting mixes objects
      // from different groups.
      this.boundMin = grp2.fadeStart > 0.0f ? (int) (grp2.fadeStart * 65536.0f) : defaultFadeNear;
      this.boundMax = grp2.fadeEnd > 0.0f ? (int) (grp2.fadeEnd * 65536.0f) : defaultFadeFar;
      boolean showEntry = true;

      if (obj2.sharedData != null) {
        // An object whose shared data reports enabled is skipped for this frame.
        showEntry = !obj2.sharedData.isEnabled();
      }

      if (!showEntry) {
        continue;
      }

      renderEntry(obj2);
    }

    rasterizer.depthWrite = true;
    // The queue is emptied so the next frame starts with no entries.
    objectQueue.clear(false);
    rasterizer.render();
  } // end method render

  /* Projects, clips and rasterizes the faces of one queued object. */
  private void renderEntry(Object3D obj) {
    Group3D grp2 = obj.appearance;
    Material2 appearance = obj.skinInfo;
    // Detail levels above 2 need vertex normals, which are rebuilt when absent.
    boolean useVertexShade = appearance.detailLevel > 2;

    if (useVertexShade && obj.normals == null) {
      obj.refreshNormals();
    }

    boolean textured = appearance.tileV == 0 && (appearance.activeMap == null || appearance.mapLoaded);

    if (firstPassPending && !textured) {
      rasterizer.depthWrite = false;
      firstPassPending = false;
    }

    useVertexShade = appearance.detailLevel > 2;
    boolean useLightMap = appearance.lit;
    // Lit materials use the face normal for highlights, unlit ones interpolate per-vertex light
    // coordinates; below detail level 3 neither is used.
    perVertexShading = !useLightMap && useVertexShade;
    hasHighlight = useLightMap && useVertexShade;
    lightTransform.setProduct(grp2.pivot, obj.transform);
    viewTransform.setProduct(grp2.modelView, obj.transform);
    viewM0 = (int) (viewTransform.m00 * 8192.0f);
    viewM1 = (int) (viewTransform.m01 * 8192.0f);
    viewM2 = (int) (viewTransform.m02 * 8192.0f);
    viewM3 = (int) (viewTransform.m03 * 65536.0f);
    viewM4 = (int) (viewTransform.m10 * 8192.0f);
    viewM5 = (int) (viewTransform.m11 * 8192.0f);
    viewM6 = (int) (viewTransform.m12 * 8192.0f);
    viewM7 = (int) (viewTransform.m13 * 65536.0f);
    viewM8 = (int) (viewTransform.m20 * 8192.0f);
    viewM9 = (int) (viewTransform.m21 * 8192.0f);
    viewM10 = (int) (viewTransform.m22 * 8192.0f);
    viewM11 = (int) (viewTransform.m23 * 65536.0f);
    // Light axes keep 2048 per unit so that shadeVertex's products stay within int range.
    lightDirX = (int) (lightTransform.m00 * 65536.0f) >> 5;
    lightDirY = (int) (lightTransform.m01 * 65536.0f) >> 5;
    lightDirZ = (int) (lightTransform.m02 * 65536.0f) >> 5;
    lightTanX = (int) (lightTransform.m10 * 65536.0f) >> 5;
    lightTanY = (int) (lightTransform.m11 * 65536.0f) >> 5;
    lightTanZ = (int) (lightTransform.m12 * 65536.0f) >> 5;

    // Triangle state is set only when the material changes from the previous entry, so entries
    // sharing a Material2 skip the call.
    if (renderState != appearance) {
      renderState = appearance;
      rasterizer.setTriangleState(appearance);
    }

    rasterizer.setAppearance(obj);

    if (obj.vertices == null) {
      obj.buildBuffers(0);
    }

    ObjectList verts = obj.vertices;
    Object[] vertArr = verts.elements;
    int vertCount = verts.size;

    // Without sortIndices every vertex is projected in list order.
    if (obj.sortIndices == null) {
      int off = verts.offset;

      for (int v = 0; v < vertCount; v++) {
        projectVertex((Vertex) vertArr[off++]);
      }
    }
    else {
      short[] order = obj.sortIndices;

      for (int v = 0; v < vertCount; v++) {
        // The vertex index is idx >> 1; the first entry must have its low bit clear, since a copy
        // reads the vertex named by order[v - 1].
        short idx = order[v];
        /* The low bit marks a vertex that reuses the projection of the previous one. */
        boolean eval = (idx & 1) != 0;
        Vertex vert = (Vertex) vertArr[verts.offset + (idx >> 1)];

        if (!eval) {
          projectVertex(vert);
        } else {
          Vertex prev = (Vertex) vertArr[verts.offset + (order[v - 1] >> 1)];
          vert.vx = prev.vx;
          vert.vy = prev.vy;
          vert.vz = prev.vz;
          vert.posX = prev.posX;
          vert.posY = prev.posY;
          vert.level = prev.level;
          vert.clip = prev.clip;
        }
      }
    }

    // Vertex counts add up over the frame in minY.
    minY += vertCount;
    ObjectList faces = obj.triangles;
    int faceCount = faces.size;
    int start = obj.firstTriangle;
    int end = obj.lastTriangle;

    // The triangle range may wrap. For example, 10 faces with start 8 and end
    // 2 draw faces 8, 9, 0 and 1. If either value is negative, all faces are drawn.
    if (start >= 0 && end >= 0) {
      if (end < start) {
        end += faceCount;
      }
    } else {
      end = faceCount;
      start = 0;
    }

    splitState = obj.sceneNode;
    int fi = start;

    for (int fc = start; fc < end; fc++) {
      // fi wraps to zero when the range passes the end of the face list, while fc counts the faces
      // still to draw.
      if (fi == faceCount) {
        fi = 0;
      }

      TriIndex tri = (TriIndex) faces.get(fi++);
      Vertex a = (Vertex) vertArr[verts.offset + tri.v0];
      Vertex b = (Vertex) vertArr[verts.offset + tri.v1];
      Vertex c = (Vertex) vertArr[verts.offset + tri.v2];
      int tA = a.clip;
      int tB = b.clip;
      int tC = c.clip;

      // A set bit common to all three vertices means the face lies wholly beyond one screen edge
      // or distance limit: three vertices all left of the screen share bit 1.
      if ((tA & tB & tC) != 0) {
        continue;
      }

      if (!obj.skinInfo.textured) {
        /* Back-face test with the face normal rotated into view space. */
        int nx = tri.normalX >> 5;
        int ny = tri.normalY >> 5;
        int nz = tri.normalZ >> 5;
        // The face normal is rotated by the fixed-point view matrix and dotted with the first
        // vertex's view position; zero or negative means the face is skipped.
        int vx = (nx * viewM0 + ny * viewM1 + nz * viewM2) >> 16;
        int vy = (nx * viewM4 + ny * viewM5 + nz * viewM6) >> 16;
        int vz = (nx * viewM8 + ny * viewM9 + nz * viewM10) >> 16;

        if (((a.vx >> 5) * vx + (a.vy >> 5) * vy + (a.vz >> 5) * vz) <= 0) {
          continue;
        }
      }

      if (perVertexShading) {
        shadeVertex(a);
        shadeVertex(b);
        shadeVertex(c);
      }

      /* One bit per vertex that lies in front of the near plane. */
      int eval = ((tA & 0x10) >> 4) | ((tB & 0x10) >> 3) | ((tC & 0x10) >> 2);

      if (hasHighlight) {
        rasterizer.posX = tri.normalX;
        rasterizer.posY = tri.normalY;
        rasterizer.posZ = tri.normalZ;
      }

      // With no vertex nearer than boundMin the face is drawn as it is.
      if (eval == 0) {
        rasterizer.v0 = (Vertex) verts.get(tri.v0);
        rasterizer.v1 = (Vertex) verts.get(tri.v1);
        rasterizer.v2 = (Vertex) verts.get(tri.v2);

        if (splitState == null) {
          rasterizer.drawTriangle();
        } else {
          splitState.type = 0;
          splitState.v0 = rasterizer.v0;
          splitState.v1 = rasterizer.v1;
          splitState.v2 = rasterizer.v2;
          // Each top-level face allows the full depth, which subdivide caps at 8.
          maxSubdivDepth = 100;
          subdivide();
        }
      } else {
        Vertex pa = (Vertex) verts.get(tri.v0);
        Vertex pb = (Vertex) verts.get(tri.v1);
        Vertex pc = (Vertex) verts.get(tri.v2);
        boolean vNear = false;
        boolean vNext = false;
        Vertex na = null;
        Vertex nb = null;
        Vertex nc = null;
        Vertex nd = null;
        Vertex ne = null;
        Vertex nf = null;

        switch (eval) {
          // Only C is too near: edges A-C and B-C are cut and the remaining quad is drawn as two
          // triangles, (cut A-C, A, B) and (cut B-C, cut A-C, B).
          case 4:
            vNear = clipEdge(pa, pc, tmpVertexA);
            vNext = clipEdge(pb, pc, tmpVertexB);
            na = tmpVertexA;
            nb = pa;
            nc = pb;
            nd = tmpVertexB;
            ne = tmpVertexA;
            nf = pb;
            break;

          case 2:
            vNear = clipEdge(pc, pb, tmpVertexA);
            vNext = clipEdge(pa, pb, tmpVertexB);
            na = tmpVertexA;
            nb = pc;
            nc = pa;
            nd = tmpVertexB;
            ne = tmpVertexA;
            nf = pa;
            break;

          // B and C are too near: only A survives, so one triangle (A, cut A-B, cut A-C) is drawn.
          case 6:
            vNear = clipEdge(pa, pc, tmpVertexA);
            vNext = clipEdge(pa, pb, tmpVertexB);
            na = pa;
            nb = tmpVertexB;
            nc = tmpVertexA;
            break;

          case 3:
            vNear = clipEdge(pc, pb, tmpVertexA);
            vNext = clipEdge(pc, pa, tmpVertexB);
            na = pc;
            nb = tmpVertexB;
            nc = tmpVertexA;
            break;

          case 5:
            vNear = clipEdge(pb, pa, tmpVertexA);
            vNext = clipEdge(pb, pc, tmpVertexB);
            na = pb;
            nb = tmpVertexB;
            nc = tmpVertexA;
            break;

          case 1:
            vNear = clipEdge(pb, pa, tmpVertexA);
            vNext = clipEdge(pc, pa, tmpVertexB);
            na = tmpVertexA;
            nb = pb;
            nc = pc;
            nd = tmpVertexB;
            ne = tmpVertexA;
            nf = pc;
            break;

          default:
            break;
        }

        if (vNear && vNext && (na != null || nd != null)) {
          // The cut vertices carry clip 64, so projectVertex projects their interpolated view
          // positions without reapplying the matrix.
          projectVertex(tmpVertexA);
          projectVertex(tmpVertexB);

          if (perVertexShading) {
            shadeVertex(tmpVertexA);
            shadeVertex(tmpVertexB);
          }

          triangleCount += 2;

          if (na != null) {
            rasterizer.v0 = na;
            rasterizer.v1 = nb;
            rasterizer.v2 = nc;

            if (splitState == null) {
              rasterizer.drawTriangle();
            } else {
              splitState.type = 0;
              splitState.v0 = rasterizer.v0;
              splitState.v1 = rasterizer.v1;
              splitState.v2 = rasterizer.v2;
              maxSubdivDepth = 100;
              subdivide();
            }
          }

          if (nd != null) {
            rasterizer.v0 = nd;
            rasterizer.v1 = ne;
            rasterizer.v2 = nf;

            if (splitState == null) {
              rasterizer.drawTriangle();
            } else {
              splitState.type = 0;
              splitState.v0 = rasterizer.v0;
              splitState.v1 = rasterizer.v1;
              splitState.v2 = rasterizer.v2;
              maxSubdivDepth = 100;
              subdivide();
            }
          }
        }
      }

      sliceCount++;
    }
  } // end method renderEntry

  /* Writes the midpoint of two vertices into out and marks it as already transformed. */
  private void blendVertices(Vertex v1, Vertex v2, Vertex out) {
    // Both the view position and texture coordinates are averaged; projection of the result is
    // left to the caller.
    out.u = (v1.u + v2.u) >> 1;
    out.v = (v1.v + v2.v) >> 1;
    out.vx = (v1.vx + v2.vx) >> 1;
    out.vy = (v1.vy + v2.vy) >> 1;
    out.vz = (v1.vz + v2.vz) >> 1;

    if (perVertexShading) {
      out.nx = (v1.nx + v2.nx) >> 1;
      out.ny = (v1.ny + v2.ny) >> 1;
      out.nz = (v1.nz + v2.nz) >> 1;
    }

    // Clip 64 tells projectVertex to skip the view transform for this vertex.
    out.clip = 64;
  }

  /* Recursively splits the current triangle into four, up to eight levels deep. */
  private void subdivide() {
    // With maxSubdivDepth set to 100 by every caller, the limit is 8, so one face can become at
    // most 4^8 = 65536 triangles.
    int limit = maxSubdivDepth > 8 ? 8 : maxSubdivDepth;

    if (splitState.type < limit && splitState.isVisible()) {
      // splitState.type is the current depth: raised before the four children are visited and
      // lowered after them.
      int level = splitState.type++;
      Vertex va = rasterizer.v0;
      Vertex vb = rasterizer.v1;
      Vertex vc = rasterizer.v2;
      Vertex ma = midVertsA[level];
      Vertex mb = midVertsB[level];
      Vertex mc = midVertsC[level];
      blendVertices(va, vb, ma);
      projectVertex(ma);
      blendVertices(vb, vc, mb);
      projectVertex(mb);
      blendVertices(vc, va, mc);
      projectVertex(mc);

      if (perVertexShading) {
        shadeVertex(ma);
        shadeVertex(mb);
        shadeVertex(mc);
      }

      // The fields each child call overwrites are saved in locals and put back after it returns.
      triangleCount += 3;
      /* tri 1: (v0, ma, mc) */
      Vertex sv1 = rasterizer.v1;
      Vertex sv2 = rasterizer.v2;
      rasterizer.v1 = ma;
      rasterizer.v2 = mc;
      splitState.v0 = rasterizer.v0;
      splitState.v1 = rasterizer.v1;
      splitState.v2 = rasterizer.v2;
      subdivide();
      rasterizer.v1 = sv1;
      rasterizer.v2 = sv2;
      /* tri 2: (ma, vb, mb) */
      Vertex sv0b = rasterizer.v0;
      Vertex sv2b = rasterizer.v2;
      rasterizer.v0 = ma;
      rasterizer.v2 = mb;
      splitState.v0 = rasterizer.v0;
      splitState.v1 = rasterizer.v1;
      splitState.v2 = rasterizer.v2;
      subdivide();
      rasterizer.v0 = sv0b;
      rasterizer.v2 = sv2b;
      /* tri 3: (mc, mb, vc) */
      Vertex sv0c = rasterizer.v0;
      Vertex sv1c = rasterizer.v1;
      rasterizer.v0 = mc;
      rasterizer.v1 = mb;
      splitState.v0 = rasterizer.v0;
      splitState.v1 = rasterizer.v1;
      splitState.v2 = rasterizer.v2;
      subdivide();
      rasterizer.v0 = sv0c;
      rasterizer.v1 = sv1c;
      /* tri 4: (ma, mb, mc) */
      rasterizer.v0 = ma;
      rasterizer.v1 = mb;
      rasterizer.v2 = mc;
      splitState.v0 = rasterizer.v0;
      splitState.v1 = rasterizer.v1;
      splitState.v2 = rasterizer.v2;
      subdivide();
      splitState.type--;
    }
    else {
      // A triangle at the depth limit, or one the split node rejects, is drawn as it is.
      rasterizer.drawTriangle();
    }
  }

  /* Perspective projection with frustum clip flags.
   * Near/far distance gates set clip bits 16/32. Vertices flagged clip 64 skip the view transform. */
  private void projectVertex(Vertex v) {
    if (v.clip != 64) {
      // Positions are reduced by 10 bits, multiplied by the 8192-scaled matrix and shifted by 3,
      // which keeps the 16.16 scale: x = 65536 with m00 = 1 gives 64 * 8192 >> 3 = 65536.
      int wx = v.x >> 10;
      int wy = v.y >> 10;
      int wz = v.z >> 10;
      v.vx = ((wx * viewM0 + wy * viewM1 + wz * viewM2) >> 3) + viewM3;
      v.vy = ((wx * viewM4 + wy * viewM5 + wz * viewM6) >> 3) + viewM7;
      v.vz = ((wx * viewM8 + wy * viewM9 + wz * viewM10) >> 3) + viewM11;

      // A vertex nearer than boundMin returns with only bit 16 set, leaving posX, posY and level from an
      // earlier projection. Callers must clip such vertices instead of drawing them.
      if (v.vz < boundMin) {
        v.clip = 16;
        return;
      }
    }

    // Perspective divide on values reduced by 5 bits: vx = 1.0, vz = 2.0, focal length 160 and
    // centre 120 give 2048 * 160 / 4096 = 80, so posX is 200. Screen y grows downward.
    v.posX = centerX + ((v.vx >> 5) * focalLength) / (v.vz >> 5);
    v.posY = centerY - ((v.vy >> 5) * focalLength) / (v.vz >> 5);
    // level is the integer part of the view depth.
    v.level = v.vz >> 16;

    // Screen coordinates are clamped to -4096..4095 so far off-screen points stay bounded.
    if (v.posX > 4095) {
      v.posX = 4095;
    } else if (v.posX < -4096) {
      v.posX = -4096;
    }

    if (v.posY > 4095) {
      v.posY = 4095;
    } else if (v.posY < -4096) {
      v.posY = -4096;
    }

    // Clip bits: 1 left, 2 right, 4 above, 8 below, 16 nearer than boundMin, 32 beyond boundMax.
    v.clip = 0;

    if (v.posX < 0) {
      v.clip |= 1;
    } else if (v.posX > viewWidth) {
      v.clip |= 2;
    }

    if (v.posY < 0) {
      v.clip |= 4;
    } else if (v.posY > viewHeight) {
      v.clip |= 8;
    }

    // Reached by clip 64 vertices too; clipEdge sets vz to exactly boundMin, so its outputs do not
    // get bit 16.
    if (v.vz < boundMin) {
      v.clip |= 16;
      return;
    }

    if (v.vz > boundMax) {
      v.clip |= 32;
    }
  }

  /* Dot products of the vertex normal with the two light axes, mapped to 0..254. */
  private void shadeVertex(Vertex v) {
    int nx = v.nx >> 5;
    int ny = v.ny >> 5;
    int nz = v.nz >> 5;
    // With a 16.16 unit normal and a unit light axis the dot product is 65536; multiplying by 127,
    // shifting by 16 and adding 127 maps it to 254, and the opposite direction to 0.
    v.lightU = (lightDirX * nx + lightDirY * ny + lightDirZ * nz) >> 6;
    v.lightV = (lightTanX * nx + lightTanY * ny + lightTanZ * nz) >> 6;
    v.lightU = (((v.lightU << 7) - v.lightU) >> 16) + 127;
    v.lightV = (((v.lightV << 7) - v.lightV) >> 16) + 127;
  }

  /* Clips the edge v1-v2 at the boundMin plane; lerps u/v/vx/vy (and n* if perVertexShading). */
  private boolean clipEdge(Vertex v1, Vertex v2, Vertex out) {
    int dz = v2.vz - v1.vz;

    // Edges with a depth change under 4096 (1/16 unit) are not cut, and the caller then draws
    // neither triangle for the face.
    if (Math.abs(dz) < 4096 || dz == 0) {
      return false;
    }

    // t is the crossing point in 1/32 steps: v1.vz = 2.0, v2.vz = 0.5 and boundMin = 1.0 give
    // -2097152 / -98304 = 21, so the cut lies 21/32 of the way from v1.
    int t = ((boundMin - v1.vz) << 5) / dz;
    out.u = v1.u + ((v2.u - v1.u) * t >> 5);
    out.v = v1.v + ((v2.v - v1.v) * t >> 5);
    out.vx = v1.vx + ((v2.vx - v1.vx) * t >> 5);
    out.vy = v1.vy + ((v2.vy - v1.vy) * t >> 5);
    out.vz = boundMin;

    if (perVertexShading) {
      out.nx = v1.nx + ((v2.nx - v1.nx) * t >> 5);
      out.ny = v1.ny + ((v2.ny - v1.ny) * t >> 5);
      out.nz = v1.nz + ((v2.nz - v1.nz) * t >> 5);
    }

    // Clip 64 marks the output as already in view space for projectVertex.
    out.clip = 64;
    return true;
  }
}
