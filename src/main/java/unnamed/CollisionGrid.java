package unnamed;

import com.dorrenix.minifc.miniawt.Application;

import java.util.Enumeration;

/**
 * Uniform grid over the triangles of a model, used to find the triangle hit by a ray.
 */
public final class CollisionGrid {
    private boolean fullTraversal;
    public boolean smoothNormals;
    private boolean built;
    private Vec3i minCorner = new Vec3i();
    private Vec3i maxCorner = new Vec3i();
    private Vec3i cellCounts = new Vec3i();
    private Vec3i extent = new Vec3i();
    private Vec3i cellSize = new Vec3i();
    private PickResult hitResult = new PickResult();
    private ObjectHashtable cells;
    private Group3D mesh;
    /**
     * Static scratch buffers are shared by every grid, so building and intersecting grids from
     * more than one thread at once would overwrite each other's values.
     */
    private static Vec3i[] cornerScratch = {new Vec3i(), new Vec3i(), new Vec3i()};
    private static Vec3i scratchPoint = new Vec3i();
    private static Vector3 hitPoint = new Vector3();
    private static Vector3 hitBuffer = new Vector3();
    private static Vector3 triangleNormal = new Vector3();
    private static Vector3 vertexA = new Vector3();
    private static Vector3 vertexB = new Vector3();
    private static Vector3 vertexC = new Vector3();

    /**
     * Builds a projected 12x1x12 grid over the meshes of the model whose render state text
     * occurs in {@code include} (all meshes if it is null).
     * The flag, the cell counts and {@code exclude} are ignored.
     *
     * @param model         the model whose triangles are put into the grid.
     * @param fullTraversal ignored.
     * @param cellsX        ignored.
     * @param cellsY        ignored.
     * @param cellsZ        ignored.
     * @param include       the texts of the meshes to include, or null for all.
     * @param exclude       ignored.
     */
    public CollisionGrid(Group3D model, boolean fullTraversal,
                         int cellsX, int cellsY, int cellsZ, String include, String exclude) {
        // Every public build uses the 2D projection mode with a 12x1x12 grid, and exclude is
        // always null here.
        this(model, false, 12, 1, 12, include, null, null, null, false);
    }

    /**
     * Builds the grid over the model's triangles.
     *
     * @param model         the model whose triangles are put into the grid.
     * @param fullTraversal true to store triangles in every 3D cell, false for the three 2D projections.
     * @param cellsX        the number of cells along x.
     * @param cellsY        the number of cells along y.
     * @param cellsZ        the number of cells along z.
     * @param include       the texts of the meshes to include, or null for all.
     * @param exclude       the texts of the meshes to leave out, or null for none.
     * @param filter        unused.
     * @param secondFilter  unused.
     * @param flag          unused.
     */
    private CollisionGrid(Group3D model, boolean fullTraversal,
                          int cellsX, int cellsY, int cellsZ, String include,
                          String exclude, Clippable filter, Clippable secondFilter, boolean flag) {
        mesh = model;
        // The model and each included mesh keep a back reference to this grid.
        model.collisionGrid = this;
        this.fullTraversal = fullTraversal;
        smoothNormals = false;
        built = false;
        // The result is discarded; only a null name would show here, as a NullPointerException.
        model.name.toString();

        // Compute initial bounds for the model.
        Vector3 minBounds = new Vector3();
        Vector3 maxBounds = new Vector3();
        model.computeBounds(minBounds, maxBounds, include, exclude);

        // Shrink the bounding box slightly on each side.
        float scale = 1.0f / 1000; // Box dimensions are scaled by 1 / 1000 on each side.
        // Shrinking by a thousandth of the extent per side, e.g. an extent of 50 gives an inset of
        // 0.05, keeps vertices on the box faces from landing exactly on the outer cell boundary.
        float dxBounds = (maxBounds.x - minBounds.x) * scale;
        float dyBounds = (maxBounds.y - minBounds.y) * scale;
        float dzBounds = (maxBounds.z - minBounds.z) * scale;
        Vector3 boundsOffset = new Vector3(dxBounds, dyBounds, dzBounds);

        minBounds.add(boundsOffset);
        maxBounds.subtract(boundsOffset);

        // Fixed-point coordinates for the bounding box.
        minCorner.set(minBounds);
        maxCorner.set(maxBounds);

        // Calculate the extent of the bounding box.
        extent.set(maxCorner.x - minCorner.x, maxCorner.y - minCorner.y, maxCorner.z - minCorner.z);

        // Determine the number of cells in each dimension based on the granularity.
        int cellCountX = MathUtils.clamp(cellsX, 1, 1000);
        int cellCountY = MathUtils.clamp(cellsY, 1, 1000);
        int cellCountZ = MathUtils.clamp(cellsZ, 1, 1000);
        cellCounts.set(cellCountX, cellCountY, cellCountZ);

        // Calculate the size of each cell based on the extent and number of cells.
        cellSize.set(extent.x / cellCounts.x, extent.y / cellCounts.y, extent.z / cellCounts.z);

        // Initialize the mapping between cells and triangles.
        cells = new ObjectHashtable();
        ObjectList entities = model.objects;

        // Iterate over the meshes in the model.
        for (int i = 0; i < entities.size; i++) {
            // The mesh index i becomes the upper 16 bits of each triangle reference, so it must be
            // the position in model.objects that lookup uses later.
            Object3D face = (Object3D) entities.elements[entities.offset + i];
            String faceAppearance = face.renderState.toString();
            if ((include == null || include.indexOf(faceAppearance) != -1)
                    && (exclude == null || exclude.indexOf(faceAppearance) == -1)) {
                face.collisionGrid = this;
                // Flat normals are built up front because intersection reads faceNormals whenever
                // smoothNormals is false.
                if (!this.smoothNormals && face.faceNormals == null) {
                    face.buildFaceNormals();
                }
                insertFace(face, i, null);
            }
        }

        // Request garbage collection.
        Application.gc();
    }

