/*
 * Checks GameData's fetching and release of frame slots, Animator's timing, painting and bounds,
 * and DataTables' load and unload, against data the test puts into Host under resource ids. setUp
 * builds the frame table, the type's groups, sequences and variation masks, and the slot images,
 * then runs GameData.load once for all tests. GameData's tables are static, so tests share what
 * they activate. started activates variation 0 before each animator.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GameData type 15, made by the test: group 0 holds slot index 0 (8 by 4) at (0, 0) and index 1
 * (6 by 3, axes swapped) at (10, -5); group 1 index 2 (4 by 4, flipped horizontally, red left and
 * blue right); group 2 index 3; group 3 indices 10 and 616, which share a slot. Sequences 0 and
 * 1 show groups 0, 1 and 2 for 5, 3 and 2 (50, 30 and 20 ms). Variation 0 selects indices 0 to 3,
 * variation 1 indices 10 and 616.
 */
public class AnimationTest {

    static final int TYPE = 15;

    /**
     * Byte 1 holds the count of indices, and bit i % 8 of byte 2 + i / 8 marks index i. 129 bytes
     * cover 1032 indices, so index 616 sets bit 0 of byte 79.
     */
    static byte[] mask(int[] indices) {
        byte[] mask = new byte[2 + 129];
        mask[1] = (byte) indices.length;
        for (int i = 0; i < indices.length; i++) {
            mask[2 + indices[i] / 8] |= 1 << indices[i] % 8;
        }
        return mask;
    }

    @BeforeClass
    public static void setUp() throws Exception {
        Host.start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The frame table is a header of twelve shorts, the first 606, then 1032 entries of slot
        // number and flag byte.
        out.writeShort(606);
        for (int i = 1; i < 12; i++) {
            out.writeShort(0);
        }
        for (int i = 0; i < 1032; i++) {
            // Slot i % 606 makes index 616 share slot 10. Flag 4 on index 1 swaps its axes, and
            // flag 2 on index 2 flips it horizontally.
            out.writeShort(i % 606);
            out.writeByte(i == 1 ? 4 : i == 2 ? 2 : 0);
        }
        Host.put(50332863, bytes.toByteArray());

        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        // The type data starts with the group count 4, then each group's piece count and its
        // pieces as index, x and y.
        out.write(Host.bytes("sbssssss", new int[] { 4, 2, 0, 0, 0, 1, 10, -5 }));
        out.write(Host.bytes("bsssbsss", new int[] { 1, 2, 0, 0, 1, 3, 0, 0 }));
        out.write(Host.bytes("bssssss", new int[] { 2, 10, 0, 0, 616, 0, 0 }));
        out.writeShort(2);
        for (int seq = 0; seq < 2; seq++) {
            // Each sequence gives a frame count of 3, then group and duration pairs: group 0 for
            // 5, group 1 for 3, group 2 for 2.
            out.write(Host.bytes("bs", new int[] { 3, 0, 5, 1, 3, 2, 2 }));
        }
        out.writeByte(2);
        out.writeShort(1032);
        out.write(mask(new int[] { 0, 1, 2, 3 }));
        out.writeShort(1032);
        out.write(mask(new int[] { 10, 616 }));
        Host.put(50332864 + TYPE, bytes.toByteArray());

        // Image id plus n holds slot n's image. Slot 2's left half is red and its right half blue,
        // so a flip is visible.
        int frameImageId = 571016503;
        Host.put(frameImageId, Host.png(8, 4, 0xFF00FF00));
        Host.put(frameImageId + 1, Host.png(6, 3, 0xFF00FF00));
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < 16; i++) {
            image.setRGB(i % 4, i / 4, i % 4 < 2 ? 0xFFFF0000 : 0xFF0000FF);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        Host.put(frameImageId + 2, png.toByteArray());
        Host.put(frameImageId + 3, Host.png(2, 2, 0xFF00FF00));
        Host.put(frameImageId + 10, Host.png(5, 5, 0xFF00FF00));
        GameData.load();
    }

    /**
     * Activates variation 0 before building the animator, so its slots are loaded when the
     * sequence starts.
     */
    static Animator started(int seq, boolean loop) {
        GameData.activate(TYPE, 0);
        Animator animator = new Animator(TYPE, 0);
        animator.startWithLoop(seq, loop);
        return animator;
    }

    @Test
    public void activateFetchesTheMaskedFramesAndDeactivateReleasesThem() {
        GameData.activate(TYPE, 0);
        assertTrue(GameData.isActive(TYPE, 0));
        assertEquals(4, GameData.groupSizes[TYPE].length);
        assertEquals(50, GameData.seqDurations[TYPE][0][0]);
        assertEquals(8, GameData.getSlot(0, false).getWidth());
        // flag 4 swaps width and height
        assertEquals(3 << 16 | 6, GameData.getFrameSize(1));
        // setResource sets bit flags + 24, so index 1's flag 4 gives bit 28.
        assertEquals(1 << 24 + 4, GameData.getSlot(1, false).useMask);
        assertNull(GameData.getSlot(10, false));

        GameData.deactivate(TYPE, 0);
        assertFalse(GameData.isActive(TYPE, 0));
        assertNull(GameData.getSlot(0, false));
        assertNull(GameData.groupSizes[TYPE]);

        // a type whose data does not ship stays inactive
        GameData.activate(50, 0);
        assertFalse(GameData.isActive(50, 0));
    }

