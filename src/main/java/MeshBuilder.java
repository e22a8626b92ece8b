/*
 * Builds one textured mesh at a time out of static state shared by all methods. prepareBuffers
 * resets the cursors and sizes the work arrays for stripCount quads. setPoints then places the
 * first edge, and subdivideStrip or addQuad append quads that each join the previous edge to a new
 * one, with 12 shorts of position and 8 bytes of texture coordinates per quad. build uploads what
 * was written and wraps it in a Mesh, so calls must run in that order, and a second prepareBuffers
 * discards any unbuilt quads.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * Builds quad-strip meshes from interpolated corner positions, with optional
 * per-quad texture coordinates, and caches TriangleStripArray patterns keyed
 * by quad count.
 */
public final class MeshBuilder {

    private static VertexBuffer vertexBuffer;
    private static IndexBuffer indexBuffer;
    private static VertexArray positions;
    private static VertexArray texCoords;
    /**
     * Write cursor into vertexCoords, counted in shorts, so it grows by 12 per quad.
     */
    public static int vertexCoordCount;
    private static byte[] texBytes;
    private static short[] vertexCoords;
    /**
     * Indexed by quad count, so stripCount must be below 2000.
     */
    private static TriangleStripArray[] stripCache = new TriangleStripArray[2000];
    /**
     * Holds the value from the last textured addQuad; build and setTexCoordData pass scale / 256
     * as the texture coordinate scale.
     */
    private static float scale = 0.0f;
    private static Texture2D texture;
    private static byte[] sourceTexels;
    /**
     * Byte cursor into texBytes, advanced by 8 per quad only while a texture is set.
     */
    private static int texOffset;
    /**
     * The previous edge, from which the next quad starts.
     */
    private static int prevX0;
    private static int prevY0;
    private static int prevZ0;
    private static int prevX1;
    private static int prevY1;
    private static int prevZ1;

    private static final float[] texBias = new float[] { 0.50195312f, 0.50195312f };

    public static final VertexBuffer prepareBuffers(VertexArray inPositions, VertexArray inTexCoords, VertexBuffer inVB,
                                                     Texture2D tex, byte[] srcTexels, int stripCount) {
        vertexCoordCount = 0;
        texOffset = 0;
        texture = tex;
        sourceTexels = srcTexels;
        scale = 1.0f;
        // Four vertices per quad, e.g. 10 quads give 40 vertices.
        int vertCount = stripCount << 2;

        if (inVB == null) {
            vertexBuffer = new VertexBuffer();
        } else {
            vertexBuffer = inVB;
            // A reused buffer has its old arrays detached here; build attaches the new ones.
            vertexBuffer.setPositions(null, 1.0f, null);
            vertexBuffer.setTexCoords(0, null, 1.0f, null);
        }

        // Each strip is 4 consecutive indices from 0, so quad k uses vertices 4k to 4k+3; the
        // pattern depends only on the count, so it is built once per count.
        if (stripCache[stripCount] == null) {
            int[] stripLengths = new int[stripCount];
            int i = stripCount;
            while (--i >= 0) {
                stripLengths[i] = 4;
            }
            stripCache[stripCount] = new TriangleStripArray(0, stripLengths);
        }
        indexBuffer = stripCache[stripCount];

        if (inPositions == null) {
            // Three components of 2 bytes each hold the short coordinates, and the two-component
            // texture array below uses 1-byte values.
            positions = new VertexArray(vertCount, 3, 2);
        } else {
            positions = inPositions;
        }
        if (inTexCoords == null) {
            texCoords = new VertexArray(vertCount, 2, 1);
        } else {
            texCoords = inTexCoords;
        }

        // Two bytes per vertex for texture coordinates and three shorts per vertex for positions.
        texBytes = new byte[vertCount << 1];
        vertexCoords = new short[vertCount * 3];
        return vertexBuffer;
    }

