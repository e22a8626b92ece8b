/*
 * Loads per-object-type drawing data: frame groups with packed part positions, timed sequences,
 * and per-variation bit masks of the part indices a variation needs. load reads the shared header
 * once and sizes the per-type tables for 119 types. activate reads one type's resource and fetches
 * images for the slots a variation's mask names. deactivate frees slots that no active variation
 * still names, and drops a type's tables once none of its variations is active. Several part
 * indices can map to one slot, and a slot's useMask holds one bit per flag value.
 */
import java.io.DataInputStream;

public final class GameData {

    /**
     * Indexed by slot number, not by part index; an entry stays null until getSlot allocates it.
     */
    private static Slot[] slots;

    /**
     * Maps each part index to its slot number in slots; several indices may share a slot.
     */
    static short[] slotIndex;

    /**
     * Transform bits per part index: bit 4 swaps width and height in getFrameSize, and the value
     * picks useMask bit flags + 24 in activate and deactivate.
     */
    private static byte[] slotFlags;

    /**
     * Number of slots in each row, used by toResourceId.
     */
    private static short[] rowWidths;

    /**
     * Per object type, whether its tables have been read; the array itself being non-null marks
     * the header as loaded.
     */
    private static boolean[] loaded;
    static short[] groupCounts;
    static byte[][] groupSizes;
    static short[][][] frameIndices;
    static int[][][] framePositions;
    static short[] seqCounts;
    static short[][] seqLengths;
    static short[][][] seqFrameIndices;
    static int[][][] seqDurations;
    private static byte[] variationCounts;
    private static boolean[][] activated;
    /**
     * Per type and variation, a bit set of part indices: bytes 0-1 hold its size and the bits
     * start at byte 4, the layout that isBitSet reads.
     */
    private static byte[][][] masks;

    public static boolean isLoaded() {
        return loaded != null;
    }

    /**
     * Reads the header only once; any exception is swallowed, and if it happens before loaded is
     * assigned, isLoaded stays false and a later call reads again.
     */
    public static void load() {
        if (isLoaded()) {
            return;
        }
        try {
            DataInputStream stream = ResourceIO.openStream(50332863);
            ResourceIO.notifyOpened(50332863);

            // Row widths are later used by toResourceId to find which row an index falls in.
            rowWidths = new short[12];
            for (int i = 0; i < rowWidths.length; i++) {
                rowWidths[i] = stream.readShort();
            }

            // Empty until activate allocates slots on demand.
            slots = new Slot[606];

            slotIndex = new short[1032];
            slotFlags = new byte[slotIndex.length];
            for (int i = 0; i < slotIndex.length; i++) {
                slotIndex[i] = stream.readShort();
                slotFlags[i] = stream.readByte();
            }

            loaded = new boolean[119];
            groupCounts = new short[loaded.length];
            groupSizes = new byte[loaded.length][];
            frameIndices = new short[loaded.length][][];
            framePositions = new int[loaded.length][][];
            seqCounts = new short[loaded.length];
            seqLengths = new short[loaded.length][];
            seqFrameIndices = new short[loaded.length][][];
            seqDurations = new int[loaded.length][][];
            variationCounts = new byte[loaded.length];
            activated = new boolean[loaded.length][];
            masks = new byte[loaded.length][][];

            stream.close();
        } catch (Exception e) {
            // swallow
        }
    }

    /**
     * True when the type's tables are read and its first variation is active.
     */
    public static boolean isActive(int objectType, int variation) {
        return loaded[objectType] && activated[objectType][0];
    }

