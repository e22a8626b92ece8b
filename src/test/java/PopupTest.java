/*
 * Drives the popup menu and the game canvas through their static state. setUp starts the emulator
 * host, loads game data, gives PopupMenu and the theme's labels one system BitmapFont, and
 * installs a GameCanvas as the frame loop's canvas. Each test feeds keys through press, which
 * sends a press and a release to the canvas and then runs one 50 ms PopupMenu update, clearing
 * pressedKeys afterwards as the frame loop does. Private counters such as scrollTop, visibleLines
 * and maxScroll are read by reflection. Because all of this state is static and shared, clearKeys
 * resets input and the screen size before every test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Popups fed by the GameCanvas's keys, with the font that the start sets, one frame at a time
 * as the frame loop runs them.
 */
public class PopupTest {

    static GameCanvas canvas;

    @BeforeClass
    public static void setUp() throws Exception {
        Host.start();
        GameData.load();
        // With the upper 32 bits all set, the descriptor makes a system font rather than an atlas
        // font, as FontTest's pixelFont builds one.
        PopupMenu.font = new BitmapFont(0xFFFFFFFFFFFF0000L);
        Theme.labelFont = PopupMenu.font;
        canvas = new GameCanvas();
        GameLoop.canvas = canvas;
    }

    @Before
    public void clearKeys() {
        // An all-ones mask consumes every input bit, so a key left held by the previous test
        // cannot leak into this one.
        InputHandler.consume(-1);
        GameLoop.sizeChanged(176, 220);
    }

    /**
     * Passing null as the object reads a static field, so private numeric state can be asserted
     * without accessors.
     */
    static int get(Class type, String name) throws Exception {
        return ((Number) Host.field(type, null, name)).intValue();
    }

    static boolean paused() throws Exception {
        return ((Boolean) Host.field(GameLoop.class, null, "paused")).booleanValue();
    }

    /** A key press and release, then a frame of the frame loop. */
    static void press(int key) {
        // The release comes before the update, but the press is still seen in that frame because
        // pressedKeys is only cleared after update runs.
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        frame(50);
    }

    static void frame(int elapsed) {
        PopupMenu.update(elapsed);
        InputHandler.pressedKeys = 0;
    }

    @Test
    public void listKeepsFlaggedItemsAndMovesWithWrap() throws Exception {
        // Bit i of the flags keeps item i, so 1 | 2 | 8 drops "Help" and itemIndices maps list
        // positions 0, 1, 2 to items 0, 1, 3. The cursor moves down from 0 to 1, up to 0, wraps up
        // to 2, then wraps down to 0.
        PopupMenu.setList(new String[] { "Start", "Load", "Help", "Quit" }, 1 | 2 | 8, "Menu", null);
        assertArrayEquals(new int[] { 0, 1, 3 }, PopupMenu.itemIndices);
        press(Canvas.KEY_NUM8);
        assertEquals(1, PopupMenu.cursor);
        press(Canvas.KEY_NUM2);
        press(Canvas.KEY_NUM2);
        assertEquals(2, PopupMenu.cursor);
        press(Canvas.KEY_NUM8);
        assertEquals(0, PopupMenu.cursor);
        Image image = Image.createImage(176, 220);
        PopupMenu.paint(image.getGraphics());
        int lineH = PopupMenu.font.getLineHeight();
        // the highlight sits on the cursor's line
        assertEquals(0x164193, Host.pixel(image, 6, 4));
        assertEquals(0x000000, Host.pixel(image, 6, 4 + lineH));
    }

    @Test
    public void longListScrollsWithTheCursor() throws Exception {
        String[] items = new String[20];
        for (int i = 0; i < items.length; i++) {
            items[i] = "Item " + i;
        }
        // Flags of -1 keep all 20 items, and the 120 by 60 box shows fewer lines than that.
        PopupMenu.setList(items, -1, null, null);
        PopupMenu.setBounds(0, 0, 120, 60, 0);
        int visible = get(PopupMenu.class, "visibleLines");
        assertTrue(visible < 20);
        // Pressing down visible times puts the cursor one past the last shown line, which scrolls
        // by one. The same number of ups brings both back to 0, and one more up wraps to item 19
        // and scrolls so it sits on the bottom line.
        for (int i = 0; i < visible; i++) {
            press(Canvas.KEY_NUM8);
        }
        assertEquals(1, get(PopupMenu.class, "scrollTop"));
        for (int i = 0; i < visible; i++) {
            press(Canvas.KEY_NUM2);
        }
        assertEquals(0, get(PopupMenu.class, "scrollTop"));
        press(Canvas.KEY_NUM2);
        assertEquals(19, PopupMenu.cursor);
        assertEquals(20 - visible, get(PopupMenu.class, "scrollTop"));
        PopupMenu.paint(Image.createImage(176, 220).getGraphics());
    }

