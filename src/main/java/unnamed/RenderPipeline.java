/*
 * Base for renderers that implement render and createNode, with create choosing a subclass by type
 * code. Shared helpers sort Object3D arrays by sortKey, build orientation matrices and test a
 * point with a radius against the depth bounds and the camera extents in 16.16 fixed point.
 * setupOrientation works in static scratch vectors and a matrix, so calls to it must not overlap.
 */
package unnamed;

public abstract class RenderPipeline extends RenderObject {
    public static int nextId;
    public RenderConfig scene;
    public int minX;
    public int minY;
    public int sliceCount;
    public ObjectList objectQueue;

    public Material2 renderState;
    public int boundMin;
    public int boundMax;

    static {
        new Vector3();
    }

    private static Vector3 tmpVector1 = new Vector3();
    private static Vector3 tmpVector2 = new Vector3();
    private static Vector3 tmpVector3 = new Vector3();
    private static Matrix4 tmpTransform = new Matrix4();

    public abstract void render();

    public abstract Bitmap createNode();

    protected RenderPipeline(int type, RenderConfig scene) {
        super(type);
        this.scene = scene;
        objectQueue = new ObjectList(128, "RenderPipeline3D._objectQueue");
    }

    public void dispose() {
        scene = null;
        objectQueue.clear();
        objectQueue = null;
        super.dispose();
    }

    /**
     * Types -100 and 100 reuse oldRenderer, 0, 1 and 2 build new renderers for the scene, and any
     * other value returns null.
     */
    public static RenderPipeline create(int type, RenderConfig scene, RenderPipeline oldRenderer) {
        RenderPipeline renderer = null;
        switch (type) {
            case -100:
            case 100:
                renderer = oldRenderer;
                break;
            case 0:
                renderer = new TerrainRenderer(scene);
                break;
            case 1:
                renderer = new SceneRenderer2(scene);
                break;
            case 2:
                renderer = new GlRenderer(scene);
                break;
            default:
                break;
        }
        return renderer;
    }

    /**
     * Sorts nodes[offset+from..offset+to], both inclusive, by sortKey in descending order,
     * using a three-way partition so runs of equal flags are not sorted again.
     */
    public final void quickSort(Object[] nodes, int offset, int from, int to) {
        while (true) {
            // Step 1: Three-way partition (descending by render flags)
            int tmpFrom = from - 1;
            // iFrom and iTo mark the runs of pivot-equal keys parked at the left and right ends
            // during the scan; both start just outside the range.
            int tmpTo = to;
            int iFrom = tmpFrom;
            int iTo = to;

            if (to <= from) {
                return;
            }

            // The last element is the pivot, and since its key is <= pivot it also stops the left
            // scan.
            int pivot = ((Object3D)nodes[offset + to]).sortKey;

            while (true) {
                // Skip greater elements on the left
                tmpFrom++;
                if (((Object3D)nodes[offset + tmpFrom]).sortKey <= pivot) {
                    // Skip lesser elements on the right
                    do {
                        // The tmpTo != from guard stops the right scan at the first slot when
                        // every key to its left is below the pivot.
                        tmpTo--;
                    } while (((Object3D)nodes[offset + tmpTo]).sortKey < pivot && tmpTo != from);

                    // Go to step 2 if two iterators cross.
                    if (tmpFrom >= tmpTo) {
                        // Step 2: Swap elements equal to pivot
                        Object swapTmp = nodes[offset + tmpFrom];
                        // The pivot moves to the crossing point, and the parked equal runs are
                        // then swapped in beside it, which leaves greater keys in from..tmpTo and
                        // smaller keys in tmpFrom..to.
                        nodes[offset + tmpFrom] = nodes[offset + to];
                        nodes[offset + to] = swapTmp;
                        tmpTo = tmpFrom - 1;
                        tmpFrom++;

                        // Swap from [lo] to head equal tmpFrom elements to the left!
                        for (int i = from; i < iFrom; i++) {
                            swapTmp = nodes[offset + i];
                            nodes[offset + i] = nodes[offset + tmpTo];
                            nodes[offset + tmpTo] = swapTmp;
                            tmpTo--;
                        }

                        // Swap from iTo to [hi] index equal pivot elements to the right!
                        for (int i = to - 1; i > iTo; i--) {
                            swapTmp = nodes[offset + tmpFrom];
                            nodes[offset + tmpFrom] = nodes[offset + i];
                            nodes[offset + i] = swapTmp;
                            tmpFrom++;
                        }

                        // Divide and conquer: Sort the left partition
                        quickSort(nodes, offset, from, tmpTo);
                        // The right partition is sorted by the next loop pass
                        from = tmpFrom;
                        break;
                    }

                    // Swap!
                    Object swapTmp = nodes[offset + tmpFrom];
                    nodes[offset + tmpFrom] = nodes[offset + tmpTo];
                    nodes[offset + tmpTo] = swapTmp;

                    // Head tmpFrom elements has equal to pivot.
                    if (((Object3D)nodes[offset + tmpFrom]).sortKey == pivot) {
                        iFrom++;
                        swapTmp = nodes[offset + iFrom];
                        nodes[offset + iFrom] = nodes[offset + tmpFrom];
                        nodes[offset + tmpFrom] = swapTmp;
                    }

                    // Tail tmpTo elements has equal to pivot.
                    if (((Object3D)nodes[offset + tmpTo]).sortKey == pivot) {
                        iTo--;
                        swapTmp = nodes[offset + tmpTo];
                        nodes[offset + tmpTo] = nodes[offset + iTo];
                        nodes[offset + iTo] = swapTmp;
                    }
                }
            }
        }
    }

