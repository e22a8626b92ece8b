/*
 * Holds static tables read from five numbered data resources, each filling its own group of
 * fields. load(id) opens the resource, skips its first byte and reads that group's arrays in a
 * fixed order that must match the resource layout. unload(id) nulls the same group. Groups are
 * independent, so each can be loaded or dropped on its own, and the fields of a group that was
 * never loaded stay null.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class DataTables implements Renderable {

    public static int[] indexTable;
    public static int[][] coordTable;
    public static int[] groupIndex;
    public static int[] dropTable;
    public static int[] timerTable;
    public static short[] spawnIds;
    public static short[][] regionA;
    public static short[][] linkTable;
    public static short[][] regionC;
    public static byte[][] tradeData;
    public static short[][] regionB;
    public static int[] skillTable;
    public static byte[][] weightData;
    /** Five ints per level: entry 0 is the map's width, 1 its fade flag, 2 its wrap period. */
    public static int[] levelInfo;
    public static int[] offsetTable;
    public static int[] codeTable;
    /** One map per level, a byte a cell, row-major. */
    public static byte[][] levelMaps;
    public static byte[] scriptData;
    public static byte[] inventoryData;
    public static byte[] jumpData;
    public static byte[] extraData;
    /**
     * Filled by resource 831, one byte array per entry.
     */
    public static byte[][] animData;
    public static byte[] headerData;
    public static short[] entityIds;
    public static byte[] stateData;
    public static byte[][] textGroups;
    public static byte[] itemData;
    public static byte[] tileFlags;
    public static byte[] textData;
    /**
     * Filled by resource 775, one byte array per entry.
     */
    public static byte[][] spriteSheets;
    /**
     * Together with extraData, this is the whole of resource 912.
     */
    public static int[][] rowData;
    public static byte[] mapData;

    /**
     * An id outside the five cases reads only the first byte before the stream is closed.
     */
    public static void load(int id) throws IOException {
        DataInputStream stream = ResourceIO.openStream(id);
        // The leading byte is skipped and never used.
        stream.readByte();
        // Each case reads its arrays strictly in resource order; reordering or dropping a read
        // shifts every later array out of place.
        switch (id) {
        case 775:
            spriteSheets = ArrayReader.readByteArrays(stream);
            break;
        case 831:
            animData = ArrayReader.readByteArrays(stream);
            break;
        case 568:
            entityIds = ArrayReader.readShorts(stream);
            indexTable = ArrayReader.readInts(stream);
            stateData = ArrayReader.readBytes(stream);
            inventoryData = ArrayReader.readBytes(stream);
            jumpData = ArrayReader.readBytes(stream);
            headerData = ArrayReader.readBytes(stream);
            scriptData = ArrayReader.readBytes(stream);
            itemData = ArrayReader.readBytes(stream);
            textData = ArrayReader.readBytes(stream);
            textGroups = ArrayReader.readByteArrays(stream);
            break;
        case 912:
            rowData = ArrayReader.readIntArrays(stream);
            extraData = ArrayReader.readBytes(stream);
            break;
        case 1094:
            spawnIds = ArrayReader.readShorts(stream);
            coordTable = ArrayReader.readIntArrays(stream);
            groupIndex = ArrayReader.readInts(stream);
            dropTable = ArrayReader.readInts(stream);
            timerTable = ArrayReader.readInts(stream);
            regionA = ArrayReader.readShortArrays(stream);
            linkTable = ArrayReader.readShortArrays(stream);
            regionC = ArrayReader.readShortArrays(stream);
            tradeData = ArrayReader.readByteArrays(stream);
            regionB = ArrayReader.readShortArrays(stream);
            skillTable = ArrayReader.readInts(stream);
            weightData = ArrayReader.readByteArrays(stream);
            levelInfo = ArrayReader.readInts(stream);
            offsetTable = ArrayReader.readInts(stream);
            // Read and thrown away to move the stream past an array that comes before mapData.
            ArrayReader.readInts(stream);
            mapData = ArrayReader.readBytes(stream);
            codeTable = ArrayReader.readInts(stream);
            levelMaps = ArrayReader.readByteArrays(stream);
            tileFlags = ArrayReader.readBytes(stream);
            // The last three arrays are read but not kept, so unload has nothing to clear for
            // them.
            ArrayReader.readBytes(stream);
            ArrayReader.readBytes(stream);
            ArrayReader.readByteArrays(stream);
            break;
        }

        // Reached only when every read succeeds, since load declares IOException instead of
        // catching it.
        ResourceIO.closeStream(stream);
    }

    /**
     * Clears exactly the fields that the matching load case assigns; an unknown id does nothing.
     */
    public static void unload(int id) {
        switch (id) {
        case 775:
            spriteSheets = null;
            return;
        case 831:
            animData = null;
            return;
        case 568:
            entityIds = null;
            indexTable = null;
            stateData = null;
            inventoryData = null;
            jumpData = null;
            headerData = null;
            scriptData = null;
            itemData = null;
            textData = null;
            textGroups = null;
            return;
        case 912:
            rowData = null;
            extraData = null;
            return;
        case 1094:
            spawnIds = null;
            coordTable = null;
            groupIndex = null;
            dropTable = null;
            timerTable = null;
            regionA = null;
            linkTable = null;
            regionC = null;
            tradeData = null;
            regionB = null;
            skillTable = null;
            weightData = null;
            levelInfo = null;
            offsetTable = null;
            mapData = null;
            codeTable = null;
            levelMaps = null;
            tileFlags = null;
            return;
        }

    }
}
