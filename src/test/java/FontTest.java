import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A pixel font made by the test: primary glyphs 'A' (red, atlas x 0) and 'C' (blue, atlas x 8),
 * 4 by 6 with advance 4 and letter spacing 1; extra entries ' ' (width 3) and 'B' (width 7).
 */
public class FontTest {

    static final int ATLAS = 0x02000101, DATA = 0x03000101, MASK = 0x02000102, COMPOSITE = 0x06000000;
    static final int RED = 0xFF0000, BLUE = 0x0000FF;

    @BeforeClass
    public static void setUp() throws Exception {
        Host.start();
        java.awt.image.BufferedImage atlas = new java.awt.image.BufferedImage(16, 8, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 6; y++) {
            for (int x = 0; x < 4; x++) {
                atlas.setRGB(x, y, 0xFF000000 | RED);
                atlas.setRGB(8 + x, y, 0xFF000000 | BLUE);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(atlas, "png", png);
        Host.put(ATLAS, png.toByteArray());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] { 0, 0, 0, 0, 5, 8, 1, 0 });
        out.writeShort(2);
        out.writeShort(2);
        out.writeUTF("AC");
        out.write(Host.bytes("ssbbbbbb", new int[] { 0, 0, 4, 6, 0, 0, 4, 0 }));
        out.write(Host.bytes("ssbbbbbb", new int[] { 8, 0, 4, 6, 0, 0, 4, 0 }));
        out.writeUTF(" B");
        out.write(new byte[] { ' ', 3, 'B', 7 });
        Host.put(DATA, bytes.toByteArray());
        // mask: clear over the left half of the atlas, opaque over the right
        Host.put(MASK, Host.png(8, 8, 0xFF000000));
    }

    static BitmapFont pixelFont(int atlas) {
        return new BitmapFont((long) atlas << 32 | DATA);
    }

    static Image blank(int w, int h) {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        return image;
    }

