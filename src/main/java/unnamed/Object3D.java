/*
 * Holds one triangle mesh and turns it into the data a renderer draws. Geometry is appended with
 * addVertex, addVertexWithUv and addIndices as 16.16 fixed-point positions, short texture
 * coordinates and vertex-index triples. finishBuild then derives normals and bounds and trims the
 * lists. buildBuffers afterwards produces one of three results, chosen by mode: an M3G
 * VertexBuffer with a TriangleStripArray, native-order direct ByteBuffers, or software Vertex and
 * TriIndex lists. An object made by copy keeps a link to its source, so face normals, vertex
 * normals and render buffers already built there are reused instead of rebuilt.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * 3D模型对象，保存网格数据及其渲染缓冲与状态。
 */
public final class Object3D {
   /**
    * Vertex positions as 16.16 fixed-point X/Y/Z triples, so size / 3 is the vertex count used
    * throughout.
    */
   public IntBuffer positions;
   public ShortArrayBuffer texCoords;  // 纹理坐标列表，格式为U/V对。
   public ByteList normals;  // 法线列表，格式为X/Y/Z三元组。
   public IntBuffer triangleIndices; // 三角形索引列表，格式为P1/P2/P3成组。
   public IntBuffer faceNormals; // 预计算的三角形面法线。
   public ObjectList vertices;       // 顶点列表
   public ObjectList triangles;      // 三角形列表
   public short[] sortIndices;       // 按位置排序的顶点索引，最低位标记与前一项位置相同。
   public VertexBuffer vertexBuffer; // 渲染用的顶点缓冲。
   public TriangleStripArray triangleStrip; // 三角形带的索引缓冲。
   public ByteBuffer positionBuffer; // 顶点位置数据（按int写入）。
   public ByteBuffer texCoordBuffer; // 纹理坐标缓冲。
   public ByteBuffer normalBuffer;   // 顶点法线缓冲。
   public ByteBuffer indexBuffer;    // 三角形索引缓冲。
   public Matrix4 transform;
   public int sortKey;
   public boolean enabled;
   // 包围半径（最大边长的一半）。
   public float boundingRadius;
   // 包围盒中心。
   public Vector3 center;
   // 包围盒尺寸。
   public Vector3 extent;
   public boolean fogEnabled;
   /**
    * Its detailLevel decides whether vertex normals are built, which happens only above 2;
    * finishBuild creates a default one when this is null.
    */
   public Material2 skinInfo;
   public int fogColor;
   public SceneObject sceneNode;
   public Group3D appearance;
   public CollisionGrid collisionGrid;
   public float depthOffset;
   public CharBuffer renderState;
   public Clippable sharedData;
   public int lastTriangle;
   public int triangleCount;
   /**
    * The value 2 means texture coordinates come from texCoords; any other value makes
    * updateTexCoordBuffer feed the normals in their place.
    */
   public int uvSource;
   public boolean perspectiveCorrection;
   public Object userData;
   public float scaleFactor;
   /**
    * The object this one was copied from. The build methods take data already built there instead
    * of rebuilding it.
    */
   private Object3D source;
   public int firstTriangle;
   /**
    * Set by finishBuild so its work is not repeated; cleared only by transform with invalidate
    * set, and carried over by copy.
    */
   private boolean transformed;
   /**
    * A temporary int block shared by all instances; buildNormals allocates and frees it within one
    * call.
    */
   private static MemoryBlock scratch;
   /**
    * Staging array for one block of 128 vertices while an M3G position array is filled.
    */
   private static short[] stripBuffer;
   /**
    * Reused index and strip-length arrays for meshes of exactly two triangles.
    */
   private static int[] stripIndexCache;
   private static int[] stripLengthCache;

   public Object3D() {
      this(false);
   }

   /**
    * With shallow set the geometry lists are not allocated, because copy fills them itself.
    * uvSource starts at 2, so texture coordinates come from texCoords.
    */
   private Object3D(boolean shallow) {
      this.enabled = true;
      this.fogEnabled = true;
      this.fogColor = -1;
      this.firstTriangle = -1;
      this.lastTriangle = -1;
      this.renderState = CharBuffer.create();
      this.uvSource = 2;
      this.transform = new Matrix4();
      this.center = new Vector3();
      this.extent = new Vector3();
      if (!shallow) {
         this.positions = new IntBuffer(32, 50);
         this.texCoords = new ShortArrayBuffer(32, 50);
         this.triangleIndices = new IntBuffer(16, 50);
      }
   }

