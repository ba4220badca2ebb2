package com.dorrenix.snowrallycitystagejava;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Bitmap;
import unnamed.Bitmap2;
import unnamed.DirectionalLight;
import unnamed.CameraModeOne;
import unnamed.CollisionGrid;
import unnamed.Group3D;
import unnamed.Material2;
import unnamed.MathUtils;
import unnamed.Matrix4;
import unnamed.Object3D;
import unnamed.ObjectList;
import unnamed.Quad3D;
import unnamed.RenderConfig;
import unnamed.RenderPipeline;
import unnamed.SceneCanvas;
import unnamed.SceneRenderer2;
import unnamed.Vector3;

/**
 * The 3D engine inside the running game: a .3DS made here is loaded through a canvas's model cache, a collision
 * grid is built over it, and it is drawn through the M3G renderer (JSR-184 stand-in, so counts, not pixels).
 *
 * The file, /test3d/test.3DS (file axes are Z-up; the loader stores (x, y, z) as (-x, z, -y)):
 * material "ground": COLOR_24 (10, 20, 30), two-sided, diffuse map "GROUND.GIF";
 * material "body": COLOR_F (0.5, 1, 0), specular level 50%;
 * object "terrain" (material ground): a 10 x 10 square sloping up to z = 1 along x, two triangles;
 * object "body" (material body): the top and bottom of a 2 x 2 x 2 box standing on the middle of the terrain,
 * four triangles.
 * Fitted to size 4 over "terrain", the scale is 4 / (10 / 2) = 0.8 and the terrain's centre goes to the origin.
 */
public class Engine3DTest {

    static final String DIR = "/test3d/", FILE = "test.3DS";
    /**
     * Tolerance for the float bounds, heights and normals below.
     */
    static final float EPS = 0.002f;

    @BeforeClass
    public static void startGame() throws Throwable {
        // written beside the texture (src/test/resources/test3d/ground.gif, 12 x 6), where the game's loader finds it
        File dir = new File(Engine3DTest.class.getResource(DIR + "ground.gif").toURI()).getParentFile();
        FileOutputStream out = new FileOutputStream(new File(dir, FILE));
        byte[] file = make3ds();
        out.write(file);
        out.close();
        // cut in the middle of the object name "terrain", after the two materials
        out = new FileOutputStream(new File(dir, "truncated.3DS"));
        // ISO-8859-1 maps each byte to one char, so the index is a byte offset; the first
        // "terrain" is the object name, and +3 keeps "ter".
        out.write(file, 0, new String(file, "ISO-8859-1").indexOf("terrain") + 3);
        out.close();
        // one triangle without a material list
        out = new FileOutputStream(new File(dir, "bare.3DS"));
        // Vertices (0,0,0), (1,0,0) and (0,1,0), and one face 0, 1, 2 with flag 0.
        out.write(chunk(0x4D4D, chunk(0x3D3D, chunk(0x4000, str("bare"), chunk(0x4100,
                chunk(0x4110, u16(3), f32(0, 0, 0, 1, 0, 0, 0, 1, 0)), chunk(0x4120, u16(1), u16(0, 1, 2, 0)))))));
        out.close();
        Emulator.start(null);
        // the bodies share the parsers' buffers with the start-up's loading: let it end first
        Emulator.run(new LifeCycleTest(), "cover");
    }

    @AfterClass
    public static void stopGame() throws Exception {
        Emulator.stop();
    }

    @Test
    public void aModelLoadsThroughTheCacheWithItsObjectsMaterialsAndTexturesFittedToSize() throws Throwable {
        Emulator.run(this, "load");
    }

    @Test
    public void theCacheHandsOutCopiesUnderTheFileName() throws Throwable {
        Emulator.run(this, "cache");
    }

    /**
     * The timeout fails the test if loading the cut file never returns.
     */
    @Test(timeout = 30000)
    public void aModelCutShortInANameLoadsWhatCameBeforeTheCut() throws Throwable {
        Emulator.run(this, "truncated");
    }

    @Test
    public void namesThatMatchNoObjectLeaveTheModelUnfitted() throws Throwable {
        Emulator.run(this, "fitNothing");
    }

    @Test
    public void aMergedObjectWithoutMaterialAddsNoneAndACopyKeepsItsOwnDetailLevels() throws Throwable {
        Emulator.run(this, "mergeAndLod");
    }

    @Test
    public void theCollisionGridFindsTheGroundUnderAPointAndMissesBesideIt() throws Throwable {
        Emulator.run(this, "ground");
    }

