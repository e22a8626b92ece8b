import javax.microedition.lcdui.Graphics;

/**
 * The state that Renderer draws. Positions are in world units (24 a cell) unless marked as 10-bit
 * fixed point.
 */
public final class GameState {

    public static int currentLevel;
    public static int levelWidth;
    public static int levelHeight;
    /** One byte a cell, row-major, 255 empty. */
    public static byte[] levelMap;
    /** Camera target: x and z. */
    public static int[] cameraPos = new int[2];
    /** The level's depth, rows times 24. */
    public static int levelDepth;
    public static int cameraMode;

    public static Entity player;
    public static boolean playerHidden;
    public static Entity trackedEntity;
    public static Entity centerEntity;
    public static Entity observer;

    public static boolean hudVisible;
    /** The HUD's target, -1 for none; the observer's circle shows only with a target. */
    public static int hudTarget = -1;

    public static boolean fadeActive;
    public static int fadeTimer;

    public static Progress loadingProgress;

    /**
     * Loading steps done out of those expected.
     */
    public static final class Progress {
        int total;
        int current;

        Progress(int total) {
            this.total = total;
        }

        public int getTotal() {
            return total;
        }

        public int getCurrent() {
            return current;
        }
    }

    /**
     * Takes the level's cells and width from the tables that DataTables loads.
     */
    public static void setLevel(int level) {
        currentLevel = level;
        levelMap = DataTables.levelMaps[level];
        levelWidth = DataTables.levelInfo[level * 5];
        levelHeight = levelMap.length / levelWidth;
        levelDepth = levelHeight * 24;
    }

    /**
     * The share of a camera step taken in the slow camera modes.
     */
    public static int scaleDelta(int distance, int n) {
        return distance / n;
    }

    /** The level's origin; levels start at 0, 0. */
    public static int originX() {
        return 0;
    }

    public static int originZ() {
        return 0;
    }

    public static int playerX() {
        return player.worldX >> 10;
    }

    public static int playerZ() {
        return player.worldY >> 10;
    }

    /** The tracked entity, or the player when none is tracked. */
    public static int targetX() {
        return (trackedEntity != null ? trackedEntity : player).worldX >> 10;
    }

    public static int targetZ() {
        return (trackedEntity != null ? trackedEntity : player).worldY >> 10;
    }

    /**
     * a times the 10-bit fraction b.
     */
    public static int interpolate(int a, int b) {
        return (int) ((long) a * b >> 10);
    }

    /**
     * How far angle has gone toward k, as a 10-bit fraction from 0 to 1024; both in 10-bit fixed
     * point degrees.
     */
    public static int scaleByAngle(int angle, int k) {
        return Math.min(angle, k) * 1024 / k;
    }

    public static void drawFade(Graphics g, int argb, int x, int y, int w, int h) {
        GraphicsState.fill(g, argb, x, y, w, h);
    }
}