    /**
     * Disposes of resources held by this instance.
     */
    public final void dispose() {
        // Safe to call twice, since the cells map is nulled on the first call.
        if (cells != null) {
            // Free each cell in turn.
            Enumeration elements = cells.elements();
            for (; elements.hasMoreElements(); ) {
                ((IntBuffer) elements.nextElement()).free();
            }

            // Clear out the map.
            cells.clear();
            cells = null;
        }

        // Drop the reference to the model.
        mesh = null;
    }

    /**
     * Return the cell at cell index (x,y,z).
     *
     * @return null means the cell is empty.
     */
    private IntBuffer cellAt(int x, int y, int z) {
        // Each index is shifted by one so that -1, the projection marker, encodes as 0. For
        // example, (2,-1,5) gives (3<<20)|(0<<10)|6.
        return (IntBuffer) cells.getInt(((x + 1) << 20) | ((y + 1) << 10) | (z + 1));
    }

    /**
     * Returns a string representation of this grid.
     *
     * @return a string containing the bounding box, granularity and other information of this grid.
     */
    public final String toString() {
        // Count the number of triangles in each cell.
        int numTriangles = 0;
        // Throws after dispose, because cells is null by then.
        Enumeration elements = cells.elements();
        for (; elements.hasMoreElements(); ) {
            IntBuffer triangles = (IntBuffer) elements.nextElement();
            // A triangle spanning several cells is counted once per cell, so the per-cell average
            // can exceed the real triangle count.
            numTriangles += triangles.size;
        }

        // Return the string.
        return new StringBuffer()
                .append("Min:(").append(minCorner.x * 1.5258789e-05F).append(",").append(minCorner.y * 1.5258789e-05F).append(",").append(minCorner.z * 1.5258789e-05F).append("), ")
                .append("Max:(").append(maxCorner.x * 1.5258789e-05F).append(",").append(maxCorner.y * 1.5258789e-05F).append(",").append(maxCorner.z * 1.5258789e-05F).append("), ")
                .append("Dim:(").append(extent.x * 1.5258789e-05F).append(",").append(extent.y * 1.5258789e-05F).append(",").append(extent.z * 1.5258789e-05F).append("), ")
                .append("Granuality:(").append(cellCounts.x).append(",").append(cellCounts.y).append(",").append(cellCounts.z).append("), ")
                .append("CellNum:").append(cells.size()).append(", ")
                .append("Triangle/Cell:").append(cells.size() != 0 ? (float) numTriangles / cells.size() : 0.0f)
                .toString();
    }