    @Test
    public void aSceneRendersThroughTheM3GPathAndCullsWhatIsBehindTheCamera() throws Throwable {
        Emulator.run(this, "render");
    }

    @Test
    public void aLitMaskWithoutDiffuseMapKeepsItsReflectionOpaque() throws Throwable {
        Emulator.run(this, "litMask");
    }

    @Test
    public void aLitChipBuildsItsNormalsWhenDrawn() throws Throwable {
        Emulator.run(this, "litChip");
    }

    @Test
    public void powerAndResampleHelpers() throws Throwable {
        Emulator.run(this, "math");
    }

    public void load() {
        SceneCanvas canvas = new SceneCanvas();
        // Fitted to size 4 over the object "terrain", as the class note works out.
        Group3D model = canvas.tasks.acquire(DIR, FILE, 4f, canvas.effects, "terrain", null, null);
        assertFalse(canvas.tasks.wasCached);
        assertEquals(2, model.objects.size);
        Object3D terrain = model.getObject("terrain"), body = model.getObject("body");
        Material2 ground = model.getMaterial("ground"), paint = model.getMaterial("body");
        assertSame(ground, terrain.skinInfo);
        assertSame(paint, body.skinInfo);
        // (10, 20, 30) packs to 0x0a141e.
        assertEquals(0x0a141e, ground.color);
        assertTrue(ground.textured);
        // COLOR_F 0.5 becomes 0x80 and 1 becomes 0xff.
        assertEquals(0x80ff00, paint.color);
        // The 50% chunk gives 255 * 50 / 100 = 127.
        assertEquals(127, paint.alpha);
        // the map name is lower-cased, looked up beside the .3DS and kept in the canvas's texture cache
        assertNotNull(ground.diffuseMap);
        assertSame(ground.diffuseMap, canvas.effects.load(DIR, "ground.gif", true));
        assertEquals(12, ground.diffuseMap.sourceWidth);
        assertEquals(6, ground.diffuseMap.sourceHeight);
        assertNull(paint.diffuseMap);

        // File x and y of 0..10 scale by 0.8 about the centre to -4..4; a height of 0..1 gives
        // -0.4..0.4.
        assertBounds(model, "terrain", -4f, -0.4f, -4f, 4f, 0.4f, 4f);
        // The box spans 4..6 in file x and y, so -0.8..0.8; file z 1..3 gives (1 - 0.5) * 0.8 =
        // 0.4 up to 2.0.
        assertBounds(model, "body", -0.8f, 0.4f, -0.8f, 0.8f, 2.0f, 0.8f);
    }

    public void cache() {
        SceneCanvas canvas = new SceneCanvas();
        Group3D first = canvas.tasks.acquire(DIR, FILE, 4f, canvas.effects, "terrain", null, null);
        Group3D copy = canvas.tasks.acquire(DIR, FILE, 4f, canvas.effects, "terrain", null, null);
        // Set by this second acquire; the first one loaded the file.
        assertTrue(canvas.tasks.wasCached);
        assertNotSame(first, copy);
        // the copy has its own objects and materials under the same names
        assertEquals(2, copy.objects.size);
        assertNotSame(first.getObject("terrain"), copy.getObject("terrain"));
        assertSame(copy.getMaterial("ground"), copy.getObject("terrain").skinInfo);
        assertNotSame(first.getMaterial("ground"), copy.getMaterial("ground"));
        assertBounds(copy, "terrain", -4f, -0.4f, -4f, 4f, 0.4f, 4f);
        // another size refits the copy
        Group3D half = canvas.tasks.acquire(DIR, FILE, 2f, canvas.effects, "terrain", null, null);
        // Size 2 gives a scale of 0.4, which halves every bound.
        assertBounds(half, "terrain", -2f, -0.2f, -2f, 2f, 0.2f, 2f);
        // released by the bare file name, as TrackScene.unload does, the next acquire loads again
        canvas.tasks.release(FILE);
        canvas.tasks.acquire(DIR, FILE, 4f, canvas.effects, "terrain", null, null);
        assertFalse(canvas.tasks.wasCached);
    }

    public void truncated() {
        SceneCanvas canvas = new SceneCanvas();
        Group3D model = canvas.tasks.acquire(DIR, "truncated.3DS", 4f, canvas.effects, null, null, null);
        // Both materials came before the cut, and no object did.
        assertEquals(2, model.materials.size);
        assertEquals(0, model.objects.size);
    }