    @Test
    public void labelWrapsAndScrollsWithinItsLimits() throws Exception {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 40; i++) {
            text.append("word ");
        }
        // The 40 words give a wrapped text taller than the 100 by 50 box. Up at the top stays at
        // 0, and downs past the end stop at maxScroll - 1, so scrollTop runs from 0 to maxScroll -
        // 1.
        PopupMenu.showLabel(text.toString(), "Title");
        PopupMenu.setBounds(10, 40, 100, 50, 0);
        int maxScroll = get(PopupMenu.class, "maxScroll");
        assertTrue(maxScroll > 1);
        press(Canvas.KEY_NUM2);
        assertEquals(0, get(PopupMenu.class, "scrollTop"));
        for (int i = 0; i < maxScroll + 2; i++) {
            press(Canvas.KEY_NUM8);
        }
        assertEquals(maxScroll - 1, get(PopupMenu.class, "scrollTop"));
        Image image = Image.createImage(176, 220);
        PopupMenu.paint(image.getGraphics());
        // the text box's frame
        assertEquals(15906560, Host.pixel(image, 10, 40));
    }

    @Test
    public void progressBarFillsToPercent() throws Exception {
        PopupMenu.showText("Loading");
        PopupMenu.setBounds(20, 100, 100, 10, 0);
        // The bar starts at x 20 and is 100 wide, so 50 percent fills to about x 70. The probes
        // sit 3 pixels on each side of that edge, clear of any rounding or border.
        PopupMenu.percent = 50;
        Image image = Image.createImage(176, 220);
        PopupMenu.paint(image.getGraphics());
        assertEquals(15906560, Host.pixel(image, 22, 105));
        assertEquals(15906560, Host.pixel(image, 20 + 50 - 3, 105));
        assertEquals(0x000000, Host.pixel(image, 20 + 50 + 3, 105));
    }

    @Test
    public void customContentWaitsForTheScrollerThenAKey() throws Exception {
        Slot slot = new Slot(Host.png(20, 10, 0xFF00FF00));
        PopupMenu.showCustom(slot);
        // A key pressed before the scroller has finished leaves the popup in mode 4. Twenty 100 ms
        // frames then give it 2000 ms to finish.
        press(Canvas.KEY_NUM5);
        assertEquals(4, PopupMenu.mode);
        for (int t = 0; t < 2000; t += 100) {
            frame(100);
        }
        Image image = Image.createImage(176, 220);
        PopupMenu.paint(image.getGraphics());
        assertEquals(0x00FF00, Host.pixel(image, 5, 5));
        // with box art, the box and the label band are translucent black over the white below
        Theme.frame = slot;
        try {
            PopupMenu.setBounds(0, 0, 176, 220, 0);
            image = Image.createImage(176, 220);
            PopupMenu.paint(image.getGraphics());
        } finally {
            Theme.frame = null;
        }
        assertEquals(0x888888, Host.pixel(image, 170, 20));
        assertEquals(0x494949, Host.pixel(image, 170, 140));
        assertEquals(4, PopupMenu.mode);
        // Once the content has been shown, the same key moves the popup on to mode 6.
        press(Canvas.KEY_NUM5);
        assertEquals(6, PopupMenu.mode);
    }

    @Test
    public void setBoundsPlacesByAlignmentFlags() throws Exception {
        PopupMenu.showText("x");
        // Flags 16 | 32 centre the box on the point: 88 - 100 / 2 = 38 and 110 - 50 / 2 = 85.
        // Flags 2 | 8 anchor its right and bottom edges: 176 - 100 = 76 and 220 - 50 = 170. Flags
        // 256 | 512 stretch it to the screen edge: 176 - 10 = 166 and 220 - 20 = 200.
        PopupMenu.setBounds(88, 110, 100, 50, 16 | 32);
        assertEquals(38, get(PopupMenu.class, "baseX"));
        assertEquals(85, get(PopupMenu.class, "baseY"));
        PopupMenu.setBounds(176, 220, 100, 50, 2 | 8);
        assertEquals(76, get(PopupMenu.class, "baseX"));
        assertEquals(170, get(PopupMenu.class, "baseY"));
        PopupMenu.setBounds(10, 20, 50, 50, 256 | 512);
        assertEquals(166, get(PopupMenu.class, "baseWidth"));
        assertEquals(200, get(PopupMenu.class, "baseHeight"));
    }

    @Test
    public void canvasMapsKeysToInputBits() {
        // 'a' maps to none of the three bits. KEY_NUM2 sets 256, and that bit is still held after
        // the release until a frame has run. DOWN sets 128, and consume removes FIRE's 32 while
        // the key is still down.
        canvas.keyPressed('a');
        assertFalse(InputHandler.held(256 | 128 | 32));
        canvas.keyPressed(Canvas.KEY_NUM2);
        assertTrue(InputHandler.held(256));
        canvas.keyReleased(Canvas.KEY_NUM2);
        frame(50);
        assertFalse(InputHandler.held(256));
        canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        assertTrue(InputHandler.held(128));
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        InputHandler.consume(32);
        assertFalse(InputHandler.held(32));
    }

    @Test
    public void canvasPausesResumesAndResizes() throws Exception {
        canvas.hideNotify();
        assertTrue(paused());
        canvas.showNotify();
        assertFalse(paused());
        // hideNotify does not pause while the loop is exiting. exiting is reset at once so that
        // later tests are unaffected.
        GameLoop.exiting = true;
        canvas.hideNotify();
        GameLoop.exiting = false;
        assertFalse(paused());
        // centerX follows the new width: 240 / 2 = 120. The @Before method restores 176 by 220.
        canvas.sizeChanged(240, 320);
        assertEquals(240, GameLoop.screenWidth);
        assertEquals(320, GameLoop.screenHeight);
        assertEquals(120, GameLoop.centerX);
    }
}