    /**
     * A negative variation marks the first variation active without fetching any images; a
     * non-negative variation fetches the images of the slots its mask names, once per variation.
     */
    public static void activate(int objectType, int variation) {
        try {
            if (!loaded[objectType]) {
                // Marked loaded before reading; a failed read unmarks it and activates nothing.
                loaded[objectType] = true;
                // Each type's resource id is one past the header's id, offset by the type number.
                DataInputStream stream = ResourceIO.openStream(objectType + 50332864);
                ResourceIO.notifyOpened(objectType + 50332864);

                short loadedGroupCount = stream.readShort();
                groupCounts[objectType] = loadedGroupCount;
                groupSizes[objectType] = new byte[loadedGroupCount];
                frameIndices[objectType] = new short[loadedGroupCount][];
                framePositions[objectType] = new int[loadedGroupCount][];
                for (int i = 0; i < loadedGroupCount; i++) {
                    byte groupSize = stream.readByte();
                    groupSizes[objectType][i] = groupSize;
                    frameIndices[objectType][i] = new short[groupSize];
                    framePositions[objectType][i] = new int[groupSize];
                    for (int j = 0; j < groupSize; j++) {
                        frameIndices[objectType][i][j] = stream.readShort();

                        int x = stream.readShort(); // x
                        int y = stream.readShort(); // y
                        // x goes in the high 16 bits and y in the low 16 bits, masked so a
                        // negative y can't fill the high bits: x -3 and y 5 pack to 0xFFFD0005,
                        // which Animator unpacks with >> 16 and a short cast.
                        framePositions[objectType][i][j] = x << 16 | 0xFFFF & y;
                    }
                }

                short loadedSequenceCount = stream.readShort();
                seqCounts[objectType] = loadedSequenceCount;
                seqLengths[objectType] = new short[loadedSequenceCount];
                seqFrameIndices[objectType] = new short[loadedSequenceCount][];
                seqDurations[objectType] = new int[loadedSequenceCount][];
                for (int i = 0; i < loadedSequenceCount; i++) {
                    int frameCount = stream.readByte();
                    seqLengths[objectType][i] = (short) frameCount;
                    seqFrameIndices[objectType][i] = new short[frameCount];
                    seqDurations[objectType][i] = new int[frameCount];
                    for (int j = 0; j < frameCount; j++) {
                        seqFrameIndices[objectType][i][j] = stream.readShort();
                        int duration = stream.readShort();
                        // Stored durations are ten times the file value, so 7 in the resource
                        // becomes 70.
                        seqDurations[objectType][i][j] = duration * 10;
                    }
                }

                byte count = stream.readByte();
                variationCounts[objectType] = count;
                activated[objectType] = new boolean[count];
                masks[objectType] = new byte[count][];
                for (int i = 0; i < count; i++) {
                    int maskSize = stream.readUnsignedShort();
                    // Room for the size, two more bytes and the bits: with maskSize 20 the array
                    // is 24 bytes, readFully fills bytes 2 to 6, and the bits sit in bytes 4 to 6.
                    byte[] mask = new byte[maskSize + 4];
                    // Writes the size into bytes 0-1; bytes 2-3 come from the stream.
                    ArrayReader.writeShort(mask, 0, (short) maskSize);
                    stream.readFully(mask, 2, 2 + (maskSize + 7) / 8);
                    masks[objectType][i] = mask;
                }
                stream.close();
            }
        } catch (Exception e) {
            loaded[objectType] = false;
            return;
        }

        // Also reached for a type that was already loaded; the reading above happens only while
        // the type is unloaded.
        if (variation < 0) {
            activated[objectType][0] = true;
        } else if (!activated[objectType][variation]) {
            activated[objectType][variation] = true;

            // bit set of slots to fetch: bytes 0-1 hold its size, bytes 2-3 the number of set bits
            byte[] keep = new byte[80];
            ArrayReader.writeShort(keep, 0, (short) slots.length);
            int keepCount = 0;
            int[] keys = null;

            // Pass 0 collects the slots still lacking an image and loads their resources as one
            // batch; pass 1 hands each slot its image, then releases the batch, so the batch is
            // loaded before any getResource call.
            for (int pass = 0; pass < 2; pass++) {
                for (int index = 0; index < slotIndex.length; index++) {
                    if (SpriteSet.isBitSet(masks[objectType][variation], index)) {
                        short key = slotIndex[index];
                        Slot slot = getSlot(index, true);

                        byte flags = slotFlags[index];
                        // Skips slots whose useMask already has the bit for this flag value.
                        if ((slot.useMask & 1 << flags + 24) == 0) {
                            if (pass == 0) {
                                if (slot.resource == null) {
                                    int bytePos = 4 + key / 8;
                                    byte b = keep[bytePos];
                                    // A slot shared by several part indices is counted once,
                                    // because its bit is tested before counting.
                                    if (!SpriteSet.isBitSet(keep, key)) {
                                        keep[bytePos] = (byte) (b | 1 << key % 8);
                                        keepCount++;
                                    }
                                    ArrayReader.writeShort(keep, 2, (short) keepCount);
                                } else {
                                    slot.setResource(null, flags);
                                }
                            } else {
                                slot.setResource(ResourceIO.getResource(toResourceId(key)), flags);
                            }
                        }
                    }
                }

                if (pass == 0) {
                    // keys holds one resource id per marked slot, in slot order.
                    keys = new int[SpriteSet.readCount(keep)];
                    int i = 0;
                    for (int index = 0; index < slots.length; index++) {
                        if (SpriteSet.isBitSet(keep, index)) {
                            // Here index is a slot number, the same kind of value that
                            // toResourceId receives from key in pass 1.
                            keys[i++] = toResourceId(index);
                        }
                    }
                    ResourceIO.loadResources(keys);
                } else {
                    ResourceIO.releaseResources(keys);
                }
            }
        }
    }