    public void fitNothing() {
        SceneCanvas canvas = new SceneCanvas();
        // Nothing is named "nothing", so no scale or centring is applied.
        Group3D model = canvas.tasks.acquire(DIR, FILE, 4f, canvas.effects, "nothing", null, null);
        // as in the file, with (x, y, z) stored as (-x, z, -y)
        assertBounds(model, "terrain", -10f, 0f, -10f, 0f, 1f, 0f);
    }

    public void mergeAndLod() {
        SceneCanvas canvas = new SceneCanvas();
        Group3D model = canvas.tasks.acquire(DIR, FILE, 4f, canvas.effects, "terrain", null, null);
        // a detail level hung on the cached group, as SceneCanvas.loadLODGroup does; the cache hands out a copy
        model.lodCount = 1;
        model.lodDistance = 10f;
        // The detail level holds the objects list of another copy from the cache.
        model.lodGroups = new ObjectList[] { canvas.tasks.acquire(DIR, FILE, 4f, canvas.effects, "terrain", null,
                null).objects };
        // Disposing a further copy must leave the detail level's two objects and their strips
        // intact.
        canvas.tasks.acquire(DIR, FILE, 4f, canvas.effects, "terrain", null, null).dispose();
        model.setVisible(true);
        model.setFrame(1);
        assertEquals(2, model.lodGroups[0].size);
        assertNotNull(((Object3D) model.lodGroups[0].get(1)).triangleStrip);

        // as TrackScene merges the road into the terrain
        model.mergeWith(canvas.tasks.acquire(DIR, "bare.3DS", 1f, canvas.effects, null, null, null), false);
        // terrain, body and bare make three objects; bare brings no material, so there are still
        // two.
        assertEquals(3, model.objects.size);
        assertNotNull(model.getObject("bare"));
        assertEquals(2, model.materials.size);
        model.updateTextures(0.1f, true);
        model.dispose();
    }

    public void ground() {
        SceneCanvas canvas = new SceneCanvas();
        Group3D model = canvas.tasks.acquire(DIR, FILE, 4f, canvas.effects, "terrain", null, null);
        // as StageScreen builds it over the road surface
        CollisionGrid grid = new CollisionGrid(model, false, 12, 1, 12, "terrain", null);
        // under the box, which is not in the grid: the terrain, whose height is -0.1 x
        Vector3 point = new Vector3(), normal = new Vector3();
        assertSame(model.getObject("terrain"), grid.findGround(point, normal));
        // The terrain height is -0.1 x, so it is 0 at the origin.
        assertEquals(0f, point.y, EPS);
        point.set(2f, 0f, -3f);
        assertSame(model.getObject("terrain"), grid.findGround(point, normal));
        // The file height rises 1 over 10 along file x, which is stored as -x; after scaling, y =
        // -0.1 x, so -0.2 at x = 2.
        assertEquals(-0.2f, point.y, EPS);
        // The normal of y = -0.1 x is (0.1, 1, 0) divided by its length sqrt(1.01).
        float n = (float) Math.sqrt(1.01);
        assertEquals(0.1f / n, normal.x, EPS);
        assertEquals(1f / n, normal.y, EPS);
        assertEquals(0f, normal.z, EPS);
        // beside the terrain
        point.set(5f, 0f, -3f);
        // x = 5 is past the terrain's edge at 4.
        assertNull(grid.findGround(point, normal));
        // beside the corner, on the line of the edge that the second triangle starts with
        point.set(6f, 0f, 6f);
        assertNull(grid.findGround(point, normal));
    }

    public void render() {
        SceneCanvas canvas = new SceneCanvas();
        RenderConfig scene = new RenderConfig(0, 0, 176, 208, -1, null);
        canvas.addScene("scene3D", scene);
        Group3D model = canvas.tasks.acquire(DIR, FILE, 4f, canvas.effects, "terrain", null, null);
        scene.add("model", model);
        // Flat (orientation 1), with half-extents 0.6 by 0.55, two triangles and no texture.
        Quad3D shadow = new Quad3D(0.01f, 60, 55, 1, null, null);
        shadow.setDepthOffset(65536);
        scene.add("shadow", shadow);
        scene.add("sun", new DirectionalLight(new Vector3(0f, -1f, 0f), 0xffffff, 0xffffff));
        scene.initGraphics(1);
        assertTrue(scene.overlay instanceof SceneRenderer2);
        assertTrue(scene.camera instanceof CameraModeOne);

        // the camera follows the origin from 10 behind and above, as the race camera follows the car
        scene.camera.setMode(5, new Matrix4(), 10f, 0f, new Vector3(0f, 0.3f, -1f));
        scene.camera.update(0.05f);
        canvas.updateSprites(false);
        // the renderer counts the groups drawn in minX and the triangles in sliceCount
        RenderPipeline renderer = (RenderPipeline) scene.overlay;
        assertEquals(2, renderer.minX);
        // Two groups are drawn, model and shadow, with 2 terrain + 4 body + 2 shadow triangles.
        assertEquals(2 + 4 + 2, renderer.sliceCount);
        assertNotNull(model.getObject("body").vertexBuffer);
        assertNotNull(model.getObject("body").triangleStrip);

        // moved behind the camera, the model is culled; the shadow is still drawn
        model.orientation.setTranslation(0f, 0f, -100f);
        canvas.updateSprites(false);
        // Only the shadow is left: one group of two triangles.
        assertEquals(1, renderer.minX);
        assertEquals(2, renderer.sliceCount);
    }