    /**
     * Only moves the starting edge and emits nothing.
     */
    public static void setPoints(int x0, int y0, int z0, int x1, int y1, int z1) {
        prevX0 = x0;
        prevY0 = y0;
        prevZ0 = z0;
        prevX1 = x1;
        prevY1 = y1;
        prevZ1 = z1;
    }

    /**
     * Splits the region between the previous edge (set by setPoints or an earlier call) and the
     * given edge into quadsV columns and divisions rows of quads. The previous edge becomes the
     * given edge on return.
     */
    public static void subdivideStrip(int[] lookUp, int divisions, int cellsU, int quadsV,
                                       int cellsV, int x0, int y0, int z0, int x1, int y1, int z1) {
        // A single cell needs no interpolation, so the given edge is emitted directly from the
        // stored previous edge; a hole still moves the previous edge on.
        if (divisions == 1 && quadsV == 1) {
            if (lookUp[0] >= 0) {
                addQuad(lookUp[0], 1, 1, cellsU, 1, cellsV, x0, y0, z0, x1, y1, z1);
            } else {
                setPoints(x0, y0, z0, x1, y1, z1);
            }
            return;
        }

        // The old edge is copied first because setPoints and addQuad overwrite the previous-edge
        // fields inside the loop.
        int startX0 = prevX0;
        int startY0 = prevY0;
        int startZ0 = prevZ0;
        int startX1 = prevX1;
        int startY1 = prevY1;
        int startZ1 = prevZ1;

        for (int seg = 0; seg < quadsV; seg++) {
            // Integer interpolation; e.g. start 0, end 10, quadsV 3 gives 0, 3, 6, 10, so the last
            // point always lands exactly on the end.
            int px0 = startX0 + seg * (startX1 - startX0) / quadsV;
            int py0 = startY0 + seg * (startY1 - startY0) / quadsV;
            int pz0 = startZ0 + seg * (startZ1 - startZ0) / quadsV;
            int px1 = startX0 + (seg + 1) * (startX1 - startX0) / quadsV;
            int py1 = startY0 + (seg + 1) * (startY1 - startY0) / quadsV;
            int pz1 = startZ0 + (seg + 1) * (startZ1 - startZ0) / quadsV;

            // The new edge is split the same way, so column seg runs between matching pieces of
            // the old and new edges.
            int qx0 = x0 + seg * (x1 - x0) / quadsV;
            int qy0 = y0 + seg * (y1 - y0) / quadsV;
            int qz0 = z0 + seg * (z1 - z0) / quadsV;
            int qx1 = x0 + (seg + 1) * (x1 - x0) / quadsV;
            int qy1 = y0 + (seg + 1) * (y1 - y0) / quadsV;
            int qz1 = z0 + (seg + 1) * (z1 - z0) / quadsV;

            // Each column starts again from its own piece of the old edge.
            setPoints(px0, py0, pz0, px1, py1, pz1);

            // sub runs up to divisions, so the last row ends exactly on the new edge's piece.
            for (int sub = 1; sub <= divisions; sub++) {
                int ix0 = px0 + sub * (qx0 - px0) / divisions;
                int iy0 = py0 + sub * (qy0 - py0) / divisions;
                int iz0 = pz0 + sub * (qz0 - pz0) / divisions;
                int ix1 = px1 + sub * (qx1 - px1) / divisions;
                int iy1 = py1 + sub * (qy1 - py1) / divisions;
                int iz1 = pz1 + sub * (qz1 - pz1) / divisions;

                int idx;
                // The lookup wraps, so a short table repeats its cells; a negative entry leaves a
                // hole with no quad, and the next quad starts past it.
                if ((idx = lookUp[(seg * divisions + sub - 1) % lookUp.length]) >= 0) {
                    // Rows are numbered from 1 across all columns; e.g. divisions 2, seg 1, sub 2
                    // gives 4.
                    addQuad(idx, seg * divisions + sub, divisions, cellsU, quadsV, cellsV,
                            ix0, iy0, iz0, ix1, iy1, iz1);
                } else {
                    setPoints(ix0, iy0, iz0, ix1, iy1, iz1);
                }
            }
        }

        // After the loop the previous edge is only the last column's piece, so it is set to the
        // whole given edge.
        prevX0 = x0;
        prevY0 = y0;
        prevZ0 = z0;
        prevX1 = x1;
        prevY1 = y1;
        prevZ1 = z1;
    }

