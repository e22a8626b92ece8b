/*
 * Runs the MIDlet's life cycle and its single game thread. startApp builds the canvas once and
 * starts that thread. runLoop loads fonts, tables and the first level, then repeats popup update,
 * renderer update, camera update and a blocking repaint, sleeping out the rest of each frame.
 * paint chooses between game and preview from the running and previewing flags. pauseApp and
 * destroyApp reach the loop through paused, exiting and the lock it waits on.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It shows the GameCanvas, whose thread runs runLoop: loading with its preview, then
 * one frame every FRAME_MS until exit.
 */
public final class GameLoop extends MIDlet {

    public static int screenWidth;
    public static int screenHeight;
    /** The screen's horizontal centre, where centred text is drawn. */
    public static int centerX;
    /** Options; the popup reads entry 2 to show one more label line. Nothing sets them. */
    public static boolean[] keys = new boolean[3];
    /**
     * Set by destroyApp. The frame loop and its pause wait both test it, so an exit while paused
     * still ends the loop.
     */
    public static boolean exiting;
    public static boolean showDebug = true;
    public static Display display;
    static GameCanvas canvas;

    /**
     * The loop sleeps whatever is left of this after a frame's work, at least 1 ms: a frame taking
     * 35 ms sleeps 15, one taking 60 ms sleeps 1.
     */
    private static final int FRAME_MS = 50;
    /** About the number of pump calls a start makes, for the loading preview. */
    private static final int LOADING_STEPS = 180;
    /** System font, medium, white. */
    private static final long FONT = 0xFFFFFFFFFFFF0000L;

    private static GameLoop instance;
    /**
     * runLoop tests paused and waits while holding this. resume clears paused and calls notifyAll
     * under the same monitor, so a wake-up is not lost.
     */
    private static final Object lock = new Object();
    private static boolean paused;
    private static boolean previewing;
    private static boolean running;

    protected void startApp() {
        // A later startApp only wakes the loop, since the canvas and its thread are built once.
        if (canvas != null) {
            resume();
            return;
        }
        instance = this;
        display = Display.getDisplay(this);
        canvas = new GameCanvas();
        canvas.addCommand(new Command("Exit", Command.EXIT, 1));
        canvas.setCommandListener(canvas);
        sizeChanged(canvas.getWidth(), canvas.getHeight());
        display.setCurrent(canvas);
        new Thread(canvas).start();
    }

    protected void pauseApp() {
        pause(true);
    }

    protected void destroyApp(boolean unconditional) {
        // exiting is set before resume so the woken loop leaves instead of running another frame.
        exiting = true;
        SoundPlayer.stop();
        resume();
    }

    static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    /**
     * Stops the frame loop, and the sound when asked.
     */
    public static void pause(boolean silence) {
        paused = true;
        if (silence) {
            SoundPlayer.stop();
        }
    }

    public static void resume() {
        synchronized (lock) {
            paused = false;
            lock.notifyAll();
        }
    }

    public static void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        centerX = width / 2;
    }

    public static void runLoop() {
        PopupMenu.font = new BitmapFont(FONT);
        Theme.labelFont = PopupMenu.font;
        GameData.load();
        try {
            DataTables.load(1094);
        } catch (IOException e) {
            e.printStackTrace();
        }
        GameState.loadingProgress = new GameState.Progress(LOADING_STEPS);
        Renderer.initialize();
        Renderer.initPreview();
        // Set before startLevel so repaints during the start draw the preview; running stays false
        // until the level is built.
        previewing = true;
        startLevel(0);
        GameState.loadingProgress = null;
        running = true;

        long last = System.currentTimeMillis();
        while (!exiting) {
            synchronized (lock) {
                while (paused && !exiting) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                    }
                    // Restarting the time base after a wait keeps the paused time out of the next
                    // elapsed value.
                    last = System.currentTimeMillis();
                }
            }
            long now = System.currentTimeMillis();
            int elapsed = (int) (now - last);
            last = now;
            PopupMenu.update(elapsed);
            // Cleared before Renderer.update. From here InputHandler.held sees only keys still
            // down.
            InputHandler.pressedKeys = 0;
            Renderer.update(elapsed);
            Renderer.updateCamera(0, 0, 0, false, false);
            canvas.repaint();
            // Blocks until paint has run, so each frame is drawn before the sleep is worked out.
            canvas.serviceRepaints();
            ArrayUtil.pause(Math.max(1, FRAME_MS - (System.currentTimeMillis() - now)));
        }
    }

    /**
     * Loads the level and builds it with the player standing at its centre.
     */
    private static void startLevel(int level) {
        GameState.setLevel(level);
        Renderer.loadLevel(level);
        Entity player = new Entity();
        // Cells are 24 units, so half the level's size in units is its centre: a 10 by 6 level
        // gives x 120, z 72.
        player.animator.offsetX = GameState.levelWidth * 24 / 2;
        player.animator.offsetY = GameState.levelHeight * 24 / 2;
        player.worldX = player.animator.offsetX << 10;
        player.worldY = player.animator.offsetY << 10;
        GameState.player = player;
        GameState.centerEntity = player;
        GameState.cameraPos[0] = player.animator.offsetX;
        GameState.cameraPos[1] = player.animator.offsetY;
        ObjectList objects = new ObjectList();
        objects.add(player);
        Renderer.setObjects(objects);
        Renderer.buildScene();
    }

    public static void paint(Graphics g) {
        if (running) {
            Renderer.render(g);
            PopupMenu.paint(g);
        } else {
            GraphicsState.apply(g, 0);
            if (previewing) {
                Renderer.updatePreview();
                Renderer.renderPreview(g);
            }
        }
    }

    /**
     * Called between long loading steps: counts the step and shows the loading screen.
     */
    public static void pump() {
        if (GameState.loadingProgress != null) {
            GameState.Progress progress = GameState.loadingProgress;
            // Capped at total, so extra calls keep the count full: 200 calls with a total of 180
            // leave it at 180.
            progress.current = Math.min(progress.current + 1, progress.total);
        }
        if (canvas != null) {
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }
}