    /**
     * Clears only the first variation's flag. When that flag was set, every slot is checked
     * against the masks of all active variations of every loaded type. A slot that none of them
     * names loses this flag value's useMask bit, and is dropped once isInUse is false.
     */
    public static void deactivate(int objectType, int variation) {
        if (loaded[objectType]) {
            boolean changed = false;
            if (activated[objectType][0]) {
                activated[objectType][0] = false;
                changed = true;
            }

            if (changed) {
                // release slots no longer used by any active variation
                for (int index = 0; index < slotIndex.length; index++) {
                    Slot slot = getSlot(index, false);
                    if (slot != null) {
                        boolean inUse = false;
                        for (int type = 0; type < loaded.length && !inUse; type++) {
                            if (!loaded[type]) {
                                continue;
                            }
                            for (int other = 0; other < variationCounts[type]; other++) {
                                if (!activated[type][other]) {
                                    continue;
                                }
                                if (SpriteSet.isBitSet(masks[type][other], index)) {
                                    inUse = true;
                                    break;
                                }
                            }
                        }

                        if (!inUse) {
                            byte flags = slotFlags[index];
                            // Only the bit for this part's flag value is cleared; other bits are
                            // left as they are.
                            slot.useMask &= ~(1 << flags + 24);
                            if (!slot.isInUse()) {
                                slot.resource = null;
                            }
                            if (!slot.isInUse()) {
                                // Clearing by part index empties the slot number, so every part
                                // index that shares it sees null afterwards.
                                setSlot(index, null);
                            }
                        }
                    }
                }

                // drop the object type's data once no variation is active
                boolean hasActive = false;
                for (int i = 0; i < variationCounts[objectType]; i++) {
                    if (activated[objectType][i]) {
                        hasActive = true;
                        break;
                    }
                }

                // Frees the type's tables once none of its variations is active; activate will
                // read them again on next use.
                if (!hasActive && loaded[objectType]) {
                    loaded[objectType] = false;
                    groupSizes[objectType] = null;
                    frameIndices[objectType] = null;
                    framePositions[objectType] = null;
                    seqLengths[objectType] = null;
                    seqFrameIndices[objectType] = null;
                    seqDurations[objectType] = null;
                    activated[objectType] = null;
                    masks[objectType] = null;
                }
            }
        }
    }

    /**
     * Packs width into the high 16 bits and height into the low 16 bits, swapped when flag bit 4
     * is set; a missing slot gives 0. Animator splits the result with >>> 16 and & 0xFFFF.
     */
    static int getFrameSize(int index) {
        Slot slot = getSlot(index, false);
        if (slot == null) {
            return 0;
        }
        int flags = slotFlags[index];
        int width;
        int height;
        if ((flags & 4) == 0) {
            width = slot.getWidth();
            height = slot.getHeight();
        } else {
            width = slot.getHeight();
            height = slot.getWidth();
        }
        return width << 16 | height;
    }

    private static void setSlot(int index, Slot slot) {
        slots[slotIndex[index]] = slot;
    }

    /**
     * With allocate false this never creates a slot and may return null.
     */
    static Slot getSlot(int index, boolean allocate) {
        Slot slot = slots[slotIndex[index]];
        if (allocate && slot == null) {
            slot = new Slot();
            setSlot(index, slot);
        }
        return slot;
    }

    static byte getSlotFlags(int index) {
        return slotFlags[index];
    }

    /**
     * Subtracts row widths until the index falls inside a row; the row number goes in bits 16 and
     * up, plus the full index. With widths {100, 50, ...}, index 130 falls in row 1 and gives
     * 571016503 + 65536 + 130. The index must be below the sum of all 12 widths.
     */
    private static int toResourceId(int index) {
        int type = 0;
        int subIndex = index;
        while (subIndex >= rowWidths[type]) {
            subIndex -= rowWidths[type];
            type++;
        }
        return 571016503 + (type << 16) + index;
    }
}
