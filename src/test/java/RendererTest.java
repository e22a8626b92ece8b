/*
 * Writes a small level, a table of object types and their sprite and particle data as resources
 * with Host.put, then checks what Renderer builds from them: row meshes of tile quads, texture
 * coordinates from tile, palette, edge and face codes, animated faces, sprites, particles, the
 * camera, projection and drawing. setUp builds one shared scene, level 4 holding node, animated
 * and far. Tests that read Renderer's private arrays by reflection rely on that layout, so every
 * test that builds another scene rebuilds it in a finally block. build keeps a fixed order: the
 * level tables, GameState.setLevel, loadLevel, the objects, initPreview and finally buildScene.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A level that the test makes: level 4, 12 by 4 cells. Tile 0 is a floor of
 * height 1 (top texture 0, sides 1, 2, 3), tile 1 a block of height 2 whose sides are palette
 * code 12 (textures 7 and 8), tile 2 a floor whose top is edge code 13 (sprite type 3, texture
 * 9), tile 3 a floor whose top is face code 14 (frames 10 and 11, delay 1), tile 4 a floor with
 * top texture 5 and the block's sides.
 */
public class RendererTest {

    static final int W = 12;

    static Object get(String name) throws Exception {
        return Host.field(Renderer.class, null, name);
    }

    static int getInt(String name) throws Exception {
        return ((Integer) get(name)).intValue();
    }

    /**
     * Row 1 holds the block at column 5, the face-code floor at 6 and the edge-code floor at 7;
     * every other cell is tile 0 except two cells of the last row, which hold 255.
     */
    static byte[] map() {
        byte[] map = new byte[W * 4];
        map[W + 5] = 1;
        map[W + 6] = 3;
        map[W + 7] = 2;
        map[3 * W] = (byte) 255;
        map[4 * W - 1] = (byte) 255;
        return map;
    }