   /**
    * Makes a new object linked back to this one through source. texCoords and normals are copied
    * into fresh lists of their used size, and positions, triangleIndices and faceNormals go
    * through their own copy methods. The M3G and direct buffers, skinInfo, sceneNode, sharedData
    * and userData are shared by reference. collisionGrid, appearance, the software lists,
    * sortIndices and uvSource are not carried over.
    */
   public final Object3D copy() {
      Object3D result = new Object3D(true);
      result.renderState.copyFrom(this.renderState);
      result.fogColor = this.fogColor;
      result.boundingRadius = this.boundingRadius;
      result.center.set((ReadOnlyVector3)this.center);
      result.extent.set((ReadOnlyVector3)this.extent);
      result.sceneNode = this.sceneNode;
      result.sharedData = this.sharedData;
      result.depthOffset = this.depthOffset;
      result.firstTriangle = this.firstTriangle;
      result.lastTriangle = this.lastTriangle;
      result.transformed = this.transformed;
      result.enabled = this.enabled;
      result.fogEnabled = this.fogEnabled;
      result.perspectiveCorrection = this.perspectiveCorrection;
      result.skinInfo = this.skinInfo;
      result.transform.set(this.transform);
      result.userData = this.userData;
      result.scaleFactor = this.scaleFactor;
      result.source = this;
      result.positions = this.positions != null ? this.positions.copy() : null;
      ShortArrayBuffer texCopy;
      if (this.texCoords != null) {
         ShortArrayBuffer texSrc = this.texCoords;
         texCopy = new ShortArrayBuffer(texSrc.size, 50);
         // Copies only the used part, starting at the source offset.
         System.arraycopy(texSrc.data, texSrc.offset, texCopy.data, texCopy.offset, texSrc.size);
         texCopy.size = texSrc.size;
      } else {
         texCopy = null;
      }

      result.texCoords = texCopy;
      ByteList normalCopy;
      if (this.normals != null) {
         ByteList normalSrc = this.normals;
         normalCopy = new ByteList(normalSrc.size, 50);
         System.arraycopy(normalSrc.data, normalSrc.offset, normalCopy.data, normalCopy.offset, normalSrc.size);
         normalCopy.size = normalSrc.size;
      } else {
         normalCopy = null;
      }

      result.normals = normalCopy;
      result.triangleIndices = this.triangleIndices != null ? this.triangleIndices.copy() : null;
      result.faceNormals = this.faceNormals != null ? this.faceNormals.copy() : null;
      result.vertexBuffer = this.vertexBuffer;
      result.triangleStrip = this.triangleStrip;
      result.positionBuffer = this.positionBuffer;
      result.texCoordBuffer = this.texCoordBuffer;
      result.normalBuffer = this.normalBuffer;
      result.indexBuffer = this.indexBuffer;
      result.triangleCount = this.triangleCount;
      return result;
   }

   public final void addVertex(float x, float y, float z) {
      // Texture coordinates default to 0, 0.
      this.addVertexWithUv(x, y, z, (short)0, (short)0);
   }

   /**
    * Converts each coordinate to 16.16 by scaling by 65536 and truncating toward zero, so 1.5
    * becomes 98304; a coordinate must stay within about ±32768 to fit an int. Texture coordinates
    * are stored as given and later read in 1/256 units, so u = 256 means 1.0. The lists must
    * exist, which holds for objects built with the public constructor.
    */
   public final void addVertexWithUv(float x, float y, float z, short u, short v) {
      this.positions.add((int)(x * 65536.0F));
      this.positions.add((int)(y * 65536.0F));
      this.positions.add((int)(z * 65536.0F));
      ShortArrayBuffer uvs = this.texCoords;
      uvs.add(u);
      uvs.add(v);
   }

   /**
    * Indices are zero-based vertex numbers in the order the vertices were added, and they are not
    * checked. The software path and the direct-buffer path later narrow them to short.
    */
   public final void addIndices(int i0, int i1, int i2) {
      IntBuffer indices = this.triangleIndices;
      indices.add(i0);
      indices.add(i1);
      indices.add(i2);
   }

   /**
    * Runs at most once until transform is called with invalidate set, because the transformed flag
    * short-circuits later calls. Normals are built only when skinInfo.detailLevel is above 2.
    */
   public final void finishBuild(boolean updateBounds) {
      if (this.transformed) {
         return;
      }
      if (this.positions != null) {
         if (this.skinInfo == null) {
            // A default is created so that the detailLevel checks here and in buildBuffers have an
            // object to read.
            this.skinInfo = new Material2();
         }

         if (this.skinInfo.detailLevel > 2) {
            this.buildNormals();
         }

         if (updateBounds) {
            Vector3 min = new Vector3();
            Vector3 max = new Vector3();
            this.computeBounds(min, max);
            // Bounds come from computeBounds in world units. For example, a span of 0..2 on the
            // widest axis gives a radius of 1.
            this.boundingRadius = Math.max(Math.max(max.x - min.x, max.y - min.y), max.z - min.z) * 0.5F;
            this.extent.set(max.x - min.x, max.y - min.y, max.z - min.z);
            this.center.set((max.x + min.x) * 0.5F, (max.y + min.y) * 0.5F, (max.z + min.z) * 0.5F);
         }

         // Once the mesh is complete, each list is shrunk to its used size. texCoords and normals
         // are resized through Application._allocBlock with their size; empty texture coordinates
         // are skipped.
         this.positions.trimToSize();
         if (this.texCoords != null && this.texCoords.size != 0) {
            ShortArrayBuffer uvs = this.texCoords;
            if (uvs.capacity != uvs.size) {
               Application._allocBlock(uvs, uvs.size, true);
            }
         }

         this.triangleIndices.trimToSize();
         if (this.normals != null) {
            ByteList normalList = this.normals;
            if (normalList.capacity != normalList.size) {
               Application._allocBlock(normalList, normalList.size, true);
            }
         }

         if (this.faceNormals != null) {
            this.faceNormals.trimToSize();
         }

         Application.gc();
      }

      // The flag is set even when positions is null, so later calls return at once.
      this.transformed = true;
   }

