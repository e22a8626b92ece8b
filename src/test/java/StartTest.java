/*
 * Launches the game through MicroEmulator's headless entry point with the system class loader,
 * then watches Renderer's private static fields to see frames advance. waitFor polls every 50 ms,
 * for at most 200 tries (about ten seconds), until an int field reaches a value. The test checks
 * that level zero built its scene, then hides and shows the canvas and sends Exit, and checks that
 * animTick stops and restarts to match.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Command;
import javax.microedition.m3g.Mesh;

import org.junit.Test;

/**
 * Starts the game as the host starts it, in headless MicroEmulator.
 */
public class StartTest {

    static Object field(String name) throws Exception {
        return Host.field(Renderer.class, null, name);
    }

    static boolean waitFor(String name, int value) throws Exception {
        // The field must hold an Integer. On timeout this returns false rather than throwing, so
        // the caller's assertTrue message names what failed.
        for (int i = 0; i < 200 && ((Integer) field(name)).intValue() < value; i++) {
            Thread.sleep(50);
        }
        return ((Integer) field(name)).intValue() >= value;
    }

    @Test
    public void startsLevelZeroAndRunsFrames() throws Exception {
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "GameLoop" });
        assertTrue("frames run", waitFor("animTick", 5));
        Mesh[] rows = (Mesh[]) field("tileMeshes");
        // Level zero is expected to fill ten rows of tile meshes.
        for (int row = 0; row < 10; row++) {
            assertNotNull("row " + row, rows[row]);
        }
        assertTrue(((Boolean) field("sceneBuilt")).booleanValue());
        int ticks = ((Integer) field("animTick")).intValue();
        assertTrue("frames keep running", waitFor("animTick", ticks + 5));

        // hidden, the frame loop stops; shown again, it goes on
        GameLoop.canvas.hideNotify();
        // The first sleep lets any frame in progress finish; if animTick then stays the same for
        // 300 ms, the loop has stopped.
        Thread.sleep(200);
        ticks = ((Integer) field("animTick")).intValue();
        Thread.sleep(300);
        assertEquals(ticks, ((Integer) field("animTick")).intValue());
        GameLoop.canvas.showNotify();
        assertTrue("frames run again", waitFor("animTick", ticks + 3));

        // the Exit soft key ends the loop
        GameLoop.canvas.commandAction(new Command("Exit", Command.EXIT, 1), GameLoop.canvas);
        assertTrue(GameLoop.exiting);
        Thread.sleep(200);
        ticks = ((Integer) field("animTick")).intValue();
        Thread.sleep(300);
        assertEquals(ticks, ((Integer) field("animTick")).intValue());
    }
}