    /**
     * Writes the previous edge's two points and then the new edge's two, matching one 4-vertex
     * strip. Coordinates are cast to short, so they must fit in 16 bits.
     */
    public static void addQuad(int cellIndex, int stripIndex, int quadsU, int cellsU, int quadsV, int cellsV,
                                int x0, int y0, int z0, int x1, int y1, int z1) {
        vertexCoords[vertexCoordCount++] = (short) prevX0;
        vertexCoords[vertexCoordCount++] = (short) prevY0;
        vertexCoords[vertexCoordCount++] = (short) prevZ0;
        vertexCoords[vertexCoordCount++] = (short) prevX1;
        vertexCoords[vertexCoordCount++] = (short) prevY1;
        vertexCoords[vertexCoordCount++] = (short) prevZ1;
        vertexCoords[vertexCoordCount++] = (short) x0;
        vertexCoords[vertexCoordCount++] = (short) y0;
        vertexCoords[vertexCoordCount++] = (short) z0;
        vertexCoords[vertexCoordCount++] = (short) x1;
        vertexCoords[vertexCoordCount++] = (short) y1;
        vertexCoords[vertexCoordCount++] = (short) z1;

        // The new edge becomes the previous one, so neighbouring quads share an edge.
        prevX0 = x0;
        prevY0 = y0;
        prevZ0 = z0;
        prevX1 = x1;
        prevY1 = y1;
        prevZ1 = z1;

        if (texture != null) {
            if (sourceTexels != null) {
                // Each cell owns 8 bytes of sourceTexels at cellIndex * 8; without sourceTexels
                // the slot keeps whatever it already holds.
                System.arraycopy(sourceTexels, cellIndex << 3, texBytes, texOffset, 8);
            }
            float scaleX = 1.0f;
            float scaleY = 1.0f;
            // Only the larger axis goes into the shared scale, and the other axis is shrunk to
            // match. E.g. cellsU 4, quadsU 2 gives scaleX 2 and scale 2, so u bytes stay the same
            // while v bytes are halved, leaving v unchanged once multiplied by the buffer scale.
            if (cellsU > quadsU) {
                scaleX = 1.0f * cellsU / quadsU;
            }
            if (cellsV > quadsV) {
                scaleY = 1.0f * cellsV / quadsV;
            }
            if ((scale = Math.max(scaleX, scaleY)) != 1.0f) {
                for (int i = 0; i < 8; i += 2) {
                    texBytes[texOffset + i] = (byte) (texBytes[texOffset + i] * (scaleX / scale));
                    texBytes[texOffset + i + 1] = (byte) (texBytes[texOffset + i + 1] * (scaleY / scale));
                }
            }
            if (quadsV > cellsV || quadsU > cellsU) {
                // When a cell is spread over several quads, each quad takes only its share of the
                // cell's texture range; e.g. quadsU 4, cellsU 2 gives two sub-cells per cell. An
                // axis with fewer quads than cells keeps its whole range, repeated by the scale.
                quadsU = Math.max(quadsU, cellsU);
                quadsV = Math.max(quadsV, cellsV);
                // This picks which share of the cell this quad covers. E.g. quadsU 4, cellsU 2,
                // stripIndex 3 gives (2 % 2) + 1 = 1, so u runs from u0 to u0 + (u1 - u0) * 2 / 4,
                // the first half.
                int srcCellU = (stripIndex - 1) % (quadsU / cellsU) + 1;
                int srcCellV = (stripIndex - 1) % (quadsV / cellsV) + 1;
                // Corner layout is (u0,v0), (u0,v1), (u1,v0), (u1,v1), so bytes 0 and 4 are the u
                // bounds and bytes 1 and 3 are the v bounds.
                byte u0 = texBytes[texOffset];
                byte u1 = texBytes[texOffset + 4];
                byte v0 = texBytes[texOffset + 1];
                byte v1 = texBytes[texOffset + 3];
                texBytes[texOffset] = (byte) (u0 + (u1 - u0) * (srcCellU - 1) * cellsU / quadsU);
                texBytes[texOffset + 2] = texBytes[texOffset];
                texBytes[texOffset + 4] = (byte) (u0 + (u1 - u0) * srcCellU * cellsU / quadsU);
                texBytes[texOffset + 6] = texBytes[texOffset + 4];
                texBytes[texOffset + 1] = (byte) (v0 + (v1 - v0) * (srcCellV - 1) * cellsV / quadsV);
                texBytes[texOffset + 5] = texBytes[texOffset + 1];
                texBytes[texOffset + 3] = (byte) (v0 + (v1 - v0) * srcCellV * cellsV / quadsV);
                texBytes[texOffset + 7] = texBytes[texOffset + 3];
            }
            texOffset += 8;
        }
    }