   /**
    * Stores one normalized normal per triangle as 16.16 ints, so a unit normal along +Z becomes 0,
    * 0, 65536. A copy reuses its source's list instead of computing its own.
    */
   public final void buildFaceNormals() {
      if (this.source != null && this.source.faceNormals != null) {
         this.faceNormals = this.source.faceNormals;
         return;
      }
      this.faceNormals = new IntBuffer(16, 50);
      Vector3 normal = new Vector3();
      int triCount = this.triangleIndices.size / 3;

      // Zeros are appended first, so that the list's size and backing array cover every triangle;
      // the normals are then written through data and offset directly.
      for(int t = 0; t < triCount; ++t) {
         this.faceNormals.add(0);
         this.faceNormals.add(0);
         this.faceNormals.add(0);
      }

      int[] data = this.faceNormals.data;
      int out = this.faceNormals.offset;
      int start = 0;

      // start walks the index list three entries at a time, one triangle per pass.
      for(int t = 0; t < triCount; ++t) {
         this.computeFaceNormal(start, normal);
         data[out++] = (int)(normal.x * 65536.0F);
         data[out++] = (int)(normal.y * 65536.0F);
         data[out++] = (int)(normal.z * 65536.0F);
         start += 3;
      }
   }

   /**
    * Builds one byte normal per vertex, each component in -127..127. It sums the face normals of
    * every triangle that uses the vertex and rescales the sum to length 127. Face normals are
    * built first when none exist, and a copy reuses its source's normals. A vertex whose sum is
    * zero keeps the zeros from the fill.
    */
   public final void buildNormals() {
      if (this.source != null && this.source.normals != null) {
         this.normals = this.source.normals;
         return;
      }
      if (this.faceNormals == null) {
         this.buildFaceNormals();
      }

      int count = this.positions.size;
      // normals has one byte per position component, so count here is three times the vertex
      // count.
      this.normals = new ByteList(count, 50);

      for(int k = 0; k < count; ++k) {
         this.normals.add((byte)0);
      }

      // Sum the face normals of all triangles touching each vertex.
      scratch.allocate(this.positions.size);
      // The scratch block holds one int sum per position component and is zeroed before use.
      int[] sums = (int[])scratch.data;
      int base = scratch.index;
      MathUtils.fill(sums, base, scratch.size, 0);
      int[] indices = this.triangleIndices.data;
      int[] faces = this.faceNormals.data;
      int triCount = this.triangleIndices.size / 3;
      int triIdx = this.triangleIndices.offset;
      int faceIdx = this.faceNormals.offset;

      for(int t = 0; t < triCount; ++t) {
         int nx = faces[faceIdx++];
         int ny = faces[faceIdx++];
         int nz = faces[faceIdx++];
         // Each triangle adds its 16.16 face normal to the three sums of each of its vertices;
         // slot is the vertex index times three.
         int slot = base + indices[triIdx++] * 3;
         sums[slot++] += nx;
         sums[slot++] += ny;
         sums[slot] += nz;
         slot = base + indices[triIdx++] * 3;
         sums[slot++] += nx;
         sums[slot++] += ny;
         sums[slot] += nz;
         slot = base + indices[triIdx++] * 3;
         sums[slot++] += nx;
         sums[slot++] += ny;
         sums[slot] += nz;
      }

      int vertexCount = count / 3;
      int in = base;
      byte[] out = this.normals.data;
      int outIdx = this.normals.offset;

      for(int k = 0; k < vertexCount; ++k) {
         // The shift by 5 brings a unit 16.16 component down to 2048 before it is squared, keeping
         // the squared sum smaller. Each component times 127 is then divided by the length from
         // fixedSqrtInt.
         int x = sums[in++] >> 5;
         int y = sums[in++] >> 5;
         int z = sums[in++] >> 5;
         int length;
         if ((length = MathUtils.fixedSqrtInt(x * x + y * y + z * z)) != 0) {
            out[outIdx] = (byte)(x * 127 / length);
            out[outIdx + 1] = (byte)(y * 127 / length);
            out[outIdx + 2] = (byte)(z * 127 / length);
         }

         outIdx += 3;
      }

      // Frees the shared scratch block taken above.
      scratch.free();
   }

   /**
    * With no vertices, min and max are returned unchanged. Results are in world units, the 16.16
    * positions divided by 65536.
    */
   public final void computeBounds(Vector3 min, Vector3 max) {
      int count;
      if ((count = this.positions.size / 3) == 0) {
         return;
      }
      // Starting from the int extremes, every vertex lowers the minimum and raises the maximum per
      // axis, so a single vertex gives min equal to max.
      int minX = Integer.MAX_VALUE;
      int minY = Integer.MAX_VALUE;
      int minZ = Integer.MAX_VALUE;
      int maxX = Integer.MIN_VALUE;
      int maxY = Integer.MIN_VALUE;
      int maxZ = Integer.MIN_VALUE;
      int[] data = this.positions.data;
      int idx = this.positions.offset;

      for(int k = 0; k < count; ++k) {
         int x = data[idx++];
         int y = data[idx++];
         int z = data[idx++];
         if (x < minX) {
            minX = x;
         }

         if (y < minY) {
            minY = y;
         }

         if (z < minZ) {
            minZ = z;
         }

         if (x > maxX) {
            maxX = x;
         }

         if (y > maxY) {
            maxY = y;
         }

         if (z > maxZ) {
            maxZ = z;
         }
      }

      min.setFromFixed(minX, minY, minZ);
      max.setFromFixed(maxX, maxY, maxZ);
   }

