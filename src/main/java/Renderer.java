/*
 * Builds and draws a tiled 3D level with the M3G API. initialize creates the shared render modes,
 * reads the sprite-type and particle tables, loads the model file and allocates per-row vertex
 * arrays, all once. loadLevel reads one level's tile, palette, edge, face and vertex tables and
 * its texture into a one-entry cache. buildScene turns GameState's level map into one mesh per map
 * row plus a pool of sprite slots. Each frame, update animates faces and particles, re-places
 * objects and re-sorts the draw order; updateCamera eases the camera; render culls and draws back
 * to front. The calls must run in the order initialize, loadLevel, buildScene, because each step
 * reads the tables the earlier ones fill.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class Renderer {
   public static Graphics3D graphics3D;
   private static ViewCamera camera;
   private static int zoomBase;
   private static int zoomLimit;
   /**
    * World height (tile height times 24) of the first non-empty cell met in row-major order during
    * buildScene, or -1 before one is found; updateCamera uses it to choose between a linear and a
    * scaled camera target.
    */
   private static int firstRowHeight;
   /**
    * Last depth target computed by updateCamera; render subtracts zoomBase from it to shift the
    * window of visible rows.
    */
   private static int cameraTarget;
   /**
    * View extents computed once per build by computeViewBounds from the fixed camera distance 370
    * and the screen size; viewRight also sets columnStart and clamps the camera's x.
    */
   private static int viewLeft;
   private static int viewRight;
   private static int viewTop;
   private static int viewBottom;
   /**
    * Eased camera eye position passed to camera.translate; posX..posZ below are the eased look-at
    * point, and both are moved toward targets by a 16.16 fraction per call.
    */
   private static int smoothX;
   private static int smoothY;
   private static int smoothZ;
   private static int posX;
   private static int posY;
   private static int posZ;
   /**
    * Counts extra updateCamera calls that keep snap behaviour after a call that asked for a snap.
    */
   private static int snapTimer;
   private static PolygonMode flatPolygonMode;
   private static PolygonMode cullPolygonMode;
   private static CompositingMode opaqueCompositing;
   private static CompositingMode blendCompositing;
   private static CompositingMode modulateCompositing;
   /**
    * Tile codes from paletteBase up to paletteBase+paletteCount-1 name palette entries, the next
    * edgeCount codes name edge entries, and any code above those names an animated face; other
    * codes are direct texture indices.
    */
   private static int paletteBase;
   /**
    * Six bytes per tile type: bytes 0 to 3 are the side codes for top, front, left and right, and
    * byte 4 is the tile's height in 24-unit steps.
    */
   private static byte[] tileData;
   /**
    * The *Cache arrays form a one-entry cache keyed by currentLevelId[0]; loadLevel copies them
    * back into the working fields on a hit.
    */
   private static final int[] paletteBaseCache = new int[1];
   private static byte[][] tileDataCache = new byte[1][];
   private static int paletteCount;
   private static byte[][] paletteEntries;
   private static final int[] paletteCountCache = new int[1];
   private static byte[][][] paletteEntriesCache = new byte[1][][];
   private static int edgeCount;
   /**
    * Two bytes per edge code: a sprite type index, then the texture index that replaces the edge
    * code on the tile.
    */
   private static byte[] edgeData;
   private static final int[] edgeCountCache = new int[1];
   private static byte[][] edgeDataCache = new byte[1][];
   private static int faceCount;
   /**
    * One array per animated face: byte 0 is the frame delay and bytes 1 onward are texture indices
    * into currentTileBytes.
    */
   private static byte[][] faceData;
   private static final int[] faceCountCache = new int[1];
   private static byte[][][] faceDataCache = new byte[1][][];
   /**
    * Two bytes per face: a countdown, then the current frame index into faceData, which stays
    * between 1 and the face's length minus 1.
    */
   private static byte[] animPhase;
   /**
    * Holds one quad's texture coordinates: four (u, v) byte pairs copied out of currentTileBytes.
    */
   private static final byte[] vertexScratch = new byte[8];
   private static int extraTexCount;
   /**
    * Two bytes per extra texture entry: a 10-by-10 grid cell number, then flags whose bit 0
    * mirrors the cell horizontally.
    */
   private static byte[] extraTexData;
   private static final int[] extraTexCountCache = new int[1];
   private static byte[][] extraTexDataCache = new byte[1][];
   private static boolean sceneBuilt;
   private static int builtLevel;
   private static Appearance tileAppearance;
   /**
    * One mesh per map row plus one for the front faces of the last row; buildScene indexes these
    * row arrays up to mapRows, so a map may have at most 127 rows.
    */
   private static final Mesh[] tileMeshes = new Mesh[128];
   private static final Texture2D[] textureCache = new Texture2D[1];
   private static byte[][] textureDataCache = new byte[1][];
   private static Texture2D currentTexture;
   /**
    * Texture coordinates, eight bytes per entry: entries 0 to 99 are the grid cells, and entry 100
    * + i comes from extraTexData entry i.
    */
   private static byte[] currentTileBytes;
   private static int[] currentLevelId = new int[1];
   private static final VertexBuffer[] tileVertexBuffers = new VertexBuffer[128];
   private static final VertexArray[] tileVertexArrays = new VertexArray[128];
   private static final VertexArray[] tileUvArrays = new VertexArray[128];
   private static final Transform[] tileTransforms = new Transform[128];
   /**
    * Set for maps of 44 rows or more; rows are then built at a fixed z and moved into place by
    * tileTransforms at render time.
    */
   private static boolean rotateTiles;
   /**
    * For each map column, two slots per row: the even slot holds the first vertex of the cell's
    * top and side quads, the odd slot the first vertex of the front quads in the next row's mesh.
    */
   private static int[][] vertexIndexMap;
   private static int visibleRowStart;
   private static int visibleRowEnd;
   /**
    * Identity matrices whose element 1 update rewrites every frame, shearing x in proportion to y;
    * placeObjects multiplies them into sprites of kinds 2 and 16 to give them a sway.
    */
   private static Transform swayTransformA;
   private static float[] swayMatrixA;
   private static Transform swayTransformB;
   private static float[] swayMatrixB;
   private static int animTick;
   /**
    * Parallel lists, one entry per visible animated face instance: the face definition, the first
    * vertex of its quad, and the row mesh that holds it.
    */
   private static int[] faceIndexList;
   private static int[] faceVertexList;
   private static int[] faceRowList;
   private static int faceListCount;
   /**
    * Columns closer than this to either map edge get no outer side faces, since the camera's x is
    * clamped to stay at least viewRight away from the edges.
    */
   private static int columnStart;
   private static int mapWidth;
   private static int maxHeight;
   private static int mapRows;
   /**
    * Entries below dynamicSlotBase index spriteSlots; the mapRows+1 entries above stand for row
    * meshes. Both are sorted ascending by drawDepth and render walks the list from the end, so the
    * largest depth draws first.
    */
   private static int[] drawOrder;
   private static int[] drawDepth;
   private static Texture2D[] spriteTextures;
   private static byte[][] spriteTextureData;
   private static Object3D levelModel;
   private static Node[] spriteNodes;
   private static SpriteSet[] animSprites;
   /**
    * Per sprite type: an index into spriteNodes, or for animated types the first of its
    * consecutive copies in animSprites.
    */
   private static int[] spriteSlotIndex;
   /**
    * The first fixedSlotCount slots hold sprites placed from edge codes in the map; the rest are
    * refilled by placeObjects every frame.
    */
   private static SceneObject[] spriteSlots;
   private static int dynamicSlotBase;
   private static int[] objectSlotIndex;
   /**
    * Per sprite kind, how many copies of an animated sprite placeObjects has already handed out
    * this frame.
    */
   private static int[] animSpriteCounter;
   private static int fixedSlotCount;
   /**
    * Scales by 48 and turns a quarter turn about z, then about y; placeSprite and placeObjects
    * append it to model nodes after their own rotations.
    */
   private static Transform tileRotationTransform;
   private static int spriteTypeCount;
   /**
    * Ten bytes per sprite type: 0 a reference (model id index or animation index), 1 and 2 a flag
    * word, 3 the copy count, 4 width, 5 height, 6 depth, and 7 to 9 x, y and z offsets.
    */
   private static byte[] spriteTypeData;
   /**
    * Maps an entity's type to a sprite kind; 255 means the entity draws nothing.
    */
   private static byte[] spriteTypeFlags;
   private static Texture2D spriteTexture;
   private static byte[] spriteTextureBytes;
   private static int particleDefCount;
   /**
    * Twelve shorts per quad, three coordinates for each of four vertices; updateParticles
    * writes x and y and leaves every z at zero.
    */
   private static short[][] particleVertices;
   private static VertexBuffer[] particleBuffers;
   private static VertexArray[] particleArrays;
   /**
    * Entry 0 holds the texture slot for the definition, or -1 while no sprite type uses it;
    * entries 1 onward hold each particle's remaining life.
    */
   private static byte[][] particleLives;
   /**
    * Sixteen bytes per particle definition: particle count, period, x and y step, start width and
    * height, end width and height, columns, rows, an always-animate flag, two frames, a scroll
    * speed and x and y jitter.
    */
   private static byte[] particleDefs;
   /**
    * Takes an x, y, z point and receives the projected screen coordinates from
    * camera.projectVertices.
    */
   public static short[] screenPointBuffer;
   private static int objectCount;
   private static Entity[] objects = new Entity[0];
   /**
    * Five ints per level: a texture resource id, a data resource id, and at offset 4 the sky colour
    * that render passes to GraphicsState.apply.
    */
   private static final int[] levelHeaders = new int[] {
      33555390,
      50332627,
      5,
      1,
      3422742,
      0,
      0,
      0,
      0,
      0,
      0,
      0,
      0,
      0,
      0,
      33555338,
      50332739,
      1,
      0,
      0,
      33555018,
      50332069,
      2,
      2,
      3110511,
      33555069,
      50332788,
      0,
      0,
      0,
      33555018,
      50332801,
      0,
      0,
      6331393,
      33555018,
      50332666,
      0,
      0,
      6331393,
      33555338,
      50332201,
      1,
      0,
      0,
      33555338,
      50332248,
      0,
      0,
      0
   };
   /**
    * User ids looked up with find on the loaded model, indexed by a sprite type's reference byte;
    * -1 marks indices with no node.
    */
   private static final int[] modelNodeIds = new int[]{
      -1,
      -1,
      -1,
      -1,
      -1,
      196094773,
      37037015,
      -1,
      946921356,
      404812959,
      126703157,
      521489752,
      404059022,
      64449693,
      221283842,
      265308402,
      722619625,
      538190545,
      853410101,
      515078353,
      12868090,
      -1,
      -1,
      -1,
      -1,
      94132444,
      841981036,
      1059612402,
      304714672,
      89408223,
      -1,
      532279558,
      555456922,
      957274172,
      352620397,
      -1,
      1036049870,
      129695292,
      616803429,
      -1,
      15758020,
      -1,
      -1,
      -1,
      -1,
      -1,
      -1,
      -1,
      -1,
      982465362,
      427865301,
      7356864,
      621819486,
      677930118,
      -1,
      -1,
      907566066,
      319155427,
      -1,
      -1,
      -1,
      -1,
      -1,
      -1,
      -1,
      -1,
      730591362,
      710324101,
      274298995,
      808955824,
      430841558,
      -1,
      436796714,
      873610350,
      803283326,
      987137831,
      931530214,
      941446654,
      238172701,
      233494961,
      559272617,
      315778954,
      440379984,
      360539571
   };
   private static boolean initialized;
   private static int skyColour;

    /**
     * Does all one-time setup; later calls return at once, so all arrays and modes here live for
     * the whole run.
     */
    public static final void initialize() {
      if (initialized) {
         return;
      } else {
         graphics3D = Graphics3D.getInstance();
         camera = new ViewCamera();
         (flatPolygonMode = new PolygonMode()).setShading(PolygonMode.SHADE_FLAT);
         (cullPolygonMode = new PolygonMode()).setShading(PolygonMode.SHADE_FLAT);
         cullPolygonMode.setCulling(PolygonMode.CULL_NONE);
         (opaqueCompositing = new CompositingMode()).setDepthWriteEnable(false);
         opaqueCompositing.setDepthTestEnable(false);
         opaqueCompositing.setAlphaWriteEnable(false);
         (blendCompositing = new CompositingMode()).setBlending(CompositingMode.ALPHA);
         blendCompositing.setDepthWriteEnable(false);
         blendCompositing.setDepthTestEnable(false);
         blendCompositing.setAlphaWriteEnable(false);
         (modulateCompositing = new CompositingMode()).setBlending(CompositingMode.MODULATE);
         modulateCompositing.setDepthWriteEnable(false);
         modulateCompositing.setDepthTestEnable(false);
         modulateCompositing.setAlphaWriteEnable(false);

         // Row i is shifted by i*24 along z; with rotateTiles set rows are built at z 0 (or -24
         // for front faces), so this shift puts them where unrotated rows would be.
         int index = tileTransforms.length;
         while(--index >= 0) {
            tileTransforms[index] = new Transform();
            tileTransforms[index].postTranslate(0.0F, 0.0F, index * 24);
         }

         (tileRotationTransform = new Transform()).postScale(48.0F, 48.0F, 48.0F);
         tileRotationTransform.postRotate(90.0F, 0.0F, 0.0F, 1.0F);
         tileRotationTransform.postRotate(90.0F, 0.0F, 1.0F, 0.0F);
         new Transform();
         new Transform();
         swayTransformA = new Transform();
         // Starts as identity; update only ever rewrites element 1.
         float[] matrix = swayMatrixA = new float[16];
         matrix[0] = 1.0F;
         matrix[5] = 1.0F;
         matrix[10] = 1.0F;
         matrix[15] = 1.0F;
         swayTransformB = new Transform();
         matrix = swayMatrixB = new float[16];
         matrix[0] = 1.0F;
         matrix[5] = 1.0F;
         matrix[10] = 1.0F;
         matrix[15] = 1.0F;
         screenPointBuffer = new short[3];

         try {
            // A count byte gives the size in four-byte units of the coordinate block for the
            // particle texture, which is converted against a 128 by 128 image.
            DataInputStream stream = ResourceIO.openStream(50331923);
            byte[] bytes = new byte[stream.read() << 2];
            stream.readFully(bytes);
            spriteTextureBytes = MeshBuilder.expandTexels(bytes, 128, 128);
            stream.close();
            // Type stream layout: a type count and ten bytes per type, a flag table length and its
            // bytes, then a particle definition count and sixteen bytes per definition. A failure
            // leaves the counts at zero, so the loops that use them do nothing.
            DataInputStream typeStream = ResourceIO.openStream(50332126);
            spriteTypeCount = typeStream.read();
            spriteTypeData = new byte[spriteTypeCount * 10];
            typeStream.readFully(spriteTypeData);
            spriteTypeFlags = new byte[typeStream.read()];
            typeStream.readFully(spriteTypeFlags);
            particleDefCount = typeStream.read();
            particleDefs = new byte[particleDefCount << 4];
            typeStream.readFully(particleDefs);
            typeStream.close();
         } catch (Exception ignored) {
         }

         GameLoop.pump();

         try {
            levelModel = Loader.load("/all_3d_tk.m3g")[0];
            GameLoop.pump();
            Appearance appearance = ((Mesh) levelModel.find(modelNodeIds[5])).getAppearance(0);
            appearance.setPolygonMode(flatPolygonMode);
            appearance.setCompositingMode(opaqueCompositing);
            (spriteTexture = loadTexture(33555310, true)).setBlending(Texture2D.FUNC_REPLACE);
         } catch (Exception ignored) {
         }

         GameLoop.pump();
         // initParticles must run before loadSprites, which fills the per-definition frame
         // arrays it allocates; loadSprites also needs levelModel and spriteTexture from the step
         // above.
         initParticles();
         GameLoop.pump();
         loadSprites();
         GameLoop.pump();

         for(int slot = 0; slot < 1; ++slot) {
            // -1 marks the single cache slot empty so the first loadLevel call always reads from
            // resources.
            currentLevelId[0] = -1;
         }

         index = 128;
         while(--index >= 0) {
            // 736 vertices of three 2-byte components per row, that is 184 quads of four vertices
            // each; MeshBuilder.prepareBuffers reuses these arrays on every rebuild.
            tileVertexArrays[index] = new VertexArray(736, 3, 2);
            tileUvArrays[index] = new VertexArray(736, 2, 1);
            if (index % 10 == 0) {
               GameLoop.pump();
            }
         }

         tileAppearance = new Appearance();
         // -1 never equals a level number, so the first buildScene does a full build.
         builtLevel = -1;
         initialized = true;
      }
   }

    /**
     * Fills the working tables for one level, from the cache when the id matches the last load,
     * otherwise from resources; buildScene must follow before the new tables take effect on
     * screen.
     */
    public static final void loadLevel(int levelId) {
      int headerBase = levelId * 5;
      skyColour = levelHeaders[headerBase + 4];

      for(int slot = 0; slot < 1; ++slot) {
         // A cache hit restores every table and the texture and returns without touching
         // resources.
         if (currentLevelId[slot] == levelId) {
            currentTexture = textureCache[slot];
            currentTileBytes = textureDataCache[slot];
            paletteBase = paletteBaseCache[slot];
            tileData = tileDataCache[slot];
            paletteCount = paletteCountCache[slot];
            paletteEntries = paletteEntriesCache[slot];
            edgeCount = edgeCountCache[slot];
            edgeData = edgeDataCache[slot];
            faceCount = faceCountCache[slot];
            faceData = faceDataCache[slot];
            extraTexCount = extraTexCountCache[slot];
            extraTexData = extraTexDataCache[slot];
            return;
         }
      }

      // Drops the previous level's entry so its texture and tables can be freed before the new
      // ones are built.
      if (textureCache[0] != null) {
         textureCache[0] = null;
         textureDataCache[0] = null;
         paletteBaseCache[0] = 0;
         tileDataCache[0] = null;
         paletteCountCache[0] = 0;
         paletteEntriesCache[0] = null;
         edgeCountCache[0] = 0;
         edgeDataCache[0] = null;
         faceCountCache[0] = 0;
         faceDataCache[0] = null;
      }

      int dataId = levelHeaders[headerBase + 1];
      int entry;
      int len;
      try {
         DataInputStream stream = ResourceIO.openStream(dataId);
         // The data stream is read in this fixed order: tile types, palette entries, edge pairs,
         // animated faces, then extra texture entries, each headed by a one-byte count.
         paletteBase = stream.read();
         tileData = new byte[paletteBase * 6];
         stream.readFully(tileData);
         paletteCount = stream.read();
         paletteEntries = new byte[paletteCount][];

         for(entry = 0; entry < paletteCount; ++entry) {
            len = stream.read();
            paletteEntries[entry] = new byte[len];
            stream.readFully(paletteEntries[entry]);
         }

         edgeCount = stream.read();
         edgeData = new byte[edgeCount << 1];
         stream.readFully(edgeData);
         faceCount = stream.read();
         faceData = new byte[faceCount][];

         for(entry = 0; entry < faceCount; ++entry) {
            len = stream.read();
            // One extra byte holds the frame delay ahead of the len frame indices.
            faceData[entry] = new byte[len + 1];
            stream.readFully(faceData[entry]);
         }

         extraTexCount = stream.read();
         extraTexData = new byte[extraTexCount << 1];
         stream.readFully(extraTexData);
         stream.close();
      } catch (Exception ignored) {
         ;
      }

      paletteBaseCache[0] = paletteBase;
      tileDataCache[0] = tileData;
      paletteCountCache[0] = paletteCount;
      paletteEntriesCache[0] = paletteEntries;
      edgeCountCache[0] = edgeCount;
      edgeDataCache[0] = edgeData;
      faceCountCache[0] = faceCount;
      faceDataCache[0] = faceData;
      extraTexCountCache[0] = extraTexCount;
      extraTexDataCache[0] = extraTexData;
      GameLoop.pump();

      try {
         textureCache[0] = loadTexture(levelHeaders[headerBase], false);
         textureCache[0].setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
         GameLoop.pump();
         textureCache[0].setBlending(Texture2D.FUNC_REPLACE);
         // Addition binds tighter than the shifts, so this is (100 + extraTexCount) * 8 bytes,
         // eight per texture entry; with 20 extra entries that gives 960.
         int bytesLen = 100 + extraTexCount << 1 << 2;
         textureDataCache[0] = new byte[bytesLen];
         byte[] bytes = textureDataCache[0];
         int pos = 0;

         int cell;
         // Cells form a 10 by 10 grid of 24-texel squares, stored shifted by -128 to fit a signed
         // byte. Cell 37 is column 7, row 3, giving u0 = 168 - 128 = 40, v0 = 72 - 128 = -56, u1 =
         // 63 and v1 = -33; corners go (u0,v0), (u0,v1), (u1,v0), (u1,v1).
         for(cell = 0; cell < 100; ++cell) {
            byte u0 = (byte)(cell % 10 * 24 - 128);
            byte v0 = (byte)(cell / 10 * 24 - 128);
            byte u1 = (byte)(u0 + 24 - 1);
            byte v1 = (byte)(v0 + 24 - 1);
            bytes[pos++] = u0;
            bytes[pos++] = v0;
            bytes[pos++] = u0;
            bytes[pos++] = v1;
            bytes[pos++] = u1;
            bytes[pos++] = v0;
            bytes[pos++] = u1;
            bytes[pos++] = v1;
         }

         for(cell = 0; cell < extraTexCount; ++cell) {
            byte code = extraTexData[cell << 1];
            byte u0 = (byte)(code % 10 * 24 - 128);
            byte v0 = (byte)(code / 10 * 24 - 128);
            byte u1 = (byte)(u0 + 24 - 1);
            byte v1 = (byte)(v0 + 24 - 1);
            // Swapping the u coordinates mirrors the cell left to right.
            if ((extraTexData[(cell << 1) + 1] & 1) != 0) {
               byte swap = u0;
               u0 = u1;
               u1 = swap;
            }

            bytes[pos++] = u0;
            bytes[pos++] = v0;
            bytes[pos++] = u0;
            bytes[pos++] = v1;
            bytes[pos++] = u1;
            bytes[pos++] = v0;
            bytes[pos++] = u1;
            bytes[pos++] = v1;
         }
      } catch (Exception ignored) {
         ;
      }

      // The working pointers are set even on failure, so they always match cache slot 0.
      currentTexture = textureCache[0];
      currentTileBytes = textureDataCache[0];
      currentLevelId[0] = levelId;
   }

    /**
     * Rebuilds the row meshes only when the level differs from the last build; otherwise only
     * objects and the camera are refreshed. The camera update always passes fast, so the view
     * jumps straight to its target.
     */
    public static final void buildScene() {
      if (builtLevel == GameState.currentLevel) {
         placeObjects();
         updateCamera(0, 0, 0, true, false);
      } else {
         sceneBuilt = false;
         // Also sets spriteSlots to null, so placeObjects does nothing until the new slots below
         // exist.
         clearTileMeshes();
         mapWidth = GameState.levelWidth;
         mapRows = GameState.levelHeight;
         maxHeight = 0;
         rotateTiles = mapRows >= 44;
         // Must come first: viewLeft and viewRight decide the wrap margin and columnStart below.
         computeViewBounds();
         int wrapPeriod;
         int wrapWidth;
         int wrapStart;
         // A nonzero wrap period adds wrapStart extra columns on each side that repeat the map
         // with that period. wrapWidth rounds wrapStart up to a multiple of the period so
         // (wrapWidth + srcCol) % wrapPeriod is never negative. For example a view margin of 60
         // gives wrapStart 3, and period 4 gives wrapWidth 4, so column -3 maps to 1. With period
         // 0 wrapStart is 0 and the modulo branches are never reached.
         if ((wrapPeriod = DataTables.levelInfo[GameState.currentLevel * 5 + 2]) == 0) {
            wrapStart = 0;
            wrapWidth = 0;
         } else {
            wrapWidth = (((wrapStart = (viewLeft - viewRight - 1) / 24 + 1) - 1) / wrapPeriod + 1) * wrapPeriod;
         }

         // Rounds viewRight up to whole columns: viewRight 50 gives 49 / 24 + 1 = 3.
         columnStart = (viewRight - 1) / 24 + 1;
         byte[] levelMap = GameState.levelMap;
         int totalCols = mapWidth + (wrapStart << 1);
         int[][] sideIdx = new int[4][];
         int[] bottomCounts = new int[mapRows];
         int[] topCounts = new int[mapRows];
         int faceTotal = 0;
         fixedSlotCount = 0;
         firstRowHeight = -1;
         int[][] tileHeights = new int[mapRows][totalCols];
         int[][] colIndex = new int[mapRows][totalCols];

         // First pass: count quads per row, fixed sprite slots and animated faces
         for(int row = 0; row < mapRows; ++row) {
            for(int col = 0; col < totalCols; ++col) {
               int srcCol;
               if ((srcCol = col - wrapStart) < 0) {
                  srcCol = (wrapWidth + srcCol) % wrapPeriod;
               } else if (srcCol >= mapWidth) {
                  // Columns past the right edge repeat the last period of the map.
                  srcCol = mapWidth - wrapPeriod + (srcCol - mapWidth) % wrapPeriod;
               }

               int cellIdx = row * mapWidth + srcCol;
               colIndex[row][col] = col;
               int tileId;
               if ((tileId = levelMap[cellIdx] & 255) != 255) {
                  byte height = tileData[tileId * 6 + 4];
                  if (firstRowHeight < 0) {
                     firstRowHeight = height * 24;
                  }

                  maxHeight = Math.max(maxHeight, height);
                  tileHeights[row][col] = height;

                  for(int side = 0; side < 4; ++side) {
                     sideIdx[side] = decodeTileIndices(tileData[tileId * 6 + side] & 255);

                     for(int k = 0; k < sideIdx[side].length; ++k) {
                        int idx;
                        // An edge code is replaced by its texture index before counting and also
                        // reserves one fixed sprite slot. With paletteBase 10, paletteCount 5 and
                        // edgeCount 3, codes 15 to 17 are edges and code 16 reads edgeData[2] and
                        // edgeData[3].
                        if ((idx = sideIdx[side][k]) >= paletteBase + paletteCount && idx < paletteBase + paletteCount + edgeCount) {
                           int ofs = idx - paletteBase - paletteCount << 1;
                           idx = edgeData[ofs + 1];
                           ++fixedSlotCount;
                        }

                        if (side == 0 && idx != -1) {
                           ++topCounts[row];
                        }
                     }
                  }

                  // Only the part of the left face above the neighbour shows, counted from the
                  // top: height 3 against a neighbour of height 1 with three entries gives two
                  // quads. A neighbour as tall or taller makes k zero or less, so nothing is
                  // counted.
                  if (srcCol >= columnStart) {
                     int neighborId;
                     if (col >= mapWidth + wrapStart) {
                        neighborId = levelMap[row * mapWidth + mapWidth - wrapPeriod + (col - wrapStart - 1 - mapWidth + wrapPeriod) % wrapPeriod] & 255;
                     } else {
                        neighborId = levelMap[cellIdx - 1] & 255;
                     }

                     byte neighborHeight;
                     if (neighborId != 255) {
                        neighborHeight = tileData[neighborId * 6 + 4];
                     } else {
                        neighborHeight = 0;
                     }

                     int k = Math.min(height - neighborHeight, sideIdx[2].length - neighborHeight);

                     while(--k >= 0) {
                        if (sideIdx[2][k] >= 0) {
                           ++topCounts[row];
                        }
                     }
                  }

                  if (srcCol < mapWidth - columnStart) {
                     int neighborId;
                     if (col < wrapStart) {
                        neighborId = levelMap[row * mapWidth + (srcCol + 1) % wrapPeriod] & 255;
                     } else {
                        neighborId = levelMap[cellIdx + 1] & 255;
                     }

                     byte neighborHeight;
                     if (neighborId != 255) {
                        neighborHeight = tileData[neighborId * 6 + 4];
                     } else {
                        neighborHeight = 0;
                     }

                     int k = Math.min(height - neighborHeight, sideIdx[3].length - neighborHeight);

                     while(--k >= 0) {
                        if (sideIdx[3][k] >= 0) {
                           ++topCounts[row];
                        }
                     }
                  }

                  // The last row, and empty cells, count as height 0 below.
                  byte belowHeight;
                  if (row < mapRows - 1) {
                     int belowId;
                     if ((belowId = levelMap[cellIdx + mapWidth] & 255) != 255) {
                        belowHeight = tileData[belowId * 6 + 4];
                     } else {
                        belowHeight = 0;
                     }
                  } else {
                     belowHeight = 0;
                  }

                  if (height > belowHeight) {
                     int k = Math.min(height - belowHeight, sideIdx[1].length - belowHeight);

                     while(--k >= 0) {
                        if (sideIdx[1][k] >= 0) {
                           ++bottomCounts[row];
                        }
                     }
                  }

                  // Animated face codes are counted on every side whether visible or not, so the
                  // face lists are at least as large as the entries appendFaceIndices later adds.
                  for(int side = 0; side < 4; ++side) {
                     for(int k = 0; k < sideIdx[side].length; ++k) {
                        int idx;
                        if ((idx = sideIdx[side][k]) >= paletteBase + paletteCount && idx < paletteBase + paletteCount + edgeCount) {
                           int ofs = idx - paletteBase - paletteCount << 1;
                           idx = edgeData[ofs + 1];
                        }

                        if (idx >= paletteBase + paletteCount + edgeCount) {
                           ++faceTotal;
                        }
                     }
                  }
               }
            }
         }

         faceIndexList = new int[faceTotal];
         faceVertexList = new int[faceTotal];
         faceRowList = new int[faceTotal];
         // Every face starts with countdown 0 and frame index 1, so the first update writes frame
         // 1 right away.
         animPhase = new byte[faceCount << 1];

         for(int i = 0; i < faceCount; ++i) {
            animPhase[(i << 1) + 1] = 1;
         }

         int listPos = 0;
         // Thirty slots beyond one per object leave room for the extra slots placeObjects adds for
         // attachments and effects.
         spriteSlots = new SceneObject[fixedSlotCount + objectCount + 30];

         for(int i = 0; i < spriteSlots.length; ++i) {
            spriteSlots[i] = new SceneObject();
         }

         int slot = 0;
         objectSlotIndex = new int[objectCount + 30];
         drawOrder = new int[fixedSlotCount + objectCount + 30 + mapRows + 1];
         drawDepth = new int[fixedSlotCount + objectCount + 30 + mapRows + 1];

         for(int i = 0; i < fixedSlotCount + objectCount + 30; ++i) {
            drawOrder[i] = i;
            // Unused sprite slots sort to the high end and draw first, where their null node draws
            // nothing.
            drawDepth[i] = Integer.MAX_VALUE;
         }

         // Entries past the sprite slots stand for whole tile rows
         for(int i = dynamicSlotBase = fixedSlotCount + objectCount + 30; i < dynamicSlotBase + mapRows + 1; ++i) {
            drawOrder[i] = i;
            // Row r gets depth -24r + 1, one above a sprite standing on that row (depth -24r), so
            // the row draws before its sprites; row 0 draws before row 1, back to front.
            drawDepth[i] = -(i - dynamicSlotBase) * 24 + 1;
         }

         tileAppearance.setCompositingMode(opaqueCompositing);
         tileAppearance.setPolygonMode(flatPolygonMode);
         tileAppearance.setTexture(0, currentTexture);
         // Shift binds looser than addition, so each column holds (mapRows + 1) * 2 slots.
         vertexIndexMap = new int[mapWidth][mapRows + 1 << 1];

         for(int row = 0; row <= mapRows; ++row) {
            int quadCount = 0;
            if (row < mapRows) {
               quadCount += topCounts[row];
            }

            if (row > 0) {
               quadCount += bottomCounts[row - 1];
            }

            int zPos = row * 24;
            if (quadCount > 0) {
               // Buffers are prepared before any quads are added and built into a mesh after the
               // last, so each row's quads must all be emitted between prepareBuffers and build.
               tileVertexBuffers[row] = MeshBuilder.prepareBuffers(tileVertexArrays[row], tileUvArrays[row], tileVertexBuffers[row], currentTexture, currentTileBytes, quadCount);
            }

            // Front faces of the row above
            if (row > 0) {
               zPos -= 24;

               for(int col = 0; col < totalCols; ++col) {
                  int srcCol;
                  int xPos = (srcCol = col - wrapStart) * 24;
                  if (srcCol < 0) {
                     srcCol = (wrapWidth + srcCol) % wrapPeriod;
                  } else if (srcCol >= mapWidth) {
                     srcCol = mapWidth - wrapPeriod + (srcCol - mapWidth) % wrapPeriod;
                  }

                  int cellIdx = (row - 1) * mapWidth + srcCol;
                  int tileId;
                  if ((tileId = levelMap[cellIdx] & 255) != 255) {
                     int flagsBits = 0;
                     byte height = tileData[tileId * 6 + 4];
                     byte belowHeight;
                     if (row < mapRows) {
                        int belowId;
                        if ((belowId = levelMap[cellIdx + mapWidth] & 255) != 255) {
                           belowHeight = tileData[belowId * 6 + 4];
                        } else {
                           belowHeight = 0;
                        }
                     } else {
                        belowHeight = 0;
                     }

                     int nodeVal = tileData[tileId * 6 + 1] & 255;
                     sideIdx[1] = decodeTileIndices(nodeVal);

                     // The pass with k = -1 checks the raw side code itself, which catches a
                     // single edge code that decodeTileIndices returned unchanged.
                     for(int k = -1; k < sideIdx[1].length; ++k) {
                        if (k >= 0) {
                           nodeVal = sideIdx[1][k];
                        }

                        int max = Math.max(0, k);
                        if (nodeVal >= paletteBase + paletteCount && nodeVal < paletteBase + paletteCount + edgeCount) {
                           int ofs = nodeVal - paletteBase - paletteCount << 1;
                           int edgeVal = edgeData[ofs] & 255;
                           sideIdx[1][max] = edgeData[ofs + 1];
                           if (belowHeight < 0) {
                              // Entry max of an n-entry stack sits at (n - max) * height * 24 / n:
                              // with n 3 and height 3, entry 0 sits at 72 and entry 2 at 24. The
                              // extra offset 24 lowers the depth below this row mesh's, so these
                              // sprites draw after it.
                              placeSprite(slot, edgeVal, xPos, (sideIdx[1].length - max) * belowHeight * 24 / sideIdx[1].length, zPos, 24);
                           } else {
                              placeSprite(slot, edgeVal, xPos, (sideIdx[1].length - max) * height * 24 / sideIdx[1].length, zPos, 24);
                           }

                           ++slot;
                        }
                     }

                     if (height > belowHeight) {
                        flagsBits = 1;
                     }

                     // Must run before drawTileQuads: it replaces face codes with their first
                     // frame's texture index and records each quad's first vertex while
                     // MeshBuilder.vertexCoordCount still points at the cell's first quad.
                     listPos = appendFaceIndices(sideIdx, flagsBits, listPos, row);
                     vertexIndexMap[srcCol][(row - 1 << 1) + 1] = MeshBuilder.vertexCoordCount / 3;
                     drawTileQuads(xPos, rotateTiles ? -24 : zPos, sideIdx, height * 24, belowHeight, 0, 0, flagsBits);
                  }
               }

               zPos += 24;
            }

            // Top and side faces of this row, lowest tiles first
            if (row < mapRows) {
               // Within a row mesh triangles draw in the order added and depth testing is off, so
               // columns are emitted from lowest to tallest; the bubble sort keeps equal heights
               // in column order.
               sortByKey(colIndex[row], tileHeights[row]);

               for(int col = 0; col < totalCols; ++col) {
                  int sortedCol = colIndex[row][col];
                  int srcCol;
                  int xPos = (srcCol = sortedCol - wrapStart) * 24;
                  if (srcCol < 0) {
                     srcCol = (wrapWidth + srcCol) % wrapPeriod;
                  } else if (srcCol >= mapWidth) {
                     srcCol = mapWidth - wrapPeriod + (srcCol - mapWidth) % wrapPeriod;
                  }

                  int cellIdx = row * mapWidth + srcCol;
                  int tileId;
                  if ((tileId = levelMap[cellIdx] & 255) != 255) {
                     // 16 marks the top face, 24 adds the left face and bit 2 the right face;
                     // front faces were added above.
                     int flagsBits = 16;
                     byte height = tileData[tileId * 6 + 4];

                     for(int side = 0; side <= 3; ++side) {
                        if (side != 1) {
                           int code = tileData[tileId * 6 + side] & 255;
                           sideIdx[side] = decodeTileIndices(code);

                           for(int k = -1; k < sideIdx[side].length; ++k) {
                              if (k >= 0) {
                                 code = sideIdx[side][k];
                              }

                              int max = Math.max(0, k);
                              if (code >= paletteBase + paletteCount && code < paletteBase + paletteCount + edgeCount) {
                                 int ofs = code - paletteBase - paletteCount << 1;
                                 int edgeVal = edgeData[ofs] & 255;
                                 sideIdx[side][max] = edgeData[ofs + 1];
                                 placeSprite(slot, edgeVal, xPos, (sideIdx[side].length - max) * height * 24 / sideIdx[side].length, zPos, 0);
                                 ++slot;
                              }
                           }
                        }
                     }

                     byte leftHeight;
                     if (srcCol >= columnStart) {
                        int neighborId;
                        // A column past the right edge finds its left neighbour in the map's last
                        // wrap period.
                        if (sortedCol >= mapWidth + wrapStart) {
                           neighborId = levelMap[row * mapWidth + mapWidth - wrapPeriod + (sortedCol - wrapStart - 1 - mapWidth + wrapPeriod) % wrapPeriod] & 255;
                        } else {
                           neighborId = levelMap[cellIdx - 1] & 255;
                        }

                        if (neighborId != 255) {
                           leftHeight = tileData[neighborId * 6 + 4];
                        } else {
                           leftHeight = 0;
                        }

                        if (height > leftHeight) {
                           flagsBits = 24;
                        }
                     } else {
                        leftHeight = 0;
                     }

                     byte rightHeight;
                     if (srcCol < mapWidth - columnStart) {
                        int rightId;
                        if (sortedCol < wrapStart) {
                           rightId = levelMap[row * mapWidth + (srcCol + 1) % wrapPeriod] & 255;
                        } else {
                           rightId = levelMap[cellIdx + 1] & 255;
                        }

                        if (rightId != 255) {
                           rightHeight = tileData[rightId * 6 + 4];
                        } else {
                           rightHeight = 0;
                        }

                        if (height > rightHeight) {
                           flagsBits |= 2;
                        }
                     } else {
                        rightHeight = 0;
                     }

                     listPos = appendFaceIndices(sideIdx, flagsBits, listPos, row);
                     vertexIndexMap[srcCol][row << 1] = MeshBuilder.vertexCoordCount / 3;
                     // With rotateTiles the top faces are built at z 0 and placed by
                     // tileTransforms instead.
                     drawTileQuads(xPos, rotateTiles ? 0 : zPos, sideIdx, height * 24, 0, leftHeight, rightHeight, flagsBits);
                  }
               }
            }

            if (quadCount > 0) {
               // Rows with no quads keep a null mesh, which render skips.
               tileMeshes[row] = MeshBuilder.build(tileAppearance);
            }

            if (row % 5 == 0) {
               GameLoop.pump();
            }
         }

         faceListCount = listPos;
         placeObjects();
         updateCamera(0, 0, 0, true, false);
         builtLevel = GameState.currentLevel;
         sceneBuilt = true;
      }
   }

    /**
     * Fills one fixed sprite slot from type data; the position is centred in its 24-unit cell by
     * the +12 on x and z, then the type's flag bits append rotations and scales in a fixed order.
     */
    private static final void placeSprite(int slotIdx, int typeIdx, int x, int y, int z, int extraOffset) {
      int flags = spriteTypeData[typeIdx * 10 + 1] & 255 | spriteTypeData[typeIdx * 10 + 2] << 8;
      spriteSlots[slotIdx].setNode(spriteNodes[spriteSlotIndex[typeIdx]]);
      spriteSlots[slotIdx].setOffset(
         x + 12 + spriteTypeData[typeIdx * 10 + 7],
         y + spriteTypeData[typeIdx * 10 + 8],
         z + 12 + spriteTypeData[typeIdx * 10 + 9]
      );
      // Flag 1024 turns the sprite half around, 2048 a quarter, 4096 an eighth; all about y.
      if ((flags & 1024) != 0) {
         spriteSlots[slotIdx].transform.postRotate(180.0F, 0.0F, 1.0F, 0.0F);
      }

      if ((flags & 2048) != 0) {
         spriteSlots[slotIdx].transform.postRotate(90.0F, 0.0F, 1.0F, 0.0F);
      }

      if ((flags & 4096) != 0) {
         spriteSlots[slotIdx].transform.postRotate(45.0F, 0.0F, 1.0F, 0.0F);
      }

      // Flag 64 gives a yaw that depends only on position, so equal sprites in different cells
      // face different ways but stay fixed across rebuilds.
      if ((flags & 64) != 0) {
         spriteSlots[slotIdx].transform.postRotate((x + z) % 360, 0.0F, 1.0F, 0.0F);
      }

      if ((flags & 8) != 0) {
         spriteSlots[slotIdx].transform.postRotate(270.0F, 1.0F, 0.0F, 0.0F);
      }

      // Flag 8192 stretches y by 1 + ((x + z) % 10) / 100: x + z = 137 gives 1.07.
      if ((flags & 8192) != 0) {
         spriteSlots[slotIdx].transform.postScale(1.0F, 1.0F + (x + z) % 10.0F / 100.0F, 1.0F);
      }

      if ((flags & 32) != 0) {
         spriteSlots[slotIdx].transform.postMultiply(tileRotationTransform);
      }

      spriteSlots[slotIdx].layer = typeIdx;
      // Depth is -z minus the extra offset; flag 128 lowers it further by the type's depth byte so
      // deep sprites draw later.
      drawDepth[slotIdx] = -z * 24 / 24 - extraOffset;
      if ((flags & 128) != 0) {
         drawDepth[slotIdx] -= spriteTypeData[typeIdx * 10 + 6];
      }

   }

    /**
     * Rewrites the texture coordinates of a single already-built cell in place, using bytes as the
     * level map for neighbour lookups. It recomputes which sides show as buildScene does, then
     * copies each visible entry's eight coordinate bytes to the vertex start recorded in
     * vertexIndexMap. The new side lists must hold as many visible entries as when the scene was
     * built, because the quads are overwritten in place and never added.
     */
    public static final void fillTileVertices(byte[] bytes, int col, int row, int tile) {
      int height = tileData[tile * 6 + 4];
      int flagBits = 16;
      int base = row * mapWidth + col;
      int[] lowest = new int[4];
      int[][] sideIdx = new int[4][];

      int nId;
      int k;
      int idx;
      int ofs;
      for(int side = 0; side <= 3; ++side) {
         nId = tileData[tile * 6 + side] & 255;
         sideIdx[side] = decodeTileIndices(nId);

         for(k = -1; k < sideIdx[side].length; ++k) {
            if (k >= 0) {
               nId = sideIdx[side][k];
            }

            int max = Math.max(0, k);
            if (nId >= paletteBase + paletteCount && nId < paletteBase + paletteCount + edgeCount) {
               ofs = nId - paletteBase - paletteCount << 1;
               idx = edgeData[ofs + 1];
               sideIdx[side][max] = idx;
            }
         }
      }

      // lowest[side] holds the neighbour's height on that side, so only the part of the face above
      // it is written.
      if (col >= columnStart) {
         if ((nId = bytes[base - 1] & 255) != 255) {
            lowest[2] = tileData[nId * 6 + 4];
         }

         if (height > lowest[2]) {
            flagBits |= 8;
         }
      }

      if (col < mapWidth - columnStart) {
         if ((nId = bytes[base + 1] & 255) != 255) {
            lowest[3] = tileData[nId * 6 + 4];
         }

         if (height > lowest[3]) {
            flagBits |= 2;
         }
      }

      if (row < mapRows - 1 && (nId = bytes[base + mapWidth] & 255) != 255) {
         lowest[1] = tileData[nId * 6 + 4];
      }

      if (height > lowest[1]) {
         flagBits |= 1;
      }

      int vIdx0 = vertexIndexMap[col][row << 1];
      int vIdx1 = vertexIndexMap[col][(row << 1) + 1];
      VertexBuffer buffer = tileVertexBuffers[row];
      VertexBuffer buffer1 = tileVertexBuffers[row + 1];
      if ((flagBits & 16) != 0) {
         ofs = sideIdx[0].length;

         for(idx = 0; idx < ofs; ++idx) {
            if ((nId = sideIdx[0][idx]) >= 0) {
               System.arraycopy(currentTileBytes, nId << 3, vertexScratch, 0, 8);
               MeshBuilder.setTexCoordData(buffer, vIdx0, 4, vertexScratch);
               vIdx0 += 4;
            }
         }
      }

      for(int side = 1; side <= 3; ++side) {
         if ((flagBits & 1) != 0 && side == 1 || (flagBits & 2) != 0 && side == 3 || (flagBits & 8) != 0 && side == 2) {
            // With three entries and a neighbour of height 1 only entries 0 and 1 are written, the
            // same ones drawTileQuads emitted.
            nId = sideIdx[side].length - lowest[side];

            for(k = 0; k < nId; ++k) {
               if ((idx = sideIdx[side][k]) >= 0) {
                  System.arraycopy(currentTileBytes, idx << 3, vertexScratch, 0, 8);
                  // Front faces live in the next row's mesh, so they use the second buffer and the
                  // odd vertexIndexMap slot.
                  if (side == 1) {
                     MeshBuilder.setTexCoordData(buffer1, vIdx1, 4, vertexScratch);
                     vIdx1 += 4;
                  } else {
                     MeshBuilder.setTexCoordData(buffer, vIdx0, 4, vertexScratch);
                     vIdx0 += 4;
                  }
               }
            }
         }
      }

   }

    /**
     * Returns a new array each call, so callers may overwrite entries: 255 gives [-1], a palette
     * code gives its entry with 255 bytes turned into -1, and any other code gives [code].
     */
    private static final int[] decodeTileIndices(int code) {
      int[] result;
      int k;
      if (code == 255) {
         (result = new int[1])[0] = -1;
      } else if (code >= paletteBase && code < paletteBase + paletteCount) {
         int entryIdx = code - paletteBase;
         result = new int[paletteEntries[entryIdx].length];

         for(k = 0; k < result.length; ++k) {
            result[k] = paletteEntries[entryIdx][k] & 255;
            if (result[k] == 255) {
               result[k] = -1;
            }
         }
      } else {
         (result = new int[1])[0] = code;
      }

      return result;
   }

    /**
     * Walks the visible sides in the order drawTileQuads emits them (top, front, left, right) and
     * advances the vertex start by 4 for every entry, so each recorded start lines up with that
     * entry's quad. Returns the next free list position.
     */
    private static final int appendFaceIndices(int[][] sides, int sideMask, int pos, int row) {
      int vertexStart = MeshBuilder.vertexCoordCount / 3;

      for(int side = 0; side < 4; ++side) {
         if ((sideMask & 1) != 0 && side == 1
            || (sideMask & 2) != 0 && side == 3
            || (sideMask & 8) != 0 && side == 2
            || (sideMask & 16) != 0 && side == 0) {
            for(int k = 0; k < sides[side].length; ++k) {
               int idx;
               if ((idx = sides[side][k]) >= paletteBase + paletteCount && idx < paletteBase + paletteCount + edgeCount) {
                  int ofs = idx - paletteBase - paletteCount << 1;
                  idx = edgeData[ofs + 1];
               }

               if (idx >= paletteBase + paletteCount + edgeCount) {
                  int faceIdx = idx - (paletteBase + paletteCount + edgeCount);
                  faceIndexList[pos] = faceIdx;
                  faceVertexList[pos] = vertexStart;
                  faceRowList[pos] = row;
                  ++pos;
                  // Puts the face's first frame in place so drawTileQuads receives a plain texture
                  // index.
                  sides[side][k] = faceData[faceIdx][1];
               }

               vertexStart += 4;
            }
         }
      }

      return pos;
   }

    /**
     * Allocates each particle definition's vertex and life arrays; loadSprites later builds the
     * meshes for definitions that a sprite type uses.
     */
    private static final void initParticles() {
      particleBuffers = new VertexBuffer[particleDefCount];
      particleArrays = new VertexArray[particleDefCount];
      particleVertices = new short[particleDefCount][];
      particleLives = new byte[particleDefCount][];

      for(int anim = 0; anim < particleDefCount; ++anim) {
         int base = anim << 4;
         int particleCount = particleDefs[base] & 255;
         byte cols = particleDefs[base + 8];
         byte rows = particleDefs[base + 9];
         // Quads = particles * columns * rows, four vertices each, three coordinates per vertex: 4
         // particles in 2 columns and 1 row give 8 quads, 32 vertices and 96 shorts.
         particleVertices[anim] = new short[(particleCount * cols * rows << 2) * 3];
         particleLives[anim] = new byte[particleCount + 1];
      }

      for(int anim = 0; anim < particleDefCount; ++anim) {
         for(int k = 0; k < particleLives[anim].length; ++k) {
            // Entry 0 at -1 marks the definition as unused; updateParticles skips such
            // definitions.
            particleLives[anim][k] = -1;
         }
      }
   }

    /**
     * Loads the shared sprite atlas into SpriteSet's static fields, then sizes and fills the node
     * and animated-sprite tables from the type data; the first loop only counts, the second
     * allocates per type.
     */
    private static final void loadSprites() {
      try {
         int dataId = 50332648;
         int imageId = 33554807;

         try {
            byte[] imageBytes = ResourceIO.loadBytes(imageId);
            Image image = Image.createImage(imageBytes, 0, imageBytes.length);
            int width = image.getWidth();
            int height = image.getHeight();
            DataInputStream stream = ResourceIO.openStream(dataId);
            byte[] coords = new byte[stream.readShort() << 2];
            stream.readFully(coords);
            stream.close();
            SpriteSet.image = new Image2D(Image2D.RGBA, image);
            (SpriteSet.texture = new Texture2D(SpriteSet.image)).setBlending(Texture2D.FUNC_REPLACE);
            SpriteSet.coordData = MeshBuilder.expandTexels(coords, width, height);
            (SpriteSet.appearance = new Appearance()).setCompositingMode(blendCompositing);
            SpriteSet.appearance.setPolygonMode(flatPolygonMode);
            SpriteSet.appearance.setTexture(0, SpriteSet.texture);
         } catch (Exception ignored) {
         }

         GameLoop.pump();
      } catch (Exception ignored) {
      }

      int textureCount = 0;
      int nodeCount = 0;
      int animCount = 0;

      for(int type = 0; type < spriteTypeCount; ++type) {
         int flags;
         if (((flags = spriteTypeData[type * 10 + 1] & 255 | spriteTypeData[type * 10 + 2] << 8) & 1) != 0) {
            ++textureCount;
         }

         if ((flags & 16) != 0) {
            animCount += spriteTypeData[type * 10 + 3];
         } else {
            ++nodeCount;
         }
      }

      spriteTextures = new Texture2D[textureCount];
      spriteTextureData = new byte[textureCount][];
      Appearance[] appearances = new Appearance[textureCount];
      spriteNodes = new Node[nodeCount];
      animSprites = new SpriteSet[animCount];
      spriteSlotIndex = new int[spriteTypeCount];
      animSpriteCounter = new int[spriteTypeCount];
      int textureSlot = 0;
      int animSlot = 0;
      int nodeSlot = 0;
      int[] nodeByTexture = new int[particleDefCount];
      Appearance appearance = ((Mesh) levelModel.find(modelNodeIds[8])).getAppearance(0);
      // Copies of the appearance and texture with blend compositing; types 17, 10 and 20 get them
      // so placeObjects can fade them with setAlphaFactor without changing the model's original
      // appearance.
      Appearance fadeAppearance = (Appearance) appearance.duplicate();
      Texture2D fadeTexture = (Texture2D) appearance.getTexture(0).duplicate();
      fadeTexture.setBlending(Texture2D.FUNC_DECAL);
      fadeAppearance.setCompositingMode(blendCompositing);
      fadeAppearance.setTexture(0, fadeTexture);

      try {
         for(int type = 0; type < spriteTypeCount; ++type) {
            int flags = spriteTypeData[type * 10 + 1] & 255 | spriteTypeData[type * 10 + 2] << 8;
            byte ref = spriteTypeData[type * 10];
            byte copies = spriteTypeData[type * 10 + 3];
            // Animated types get copies consecutive SpriteSet instances starting at animSlot, so
            // placeObjects can hand distinct copies to several objects of one kind.
            if ((flags & 16) != 0) {
               spriteSlotIndex[type] = animSlot;

               for(int k = 0; k < copies; ++k) {
                  GameData.activate(ref, -1);
                  animSprites[animSlot] = new SpriteSet(ref);
                  SpriteSet sprite = animSprites[animSlot];
                  sprite.sequenceIndex = 0;
                  sprite.frameIndex = 0;
                  sprite.layout(Integer.MAX_VALUE);
                  ++animSlot;
               }
            } else if ((flags & 32) != 0) {
               spriteNodes[nodeSlot] = (Node) levelModel.find(modelNodeIds[ref]);
               if (type == 17 || type == 10 || type == 20) {
                  ((Mesh) spriteNodes[nodeSlot]).setAppearance(0, fadeAppearance);
               }

               spriteSlotIndex[type] = nodeSlot;
               ++nodeSlot;
            } else if ((flags & 512) != 0) {
               // Particle types sharing a definition reuse the same node
               if (particleLives[ref][0] >= 0) {
                  spriteSlotIndex[type] = nodeByTexture[particleLives[ref][0]];
                  continue;
               }

               int base = ref << 4;
               int particleCount = particleDefs[base] & 255;
               byte cols = particleDefs[base + 8];
               byte rows = particleDefs[base + 9];
               byte frame = particleDefs[base + 11];
               // Each built definition gets its own texture copy so its scroll translation does
               // not move the others.
               spriteTextures[textureSlot] = (Texture2D) spriteTexture.duplicate();
               spriteTextureData[textureSlot] = spriteTextureBytes;
               appearances[textureSlot] = new Appearance();
               appearances[textureSlot].setCompositingMode(blendCompositing);
               appearances[textureSlot].setPolygonMode(cullPolygonMode);
               appearances[textureSlot].setTexture(0, spriteTextures[textureSlot]);
               particleBuffers[ref] = MeshBuilder.prepareBuffers(null, null, null, spriteTextures[textureSlot], spriteTextureData[textureSlot], particleCount * cols * rows);
               MeshBuilder.setPoints(-120, 480, 0, -120, 0, 0);
               MeshBuilder.subdivideStrip(new int[]{frame}, particleCount * cols, particleCount * cols, rows, rows, 600, 480, 0, 600, 0, 0);
               spriteNodes[nodeSlot] = MeshBuilder.build(appearances[textureSlot]);
               // Keeps the position array so updateParticles can rewrite the particle quads
               // every frame.
               particleArrays[ref] = particleBuffers[ref].getPositions(null);
               spriteSlotIndex[type] = nodeSlot;
               nodeByTexture[textureSlot] = nodeSlot;
               ++nodeSlot;
               particleLives[ref][0] = (byte)textureSlot;
               int period = particleDefs[base + 1] & 255;

               for(int k = 0; k < particleCount; ++k) {
                  // Lives are staggered across the period so particles do not respawn together:
                  // period 60 with 4 particles gives 1, 16, 31 and 46, and the particle with life
                  // 1 respawns on the first update.
                  particleLives[ref][k + 1] = (byte)(1 + k * period / particleCount);
               }

               ++textureSlot;
            }

            GameLoop.pump();
         }
      } catch (Exception ignored) {
      }

      // With animTick at 0 every used definition runs once, so definitions whose byte 10 is zero
      // still get their starting layout even though later updates skip them.
      animTick = 0;
      updateParticles();
   }

    /**
     * Per-frame step, skipped until buildScene has finished: animates face textures, particle
     * quads and sway matrices, then re-places objects and re-sorts the draw order.
     */
    public static final void update(int tick) {
      if (sceneBuilt) {
         for(int i = 0; i < faceListCount; ++i) {
            int face = faceIndexList[i];
            int phaseIdx = face << 1;
            // Faces are written only on the tick their countdown is 0; all cells sharing a face
            // definition share one phase and so change together.
            if (animPhase[phaseIdx] == 0) {
               byte frame = faceData[face][animPhase[phaseIdx + 1]];
               System.arraycopy(currentTileBytes, frame << 3, vertexScratch, 0, 8);
               MeshBuilder.setTexCoordData(tileVertexBuffers[faceRowList[i]], faceVertexList[i], 4, vertexScratch);
            }
         }

         // Count down each face's frame delay and step to the next frame
         for(int i = 0; i < faceCount; ++i) {
            int phaseIdx = i << 1;
            animPhase[phaseIdx]--;
            if (animPhase[phaseIdx] < 0) {
               animPhase[phaseIdx] = faceData[i][0];
               animPhase[phaseIdx + 1]++;
               if (animPhase[phaseIdx + 1] >= faceData[i].length) {
                  animPhase[phaseIdx + 1] = 1;
               }
            }
         }

         // Sway A repeats every 180 ticks; sway B uses 30 degrees per tick, repeating every 12,
         // and starts 10 ticks ahead.
         swayMatrixA[1] = (float)(Math.sin((animTick << 1) * Math.PI / 180.0) * 0.04F);
         swayTransformA.set(swayMatrixA);
         swayMatrixB[1] = (float)(Math.sin((animTick + 10) * 30 * Math.PI / 180.0) * 0.04F);
         swayTransformB.set(swayMatrixB);
         ++animTick;
         updateParticles();
         placeObjects();
         // Object depths change every frame, so the order is re-sorted; an almost sorted list ends
         // after one or two passes.
         sortByKey(drawOrder, drawDepth);
      }
   }

    /**
     * Moves each particle quad of every used definition. A living particle counts down its life;
     * on reaching 0 it respawns at a jittered start, otherwise it is resized around its centre
     * toward the end size and moved by the step. Particles whose life is 0 only move by the step.
     * Definitions with byte 10 at zero update only while animTick is 0 or less.
     */
    private static final void updateParticles() {
      for(int anim = 0; anim < particleDefCount; ++anim) {
         byte texSlot;
         if ((texSlot = particleLives[anim][0]) >= 0) {
            int base = anim << 4;
            if (animTick <= 0 || particleDefs[base + 10] != 0) {
               int particleCount = particleDefs[base] & 255;
               int period = particleDefs[base + 1] & 255;
               byte stepX = particleDefs[base + 2];
               byte stepY = particleDefs[base + 3];
               int width = particleDefs[base + 4];
               int height = particleDefs[base + 5];
               byte endWidth = particleDefs[base + 6];
               byte endHeight = particleDefs[base + 7];
               byte cols = particleDefs[base + 8];
               byte rows = particleDefs[base + 9];
               int quadsPerParticle = cols * rows;
               // Width -1 with period 255 ties the period to the screen width.
               if (width == -1 && period == 255) {
                  period = GameLoop.screenWidth;
               }

               short[] vertices = particleVertices[anim];
               int pos = 0;

               for(int particle = 0; particle < particleCount; ++particle) {
                  int life;
                  if ((life = particleLives[anim][particle + 1] & 255) > 0) {
                     if (--life == 0) {
                        // Respawn the particle at a jittered start position
                        byte jitterX = particleDefs[base + 14];
                        byte jitterY = particleDefs[base + 15];
                        int offsetX = RandomSource.between(-jitterX, jitterX);
                        int offsetY = RandomSource.between(-jitterY, jitterY);
                        life = period;
                        // Respawned quads are laid out from the top row down in 24-unit rows,
                        // columns 24 apart or a screen width apart when the width is -1.
                        int y = (rows - 1) * 24;
                        int spacing;
                        if (width == -1) {
                           width = GameLoop.screenWidth;
                           spacing = GameLoop.screenWidth;
                        } else {
                           spacing = 24;
                        }

                        if (height == -1) {
                           height = GameLoop.screenHeight;
                           offsetY = -GameLoop.screenHeight / 2;
                        }

                        int r = rows;
                        while(--r >= 0) {
                           int x = -width / 2;
                           int c = cols;
                           while(--c >= 0) {
                              vertices[pos] = (short)(x + offsetX);
                              vertices[pos + 1] = (short)(y + height + offsetY);
                              vertices[pos + 3] = (short)(x + offsetX);
                              vertices[pos + 4] = (short)(y + offsetY);
                              vertices[pos + 6] = (short)(x + width + offsetX);
                              vertices[pos + 7] = (short)(y + height + offsetY);
                              vertices[pos + 9] = (short)(x + width + offsetX);
                              vertices[pos + 10] = (short)(y + offsetY);
                              pos += 12;
                              x += spacing;
                           }

                           y -= 24;
                        }
                     } else {
                        int halfW;
                        if (width != -1) {
                           // Size is interpolated over the life: width 10, end width 30, period 20
                           // and life 15 give 10 + 20 * 5 / 20 = 15, so halfW is 7.
                           halfW = (width + (endWidth - width) * (period - life) / period) / 2;
                        } else {
                           halfW = GameLoop.screenWidth / 2;
                        }

                        int halfH;
                        if (height != -1) {
                           halfH = (height + (endHeight - height) * (period - life) / period) / 2;
                        } else {
                           halfH = GameLoop.screenHeight / 2;
                        }

                        int q = 0;
                        while(q < quadsPerParticle) {
                           int centerX = (vertices[pos + 6] + vertices[pos]) / 2;
                           int centerY = (vertices[pos + 4] + vertices[pos + 1]) / 2;
                           vertices[pos] = (short)(centerX - halfW + stepX);
                           vertices[pos + 1] = (short)(centerY + halfH + stepY);
                           vertices[pos + 3] = (short)(centerX - halfW + stepX);
                           vertices[pos + 4] = (short)(centerY - halfH + stepY);
                           vertices[pos + 6] = (short)(centerX + halfW + stepX);
                           vertices[pos + 7] = (short)(centerY + halfH + stepY);
                           vertices[pos + 9] = (short)(centerX + halfW + stepX);
                           vertices[pos + 10] = (short)(centerY - halfH + stepY);
                           ++q;
                           pos += 12;
                        }
                     }

                     particleLives[anim][particle + 1] = (byte)life;
                  } else {
                     int q = 0;
                     while(q < quadsPerParticle) {
                        vertices[pos] += stepX;
                        vertices[pos + 1] += stepY;
                        vertices[pos + 3] += stepX;
                        vertices[pos + 4] += stepY;
                        vertices[pos + 6] += stepX;
                        vertices[pos + 7] += stepY;
                        vertices[pos + 9] += stepX;
                        vertices[pos + 10] += stepY;
                        ++q;
                        pos += 12;
                     }
                  }
               }

               // Uploads all particle quads at once, four vertices per quad.
               particleArrays[anim].set(0, particleCount * cols * rows << 2, vertices);
               Transformable transformable = spriteTextures[texSlot];
               byte[] coords = spriteTextureData[texSlot];
               byte fromFrame = particleDefs[base + 11];
               byte toFrame = particleDefs[base + 12];
               // The texture translation grows with scroll from 0 along the offset between the two
               // frames' first coordinates and jumps back when scroll wraps to 0.
               int scroll = particleDefs[base + 13] * animTick % 256;
               transformable.setTranslation(scroll * (coords[toFrame << 3] - coords[fromFrame << 3]) / 65280.0F,
                  scroll * (coords[(toFrame << 3) + 1] - coords[(fromFrame << 3) + 1]) / 65280.0F, 0.0F);
            }
         }
      }
   }

    /**
     * Eases the look-at point and eye toward a target derived from the offsets plus
     * GameState.cameraPos. ty is in 10-bit fixed point. A snap request adds 48 to the height and
     * keeps snap behaviour for one more call through snapTimer.
     */
    public static final void updateCamera(int tx, int ty, int tz, boolean fast, boolean snap) {
      if (!snap) {
         if (snapTimer > 0) {
            --snapTimer;
            snap = true;
         }
      } else {
         snapTimer = 1;
      }

      tx += GameState.cameraPos[0];
      tz += GameState.cameraPos[1];
      int ix = tx * 24 / 24;
      int iy = ty * 24 / 24;
      iy >>= 10;
      int iz = tz * 24 / 24;
      if (snap) {
         iy += 48;
      }

      int camY;
      // camY is the eye's current height above the look-at point; below the resting distance 370
      // the near and far limits are recomputed for an eased distance, otherwise the values from
      // computeViewBounds are used.
      if ((camY = smoothY - posY) < 370) {
         int dist;
         if (snap) {
            // In snap mode the distance moves halfway toward 250: camY 300 gives 300 + (-50 << 15
            // >> 16) = 275.
            dist = camY + (250 - camY << 15 >> 16);
         } else {
            dist = camY + (2 * (370 - camY << 15) >> 16);
         }

         int levelRows = GameState.levelDepth / 24;
         float tanA = (float)Math.tan(0.2617993950843811);
         // These mirror zoomBase and zoomLimit in computeViewBounds with dist in place of 370.
         int nearOffset = (int)(dist / Math.tan(0.7853982F - FastAtan.atan(tanA * (1.0F - 72.0F / GameLoop.screenHeight))) - dist);
         int farLimit = levelRows * 24 - (int)(dist - dist / Math.tan(FastAtan.atan(tanA * (1.0F - -2.0F / GameLoop.screenHeight)) + 0.7853982F));
         if (iy <= firstRowHeight) {
            cameraTarget = nearOffset + iy;
         } else {
            // Above the first row's height the target grows faster than the height by (nearOffset
            // + dist) / dist.
            cameraTarget = nearOffset + iy * (nearOffset + dist) / dist;
         }

         // The target depth is clamped between the near target and the far limit; when the target
         // lies past the limit, the midpoint is used.
         if (farLimit < cameraTarget) {
            camY = farLimit + cameraTarget >> 1;
         } else {
            camY = Math.min(Math.max(iz, cameraTarget), farLimit);
         }
      } else {
         // At or above 370 this uses zoomBase and zoomLimit, which computeViewBounds worked out
         // for the same formulas at distance 370.
         if (iy <= firstRowHeight) {
            cameraTarget = zoomBase + iy;
         } else {
            cameraTarget = zoomBase + iy * (zoomBase + 370) / 370;
         }

         if (zoomLimit < cameraTarget) {
            camY = zoomLimit + cameraTarget >> 1;
         } else {
            camY = Math.min(Math.max(iz, cameraTarget), zoomLimit);
         }
      }

      // Keeps x at least viewRight from both map edges; on a map narrower than twice viewRight the
      // max wins and x sits at viewRight.
      int clampX = Math.max(Math.min(ix, mapWidth * 24 - viewRight), viewRight);
      // Rates are 16.16 fractions of the remaining distance: 65536 arrives at once, 32768 covers
      // half, so posX 0 toward 100 becomes 50. Modes 1 and 3 pass the distance through
      // GameState.scaleDelta first.
      if (snap) {
         smoothPosition(clampX, iy, camY, 32768);
         smoothCamera(clampX, iy + 250, camY + 250, 32768);
      } else if (fast) {
         smoothPosition(clampX, iy, camY, 65536);
         smoothCamera(clampX, iy + 370, camY + 370, 65536);
      } else if (GameState.cameraMode != 1 && GameState.cameraMode != 3) {
         smoothPosition(clampX, iy, camY, 32768);
         smoothCamera(clampX, iy + 370, camY + 370, 32768);
      } else {
         int rate = 32768;
         posX += GameState.scaleDelta(clampX - posX, 6) * rate >> 16;
         posY += GameState.scaleDelta(iy - posY, 6) * rate >> 16;
         posZ += GameState.scaleDelta(camY - posZ, 6) * rate >> 16;
         camera.lookAt(posX, posY, posZ);
         smoothX += GameState.scaleDelta(clampX - smoothX, 6) * rate >> 16;
         smoothY += GameState.scaleDelta(iy + 370 - smoothY, 6) * rate >> 16;
         smoothZ += GameState.scaleDelta(camY + 370 - smoothZ, 6) * rate >> 16;
         camera.translate(smoothX, smoothY, smoothZ);
      }
   }

    /**
     * Moves the eye by the given 16.16 fraction of the way to the target and applies it.
     */
    private static final void smoothCamera(int tx, int ty, int tz, int rate) {
      smoothX += (tx - smoothX) * rate >> 16;
      smoothY += (ty - smoothY) * rate >> 16;
      smoothZ += (tz - smoothZ) * rate >> 16;
      camera.translate(smoothX, smoothY, smoothZ);
   }

    /**
     * Moves the look-at point by the given 16.16 fraction of the way to the target and applies it.
     */
    private static final void smoothPosition(int tx, int ty, int tz, int rate) {
      posX += (tx - posX) * rate >> 16;
      posY += (ty - posY) * rate >> 16;
      posZ += (tz - posZ) * rate >> 16;
      camera.lookAt(posX, posY, posZ);
   }

    /**
     * Derives the zoom limits and the view extents for the resting camera distance 370 from the
     * screen size; the results feed updateCamera, render and buildScene's wrap margin and
     * columnStart.
     */
    private static final void computeViewBounds() {
      int levelRows = GameState.levelDepth / 24;
      float tanA;
      float angA = FastAtan.atan((tanA = (float)Math.tan(0.2617993950843811)) * (1.0F - 72.0F / GameLoop.screenHeight));
      zoomBase = (int)(370.0D / Math.tan(0.7853982F - angA) - 370.0D);
      float angB = FastAtan.atan(tanA * (1.0F - -2.0F / GameLoop.screenHeight));
      zoomLimit = levelRows * 24 - (int)(370.5D - 370.0D / Math.tan(angB + 0.7853982F));
      float angSumA = 0.7853981F + angA;
      float angSumB = 0.7853981F - angB;
      float distA = (float)(370.0D / Math.cos(angSumA));
      float distB = (float)(370.0D / Math.cos(angSumB));
      viewLeft = (int)(distA * Math.tan(94.24777960769379 * GameLoop.screenWidth / (GameLoop.screenHeight * 360)));
      viewRight = (int)(distB * Math.tan(94.24777960769379 * GameLoop.screenWidth / (GameLoop.screenHeight * 360)));
      float tanTop = (float)(370.0D * Math.tan(angSumA));
      viewTop = (int)(370.0F - (float)(370.0D * Math.tan(angSumB)));
      viewBottom = (int)(tanTop - 370.0F);
   }

    /**
     * Draws the scene when built: culls sprites, draws rows and sprites back to front into the
     * bound target, then draws overlay lines and an optional fade with 2D calls.
     */
    public static final void render(Graphics graphics) {
      if (sceneBuilt) {
         GraphicsState.apply(graphics, skyColour);

         try {
            graphics3D.bindTarget(graphics, false, 0);
            camera.render(graphics3D);
            int camOffset = cameraTarget - zoomBase;
            // Only rows between these bounds are drawn; maxHeight is added at the far end because
            // tall tiles behind the view window can still reach into it.
            visibleRowStart = (posZ - viewBottom - camOffset) / 24;
            visibleRowEnd = Math.min(mapRows, (posZ + viewTop) / 24 + maxHeight);
            int spriteCount = spriteSlots.length;
            // The frustum planes are read four floats each (a, b, c, d): planes 0 and 1 are tested
            // with y ignored, plane 4 with y.
            float frustum0 = ViewCamera.frustumPlanes[0];
            float frustum2 = ViewCamera.frustumPlanes[2];
            float frustum3 = ViewCamera.frustumPlanes[3];
            float frustum4 = ViewCamera.frustumPlanes[4];
            float frustum6 = ViewCamera.frustumPlanes[6];
            float frustum7 = ViewCamera.frustumPlanes[7];
            float frustum16 = ViewCamera.frustumPlanes[16];
            float frustum17 = ViewCamera.frustumPlanes[17];
            float frustum18 = ViewCamera.frustumPlanes[18];
            float frustum19 = ViewCamera.frustumPlanes[19];

            // Cull sprites against the near depth and the side and top planes
            for(int i = 0; i < spriteCount; ++i) {
               if (spriteSlots[i].node != null || spriteSlots[i].spriteSet != null) {
                  SceneObject so;
                  boolean visible;
                  // Sprites with depth Integer.MIN_VALUE are effect slots that always draw.
                  if (drawDepth[i] == Integer.MIN_VALUE) {
                     so = spriteSlots[i];
                     visible = true;
                  } else {
                     int typeOffset = spriteSlots[i].layer * 10;
                     int halfH = spriteTypeData[typeOffset + 6] + 1 >> 1;
                     float zVal;
                     // Byte 6 gives the sprite's depth extent and byte 4 its width; each plane is
                     // tested with the box edge nearest the plane, so partly visible sprites are
                     // kept.
                     if ((zVal = spriteSlots[i].offsetZ + spriteTypeData[typeOffset + 9]) + halfH < smoothZ - viewBottom - 370 - camOffset) {
                        so = spriteSlots[i];
                        visible = false;
                     } else {
                        int halfW = spriteTypeData[typeOffset + 4] + 1 >> 1;
                        float xVal = spriteSlots[i].offsetX + spriteTypeData[typeOffset + 7];
                        float zNear = zVal - halfH;
                        if (frustum0 * (xVal + halfW) + frustum2 * zNear + frustum3 < 0.0F) {
                           so = spriteSlots[i];
                           visible = false;
                        } else if (frustum4 * (xVal - halfW) + frustum6 * zNear + frustum7 < 0.0F) {
                           so = spriteSlots[i];
                           visible = false;
                        } else {
                           so = spriteSlots[i];
                           if (frustum16 * xVal + frustum17 * (spriteSlots[i].offsetY + (spriteTypeData[typeOffset + 5] & 255)) + frustum18 * zNear + frustum19
                              >= 0.0F) {
                              visible = true;
                           } else {
                              visible = false;
                           }
                        }
                     }
                  }

                  so.visible = visible;
               }
            }

            int drawCount = drawOrder.length;

            // Walks from the end, highest depth first, which draws the back rows and sprites
            // before the front ones.
            while(--drawCount >= 0) {
               int id;
               if ((id = drawOrder[drawCount]) >= dynamicSlotBase) {
                  int row = id - dynamicSlotBase;
                  if (tileMeshes[row] != null && row >= visibleRowStart && row <= visibleRowEnd) {
                     graphics3D.render(tileMeshes[row], rotateTiles ? tileTransforms[row] : null);
                  }

                  continue;
               }

               spriteSlots[id].render();
            }
         } catch (Exception ignored) {
            ;
         } finally {
            // Always releases the target, even when drawing throws.
            graphics3D.releaseTarget();
         }

         if (GameState.hudVisible) {
            if (GameState.hudTarget != -1) {
               // Draws a filled circle at the observer's projected position whose radius depends
               // on the angle of its position.
               if (GameState.observer.extras[1] == 1 && GameState.observer.pos[6] == 0) {
                  graphics.setColor(0);
                  int radius = GameState.interpolate(10240,
                     1024 - GameState.scaleByAngle(Geometry.angleOf(new int[]{GameState.observer.pos[0], GameState.observer.pos[1]}), 24576)) >> 10;
                  screenPointBuffer[0] = (short)(
                     (GameState.observer.animator.offsetX + (GameState.observer.pos[0] >> 10) - (radius >> 1)) * 24 / 24
                  );
                  screenPointBuffer[1] = 0;
                  screenPointBuffer[2] = (short)(
                     (GameState.observer.animator.offsetY + (GameState.observer.pos[1] >> 10) - (radius >> 1)) * 24 / 24
                  );
                  camera.projectVertices(screenPointBuffer);
                  graphics.fillArc(screenPointBuffer[0], screenPointBuffer[1], radius, radius, 0, 360);
               }
            }

            int cx = GameState.originX();
            int cz = GameState.originZ() - (GameState.player.height >> 10);
            GameState.player.animator.getPosition();
            // Projects the player, target and observer points to draw two connected lines; the
            // target point sits 20 units higher.
            screenPointBuffer[0] = (short)((GameState.playerX() - cx) * 24 / 24);
            screenPointBuffer[1] = (short)(GameState.player.height * 24 / 24 >> 10);
            screenPointBuffer[2] = (short)((GameState.playerZ() - cz) * 24 / 24);
            camera.projectVertices(screenPointBuffer);
            short startX = screenPointBuffer[0];
            short startY = screenPointBuffer[1];
            screenPointBuffer[0] = (short)((GameState.targetX() - cx) * 24 / 24);
            screenPointBuffer[1] = (short)((GameState.player.height * 24 / 24 >> 10) + 20);
            screenPointBuffer[2] = (short)((GameState.targetZ() - cz) * 24 / 24);
            camera.projectVertices(screenPointBuffer);
            short targetX = screenPointBuffer[0];
            short targetY = screenPointBuffer[1];
            graphics.setColor(0xAAAAAA);
            graphics.drawLine(startX, startY, targetX, targetY);
            screenPointBuffer[0] = (short)(GameState.observer.animator.offsetX * 24 / 24);
            screenPointBuffer[1] = (short)(GameState.observer.height * 24 / 24 >> 10);
            screenPointBuffer[2] = (short)(GameState.observer.animator.offsetY * 24 / 24);
            camera.projectVertices(screenPointBuffer);
            graphics.setColor(0xFFFFFF - GameState.observer.extras[2] * 0x3333);
            graphics.drawLine(targetX, targetY, screenPointBuffer[0], screenPointBuffer[1] - 3);
         }

         if (GameLoop.showDebug && (GameState.fadeActive || GameState.fadeTimer > 0) && DataTables.levelInfo[GameState.currentLevel * 5 + 1] == 1) {
            // The fade timer goes into the top byte of the colour passed to GameState.drawFade.
            GameState.drawFade(
               graphics, GameState.fadeTimer << 24 | 0x425cd, 0, 0, GameLoop.screenWidth, GameLoop.screenHeight
            );
         }
      }
   }

    /**
     * Emits the visible faces of one cell into MeshBuilder: the top at height h, then front, left
     * and right strips from h down to the neighbour's height times 24. The mask bits 16, 1, 8 and
     * 2 select top, front, left and right, the same order appendFaceIndices records.
     */
    private static final void drawTileQuads(int x, int y, int[][] sides, int h, int nb0, int nb2, int nb3, int mask) {
      int y2 = y + 24;
      int x2 = x + 24;
      int length;
      if ((mask & 16) != 0) {
         if ((length = sides[0].length) == 1 && sides[0][0] >= 0) {
            MeshBuilder.setPoints(x, h, y, x, h, y2);
            MeshBuilder.addQuad(sides[0][0], 1, 1, 1, 1, 1, x2, h, y, x2, h, y2);
         } else {
            for(int k = 0; k < length; ++k) {
               if (sides[0][k] >= 0) {
                  // Stacked top entries are spread evenly from h down to 0: three entries with h
                  // 72 sit at 72, 36 and 0.
                  int level = (length - k - 1) * h / (length - 1);
                  MeshBuilder.setPoints(x, level, y, x, level, y2);
                  MeshBuilder.addQuad(sides[0][k], 1, 1, 1, 1, 1, x2, level, y, x2, level, y2);
               }
            }
         }
      }

      if ((mask & 1) != 0) {
         length = sides[1].length;
         // A negative front neighbour leaves the strip length unchanged but puts the bottom below
         // zero.
         if (nb0 > 0) {
            length -= nb0;
         }

         int bottom = nb0 * 24;
         MeshBuilder.setPoints(x, h, y2, x, bottom, y2);
         MeshBuilder.subdivideStrip(sides[1], 1, 1, length, length, x2, h, y2, x2, bottom, y2);
      }

      if ((mask & 8) != 0) {
         length = sides[2].length - nb2;
         int bottom = nb2 * 24;
         MeshBuilder.setPoints(x, h, y, x, bottom, y);
         MeshBuilder.subdivideStrip(sides[2], 1, 1, length, length, x, h, y2, x, bottom, y2);
      }

      if ((mask & 2) != 0) {
         length = sides[3].length - nb3;
         int bottom = nb3 * 24;
         MeshBuilder.setPoints(x2, h, y2, x2, bottom, y2);
         MeshBuilder.subdivideStrip(sides[3], 1, 1, length, length, x2, h, y, x2, bottom, y);
      }

   }

    /**
     * Bubble-sorts order ascending by keys[order[k]]; the strict comparison keeps equal keys in
     * place, and each pass shrinks the range since the largest settles at the end. Order [0,1,2]
     * with keys [5,1,3] becomes [1,0,2], then [1,2,0], and stops after a pass with no swap.
     */
    private static final void sortByKey(int[] order, int[] keys) {
      int last = order.length - 1;

      boolean swapped;
      do {
         swapped = false;

         for(int k = 0; k < last; ++k) {
            int a = order[k];
            int b = order[k + 1];
            if (keys[a] > keys[b]) {
               order[k] = b;
               order[k + 1] = a;
               swapped = true;
            }
         }

         --last;
      } while(swapped);

   }

    /**
     * Refills the sprite slots after the fixed ones from the current objects every frame, swapping
     * in other kinds by state and adding extra slots for attachments and effects. Slots not used
     * this frame are cleared so earlier objects stop drawing.
     */
    private static final void placeObjects() {
      if (spriteSlots == null) {
         return;
      }

      int slot = fixedSlotCount;

      for(int i = 0; i < objectSlotIndex.length; ++i) {
         objectSlotIndex[i] = -1;
      }

      int type = spriteTypeCount;
      while(--type >= 0) {
         animSpriteCounter[type] = 0;
      }

      for(int obj = 0; obj < objectCount; ++obj) {
         Entity entity = objects[obj];
         int state = entity.animator.sequenceIndex;
         int progress = entity.animator.getPosition();
         int kind;
         // The player is skipped while hidden; types mapped to 255 get no slot.
         if ((entity != GameState.player || !GameState.playerHidden) && (kind = spriteTypeFlags[entity.type] & 255) < 255) {
            // Some sprite types switch to another model depending on their state
            if (kind == 2 && (state == 2 || state == 3)) {
               kind = 17;
            } else if (kind == 16 && (state == 2 || state == 3)) {
               kind = 10;
            } else if (kind == 106 && state == 1) {
               kind = 22;
            } else if (kind == 121) {
               // Kind 121 switches to kind 136 late in state 3 and early in state 4; its node is
               // animated from 0 to 3000 over state 3 and from 3000 to 3214 over state 4.
               if (state == 3 && progress >= 5 || state == 4 && progress <= 5) {
                  kind = 136;
                  int duration = entity.animator.getTotalLength();
                  drawDepth[slot] = Integer.MIN_VALUE;
                  if (state == 3) {
                     spriteNodes[spriteSlotIndex[136]].animate(progress * 3000 / duration);
                  } else {
                     spriteNodes[spriteSlotIndex[136]].animate(3000 + progress * 214 / duration);
                  }
               }
            } else if (kind == 137 && state == 1) {
               kind = 122;
            }

            int flags;
            if (((flags = spriteTypeData[kind * 10 + 1] & 255 | spriteTypeData[kind * 10 + 2] << 8) & 16) != 0) {
               // Each object of an animated kind takes the next copy in turn; kinds with one copy
               // share it.
               spriteSlots[slot].setSpriteSet(animSprites[spriteSlotIndex[kind] + animSpriteCounter[kind]]);
               if (spriteTypeData[kind * 10 + 3] > 1) {
                  animSpriteCounter[kind]++;
               }
            } else {
               spriteSlots[slot].setNode(spriteNodes[spriteSlotIndex[kind]]);
            }

            spriteSlots[slot].layer = kind;
            spriteSlots[slot].setOffset(entity.animator.offsetX * 24 / 24 + spriteTypeData[kind * 10 + 7],
               (entity.height * 24 / 24 >> 10) + spriteTypeData[kind * 10 + 8],
               entity.animator.offsetY * 24 / 24 + spriteTypeData[kind * 10 + 9]);
            if ((flags & 1024) != 0) {
               spriteSlots[slot].transform.postRotate(180.0F, 0.0F, 1.0F, 0.0F);
            }

            if ((flags & 2048) != 0) {
               spriteSlots[slot].transform.postRotate(90.0F, 0.0F, 1.0F, 0.0F);
            }

            if ((flags & 4096) != 0) {
               spriteSlots[slot].transform.postRotate(45.0F, 0.0F, 1.0F, 0.0F);
            }

            if ((flags & 64) != 0) {
               spriteSlots[slot].transform.postRotate((entity.animator.offsetX + entity.animator.offsetY) % 360, 0.0F, 1.0F, 0.0F);
            }

            if ((flags & 8) != 0) {
               spriteSlots[slot].transform.postRotate(270.0F, 1.0F, 0.0F, 0.0F);
            }

            if ((flags & 8192) != 0) {
               spriteSlots[slot].transform.postScale(1.0F, 1.0F + (entity.animator.offsetX + entity.animator.offsetY) % 10.0F / 100.0F, 1.0F);
            }

            if ((flags & 16) != 0) {
               if (kind == 0) {
                  // Kind 0 is tilted toward the eye using the angle between the camera distance
                  // 370 and the object's depth offset from the eye.
                  float tilt = FastAtan.atan2(370.0F, smoothZ - entity.animator.offsetY * 24 / 24) * 57.29578F;
                  spriteSlots[slot].transform.postRotate(-tilt + 5.0F, 1.0F, 0.0F, 0.0F);
               } else {
                  spriteSlots[slot].transform.postRotate(-15.0F, 1.0F, 0.0F, 0.0F);
               }
            }

            if ((flags & 32) != 0) {
               if (kind != 2 && kind != 16) {
                  if (kind != 17 && kind != 10) {
                     if (kind == 135) {
                        spriteSlots[slot].transform.postRotate(animTick * 12, 0.0F, 1.0F, 0.0F);
                     } else if (kind == 20) {
                        int duration = entity.animator.getTotalLength();
                        Mesh mesh = (Mesh) spriteSlots[slot].node;
                        if (state == 1) {
                           if (progress >= 70) {
                              mesh.setAlphaFactor(0.0F);
                           } else {
                              // In state 1 kind 20 fades out over its duration and is fully
                              // transparent once progress reaches 70; in state 2 it fades in.
                              mesh.setAlphaFactor((float)(duration - progress) / duration);
                           }
                        } else if (state == 2) {
                           mesh.setAlphaFactor((float)progress / duration);
                        } else {
                           mesh.setAlphaFactor(1.0F);
                        }
                     }
                  } else {
                     int duration = entity.animator.getTotalLength();
                     float angle;
                     // Kinds 17 and 10 topple about a horizontal axis chosen from the object's
                     // position. In state 2 the angle grows with the square of progress, so
                     // halfway gives 90 / 4 = 22 degrees; otherwise the node lies at 90 and fades
                     // out.
                     float axisX = -(float)Math.cos(angle = (float)(((entity.animator.offsetX + entity.animator.offsetY) % 360
                        + (entity.animator.offsetX + entity.animator.offsetY) % 90 - 45) * Math.PI / 180.0));
                     float axisZ = -(float)Math.sin(angle);
                     Mesh mesh = (Mesh) spriteSlots[slot].node;
                     if (state == 2) {
                        spriteSlots[slot].transform.postRotate(progress * progress * 90 / (duration * duration), axisX, 0.0F, axisZ);
                        mesh.setAlphaFactor(1.0F);
                     } else {
                        spriteSlots[slot].transform.postRotate(90.0F, axisX, 0.0F, axisZ);
                        mesh.setAlphaFactor((float)(duration - progress) / duration);
                     }
                  }
               } else if (state == 1) {
                  spriteSlots[slot].transform.postMultiply(swayTransformB);
               } else {
                  spriteSlots[slot].transform.postMultiply(swayTransformA);
               }

               spriteSlots[slot].transform.postMultiply(tileRotationTransform);
            }

            if ((flags & 1) != 0) {
               // A state change restarts the sprite set at frame -1 before it advances by
               // progress.
               if (spriteSlots[slot].spriteSet.sequenceIndex != state) {
                  spriteSlots[slot].spriteSet.setSequence(state);
                  spriteSlots[slot].spriteSet.frameIndex = -1;
               }

               if (entity.kind == 1 && entity.flags[6] && entity.extras[7] != 34) {
                  spriteSlots[slot].spriteSet.advance(progress, -6);
               } else {
                  spriteSlots[slot].spriteSet.advance(progress, Integer.MAX_VALUE);
               }
            }

            // Objects sort by -y offset, so those further down the map draw later; flag 128 lowers
            // the depth by half the type's depth byte.
            drawDepth[slot] = -entity.animator.offsetY;
            if ((flags & 128) != 0) {
               drawDepth[slot] -= spriteTypeData[kind * 10 + 6] - 1 >> 1;
            }

            objectSlotIndex[obj] = slot;
            ++slot;
            // extras[8] values 1 to 4 add a marker node 50 units above the object, spinning with
            // animTick.
            if (entity.extras != null && entity.extras.length > 8) {
               boolean attached = false;
               if (entity.extras[8] == 1) {
                  spriteSlots[slot].setNode(spriteNodes[spriteSlotIndex[9]]);
                  spriteSlots[slot].layer = 9;
                  attached = true;
               } else if (entity.extras[8] == 2) {
                  spriteSlots[slot].setNode(spriteNodes[spriteSlotIndex[8]]);
                  spriteSlots[slot].layer = 8;
                  attached = true;
               } else if (entity.extras[8] == 3) {
                  spriteSlots[slot].setNode(spriteNodes[spriteSlotIndex[7]]);
                  spriteSlots[slot].layer = 7;
                  attached = true;
               } else if (entity.extras[8] == 4) {
                  spriteSlots[slot].setNode(spriteNodes[spriteSlotIndex[35]]);
                  spriteSlots[slot].layer = 35;
                  attached = true;
               }

               if (attached) {
                  spriteSlots[slot].setOffset(entity.animator.offsetX * 24 / 24, 50 + (entity.height * 24 / 24 >> 10), entity.animator.offsetY * 24 / 24);
                  spriteSlots[slot].transform.postRotate(animTick * 12, 0.0F, 1.0F, 0.0F);
                  spriteSlots[slot].transform.postMultiply(tileRotationTransform);
                  drawDepth[slot] = -entity.animator.offsetY;
                  ++slot;
               }
            }

            // Kind 20 in state 1 or 2 adds an effect slot a row behind it, drawn last; its node is
            // animated from 0 to 3000 in state 1 and on to 3214 in state 2.
            if (kind == 20 && (state == 1 || state == 2)) {
               int duration = entity.animator.getTotalLength();
               spriteSlots[slot].setNode(spriteNodes[spriteSlotIndex[130]]);
               spriteSlots[slot].layer = 130;
               spriteSlots[slot].setOffset(entity.animator.offsetX * 24 / 24, 0, entity.animator.offsetY * 24 / 24 - 24);
               spriteSlots[slot].transform.postMultiply(tileRotationTransform);
               drawDepth[slot] = Integer.MIN_VALUE;
               if (state == 1) {
                  spriteNodes[spriteSlotIndex[130]].animate(progress * 3000 / duration);
               } else {
                  spriteNodes[spriteSlotIndex[130]].animate(3000 + progress * 214 / duration);
               }

               ++slot;
            }

            if (kind == 121 && (state == 3 || state == 4)) {
               int duration = entity.animator.getTotalLength();
               spriteSlots[slot].setNode(spriteNodes[spriteSlotIndex[136]]);
               spriteSlots[slot].layer = 136;
               spriteSlots[slot].setOffset(entity.animator.offsetX * 24 / 24, entity.height * 24 / 24 >> 10, entity.animator.offsetY * 24 / 24);
               spriteSlots[slot].transform.postMultiply(tileRotationTransform);
               drawDepth[slot] = Integer.MIN_VALUE;
               if (state == 3) {
                  spriteNodes[spriteSlotIndex[136]].animate(progress * 3000 / duration);
               } else {
                  spriteNodes[spriteSlotIndex[136]].animate(3000 + progress * 214 / duration);
               }

               ++slot;
            }
         }
      }

      for(int i = slot; i < spriteSlots.length; ++i) {
         spriteSlots[i].node = null;
         spriteSlots[i].spriteSet = null;
      }

      // Leaves the tracked entity's projected screen position in screenPointBuffer.
      if (GameState.trackedEntity != null) {
         screenPointBuffer[0] = (short)(GameState.trackedEntity.animator.offsetX * 24 / 24);
         screenPointBuffer[1] = 0;
         screenPointBuffer[2] = (short)(GameState.trackedEntity.animator.offsetY * 24 / 24);
         camera.projectVertices(screenPointBuffer);
      }
   }

    /**
     * Drops every row mesh and the sprite slots ahead of a rebuild.
     */
    private static final void clearTileMeshes() {
      int index = tileMeshes.length;

      while(true) {
         --index;
         if (index < 0) {
            spriteSlots = null;
            return;
         }

         tileMeshes[index] = null;
      }
   }

    /**
     * Builds a texture from an image resource, as RGBA when withAlpha is set and RGB otherwise.
     */
    private static final Texture2D loadTexture(int resourceId, boolean withAlpha) {
      byte[] bytes = ResourceIO.loadBytes(resourceId);
      return new Texture2D(new Image2D(withAlpha ? Image2D.RGBA : Image2D.RGB, Image.createImage(bytes, 0, bytes.length)));
   }

    /**
     * Grows the array only when the new count exceeds it and copies references, so entries past
     * objectCount may hold older objects that placeObjects never reads.
     */
    public static final void setObjects(ObjectList list) {
      objectCount = list.count;
      if (objects.length < objectCount) {
         objects = new Entity[list.count];
      }

      int index = objectCount;
      while(--index >= 0) {
         objects[index] = list.items[index];
      }
   }

    /**
     * Compares squared whole-unit distances after dropping 10 fractional bits: within 72 units
     * counts as near, so dx 50 and dy 50 give 5000, below 5184, and return true.
     */
    public static boolean isNearFocus(Entity entity) {
      int dx = entity.worldX - GameState.centerEntity.worldX >> 10;
      int dy = entity.worldY - GameState.centerEntity.worldY >> 10;
      if (dx * dx + dy * dy < 5184) {
         return true;
      }

      return false;
   }

    /**
     * Replaces the sprite slots with one slot showing node type 130 at a tenth of its size;
     * builtLevel -1 forces buildScene to rebuild everything afterwards. initialize must have run.
     */
    public static void initPreview() {
      builtLevel = -1;
      (spriteSlots = new SceneObject[1])[0] = new SceneObject();
      spriteSlots[0].setNode(spriteNodes[spriteSlotIndex[130]]);
      spriteSlots[0].transform.postScale(0.1F, 0.1F, 0.1F);
      spriteSlots[0].transform.postMultiply(tileRotationTransform);
      spriteSlots[0].visible = true;
   }

    public static void updatePreview() {
      if (GameState.loadingProgress != null) {
         int total = GameState.loadingProgress.getTotal();
         int current = GameState.loadingProgress.getCurrent();
         // Maps loading progress onto animation time 0 to 3000: halfway through gives 1500.
         spriteNodes[spriteSlotIndex[130]].animate(current * 3000 / total);
      }
   }

    public static void renderPreview(Graphics graphics) {
      try {
         graphics3D.bindTarget(graphics, false, 0);
         // Jumps the camera at full rate to look at the origin from 370 along z before drawing the
         // single preview slot; the target is released even when drawing fails.
         smoothPosition(0, 0, 0, 65536);
         smoothCamera(0, 0, 370, 65536);
         camera.render(graphics3D);
         spriteSlots[0].render();
      } catch (Exception ignored) {
         return;
      } finally {
         graphics3D.releaseTarget();
      }
   }
}