    /**
     * Adds the triangles of a mesh to the grid.
     */
    private void insertFace(Object3D face, int objectIndex, Clippable filterCamera) {
        // Cell size is fixed-point.
        int cellSizeX = cellSize.x;
        int cellSizeY = cellSize.y;
        int cellSizeZ = cellSize.z;
        int minX = minCorner.x;
        int minY = minCorner.y;
        int minZ = minCorner.z;

        IntBuffer indices = face.triangleIndices;
        IntBuffer vertices = face.positions;

        // Loop through the triangles.
        int numTriangles = indices.size / 3;
        int currentVertexId = 0;
        for (int i = 0; i < numTriangles; i++) {
            // Assign the cell indices. Increments of three.
            int[] indexData = indices.data;
            int indexOffset = indices.offset;
            int[] vertexData = vertices.data;
            int vertexOffset = vertices.offset;
            for (int j = 0; j < 3; j++) {
                Vec3i cornerScratch_j = cornerScratch[j];
                int index = indexData[indexOffset + currentVertexId + j] * 3;
                // Cell indices are not clamped here. A vertex outside the shrunk box can yield -1
                // or count, and -1 would collide with a projection key.
                cornerScratch_j.x = (cellSizeX == 0 ? 0 : (vertexData[vertexOffset + index] - minX) / cellSizeX);
                cornerScratch_j.y = (cellSizeY == 0 ? 0 : (vertexData[vertexOffset + index + 1] - minY) / cellSizeY);
                cornerScratch_j.z = (cellSizeZ == 0 ? 0 : (vertexData[vertexOffset + index + 2] - minZ) / cellSizeZ);
            }
            // The index offset advances by three per triangle, one slot per corner.
            currentVertexId += 3;

            // Find the bounds of the triangle in each dimension.
            int minCellX = Integer.MAX_VALUE;
            int minCellY = Integer.MAX_VALUE;
            int minCellZ = Integer.MAX_VALUE;
            int maxCellX = Integer.MIN_VALUE;
            int maxCellY = Integer.MIN_VALUE;
            int maxCellZ = Integer.MIN_VALUE;
            for (int j = 0; j < 3; j++) {
                int x, y, z;
                Vec3i cornerScratch_j = cornerScratch[j];
                x = cornerScratch_j.x;
                y = cornerScratch_j.y;
                z = cornerScratch_j.z;
                if (x < minCellX) minCellX = x;
                if (x > maxCellX) maxCellX = x;
                if (y < minCellY) minCellY = y;
                if (y > maxCellY) maxCellY = y;
                if (z < minCellZ) minCellZ = z;
                if (z > maxCellZ) maxCellZ = z;
            }

            // Skip the triangle when a filter is given and rejects it.
            if (filterCamera == null || filterCamera.isVisible()) {
                // Full mode stores the triangle in every cell of its bounding box. Projection mode
                // stores it only on the three axis planes, which costs far less memory but makes
                // the lookup less precise.
                if (fullTraversal) {
                    // Add to every cell.
                    for (int x = minCellX; x <= maxCellX; x++) {
                        for (int y = minCellY; y <= maxCellY; y++) {
                            for (int z = minCellZ; z <= maxCellZ; z++) {
                                addToCell(x, y, z, objectIndex, i);
                            }
                        }
                    }
                } else {
                    // Just add the triangles to the two-dimensional (-1,y,z), (x,-1,z) and (x,y,-1) projections.
                    for (int y = minCellY; y <= maxCellY; y++) {
                        for (int z = minCellZ; z <= maxCellZ; z++) {
                            addToCell(-1, y, z, objectIndex, i);
                        }
                    }
                    for (int x = minCellX; x <= maxCellX; x++) {
                        for (int z = minCellZ; z <= maxCellZ; z++) {
                            addToCell(x, -1, z, objectIndex, i);
                        }
                    }
                    for (int x = minCellX; x <= maxCellX; x++) {
                        for (int y = minCellY; y <= maxCellY; y++) {
                            addToCell(x, y, -1, objectIndex, i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds a triangle reference to the cell, creating the cell's list if that cell is currently empty.
     */
    private void addToCell(int x, int y, int z, int objectIndex, int triangleIndex) {
        // Get the triangles currently in that cell.
        IntBuffer triangles = cellAt(x, y, z);
        if (triangles == null) {
            // We need to create the triangle list for that cell.
            triangles = new IntBuffer(16, 50);
            cells.putInt((((x + 1) << 20) | ((y + 1) << 10) | (z + 1)), triangles);
        }

        // A triangle reference is represented as an entity, triangle index pair.
        int reference = ((objectIndex << 16) | triangleIndex);
        triangles.add(reference);
    }

    /**
     * Returns the mesh of the triangle hit by a ray started above the grid at the x and z of start.
     * On return start.y holds the height of the hit point and normal the hit triangle's normal.
     */
    public final Object3D findGround(Vector3 start, Vector3 normal) {
        // Start the ray above the grid's bounding box.
        start.y = ((maxCorner.y * 1.5258789e-05F) * 1.1f) + 100.0f;

        // Default is miss.
        hitResult.hit = null;

        // The ray start point.
        Vector3 ray = start;
        // Scratch vector for the triangle test.
        Vector3 hit = hitBuffer;
        // The presently closest hit.
        PickResult result = hitResult;
        // Culling mode: 0 and 1 keep one facing side, 2 disables culling.
        int mode = 1;
        // The fixed dimension of the grid along which we are traveling.
        // -1 means look along all dimensions.
        int dimension = 1;
        hitResult.hit = null;

        // Pick the cell containing the start point.
        // If it is outside the grid, pick the closest cell on that grid.
        scratchPoint.set(ray);
        // A start point outside the grid falls back to the nearest edge cell. This divides by
        // cellSize.x and cellSize.z unguarded, so a zero width or depth throws.
        int cellStartX = MathUtils.clamp((scratchPoint.x - minCorner.x) / cellSize.x,
                0, cellCounts.x - 1);
        int cellStartY = (cellSize.y == 0)
                ? 0
                : MathUtils.clamp((scratchPoint.y - minCorner.y) / cellSize.y,
                0, cellCounts.y - 1);
        int cellStartZ = MathUtils.clamp((scratchPoint.z - minCorner.z) / cellSize.z,
                0, cellCounts.z - 1);

        // In projection mode, look up the (x,-1,z) projection cell.
        if (!fullTraversal) {
            // In projection mode only the (x,-1,z) column is used: all triangles whose x and z
            // cell ranges cover the start point.
            cellStartY = -1;
        }

        // Check each triangle in the cell for an intersection.
        IntBuffer triangles = cellAt(cellStartX, cellStartY, cellStartZ);
        if (triangles != null) {
            if (!fullTraversal) {
                // Assume backface culling for projections.
                int cullMode2 = 1;
                int dimension2 = 1;
                PickResult result2 = result;
                Vector3 ray2 = ray;
                Vector3 hit2 = hit;
                IntBuffer triangles2 = triangles;
                // The intersected object.
                Object3D intersectedMesh2 = null;

                // Initialize the hit.
                result2.hit = null;

                // Best coordinate (or distance, without culling) along the dimension so far.
                float cull_minFitter2 = (cullMode2 == 1) ? -1E38F : 1E38F;
                float bestDist2 = cull_minFitter2;

                // Loop through the triangles.
                int numTriangles2 = triangles2.size;
                ObjectList entities2 = mesh.objects;
                int[] triangleList2 = triangles2.data;
                int currentTriangle2 = triangles2.offset;
                Object[] entityList2 = entities2.elements;
                int currentEntity2 = entities2.offset;

                for (int i = 0; i < numTriangles2; i++) {
                    int reference2 = triangleList2[currentTriangle2++];

                    // Get the triangle reference as an entity, triangle index pair.
                    int entityNum = reference2 >> 16;
                    int triangleIndex2 = (reference2 & 0xffff);
                    Object3D mesh2 = (Object3D) entityList2[currentEntity2 + entityNum];

                    // Skip the triangle if it lies outside the mesh's active triangle range.
                    int first2 = mesh2.firstTriangle;
                    int last2 = mesh2.lastTriangle;
                    // When first and last are both set, only triangles within [first, last]
                    // count. When first is greater than last, the range wraps around and
                    // excludes only the indices strictly between them.
                    if (!(first2 == -1) && !(last2 == -1) && (first2 <= last2 ? (triangleIndex2 < first2 || triangleIndex2 > last2) : (triangleIndex2 > last2 && triangleIndex2 < first2))) {
                        continue;
                    }

                    // From here the triangle index is scaled to the offset of its first corner,
                    // both in the index list and in the face normals.
                    triangleIndex2 *= 3;

                    IntBuffer positions2;
                    int[] vertices2 = (positions2 = mesh2.positions).data;
                    int gV2 = positions2.offset;
                    IntBuffer triangleIndices2;
                    int[] indices2 = (triangleIndices2 = mesh2.triangleIndices).data;
                    int ii2 = triangleIndices2.offset;

                    // Compute the triangle normal.
                    if (smoothNormals) {
                        mesh2.computeFaceNormal(triangleIndex2, triangleNormal);
                        triangleNormal.normalize();
                    } else {
                        IntBuffer faceNormals;
                        int[] normals = (faceNormals = mesh2.faceNormals).data;
                        int faceNormal = faceNormals.offset + triangleIndex2;
                        // Stored normals are negated and scaled from fixed-point, so the y
                        // component is positive for surfaces facing upward.
                        triangleNormal.set(
                                -normals[faceNormal++] * 1.5258789e-05F,
                                -normals[faceNormal++] * 1.5258789e-05F,
                                -normals[faceNormal] * 1.5258789e-05F);
                    }

                    // Compute the length of the dimensional component of the normal.
                    float coord2;
                    if (dimension2 == 1) {
                        coord2 = triangleNormal.y;
                    } else if (dimension2 == 0) {
                        coord2 = triangleNormal.x;
                    } else {
                        coord2 = triangleNormal.z;
                    }

                    if (cullMode2 != 2) {
                        // Ignore this triangle if it is backface culled.
                        if (cullMode2 == 0 && coord2 < -1e-10F ||
                                cullMode2 == 1 && coord2 > 1e-10F) {
                            // Get the triangle vertices.
                            int vertexOffset = gV2 + (3 * indices2[ii2 + triangleIndex2]);
                            vertexA.setFromFixed(vertices2[vertexOffset++],
                                    vertices2[vertexOffset++],
                                    vertices2[vertexOffset]);

                            vertexOffset = gV2 + (3 * indices2[ii2 + triangleIndex2 + 1]);
                            vertexB.setFromFixed(vertices2[vertexOffset++],
                                    vertices2[vertexOffset++],
                                    vertices2[vertexOffset]);

                            vertexOffset = gV2 + (3 * indices2[ii2 + triangleIndex2 + 2]);
                            vertexC.setFromFixed(vertices2[vertexOffset++],
                                    vertices2[vertexOffset++],
                                    vertices2[vertexOffset]);

                            if (TriangleIntersector.intersect(hit2, ray2, hitPoint, vertexA, vertexB, vertexC,
                                    triangleNormal, dimension2)) {
                                float coord1, coord3;
                                if (dimension2 == 1) {
                                    coord1 = ray2.y;
                                    coord3 = hitPoint.y;
                                } else if (dimension2 == 0) {
                                    coord1 = ray2.x;
                                    coord3 = hitPoint.x;
                                } else {
                                    coord1 = ray2.z;
                                    coord3 = hitPoint.z;
                                }

                                // If interesects in correct direction and this hit is closer than the prior closest hit...
                                if (cullMode2 == 1
                                        ? (coord3 <= coord1 && coord3 > bestDist2)
                                        : (coord3 >= coord1 && coord3 < bestDist2)) {
                                    // Intersected.
                                    bestDist2 = coord3;
                                    result2.position.set(hitPoint);
                                    result2.surfaceNormal.set(triangleNormal);
                                    intersectedMesh2 = mesh2;
                                }
                            }
                        }
                    } else if (!(Math.abs(coord2) < 1e-10F)) {
                        // Get the triangle vertices.
                        int vertexOffset = gV2 + (3 * indices2[ii2 + triangleIndex2]);
                        vertexA.setFromFixed(vertices2[vertexOffset++],
                                vertices2[vertexOffset++],
                                vertices2[vertexOffset]);

                        vertexOffset = gV2 + (3 * indices2[ii2 + triangleIndex2 + 1]);
                        vertexB.setFromFixed(vertices2[vertexOffset++],
                                vertices2[vertexOffset++],
                                vertices2[vertexOffset]);

                        vertexOffset = gV2 + (3 * indices2[ii2 + triangleIndex2 + 2]);
                        vertexC.setFromFixed(vertices2[vertexOffset++],
                                vertices2[vertexOffset++],
                                vertices2[vertexOffset]);

                        if (TriangleIntersector.intersect(hit2, ray2, hitPoint, vertexA, vertexB, vertexC,
                                triangleNormal, dimension2)) {
                            float coord1, coord3;
                            if (dimension2 == 1) {
                                coord1 = ray2.y;
                                coord3 = hitPoint.y;
                            } else if (dimension2 == 0) {
                                coord1 = ray2.x;
                                coord3 = hitPoint.x;
                            } else {
                                coord1 = ray2.z;
                                coord3 = hitPoint.z;
                            }

                            // Without culling, keep the hit nearest to the start along the dimension.
                            float distance2 = Math.abs(coord1 - coord3);
                            if (distance2 < bestDist2) {
                                bestDist2 = distance2;
                                result2.position.set(hitPoint);
                                result2.surfaceNormal.set(triangleNormal);
                                intersectedMesh2 = mesh2;
                            }
                        }
                    }
                }

                // Must hit at least one triangle.
                if (intersectedMesh2 != null) {
                    result2.hit = intersectedMesh2;

                    // toStart is the vector from our nearest hit point to the ray start.
                    result2.toStart.setDifference(ray2, result2.position);
                }
            } else {
                PickResult result3 = result;
                Vector3 ray3 = ray;
                Vector3 hit3 = hit;
                IntBuffer triangles3 = triangles;

                // The intersected object.
                Object3D intersectedMesh3 = null;

                // The smallest distance found so far.
                float bestDist3 = 1E38F;

                // Loop through the triangles.
                int numTriangles3 = triangles3.size;
                ObjectList entities3 = mesh.objects;
                int[] triangleList3 = triangles3.data;
                int currentTriangle3 = triangles3.offset;
                Object[] entityList3 = entities3.elements;
                int currentEntity3 = entities3.offset;

                for (int i = 0; i < numTriangles3; i++) {
                    int reference3 = triangleList3[currentTriangle3++];

                    // Get the triangle reference as an entity, triangle index pair.
                    int entityNum = reference3 >> 16;
                    int triangleIndex3 = (reference3 & 0xffff);
                    Object3D mesh3 = (Object3D) entityList3[currentEntity3 + entityNum];
                    triangleIndex3 *= 3;

                    IntBuffer positions3;
                    int[] vertices3 = (positions3 = mesh3.positions).data;
                    int gV3 = positions3.offset;
                    IntBuffer triangleIndices3;
                    int[] indices3 = (triangleIndices3 = mesh3.triangleIndices).data;
                    int ii3 = triangleIndices3.offset;

                    // Get the triangle vertices.
                    int vertexOffset = gV3 + (3 * indices3[ii3 + triangleIndex3]);
                    vertexA.setFromFixed(vertices3[vertexOffset++],
                            vertices3[vertexOffset++],
                            vertices3[vertexOffset]);

                    vertexOffset = gV3 + (3 * indices3[ii3 + triangleIndex3 + 1]);
                    vertexB.setFromFixed(vertices3[vertexOffset++],
                            vertices3[vertexOffset++],
                            vertices3[vertexOffset]);

                    vertexOffset = gV3 + (3 * indices3[ii3 + triangleIndex3 + 2]);
                    vertexC.setFromFixed(vertices3[vertexOffset++],
                            vertices3[vertexOffset++],
                            vertices3[vertexOffset]);

                    // Compute the triangle normal.
                    if (smoothNormals) {
                        mesh3.computeFaceNormal(triangleIndex3, triangleNormal);
                        triangleNormal.normalize();
                    } else {
                        IntBuffer faceNormals;
                        int[] normals = (faceNormals = mesh3.faceNormals).data;
                        int faceNormal = faceNormals.offset + triangleIndex3;
                        triangleNormal.set(
                                -normals[faceNormal++] * 1.5258789e-05F,
                                -normals[faceNormal++] * 1.5258789e-05F,
                                -normals[faceNormal]   * 1.5258789e-05F);
                    }

                    // Full mode tests along every axis and keeps the hit nearest in 3D distance,
                    // using toStart as scratch space.
                    if (TriangleIntersector.intersect(hit3, ray3, hitPoint, vertexA, vertexB, vertexC,
                            triangleNormal, -1)) {
                        // Take the hit and check if this is the closest point so far.
                        result3.toStart.setDifference(ray3, hitPoint);
                        float distance3 = result3.toStart.length();

                        if (distance3 < bestDist3) {
                            // Intersected.
                            bestDist3 = distance3;
                            result3.position.set(hitPoint);
                            intersectedMesh3 = mesh3;
                            result3.surfaceNormal.set(triangleNormal);
                        }
                    }
                }

                // Store the closest mesh hit, if any.
                result3.hit = intersectedMesh3;
            }
        }
        // On a miss, normal is left unchanged and start stays at the ray's start height.
        if (hitResult.hit != null) {
            // Copy out the hit point and the hit triangle's normal.
            hitPoint.set(hitResult.position);
            normal.set(hitResult.surfaceNormal);
            // Put the start point at the height of the hit point.
            start.y = hitPoint.y;
        }

        return hitResult.hit;
    }
}