   /**
    * 将指定矩阵应用到本对象的顶点空间。
    */
   public final void transform(Matrix4 transform, boolean invalidate) {
      if (this.positions == null) {
         return;
      }

      // Rotation and scale entries are scaled to 11 fractional bits and the translation column to
      // 16.16 to match positions; the bottom row of the matrix is not read.
      int m00 = (int) (transform.m00*2048.0F);
      int m01 = (int) (transform.m01*2048.0F);
      int m02 = (int) (transform.m02*2048.0F);
      int m03 = (int) (transform.m03*65536.0F);

      int m10 = (int) (transform.m10*2048.0F);
      int m11 = (int) (transform.m11*2048.0F);
      int m12 = (int) (transform.m12*2048.0F);
      int m13 = (int) (transform.m13*65536.0F);

      int m20 = (int) (transform.m20*2048.0F);
      int m21 = (int) (transform.m21*2048.0F);
      int m22 = (int) (transform.m22*2048.0F);
      int m23 = (int) (transform.m23*65536.0F);

      int num = this.positions.size / 3;
      int[] ps = this.positions.data;
      int idx = this.positions.offset;
      for (int i = 0; i < num; i++) {
         // Positions drop from 16 to 11 fractional bits, the products carry 22, and the shift by 6
         // returns them to 16.16 before the translation is added. With the identity matrix, x =
         // 1.0 is 65536 >> 5 = 2048, and 2048 * 2048 >> 6 = 65536, so x is unchanged. The lowest 5
         // bits of each coordinate are lost.
         int x = ps[idx]>>5, y = ps[idx + 1]>>5, z = ps[idx + 2]>>5;
         ps[idx] = ((m00 * x + m01 * y + m02 * z) >> 6) + m03;
         ps[idx + 1] = ((m10 * x + m11 * y + m12 * z) >> 6) + m13;
         ps[idx + 2] = ((m20 * x + m21 * y + m22 * z) >> 6) + m23;
         idx+=3;
      }

      // Bounds and normals are not recomputed here; clearing the flag lets the next finishBuild
      // run again.
      if (invalidate) {
         this.transformed = false;
      }
   }

   /**
    * 计算指定索引处三角形的归一化面法线。
    *
    * @param start 三角形在索引列表中的起始位置。
    * @param out  用于输出法线的向量。
    */
   public final void computeFaceNormal(int start, Vector3 out) {
      int[] pos = this.positions.data;
      int[] indices = this.triangleIndices.data;
      int idx = this.triangleIndices.offset + start;
      int i0 = indices[idx++];
      int i1 = indices[idx++];
      int i2 = indices[idx];
      int p = this.positions.offset + i0 * 3;
      int x0 = pos[p++];
      int y0 = pos[p++];
      int z0 = pos[p];
      p = this.positions.offset + i1 * 3;
      int x1 = pos[p++];
      int y1 = pos[p++];
      int z1 = pos[p];
      p = this.positions.offset + i2 * 3;
      int x2 = pos[p++];
      int y2 = pos[p++];
      int z2 = pos[p];
      // Edges are p1 - p0 and p2 - p1, shifted to 8 fractional bits. Their cross product then has
      // 16, and 1.5258789E-5 (1/65536) turns it into a float. For edges 1, 0, 0 and 0, 1, 0 in
      // world units, ax = by = 256 and cz = 65536, which gives the normal 0, 0, 1; the direction
      // follows the winding of the indices.
      int ax = x1 - x0 >> 8;
      int ay = y1 - y0 >> 8;
      int az = z1 - z0 >> 8;
      int bx = x2 - x1 >> 8;
      int by = y2 - y1 >> 8;
      int bz = z2 - z1 >> 8;
      int cx = ay * bz - by * az;
      int cy = az * bx - bz * ax;
      int cz = ax * by - bx * ay;
      float nx = (float)cx * 1.5258789E-5F;
      float ny = (float)cy * 1.5258789E-5F;
      float nz = (float)cz * 1.5258789E-5F;
      float length;
      // A degenerate triangle gives a zero-length cross product and is returned as the zero
      // vector.
      if ((length = (float)Math.sqrt((double)(nx * nx + ny * ny + nz * nz))) > 0.0F) {
         float inverse = 1.0F / length;
         nx *= inverse;
         ny *= inverse;
         nz *= inverse;
      }

      out.set(nx, ny, nz);
   }

   /**
    * Uses identity hashing.
    */
   public final int hashCode() {
      return super.hashCode();
   }