    /**
     * A count byte, then 12 tiles of 6 bytes. The first five bytes of each of tiles 0 to 4 are the
     * top code, three side codes and the height, and the trailing bytes hold the palette, edge and
     * face entries named in the class comment.
     */
    static byte[] levelData() throws Exception {
        byte[] tiles = new byte[12 * 6];
        int[][] types = { { 0, 1, 2, 3, 1 }, { 0, 12, 12, 12, 2 }, { 13, 1, 2, 3, 1 }, { 14, 1, 2, 3, 1 }, { 5, 12, 12, 12, 2 } };
        for (int t = 0; t < types.length; t++) {
            for (int i = 0; i < 5; i++) {
                tiles[t * 6 + i] = (byte) types[t][i];
            }
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(12);
        out.write(tiles);
        out.write(Host.bytes("b", new int[] { 1, 2, 7, 8, 1, 3, 9, 1, 2, 1, 10, 11, 1, 37, 1 }));
        return out.toByteArray();
    }

    /** Builds level with the map and wrap period, with the objects given. */
    static void build(int level, byte[] map, int wrap, Entity[] entities) throws Exception {
        // levelInfo keeps five ints per level, so level 4 starts at index 20. The width must equal
        // W for the map's rows to line up.
        DataTables.levelInfo[level * 5] = W;
        DataTables.levelInfo[level * 5 + 1] = 1;
        DataTables.levelInfo[level * 5 + 2] = wrap;
        DataTables.levelMaps[level] = map;
        GameState.setLevel(level);
        Renderer.loadLevel(level);
        ObjectList list = new ObjectList();
        for (int i = 0; i < entities.length; i++) {
            list.add(entities[i]);
        }
        Renderer.setObjects(list);
        Renderer.initPreview();
        Renderer.buildScene();
    }

    /**
     * Cell units are 24 wide. The world position is the same point scaled by 1024.
     */
    static Entity entity(int type, int x, int z) {
        Entity e = new Entity();
        e.type = type;
        e.animator.offsetX = x;
        e.animator.offsetY = z;
        e.worldX = x << 10;
        e.worldY = z << 10;
        return e;
    }

    static Entity node, animated, far;

    @BeforeClass
    public static void setUp() throws Exception {
        Host.start();
        // Each of the 131 types takes 10 bytes. Byte 0 comes from the definition's second value,
        // and the 16-bit flags are stored low byte first, so 32 | 1024 splits into 32 and 4. The
        // next four bytes are fixed at 2, 24, 48 and 24.
        byte[] types = new byte[131 * 10];
        int[][] defs = { { 0, 6, 32 }, { 1, 3, 17 }, { 2, 0, 512 }, { 3, 8, 32 | 1024 }, { 9, 9, 32 }, { 130, 5, 32 } };
        for (int i = 0; i < defs.length; i++) {
            int t = defs[i][0];
            types[t * 10] = (byte) defs[i][1];
            types[t * 10 + 1] = (byte) defs[i][2];
            types[t * 10 + 2] = (byte) (defs[i][2] >> 8);
            types[t * 10 + 3] = 2;
            types[t * 10 + 4] = 24;
            types[t * 10 + 5] = 48;
            types[t * 10 + 6] = 24;
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(131);
        out.write(types);
        out.write(Host.bytes("b", new int[] { 3, 0, 1, (byte) 255, 1, 2, 10, 1, 2, 8, 8, 16, 16, 1, 1, 1, 0, 1, 4, 0, 0 }));
        Host.put(50332126, out.toByteArray());
        Host.put(50331923, Host.bytes("b", new int[] { 2, 0, 0, 1, 1, 1, 0, 1, 1 }));
        Host.put(50332648, Host.bytes("sb", new int[] { 2, 10, 20, 8, 16, 0, 0, 4, 4 }));
        byte[] mask = new byte[131];
        mask[1] = 2;
        mask[2] = 3;
        out = new java.io.ByteArrayOutputStream();
        out.write(Host.bytes("sbsssbsss", new int[] { 2, 1, 0, -4, -10, 1, 1, -2, -4 }));
        out.write(Host.bytes("sbssss", new int[] { 1, 2, 0, 5, 1, 5 }));
        out.write(Host.bytes("bs", new int[] { 1, 1032 }));
        out.write(mask);
        Host.put(50332864 + 3, out.toByteArray());
        Host.put(33555018, Host.png(240, 240, 0xFF808080));
        Host.put(50332069, levelData());
        Host.put(50332801, levelData());

        GameData.load();
        Renderer.initialize();
        // Replaced after GameData.load so that build can fill the entries for levels 4 and 6
        // without running into data from the shipped files.
        DataTables.levelInfo = new int[50];
        DataTables.levelMaps = new byte[10][];

        // node sits at the centre of cell (5, 2): 5 * 24 + 12 = 132 and 2 * 24 + 12 = 60. animated
        // is advanced 60 ms into its looping animation, and far lies well left of the map.
        node = entity(0, 5 * 24 + 12, 2 * 24 + 12);
        node.extras = new int[9];
        node.extras[8] = 1;
        animated = entity(1, 3 * 24, 2 * 24);
        animated.animator = new Animator(3, 0);
        animated.animator.startWithLoop(0, true);
        animated.animator.advance(60);
        far = entity(0, -2000, 2 * 24);
        GameState.cameraPos[0] = node.animator.offsetX;
        GameState.cameraPos[1] = node.animator.offsetY;
        GameState.player = node;
        build(4, map(), 0, new Entity[] { node, animated, far });
    }

    static Mesh row(int row) throws Exception {
        return ((Mesh[]) get("tileMeshes"))[row];
    }

    /**
     * Each quad uses four indices, so the index count divided by 4 gives the number of quads.
     */
    static int quads(int row) throws Exception {
        return row(row).getIndexBuffer(0).getIndexCount() / 4;
    }

    static short[] positions(int row) throws Exception {
        // Four vertices of x, y and z per quad give 12 shorts.
        short[] xyz = new short[quads(row) * 12];
        row(row).getVertexBuffer().getPositions(null).get(0, quads(row) * 4, xyz);
        return xyz;
    }

    static byte[] texCoords(int row, int vertex) throws Exception {
        byte[] uv = new byte[8];
        row(row).getVertexBuffer().getTexCoords(0, null).get(vertex, 4, uv);
        return uv;
    }

    /** The eight bytes of a 24-texel grid cell, as loadLevel lays them out. */
    static byte[] cell(int c) {
        int u0 = c % 10 * 24 - 128;
        int v0 = c / 10 * 24 - 128;
        return new byte[] { (byte) u0, (byte) v0, (byte) u0, (byte) (v0 + 23), (byte) (u0 + 23), (byte) v0, (byte) (u0 + 23), (byte) (v0 + 23) };
    }

    static int vertexOf(int col, int row, int slot) throws Exception {
        // Each row takes two slots per column, so row r uses entries 2r and 2r + 1.
        return ((int[][]) get("vertexIndexMap"))[col][(row << 1) + slot];
    }

    @Test
    public void buildsRowMeshesByNeighbourHeight() throws Exception {
        // tops; the block's left and right faces (columns 4 to 7 show sides); fronts of the row above
        assertEquals(12, quads(0));
        assertEquals(12 + 2, quads(1));
        assertEquals(12 + 1, quads(2));
        assertEquals(10 + 2, quads(3));
        assertEquals(10, quads(4));
        short[] xyz = positions(1);
        // the tallest column is emitted last: the block's top at height 48 over cell (5, 1)
        int top = xyz.length - 3 * 12;
        assertArrayEquals(new short[] { 120, 48, 24, 120, 48, 48, 144, 48, 24, 144, 48, 48 }, copy(xyz, top, 12));
    }

    static short[] copy(short[] a, int from, int n) {
        short[] b = new short[n];
        System.arraycopy(a, from, b, 0, n);
        return b;
    }

    @Test
    public void palettesEdgesAndFacesGiveTextures() throws Exception {
        assertArrayEquals(cell(0), texCoords(0, vertexOf(0, 0, 0)));
        // edge code 13: texture 9 on the top, and a fixed sprite of type 3 turned half round
        assertArrayEquals(cell(9), texCoords(1, vertexOf(7, 1, 0)));
        // Slot 0 is the edge sprite, centred on column 7 (7 * 24 + 12 = 180) and row 1 (24 + 12 =
        // 36), at the height of a height-1 floor.
        SceneObject edge = ((SceneObject[]) get("spriteSlots"))[0];
        assertEquals(3, edge.layer);
        assertEquals(7 * 24 + 12, edge.offsetX);
        assertEquals(24, edge.offsetY);
        assertEquals(24 + 12, edge.offsetZ);
        // palette code 12: the block's left face shows entry 0 above its neighbour of height 1
        assertArrayEquals(cell(7), texCoords(1, vertexOf(5, 1, 0) + 4));
        // face code 14 starts on its first frame
        assertArrayEquals(cell(10), texCoords(1, vertexOf(6, 1, 0)));
        assertEquals(1, getInt("faceListCount"));
    }

    @Test
    public void animatedFaceStepsOnItsDelay() throws Exception {
        int vertex = vertexOf(6, 1, 0);
        byte[] phase = (byte[]) get("animPhase");
        // Runs at most six 50 ms updates until the first two animPhase bytes read 0 and 2. The
        // next update then shows frame 11.
        for (int i = 0; i < 6 && !(phase[0] == 0 && phase[1] == 2); i++) {
            Renderer.update(50);
        }
        Renderer.update(50);
        assertArrayEquals(cell(11), texCoords(1, vertex));
    }

    @Test
    public void secondLoadOfALevelComesFromTheCache() throws Exception {
        Object tiles = get("tileData");
        // Loading level 4 again keeps the same tileData array. With level 6 loaded in between,
        // level 4 comes back as a new array with equal bytes.
        Renderer.loadLevel(4);
        assertSame(tiles, get("tileData"));
        Renderer.loadLevel(6);
        Renderer.loadLevel(4);
        assertNotSame(tiles, get("tileData"));
        assertArrayEquals((byte[]) tiles, (byte[]) get("tileData"));
    }

    @Test
    public void wrappedColumnsRepeatThePeriod() throws Exception {
        try {
            build(6, map(), 2, new Entity[] { node });
            // wrapStart is the width of the view in cells. Each side of the row gains that many
            // repeated columns, so the first quad starts wrapStart cells left of x 0.
            int wrapStart = (getInt("viewLeft") - getInt("viewRight") - 1) / 24 + 1;
            assertEquals(W + 2 * wrapStart, quads(0));
            short[] xyz = positions(0);
            assertEquals(-wrapStart * 24, xyz[0]);
        } finally {
            build(4, map(), 0, new Entity[] { node, animated, far });
        }
    }

    @Test
    public void placesObjectsMarkersAndAnimatedSprites() throws Exception {
        Renderer.update(50);
        SceneObject[] slots = (SceneObject[]) get("spriteSlots");
        SceneObject first = slots[1];
        assertEquals(0, first.layer);
        assertEquals(5 * 24 + 12, first.offsetX);
        assertEquals(2 * 24 + 12, first.offsetZ);
        // Slot 2 holds the marker, on layer 9 and lifted to y 50.
        SceneObject marker = slots[2];
        assertEquals(9, marker.layer);
        assertEquals(50, marker.offsetY);
        SpriteSet set = slots[3].spriteSet;
        // progress 60 of durations 50 and 50 is the second frame: cell (0, 0, 4, 4) of a 128 atlas
        assertEquals(1, set.frameIndex);
        Sprite3D sprite = set.sprites[0];
        assertEquals(8, sprite.getCropWidth());
        assertEquals(8, sprite.getCropHeight());
        float[] t = new float[3];
        sprite.getTranslation(t);
        // The expected translation is the offsets the test writes for the frame, shifted by half
        // the 8 by 8 crop.
        assertEquals(-2 + 4, t[0], 0.0f);
        assertEquals(4 - 4, t[1], 0.0f);
        int[] order = (int[]) get("drawOrder");
        int[] depth = (int[]) get("drawDepth");
        // After update, drawOrder lists the sprite slots from the least to the greatest drawDepth.
        for (int i = 1; i < order.length; i++) {
            assertTrue(depth[order[i - 1]] <= depth[order[i]]);
        }
    }

    @Test
    public void particlesGrowAndMoveByTheirStep() throws Exception {
        short[] v = ((short[][]) get("particleVertices"))[0];
        byte[] life = ((byte[][]) get("particleLives"))[0];
        // Waits until the first particle has lived two steps. After that, each 50 ms update moves
        // its centre by 1 in x and 2 in y. The centre's x is taken from vertices 0 and 2 and its y
        // from vertices 0 and 1.
        while ((life[1] & 255) < 2) {
            Renderer.update(50);
        }
        int cx = (v[0] + v[6]) / 2, cy = (v[1] + v[4]) / 2;
        Renderer.update(50);
        assertEquals(cx + 1, (v[0] + v[6]) / 2);
        assertEquals(cy + 2, (v[1] + v[4]) / 2);
    }

    @Test
    public void cameraEasesSnapsAndSlowsInModes() throws Exception {
        GameState.cameraMode = 0;
        // A snap sets the position straight to the target. Without a snap the camera moves half of
        // the gap, so a target 24 to the left gives x - 12. In mode 1 the step is smaller: from a
        // gap of 24 it moves by 24 / 6 / 2 = 2.
        Renderer.updateCamera(0, 0, 0, true, false);
        int x = getInt("posX");
        Renderer.updateCamera(-24, 0, 0, false, false);
        assertEquals(x - 12, getInt("posX"));
        Renderer.updateCamera(-24, 0, 0, true, false);
        assertEquals(x - 24, getInt("posX"));
        GameState.cameraMode = 1;
        Renderer.updateCamera(0, 0, 0, false, false);
        assertEquals(x - 24 + 24 / 6 / 2, getInt("posX"));
        GameState.cameraMode = 0;
        // a snap lifts the target by 48 at half rate, and holds for one more call
        Renderer.updateCamera(0, 0, 0, true, true);
        assertEquals(24, getInt("posY"));
        Renderer.updateCamera(0, 0, 0, true, false);
        assertEquals(36, getInt("posY"));
        Renderer.updateCamera(0, 0, 0, true, false);
        assertEquals(0, getInt("posY"));
    }

    @Test
    public void projectionPutsTheLookAtPointInTheCentre() {
        ViewCamera camera = new ViewCamera();
        camera.translate(100, 200, 400);
        // The camera sits above and in front of (100, 0, 0) and looks at it, so that point lands
        // on the centre of the 176 by 220 screen, (88, 110). A point 30 further along x lands
        // right of the centre.
        camera.lookAt(100, 0, 0);
        short[] points = { 100, 0, 0, 130, 0, 0 };
        camera.projectVertices(points);
        assertEquals(88, points[0]);
        assertEquals(110, points[1]);
        assertTrue(points[3] > 88);
        float[] p = ViewCamera.frustumPlanes;
        // There are six planes of four floats (a, b, c, d). Since y and z are 0, a * 100 + d > 0
        // means (100, 0, 0) lies on the inner side of every plane.
        for (int plane = 0; plane < 24; plane += 4) {
            assertTrue(p[plane] * 100 + p[plane + 3] > 0);
        }
    }

    @Test
    public void rendersSkyRowsSpritesHudAndFade() throws Exception {
        Image image = Image.createImage(176, 220);
        GameState.hudVisible = false;
        GameState.fadeActive = false;
        Renderer.updateCamera(0, 0, 0, true, false);
        Renderer.render(image.getGraphics());
        assertEquals(3110511, Host.pixel(image, 0, 0));
        SceneObject[] slots = (SceneObject[]) get("spriteSlots");
        assertTrue(slots[1].visible);
        assertFalse(slots[4].visible);
        java.util.Vector rendered = Graphics3D.getInstance().rendered;
        assertTrue(rendered.contains(row(1)));
        // The row meshes are rendered in row order, and slot 4's node is drawn exactly once.
        assertTrue(rendered.indexOf(row(0)) < rendered.indexOf(row(1)));
        int drawn = 0;
        for (int i = 0; i < rendered.size(); i++) {
            drawn += rendered.elementAt(i) == slots[4].node ? 1 : 0;
        }
        assertEquals(1, drawn);

        Entity observer = entity(0, 4 * 24, 3 * 24);
        observer.extras = new int[] { 0, 1, 0 };
        observer.pos = new int[7];
        GameState.observer = observer;
        GameState.hudVisible = true;
        GameState.hudTarget = 0;
        GameState.fadeActive = true;
        GameState.fadeTimer = 128;
        try {
            Renderer.render(image.getGraphics());
        } finally {
            GameState.hudVisible = false;
            GameState.fadeActive = false;
        }
        int pixel = Host.pixel(image, 0, 0);
        for (int shift = 0; shift < 24; shift += 8) {
            // A fade timer of 128 mixes each channel as (fade * 128 + sky * 127) / 255, allowing 1
            // either way for rounding.
            int blend = ((0x0425cd >> shift & 255) * 128 + (3110511 >> shift & 255) * 127) / 255;
            assertEquals(blend, pixel >> shift & 255, 1);
        }
    }

    @Test
    public void fillTileVerticesRetexturesOneCellInPlace() throws Exception {
        byte[] map = GameState.levelMap;
        int vertex = vertexOf(5, 1, 0);
        try {
            // Tile 4 gives cell (5, 1) top texture 5 while its left face keeps the block's palette
            // texture 7. The finally block restores tile 1, which has top code 0, so that later
            // tests see the original mesh.
            map[W + 5] = 4;
            Renderer.fillTileVertices(map, 5, 1, 4);
            assertArrayEquals(cell(5), texCoords(1, vertex));
            assertArrayEquals(cell(7), texCoords(1, vertex + 4));
        } finally {
            map[W + 5] = 1;
            Renderer.fillTileVertices(map, 5, 1, 1);
        }
        assertArrayEquals(cell(0), texCoords(1, vertex));
        assertArrayEquals(cell(7), texCoords(1, vertex + 4));
    }

    @Test
    public void stripsStepPastHolesAndShareTheCellTexture() throws Exception {
        MeshBuilder.prepareBuffers(null, null, null, null, null, 4);
        MeshBuilder.setPoints(0, 0, 0, 0, 0, 10);
        // three rows with a hole in the middle, then a single hole cell and a single cell
        MeshBuilder.subdivideStrip(new int[] { 0, -1, 0 }, 3, 1, 1, 1, 30, 0, 0, 30, 0, 10);
        MeshBuilder.subdivideStrip(new int[] { -1 }, 1, 1, 1, 1, 40, 0, 0, 40, 0, 10);
        MeshBuilder.subdivideStrip(new int[] { 0 }, 1, 1, 1, 1, 50, 0, 0, 50, 0, 10);
        short[] xyz = new short[3 * 12];
        MeshBuilder.build(null).getVertexBuffer().getPositions(null).get(0, 12, xyz);
        assertEquals(20, xyz[12]);
        assertEquals(40, xyz[24]);

        // two rows over one texture cell, one column over two: each row takes half the cell's u
        MeshBuilder.prepareBuffers(null, null, null, new javax.microedition.m3g.Texture2D(null), new byte[] { 0, 0, 0, 60, 100, 0, 100, 60 }, 2);
        MeshBuilder.setPoints(0, 0, 0, 0, 0, 10);
        MeshBuilder.subdivideStrip(new int[] { 0 }, 2, 1, 1, 2, 30, 0, 0, 30, 0, 10);
        byte[] uv = new byte[8];
        MeshBuilder.build(null).getVertexBuffer().getTexCoords(0, null).get(4, 4, uv);
        assertArrayEquals(new byte[] { 25, 0, 25, 60, 50, 0, 50, 60 }, uv);
    }

    @Test
    public void removingAnAbsentObjectKeepsTheList() {
        ObjectList list = new ObjectList();
        list.add(node);
        list.remove(far);
        assertEquals(1, list.count);
        assertTrue(list.contains(node));
    }

    @Test
    public void straightDownIsThreeQuartersRound() {
        // A negative y gives 3π/2 rather than -π/2, so the angles lie between 0 and 2π.
        assertEquals(Math.PI / 2, FastAtan.atan2(5, 0), 1e-6);
        assertEquals(3 * Math.PI / 2, FastAtan.atan2(-5, 0), 1e-6);
    }

    @Test
    public void nearFocusWithin72Units() {
        GameState.centerEntity = entity(0, 0, 0);
        // The offset (50, 50) is about 70.7 from the focus and (60, 60) about 84.9, on either side
        // of 72.
        assertTrue(Renderer.isNearFocus(entity(0, 50, 50)));
        assertFalse(Renderer.isNearFocus(entity(0, 60, 60)));
    }

    @Test
    public void previewFollowsLoadingProgress() throws Exception {
        try {
            Renderer.initPreview();
            GameState.loadingProgress = new GameState.Progress(10);
            // Half the loading progress gives an animation time of 1500. Only the preview node is
            // rendered, and the finally block rebuilds the shared scene.
            GameState.loadingProgress.current = 5;
            Renderer.updatePreview();
            Renderer.renderPreview(Image.createImage(10, 10).getGraphics());
            Node preview = ((SceneObject[]) get("spriteSlots"))[0].node;
            assertEquals(1500, preview.getAnimationTime());
            assertEquals(1, Graphics3D.getInstance().rendered.size());
            assertSame(preview, Graphics3D.getInstance().rendered.elementAt(0));
        } finally {
            GameState.loadingProgress = null;
            build(4, map(), 0, new Entity[] { node, animated, far });
        }
    }
}