    public void litMask() {
        SceneCanvas canvas = new SceneCanvas();
        Group3D model = canvas.tasks.acquire(DIR, FILE, 4f, canvas.effects, "terrain", null, null);
        // the body lit in shade mode 5 with an opacity mask and a reflection map, and no diffuse map
        Material2 paint = model.getMaterial("body");
        paint.activeMap = canvas.effects.load(DIR, "ground.gif", true);
        Bitmap2 reflection = canvas.effects.load("/scenes/common/", "road.gif", false);
        paint.bumpMap = reflection;
        model.setMaterialFlags(5);
        draw(canvas, model);
        // the mask already carries the transparency, so the reflection keeps its full alpha
        Bitmap pixels = reflection.getBitmap();
        // The top byte of the first pixel is its alpha; 0xff is opaque.
        assertEquals(0xff, pixels.pixels[pixels.pixelOffset] >>> 24);
    }

    public void litChip() {
        SceneCanvas canvas = new SceneCanvas();
        // a Chip3D of a template with detailLevel NORMAL, as SceneCanvas.loadModel builds it
        Quad3D chip = new Quad3D(1f, 1, 1, 2, canvas.effects.load(DIR, "ground.gif", true), null);
        chip.setMaterialFlags(3);
        // These are the quad's two triangles.
        assertEquals(2, draw(canvas, chip).sliceCount);
        assertNotNull(chip.getObject("quad").normals);
    }

    /** Draws the group through the M3G path with one light, the camera 10 behind and above the origin. */
    static RenderPipeline draw(SceneCanvas canvas, Group3D group) {
        RenderConfig scene = new RenderConfig(0, 0, 176, 208, -1, null);
        canvas.addScene("scene3D", scene);
        scene.add("group", group);
        scene.add("sun", new DirectionalLight(new Vector3(0f, -1f, 0f), 0xffffff, 0xffffff));
        scene.initGraphics(1);
        scene.camera.setMode(5, new Matrix4(), 10f, 0f, new Vector3(0f, 0.3f, -1f));
        scene.camera.update(0.05f);
        canvas.updateSprites(false);
        return (RenderPipeline) scene.overlay;
    }

    public void math() {
        // 2^-2 is exact in float, so the delta is 0.
        assertEquals(0.25f, MathUtils.pow(2f, -2), 0f);
        // a 4 x 4 image of four 2 x 2 blocks halved into the second half of the array
        int[] dst = new int[8];
        MathUtils.resample(dst, 4, 2, 2, new int[] { 1, 1, 2, 2, 1, 1, 2, 2, 3, 3, 4, 4, 3, 3, 4, 4 }, 0, 4, 4);
        // The first four entries are untouched, and each 2 x 2 block becomes one value.
        assertArrayEquals(new int[] { 0, 0, 0, 0, 1, 2, 3, 4 }, dst);
    }

    static void assertBounds(Group3D model, String object, float x0, float y0, float z0, float x1, float y1,
            float z1) {
        Vector3 low = new Vector3(), high = new Vector3();
        model.computeBounds(low, high, object, null);
        assertEquals(x0, low.x, EPS);
        assertEquals(y0, low.y, EPS);
        assertEquals(z0, low.z, EPS);
        assertEquals(x1, high.x, EPS);
        assertEquals(y1, high.y, EPS);
        assertEquals(z1, high.z, EPS);
    }

    // ---- the .3DS file: chunk = u16 id, u32 length with the 6-byte header, little-endian ----