   /**
    * A String argument is compared against renderState and counts as equal when compareTo returns
    * 0; any other argument is equal only when it is this same object.
    */
   public final boolean equals(Object other) {
      if (other instanceof String) {
         if (this.renderState.compareTo((String)other) == 0) {
            return true;
         } else {
            return false;
         }
      } else if (this == other) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Positions and indices are kept while collisionGrid is set. Face normals are freed only when
    * there is no collisionGrid or it uses smooth normals.
    */
   public final void release() {
      if (this.positions != null && this.collisionGrid == null) {
         this.positions.free();
         this.positions = null;
      }

      // texCoords and normals are always released: size is set to 0, the block goes back through
      // Application._freeBlock, and data is nulled.
      if (this.texCoords != null) {
         ShortArrayBuffer uvs;
         if ((uvs = this.texCoords).data != null) {
            uvs.size = 0;
            Application._freeBlock(uvs);
            uvs.data = null;
         }

         this.texCoords = null;
      }

      if (this.normals != null) {
         ByteList normalList;
         if ((normalList = this.normals).data != null) {
            normalList.size = 0;
            Application._freeBlock(normalList);
            normalList.data = null;
         }

         this.normals = null;
      }

      if (this.triangleIndices != null && this.collisionGrid == null) {
         this.triangleIndices.free();
         this.triangleIndices = null;
      }

      if (this.faceNormals != null && (this.collisionGrid == null || this.collisionGrid.smoothNormals)) {
         this.faceNormals.free();
         this.faceNormals = null;
      }

   }

   /**
    * Calls release and then drops every remaining reference, including the shared buffers and the
    * software lists; renderState is cleared before it is dropped. Positions and indices that
    * release kept for collisionGrid are still referenced afterwards.
    */
   public final void dispose() {
      this.release();
      if (this.vertices != null) {
         this.vertices.free();
         this.vertices = null;
      }

      if (this.triangles != null) {
         this.triangles.free();
         this.triangles = null;
      }

      if (this.sortIndices != null) {
         this.sortIndices = null;
      }

      if (this.vertexBuffer != null) {
         this.vertexBuffer = null;
      }

      if (this.triangleStrip != null) {
         this.triangleStrip = null;
      }

      if (this.positionBuffer != null) {
         this.positionBuffer = null;
      }

      if (this.normalBuffer != null) {
         this.normalBuffer = null;
      }

      if (this.texCoordBuffer != null) {
         this.texCoordBuffer = null;
      }

      if (this.indexBuffer != null) {
         this.indexBuffer = null;
      }

      if (this.renderState != null) {
         this.renderState.clear();
         this.renderState = null;
      }

      this.skinInfo = null;
      this.transform = null;
      this.extent = null;
      this.center = null;
      this.collisionGrid = null;
      this.appearance = null;
   }

   /**
    * 为指定模式构建渲染数据：1 为 M3G 顶点缓冲，其他正数为直接字节缓冲，否则为软件顶点列表。
    */
   public final void buildBuffers(int mode) {
      if (mode > 0) {
         // Mode 1 builds the M3G VertexBuffer once, or takes the one built for source.
         if (mode == 1) {
            if (this.vertexBuffer == null) {
               if (this.source != null && this.source.vertexBuffer != null) {
                  this.vertexBuffer = this.source.vertexBuffer;
               } else {
                  this.vertexBuffer = new VertexBuffer();
                  int count = this.positions.size / 3;
                  // A VertexArray of count vertices, each with 3 components of 2 bytes.
                  VertexArray positionArray = new VertexArray(count, 3, 2);
                  int[] data = this.positions.data;
                  // blocks and rest split count into full 128-vertex chunks and a remainder,
                  // because stripBuffer holds 128 * 3 shorts. For example, 300 vertices give
                  // blocks = 2 and rest = 44.
                  int blocks = count / 128;
                  int rest = count - (blocks << 7);
                  int first = 0;
                  int src = this.positions.offset;

                  // Convert 16.16 positions to shorts in blocks of 128 vertices.
                  for(int block = 0; block < blocks; ++block) {
                     int dst = 0;

                     for(int k = 0; k < 128; ++k) {
                        // The shift by 12 keeps 4 fractional bits in a short, and setPositions
                        // scales by 0.0625 to restore world units: 1.0 is 65536 >> 12 = 16, and 16
                        // * 0.0625 = 1. A coordinate must stay within about ±2048 to fit a short.
                        stripBuffer[dst++] = (short)(data[src++] >> 12);
                        stripBuffer[dst++] = (short)(data[src++] >> 12);
                        stripBuffer[dst++] = (short)(data[src++] >> 12);
                     }

                     positionArray.set(first, 128, stripBuffer);
                     first += 128;
                  }

                  int dst = 0;
                  if (rest != 0) {
                     for(int k = 0; k < rest; ++k) {
                        stripBuffer[dst++] = (short)(data[src++] >> 12);
                        stripBuffer[dst++] = (short)(data[src++] >> 12);
                        stripBuffer[dst++] = (short)(data[src++] >> 12);
                     }

                     positionArray.set(first, rest, stripBuffer);
                  }

                  this.vertexBuffer.setPositions(positionArray, 0.0625F, (float[])null);
                  VertexArray uvArray;
                  (uvArray = new VertexArray(count, 2, 2)).set(this.texCoords.offset, count, this.texCoords.data);
                  // The scale 0.00390625 is 1/256, so a stored u of 256 maps to 1.0.
                  this.vertexBuffer.setTexCoords(0, uvArray, 0.00390625F, (float[])null);
                  this.uvSource = 2;
                  // Normals missing here (finishBuild ran before the scale was raised) are built
                  // and set by the renderer when it first draws the object.
                  if (this.skinInfo.detailLevel > 2 && this.normals != null) {
                     VertexArray normalArray;
                     (normalArray = new VertexArray(count, 3, 1)).set(this.normals.offset, count, this.normals.data);
                     this.vertexBuffer.setNormals(normalArray);
                  }
               }
            }
         } else if (this.positionBuffer == null) {
            if (this.source != null && this.source.positionBuffer != null) {
               this.positionBuffer = this.source.positionBuffer;
               this.texCoordBuffer = this.source.texCoordBuffer;
               this.normalBuffer = this.source.normalBuffer;
            } else {
               this.positionBuffer = toIntBuffer(this.positions.data, this.positions.offset, this.positions.size);
               this.texCoordBuffer = toShortBuffer(this.texCoords.data, this.texCoords.offset, this.texCoords.size);
               this.uvSource = 2;
               if (this.skinInfo.detailLevel > 2 && this.normals != null) {
                  this.normalBuffer = toNormalBuffer(this.normals.data, this.normals.offset, this.normals.size);
               }
            }
         }

         // Both positive paths then build the index data for the same mode.
         this.buildIndexBuffer(mode);
         return;
      }

      // A mode of 0 or below builds the software Vertex and TriIndex lists once.
      if (this.vertices == null) {
         this.buildVertices();
      }
   }

   /**
    * Mode 1 builds a TriangleStripArray in which each triangle is its own strip of length 3, so
    * the index list passes through unchanged. Other modes write each index as a short into a
    * native-order direct buffer of size * 2 bytes. An existing result is kept, and a copy takes
    * its source's result and triangle count.
    */
   private void buildIndexBuffer(int mode) {
      if (mode == 1) {
         if (this.triangleStrip != null) {
            return;
         }

         if (this.source != null && this.source.triangleStrip != null) {
            this.triangleStrip = this.source.triangleStrip;
            this.triangleCount = this.source.triangleCount;
            return;
         }

         this.triangleCount = this.triangleIndices.size / 3;
         int[] indices;
         int[] lengths;
         // Two triangles reuse the static six-index array and the {3, 3} length array instead of
         // allocating new ones; any other count gets new arrays with every strip length set to 3.
         if (this.triangleCount == 2) {
            indices = stripIndexCache;
            lengths = stripLengthCache;
         } else {
            indices = new int[this.triangleIndices.size];
            MathUtils.fill(lengths = new int[this.triangleCount], 0, lengths.length, 3);
         }

         System.arraycopy(this.triangleIndices.data, this.triangleIndices.offset, indices, 0, this.triangleIndices.size);
         this.triangleStrip = new TriangleStripArray(indices, lengths);
         return;
      }

      if (this.indexBuffer != null) {
         return;
      }

      if (this.source != null && this.source.indexBuffer != null) {
         this.indexBuffer = this.source.indexBuffer;
         this.triangleCount = this.source.triangleCount;
         return;
      }

      int size = this.triangleIndices.size;
      this.triangleCount = size / 3;
      int src = this.triangleIndices.offset;
      int[] data = this.triangleIndices.data;
      // Indices are written as 16-bit values, so each vertex index must fit in a short. GL reads
      // the direct buffers in the device's byte order.
      this.indexBuffer = ByteBuffer.allocateDirect(size << 1).order(ByteOrder.nativeOrder());

      for(int k = 0; k < size; ++k) {
         this.indexBuffer.putShort((short)data[src++]);
      }

      // Rewinds the buffer so that readers start at the first index.
      this.indexBuffer.rewind();
   }

   /**
    * Pushes the current normals to the renderer. In mode 1 they go into the existing vertexBuffer
    * as a 3-component byte array; in other modes they become a new direct buffer of 16.16 ints.
    * normals must exist, and in mode 1 buildBuffers must already have created vertexBuffer.
    */
   public final void updateNormalBuffer(int mode) {
      if (mode == 1) {
         int count = this.positions.size / 3;
         VertexArray normalArray;
         (normalArray = new VertexArray(count, 3, 1)).set(this.normals.offset, count, this.normals.data);
         this.vertexBuffer.setNormals(normalArray);
         return;
      }
      this.normalBuffer = toNormalBuffer(this.normals.data, this.normals.offset, this.normals.size);
   }

   public final void updateTexCoordBuffer(int mode) {
      if (mode == 1) {
         // uvSource 2 rebinds the stored texture coordinates with the same 1/256 scale that
         // buildBuffers uses.
         if (this.uvSource == 2) {
            int count = this.positions.size / 3;
            VertexArray uvArray;
            (uvArray = new VertexArray(count, 2, 2)).set(this.texCoords.offset, count, this.texCoords.data);
            this.vertexBuffer.setTexCoords(0, uvArray, 0.00390625F, (float[])null);
            return;
         }
         // Any other uvSource binds the normal array as texture coordinates with a scale of 1/128,
         // so a component of 127 maps to about 0.99.
         this.vertexBuffer.setTexCoords(0, this.vertexBuffer.getNormals(), 0.0078125F, (float[])null);
         return;
      }
      if (this.uvSource == 2) {
         this.texCoordBuffer = toShortBuffer(this.texCoords.data, this.texCoords.offset, this.texCoords.size);
         return;
      }
      // Use the X/Y components of the normals as texture coordinates.
      int count = this.normals.size / 3;
      byte[] data = this.normals.data;
      int src = this.normals.offset;
      // The buffer holds two 4-byte ints per vertex, so count << 1 << 2 is count * 8 bytes.
      this.texCoordBuffer = ByteBuffer.allocateDirect(count << 1 << 2).order(ByteOrder.nativeOrder());

      for(int k = 0; k < count; ++k) {
         // A shift by 9 turns 127 into 65024, just under 1.0 in 16.16; the extra increment skips
         // the Z byte.
         this.texCoordBuffer.putInt(data[src++] << 9);
         this.texCoordBuffer.putInt(data[src++] << 9);
         ++src;
      }

      this.texCoordBuffer.rewind();
   }

   /**
    * Writes the ints unchanged, 4 bytes each, into a native-order direct buffer and rewinds it for
    * reading.
    */
   private static ByteBuffer toIntBuffer(int[] data, int offset, int length) {
      ByteBuffer buffer = ByteBuffer.allocateDirect(length << 2).order(ByteOrder.nativeOrder());

      for(int k = 0; k < length; ++k) {
         buffer.putInt(data[offset++]);
      }

      buffer.rewind();
      return buffer;
   }

   /**
    * Widens each byte to a 4-byte int shifted left by 9, so -127..127 becomes about -1.0..1.0 in
    * 16.16.
    */
   private static ByteBuffer toNormalBuffer(byte[] data, int offset, int length) {
      ByteBuffer buffer = ByteBuffer.allocateDirect(length << 2).order(ByteOrder.nativeOrder());

      for(int k = 0; k < length; ++k) {
         buffer.putInt(data[offset++] << 9);
      }

      buffer.rewind();
      return buffer;
   }

   /**
    * Widens each short to a 4-byte int shifted left by 8, so a texture coordinate of 256 becomes
    * 65536, which is 1.0 in 16.16.
    */
   private static ByteBuffer toShortBuffer(short[] data, int offset, int length) {
      ByteBuffer buffer = ByteBuffer.allocateDirect(length << 2).order(ByteOrder.nativeOrder());

      for(int k = 0; k < length; ++k) {
         buffer.putInt(data[offset++] << 8);
      }

      buffer.rewind();
      return buffer;
   }

   /**
    * Builds the software-render lists. Each position gets a Vertex with 16.16 coordinates, texture
    * coordinates shifted by 8, and normals shifted by 9 when normals exist. Each triangle gets a
    * TriIndex with short indices and its 16.16 face normal. Meshes of more than 32 vertices also
    * get sortIndices, which marks vertices that share a position.
    */
   private void buildVertices() {
      if (this.faceNormals == null) {
         this.buildFaceNormals();
      }

      int vertexCount = this.positions.size / 3;
      this.vertices = new ObjectList(vertexCount, 50, "Obj3D.vertices");
      int[] pos = this.positions.data;
      int posIdx = this.positions.offset;
      short[] uvs = this.texCoords.data;
      int uvIdx = this.texCoords.offset;
      // When there are no normals, the Vertex normal fields are left unset.
      byte[] normalData = this.normals != null ? this.normals.data : null;
      int normalIdx = this.normals != null ? this.normals.offset : 0;

      for(int k = 0; k < vertexCount; ++k) {
         Vertex vertex;
         (vertex = new Vertex()).x = pos[posIdx++];
         vertex.y = pos[posIdx++];
         vertex.z = pos[posIdx++];
         vertex.u = uvs[uvIdx++] << 8;
         vertex.v = uvs[uvIdx++] << 8;
         if (normalData != null) {
            vertex.nx = normalData[normalIdx++] << 9;
            vertex.ny = normalData[normalIdx++] << 9;
            vertex.nz = normalData[normalIdx++] << 9;
         }

         this.vertices.add(vertex);
      }

      int triCount = this.triangleIndices.size / 3;
      this.triangles = new ObjectList(triCount, 50, "Obj3D.triangles");
      int[] indices = this.triangleIndices.data;
      int[] faces = this.faceNormals.data;
      int triIdx = this.triangleIndices.offset;
      int faceIdx = this.faceNormals.offset;

      for(int k = 0; k < triCount; ++k) {
         TriIndex triangle;
         (triangle = new TriIndex()).v0 = (short)indices[triIdx++];
         triangle.v1 = (short)indices[triIdx++];
         triangle.v2 = (short)indices[triIdx++];
         triangle.normalX = faces[faceIdx++];
         triangle.normalY = faces[faceIdx++];
         triangle.normalZ = faces[faceIdx++];
         this.triangles.add(triangle);
      }

      if (vertexCount > 32) {
         // Each entry copies one vertex position. sortIndices starts as the vertex number shifted
         // left by one, which leaves the low bit for the duplicate flag. The two arrays are
         // swapped in lockstep while sorting.
         this.sortIndices = new short[vertexCount];
         SortEntry[] entries = new SortEntry[vertexCount];

         for(int k = 0; k < vertexCount; ++k) {
            Vertex vertex = (Vertex)this.vertices.get(k);
            entries[k] = new SortEntry(vertex.x, vertex.y, vertex.z);
            this.sortIndices[k] = (short)(k << 1);
         }

         this.quickSort(entries, 0, vertexCount - 1);
         int duplicates = 0;
         SortEntry previous = null;

         // After sorting, equal positions are adjacent, so an entry equal to its predecessor gets
         // the low bit set.
         for(int k = 0; k < vertexCount; ++k) {
            SortEntry current = entries[k];
            if (previous != null && current.x == previous.x && current.y == previous.y && current.z == previous.z) {
               this.sortIndices[k] |= 1;
               ++duplicates;
            }

            previous = current;
         }

         // The table is kept only when at least 20 percent of the vertices are duplicates, using
         // integer division. With 40 vertices, 7 duplicates give 700 / 40 = 17 and the table is
         // dropped, while 8 duplicates give 20 and it is kept.
         if (duplicates * 100 / vertexCount < 20) {
            this.sortIndices = null;
         }
      }
   }

   /**
    * Swaps two sortIndices slots and exchanges the coordinates of the two entries instead of their
    * array references, so entries and sortIndices stay aligned slot by slot.
    */
   private void swap(SortEntry[] entries, int first, int second) {
      short index = this.sortIndices[first];
      this.sortIndices[first] = this.sortIndices[second];
      this.sortIndices[second] = index;
      SortEntry a = entries[first];
      SortEntry b = entries[second];
      int x = a.x;
      a.x = b.x;
      b.x = x;
      int y = a.y;
      a.y = b.y;
      b.y = y;
      int z = a.z;
      a.z = b.z;
      b.z = z;
   }

   /**
    * True when the entry holds exactly this position.
    */
   private static boolean matches(SortEntry entry, int x, int y, int z) {
      return entry.x == x && entry.y == y && entry.z == z;
   }

   // Three-way quicksort by (x, y, z), keeping entries equal to the pivot together.
   private void quickSort(SortEntry[] entries, int lo, int hi) {
      // The right partition is sorted by looping with lo moved forward, and the left partition by
      // recursion.
      while(true) {
         int left = lo - 1;
         int right = hi;
         int leftEqual = lo - 1;
         int rightEqual = hi;
         if (hi <= lo) {
            return;
         }

         // The last entry is the pivot. leftEqual and rightEqual track the pivot-equal entries
         // parked at the low end and the high end.
         SortEntry pivot = entries[hi];
         int px = pivot.x;
         int py = pivot.y;
         int pz = pivot.z;

         while(true) {
            // The left scan stops at the first entry not below the pivot, at hi at the latest
            // since the pivot equals itself. The right scan stops at the first entry not above the
            // pivot, or at lo.
            SortEntry entry = entries[++left];
            if (entry.x < px || entry.x == px && entry.y < py || entry.x == px && entry.y == py && entry.z < pz) {
               continue;
            }

            do {
               entry = entries[--right];
            } while((entry.x > px || entry.x == px && entry.y > py || entry.x == px && entry.y == py && entry.z > pz) && right != lo);

            // Once the scans cross, the pivot moves into place and the parked equal entries are
            // swapped next to it. low then ends just below the equal run and left starts just
            // above it.
            if (left >= right) {
               this.swap(entries, left, hi);
               int low = left - 1;
               ++left;

               for(int k = lo; k < leftEqual; ++k) {
                  this.swap(entries, k, low);
                  --low;
               }

               for(int k = hi - 1; k > rightEqual; --k) {
                  this.swap(entries, left, k);
                  ++left;
               }

               this.quickSort(entries, lo, low);
               lo = left;
               break;
            }

            // An out-of-place pair is exchanged. Any side that now holds a pivot-equal entry moves
            // it into the parked run at its end.
            this.swap(entries, left, right);
            if (matches(entries[left], px, py, pz)) {
               ++leftEqual;
               this.swap(entries, leftEqual, left);
            }

            if (matches(entries[right], px, py, pz)) {
               --rightEqual;
               this.swap(entries, right, rightEqual);
            }
         }
      }
   }

   /**
    * Rebuilds the vertex normals and copies them into the software Vertex objects as 16.16 values.
    * The vertices must already exist, so buildBuffers must have run with a mode of 0 or below. On
    * a copy whose source has normals, buildNormals reuses those instead of recomputing them.
    */
   public final void refreshNormals() {
      this.buildNormals();
      int count = this.positions.size / 3;
      byte[] data = this.normals.data;
      int src = this.normals.offset;

      for(int k = 0; k < count; ++k) {
         Vertex vertex = (Vertex)this.vertices.get(k);
         vertex.nx = data[src++] << 9;
         vertex.ny = data[src++] << 9;
         vertex.nz = data[src++] << 9;
      }

   }

   static {
      scratch = new MemoryBlock(2);
      // The 384 shorts are 128 vertices times 3 components, the block size used by buildBuffers;
      // the two-triangle caches hold 6 indices and two strips of length 3.
      stripBuffer = new short[384];
      stripIndexCache = new int[6];
      stripLengthCache = new int[]{3, 3};
   }
}