    /**
     * Mode 2 resets the rotation of result. Mode 1 takes result's transform of the Z axis and
     * builds a basis with world Y as up, where X = Y × forward normalised and Z = X × Y, then
     * multiplies rotation by it and stores the product of rotationXY and rotation in result. Other
     * modes leave all matrices unchanged.
     */
    public static void setupOrientation(int mode, Matrix4 rotationXY, Matrix4 rotation, Matrix4 result) {
        if (mode == 2) {
            result.resetRotation();
        } else if (mode == 1) {
            tmpVector1.set(0.0F, 0.0F, 1.0F);
            result.transformVector(tmpVector1);
            tmpVector2.set(0.0F, 1.0F, 0.0F);
            tmpVector3.cross(tmpVector2, tmpVector1);
            tmpVector3.normalize();
            tmpVector1.cross(tmpVector3, tmpVector2);
            tmpTransform.m00 = tmpVector3.x;
            tmpTransform.m01 = tmpVector3.y;
            tmpTransform.m02 = tmpVector3.z;
            tmpTransform.m10 = tmpVector2.x;
            tmpTransform.m11 = tmpVector2.y;
            tmpTransform.m12 = tmpVector2.z;
            tmpTransform.m20 = tmpVector1.x;
            tmpTransform.m21 = tmpVector1.y;
            tmpTransform.m22 = tmpVector1.z;
            rotation.multiply(tmpTransform);
            result.setProduct(rotationXY, rotation);
        }
    }

    /**
     * Returns true when the point lies outside. Position and size are scaled to 16.16 fixed point,
     * with the size padded by 10% (size 1 gives (int)(1.1 × 65536) = 72089). The depth must fall
     * within boundMin..boundMax widened by that padding, and |x| and |y| less the padding must fit
     * inside the extents at that depth.
     */
    public final boolean isCulled(Vector3 p, float size) {
        int tolerance = (int) (size * 1.1F * 65536.0F); // 10% tolerance
        int testDepth = (int) (p.z * 65536.0F);
        if ((testDepth <= boundMax + tolerance) && (testDepth >= boundMin - tolerance)) {
            int testX = (int) (p.x * 65536.0F);
            int testY = (int) (p.y * 65536.0F);
            Node rootTile = scene.camera;
            // The extent grows with depth: the padded depth is cut to 6 fractional bits and scaled
            // by the camera's pixelsPerUnit.
            int intersectionX = (Math.abs(testDepth + tolerance) >> 10) * rootTile.pixelsPerUnit;
            int intersectionY = intersectionX;
            // lodScale counts 1024 as 1.0. Below it, the Y extent becomes about Y × 1024 /
            // lodScale; otherwise X is multiplied by lodScale / 1024, so 512 doubles Y and 2048
            // roughly doubles X.
            if (rootTile.lodScale < 1024) {
                intersectionY = intersectionY / rootTile.lodScale << 10;
            } else {
                intersectionX = (intersectionX >> 10) * rootTile.lodScale;
            }
            int offsetX = Math.abs(testX) - tolerance;
            int offsetY = Math.abs(testY) - tolerance;

            return (offsetX > intersectionX) || (offsetY > intersectionY);
        } else {

            return true;
        }
    }

}