    /**
     * Positions and texture bytes are uploaded from index 0, so only what was written since
     * prepareBuffers reaches the mesh.
     */
    public static Mesh build(Appearance appearance) {
        // Three shorts per vertex, so the vertex count is vertexCoordCount / 3.
        positions.set(0, vertexCoordCount / 3, vertexCoords);
        vertexBuffer.setPositions(positions, 1.0f, null);
        if (texture != null) {
            // Two bytes per texture vertex, so texOffset / 2 vertices.
            texCoords.set(0, texOffset / 2, texBytes);
            // The signed bytes are multiplied by scale / 256 and offset by texBias, using the
            // scale from the last textured quad.
            vertexBuffer.setTexCoords(0, texCoords, scale / 256.0f, texBias);
        }
        return new Mesh(vertexBuffer, indexBuffer, appearance);
    }

    /**
     * If no texture array is attached, one sized to data.length / 2 vertices is created with the
     * current scale; count vertices of data then go in at start.
     */
    public static final void setTexCoordData(VertexBuffer vb, int start, int count, byte[] data) {
        VertexArray arr = vb.getTexCoords(0, null);
        if (arr == null) {
            arr = new VertexArray(data.length / 2, 2, 1);
            vb.setTexCoords(0, arr, scale / 256.0f, texBias);
        }
        arr.set(start, count, data);
    }

    /**
     * Turns 4 bytes per cell (u cell, v cell, u span, v span) into the 8-byte corner layout
     * addQuad reads, and ignores leftover bytes. E.g. tilesU 8 gives step 32, and u cell 2 with
     * span 1 gives u0 = 64 - 128 = -64 and u1 = -64 + 32 - 1 = -33. Span bytes are read signed,
     * while cell bytes are masked to 0 to 255.
     */
    public static final byte[] expandTexels(byte[] src, int tilesU, int tilesV) {
        int count = src.length / 4;
        byte[] dst = new byte[count << 3];
        int stepU = 256 / tilesU;
        int stepV = 256 / tilesV;
        int si = 0;
        int di = 0;
        for (int i = 0; i < count; i++) {
            byte u0 = (byte) ((src[si++] & 0xFF) * stepU - 128);
            byte v0 = (byte) ((src[si++] & 0xFF) * stepV - 128);
            byte u1 = (byte) (u0 + src[si++] * stepU - 1);
            byte v1 = (byte) (v0 + src[si++] * stepV - 1);
            dst[di++] = u0;
            dst[di++] = v0;
            dst[di++] = u0;
            dst[di++] = v1;
            dst[di++] = u1;
            dst[di++] = v0;
            dst[di++] = u1;
            dst[di++] = v1;
        }
        return dst;
    }
}