    @Test
    public void sharedSlotsAreFetchedOnceAndKeptWhileInUse() {
        GameData.activate(TYPE, 1);
        Slot shared = GameData.getSlot(10, false);
        // 616 % 606 is 10, so both indices resolve to the one slot, whose image is 5 by 5.
        assertSame(shared, GameData.getSlot(616, false));
        assertEquals(5, shared.getWidth());
        GameData.activate(TYPE, 0);
        GameData.deactivate(TYPE, 0);
        // variation 1 is still active, so its slot and the type's tables stay
        assertSame(shared, GameData.getSlot(10, false));
        assertNull(GameData.getSlot(2, false));
        assertNotNull(GameData.groupSizes[TYPE]);
    }

    @Test
    public void playsForwardLoopingAndOnce() {
        Animator a = started(0, true);
        // Sequence 0 lasts 50 + 30 + 20 = 100 ms, so at 105 ms a looping run wraps to 5, in frame
        // 0.
        assertEquals(100, a.getTotalLength());
        a.advance(50);
        assertEquals(1, a.getFrameIndex());
        a.advance(30);
        a.advance(25);
        assertEquals(0, a.getFrameIndex());
        assertEquals(5, a.getPosition());

        a = started(0, false);
        a.advance(50);
        a.advance(30);
        // Without looping, 120 ms passes the end: advance returns true once, the position stops at
        // 100, and later calls return false.
        assertTrue(a.advance(40));
        assertTrue(a.isFinished());
        assertEquals(100, a.getPosition());
        assertFalse(a.advance(10));
    }

    @Test
    public void stepsOneFrameAtATimeButSeveralForType15Sequences1And2() {
        Animator a = started(0, true);
        a.advance(90);
        assertEquals(1, a.getFrameIndex());
        // One step leaves frame 1 at its last millisecond, 50 + 30 - 1 = 79, while sequence 1
        // moves on to frame 2 at 90.
        assertEquals(79, a.getPosition());
        a = started(1, true);
        a.advance(90);
        assertEquals(2, a.getFrameIndex());
        assertEquals(90, a.getPosition());
    }

    @Test
    public void flipsSeeksRestartsAndReverses() {
        Animator a = started(0, true);
        a.advance(60);
        a.flip();
        assertFalse(a.isForward());
        a.advance(15);
        assertEquals(0, a.getFrameIndex());
        assertEquals(45, a.getPosition());

        a = started(0, true);
        // Seeking to frame 2 puts the position at its start, 50 + 30 = 80.
        a.seek(2);
        assertEquals(2, a.getFrameIndex());
        assertEquals(80, a.getPosition());
        a.restart();
        assertEquals(0, a.getPosition());
        a.reverseDirection();
        assertTrue(a.isForward());
        assertEquals(2, a.getFrameIndex());
    }

    @Test
    public void paintDrawsSlotsWithTheirFlips() {
        Animator a = started(0, true);
        // At 50 ms frame 1 shows group 1, index 2 alone. Its horizontal flip puts the blue half on
        // the left at (5, 6).
        a.advance(50);
        Image image = Image.createImage(20, 20);
        a.paint(image.getGraphics(), 5, 6);
        int[] rgb = new int[4];
        image.getRGB(rgb, 0, 4, 5, 6, 4, 1);
        assertEquals(0x0000FF, rgb[0] & 0xFFFFFF);
        assertEquals(0xFF0000, rgb[3] & 0xFFFFFF);
    }

    @Test
    public void boundsCoverEveryPieceOfTheFrame() {
        Animator a = started(0, true);
        // The entries read as left, top, right, bottom, width and height: x runs 0 to 10 + 3 = 13
        // and y runs -5 to 4, so the bounds are 13 by 9.
        a.computeBounds();
        // 8 by 4 at (0, 0) and the swapped 3 by 6 at (10, -5)
        assertArrayEquals(new int[] { 0, -5, 13, 4, 13, 9 }, Animator.bounds);
    }

    @Test
    public void dataTablesLoadInFileOrderAndUnload() throws Exception {
        // After one leading byte come two int rows of one value each, then a byte array of 4 and
        // 5, each array prefixed by its count.
        Host.put(912, Host.bytes("bssisisbb", new int[] { 9, 2, 1, 7, 1, 8, 2, 4, 5 }));
        DataTables.load(912);
        assertArrayEquals(new int[][] { { 7 }, { 8 } }, DataTables.rowData);
        assertArrayEquals(new byte[] { 4, 5 }, DataTables.extraData);
        DataTables.unload(912);
        assertNull(DataTables.rowData);
        assertNull(DataTables.extraData);

        Host.put(775, Host.bytes("bssb", new int[] { 0, 1, 1, 3 }));
        DataTables.load(775);
        assertArrayEquals(new byte[][] { { 3 } }, DataTables.spriteSheets);
        DataTables.unload(775);
        assertNull(DataTables.spriteSheets);

        // an unknown id reads the first byte only, and unloads nothing
        Host.put(5, new byte[] { 1 });
        DataTables.load(5);
        DataTables.unload(5);
    }
}