    static byte[] make3ds() throws IOException {
        // The material described in the class note: name, colour, two-sided, and a map at 100%
        // naming GROUND.GIF.
        byte[] ground = chunk(0xAFFF, chunk(0xA000, str("ground")),
                // COLOR_24 and a gamma-corrected copy: a lone COLOR_24 makes the colour chunk 15 long, which the
                // loader would take for a map chunk without a percentage
                chunk(0xA020, chunk(0x0011, bytes(10, 20, 30)), chunk(0x0012, bytes(10, 20, 30))),
                chunk(0xA081),
                chunk(0xA200, chunk(0x0030, u16(100)), chunk(0xA300, str("GROUND.GIF"))));
        // COLOR_F floats 0.5, 1, 0 and a percentage chunk of 50.
        byte[] paint = chunk(0xAFFF, chunk(0xA000, str("body")), chunk(0xA020, chunk(0x0010, f32(0.5f, 1f, 0f))),
                chunk(0xA041, chunk(0x0030, u16(50))));
        // The corners (0,0,0), (10,0,1), (10,10,1) and (0,10,0) slope up along x; faces 0-1-2 and
        // 0-2-3 each end in a flag word; there is one u, v pair per vertex.
        byte[] terrain = mesh("terrain", "ground", f32(0, 0, 0, 10, 0, 1, 10, 10, 1, 0, 10, 0), u16(0, 1, 2, 0, 0, 2, 3, 0),
                chunk(0x4140, u16(4), f32(0, 0, 1, 0, 1, 1, 0, 1)));
        // Bottom corners 0..3 lie at z = 1 and top corners 4..7 at z = 3; the bottom faces list
        // their corners in the opposite turn from the top faces, and there are no map coordinates.
        byte[] body = mesh("body", "body", f32(4, 4, 1, 6, 4, 1, 6, 6, 1, 4, 6, 1, 4, 4, 3, 6, 4, 3, 6, 6, 3, 4, 6, 3),
                u16(4, 5, 6, 0, 4, 6, 7, 0, 0, 2, 1, 0, 0, 3, 2, 0), new byte[0]);
        // Both chunks carry the value 3 as a little-endian u32.
        return chunk(0x4D4D, chunk(0x0002, u16(3, 0)),
                chunk(0x3D3D, chunk(0x3D3E, u16(3, 0)), ground, paint, terrain, body));
    }

    static byte[] mesh(String name, String material, byte[] vertices, byte[] faces, byte[] uvs) throws IOException {
        // Each face is four u16 values, 8 bytes: three corners and a flag word.
        int faceCount = faces.length / 8;
        byte[] list = new byte[faceCount * 2];
        for (int i = 0; i < faceCount; i++) {
            // Face numbers are little-endian u16 values; only the low byte is written, which is
            // enough for fewer than 256 faces.
            list[2 * i] = (byte) i;
        }
        // The name comes first, then the mesh: vertices, optional map coordinates, and faces with
        // a material list that names every face.
        return chunk(0x4000, str(name), chunk(0x4100, chunk(0x4110, u16(vertices.length / 12), vertices), uvs,
                chunk(0x4120, u16(faceCount), faces, chunk(0x4130, str(material), u16(faceCount), list))));
    }

    static byte[] chunk(int id, byte[]... parts) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < parts.length; i++) {
            body.write(parts[i]);
        }
        // The length counts the 6-byte header as well.
        int length = body.size() + 6;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(u16(id));
        // The u32 length is written as two little-endian u16 halves.
        out.write(u16(length & 0xffff, length >>> 16));
        body.writeTo(out);
        return out.toByteArray();
    }

    static byte[] str(String s) {
        // Zero-terminated, since the extra byte stays 0; each char is cut to one byte.
        byte[] b = new byte[s.length() + 1];
        for (int i = 0; i < s.length(); i++) {
            b[i] = (byte) s.charAt(i);
        }
        return b;
    }

    static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = (byte) v[i];
        }
        return b;
    }

    static byte[] u16(int... v) {
        byte[] b = new byte[v.length * 2];
        for (int i = 0; i < v.length; i++) {
            b[2 * i] = (byte) v[i];
            // Low byte first.
            b[2 * i + 1] = (byte) (v[i] >> 8);
        }
        return b;
    }

    static byte[] f32(float... v) {
        byte[] b = new byte[v.length * 4];
        for (int i = 0; i < v.length; i++) {
            int bits = Float.floatToIntBits(v[i]);
            for (int k = 0; k < 4; k++) {
                // The IEEE bits are written little-endian, low byte first.
                b[4 * i + k] = (byte) (bits >> (8 * k));
            }
        }
        return b;
    }
}
