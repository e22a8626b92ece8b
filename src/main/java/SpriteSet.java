/*
 * Builds and lays out Sprite3D objects for one object type's frame groups, using GameData tables
 * and the shared static image, appearance and coordinate data. Construction makes as many sprites
 * as the largest group has parts. layout then positions, scales and crops the first spriteCount of
 * them for the current sequence frame, and SceneObject renders them one at a time. isBitSet and
 * readCount read the bit-set layout that GameData uses for masks.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;

public final class SpriteSet {

    private int dataIndex;

    public int frameIndex;
    public int sequenceIndex;

    public Sprite3D[] sprites;
    private int maxSprites;

    Group group;
    int spriteCount;

    public static Image2D image;
    public static Texture2D texture;
    /**
     * Eight bytes per slot number; layout reads bytes 0, 1, 3 and 4 as signed edges of the slot's
     * image area.
     */
    public static byte[] coordData;
    public static Appearance appearance;

    public SpriteSet() {}

    /**
     * The type must already be activated in GameData, since its group sizes are read here; the
     * sizes are read as unsigned.
     */
    private static void setup(int index, SpriteSet set, byte tag) {
        set.dataIndex = index;
        short groupCount = GameData.groupCounts[index];
        set.maxSprites = 0;
        for (int i = 0; i < groupCount; i++) {
            int groupSize = GameData.groupSizes[index][i] & 0xFF;
            set.maxSprites = Math.max(set.maxSprites, groupSize);
        }
        set.sprites = new Sprite3D[set.maxSprites];
        for (int i = 0; i < set.maxSprites; i++) {
            set.sprites[i] = new Sprite3D(true, image, appearance); // true: scaled
        }
        set.group = new Group();
        // No sequence until setSequence; layout and advance need one.
        set.sequenceIndex = -1;
    }

    public SpriteSet(int index) {
        setup(index, this, (byte) 1);
    }

    final void layout(int clipY) {
        short seq = GameData.seqFrameIndices[dataIndex][sequenceIndex][frameIndex];
        spriteCount = GameData.groupSizes[dataIndex][seq] & 0xFF;

        int i = spriteCount;
        while (--i >= 0) {
            short frameNum = GameData.frameIndices[dataIndex][seq][i];
            int coordIndex = GameData.slotIndex[frameNum] << 3;

            int width = coordData[coordIndex + 4] - coordData[coordIndex] + 1;
            int height = coordData[coordIndex + 3] - coordData[coordIndex + 1] + 1;

            byte flags = GameData.getSlotFlags(frameNum);

            int framePos = GameData.framePositions[dataIndex][seq][i];
            int dx = framePos >> 16;
            int dy = (short) framePos;

            // Shifts the signed byte into 0-255, so -128 becomes 0.
            int cropX = coordData[coordIndex] + 128;
            int cropY = coordData[coordIndex + 1] + 128;

            // clip against clipY
            if (clipY < Integer.MAX_VALUE && (dy -= clipY) + height > 0 && (height -= dy + height) < 0) {
                height = 0;
            }

            Sprite3D sprite3D = sprites[i];
            // Centred on the part, with y negated for the upward 3D axis.
            sprite3D.setTranslation(dx + width / 2.0f, -dy - height / 2.0f, 0.0f);
            sprite3D.setScale(width, height, 1.0f);

            if ((flags & 2) != 0) { // flipHorizontal
                width = -width;
            }
            if ((flags & 1) != 0) { // flipVertical
                height = -height;
            }

            // A negative crop size mirrors the image along that axis.
            sprite3D.setCrop(cropX, cropY, width, height);
        }
    }

    public final void setSequence(int sequenceIndex) {
        this.sequenceIndex = sequenceIndex;
    }

    /**
     * Lays out only when index differs from frameIndex, so setSequence alone does not redo the
     * layout.
     */
    public final void showFrame(int index, int clipY) {
        if (frameIndex != index) {
            frameIndex = index;
            layout(clipY);
        }
    }

    /**
     * Lays out the frame of the animation that the elapsed time falls in, by the durations of
     * GameData.seqDurations; past the end, the last frame.
     */
    public final void advance(int elapsed, int clipY) {
        int[] durations = GameData.seqDurations[dataIndex][sequenceIndex];
        int index = 0;
        int end = durations[0];
        // With durations {100, 200, 50}, elapsed 250 picks frame 1 and elapsed 400 picks frame 2.
        while (elapsed >= end && index < durations.length - 1) {
            end += durations[++index];
        }
        showFrame(index, clipY);
    }

    /**
     * Bits start at byte 4, lowest bit first: index 10 is bit 2 of byte 5.
     */
    public static boolean isBitSet(byte[] array, int index) {
        if ((array[4 + index / 8] & 1 << (index % 8)) != 0) {
            return true;
        }
        return false;

    }

    /**
     * Reads a big-endian unsigned count from bytes 2-3: bytes 1 and 2 give 258.
     */
    public static int readCount(byte[] array) {
        return (array[2] << 8 & 0xFF00) | (array[3] & 0xFF);
    }
}