    /** minX, maxX, minY, maxY of the pixels of the colour, or MAX_VALUE and MIN_VALUE when none. */
    static int[] extent(Image image, int colour) {
        int w = image.getWidth(), h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        int[] e = { Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE };
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) == colour) {
                e[0] = Math.min(e[0], i % w);
                e[1] = Math.max(e[1], i % w);
                e[2] = Math.min(e[2], i / w);
                e[3] = Math.max(e[3], i / w);
            }
        }
        return e;
    }

    @Test
    public void systemFontFromDescriptor() {
        // proportional, bold, large; yellow; padding 2, leading 3
        long descriptor = 0xFFFFFFFF00000000L | 0xFF00L << 16 | 2 << 12 | 3 << 8 | 64 | 16 | 1;
        BitmapFont font = new BitmapFont(descriptor);
        Font system = Font.getFont(64, 1, 16);
        assertEquals(system.getHeight() + 5, font.getLineHeight());
        assertEquals(system.stringWidth("Wave"), font.getStringWidth("Wave"));
        int w = font.getStringWidth("Wave");
        Image image = blank(120, 60);
        font.drawString(image.getGraphics(), "Wave", 60, 10, Graphics.HCENTER | Graphics.TOP);
        int[] e = extent(image, 0xFFFF00);
        assertTrue(e[0] >= 60 - w / 2 && e[0] < 60 && e[1] < 60 + w - w / 2 && e[1] > 60);
        assertTrue(e[2] >= 12);

        image = blank(120, 60);
        font.drawString(image.getGraphics(), "Wave", 100, 50, Graphics.RIGHT | Graphics.BOTTOM);
        e = extent(image, 0xFFFF00);
        assertTrue(e[1] < 100 && e[3] < 50 - 5 + 2);

        // a colour without red still makes a system font
        font = new BitmapFont(0xFFFFFF0000000000L | (long) BLUE << 16);
        image = blank(60, 30);
        font.drawString(image.getGraphics(), "W", 10, 5, Graphics.LEFT | Graphics.TOP);
        e = extent(image, BLUE);
        assertTrue(e[0] >= 10 && e[1] > e[0]);
    }

    @Test
    public void shadowDrawsBlackUnderFontColour() {
        BitmapFont font = new BitmapFont(0xFFFFFFFF00000000L | 0xFF00L << 16 | 0x80);
        Image image = blank(60, 30);
        Graphics g = image.getGraphics();
        g.setColor(0x00FF00);
        font.drawString(g, "W", 10, 5, Graphics.LEFT | Graphics.TOP);
        assertTrue(extent(image, 0x000000)[0] == extent(image, 0xFFFF00)[0] + 1);
    }

    @Test
    public void pixelFontMeasuresMergedGlyphs() {
        BitmapFont font = pixelFont(ATLAS);
        assertEquals(8, font.getLineHeight());
        // A and C advance 4 + 1, space and B are extra entries, Z is absent, 1 and 2 are 0 and 1 wide
        assertEquals(5 + 3 + 7 + 5 + 0, font.getStringWidth("A BCZ"));
        assertEquals(0 + 5 + 1, font.getCharsWidth(new char[] { 1, 'A', 2 }));
    }

    @Test
    public void pixelFontDrawsClippedGlyphs() {
        BitmapFont font = pixelFont(ATLAS);
        Image image = blank(40, 20);
        Graphics g = image.getGraphics();
        font.drawString(g, "A\u0002C", 20, 10, Graphics.HCENTER | Graphics.BASELINE);
        // width 11: A at 20 - 5 = 15, C after 5 + 1, both 5 above the baseline
        assertArrayEquals(new int[] { 15, 18, 5, 10 }, extent(image, RED));
        assertArrayEquals(new int[] { 21, 24, 5, 10 }, extent(image, BLUE));
        assertEquals(40, g.getClipWidth());

        image = blank(40, 20);
        // centred on 5: A at 0, C at 5, clipped to 7 by 3
        font.drawStringClipped(image.getGraphics(), "AC", 5, 0, 7, 3);
        assertArrayEquals(new int[] { 0, 3, 0, 2 }, extent(image, RED));
        assertArrayEquals(new int[] { 5, 6, 0, 2 }, extent(image, BLUE));
    }

    @Test
    public void compositeAtlasTakesTheMask() {
        ResourceIO.refTable = new int[] { ATLAS, 0, MASK, ATLAS, 0, 0x02000199 };
        BitmapFont font = pixelFont(COMPOSITE);
        Image image = blank(40, 20);
        font.drawString(image.getGraphics(), "AC", 0, 0, Graphics.LEFT | Graphics.TOP);
        assertEquals(Integer.MAX_VALUE, extent(image, RED)[0]);
        assertEquals(5, extent(image, BLUE)[0]);
        // no mask ships for the second entry: the primary is used as it is
        assertSame(null, ResourceIO.read(0x02000199));
        assertArrayEquals(ResourceIO.read(ATLAS), AssetLoader.load(COMPOSITE | 3));
    }

    @Test
    public void wrapTextBreaksAtSpacesAndSplitsLongWords() {
        BitmapFont font = pixelFont(ATLAS);
        char[][] lines = font.wrapText("AA AAA", 17);
        assertEquals("AA", new String(lines[0], lines[1][0], lines[2][0]));
        assertEquals("AAA", new String(lines[0], lines[1][1], lines[2][1]));
        assertArrayEquals(new char[] { 10, 15 }, lines[3]);

        lines = font.wrapText("AAAAA", 12);
        assertArrayEquals(new char[] { 0, 2, 4 }, lines[1]);
        assertArrayEquals(new char[] { 2, 2, 1 }, lines[2]);

        // separators 11 and 12 break too and stay in the text; a newline always breaks
        lines = font.wrapText("AA\u000bAA\nA", 12);
        assertArrayEquals(new char[] { 0, 2, 6 }, lines[1]);
        assertArrayEquals(new char[] { 2, 3, 1 }, lines[2]);
    }
}
