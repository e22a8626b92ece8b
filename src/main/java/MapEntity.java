/*
 * Models one object on the tile map, whose fixed-point position (10 fractional bits) is always
 * written through applyX and applyY. Those two keep the hero inside the camera, set the lift value
 * waitTime from the tile flag, and copy the pixel position into the sprite frame. Each frame,
 * update advances the sprite, moves by velocity, pushes the entity out of blocking tiles or
 * actors, and then runs the behaviour for its kind. Kind 1 walkers use updateMovement, kind 2
 * speech bubbles ease their size and scroll, kind 6 runs the phases of updateAi, and kind 8 hops
 * along moveBy arcs. serialize writes the fields that read consumes in the same order. Every
 * entity shares the static scratch arrays tmpDelta and tmpVector for vector normalisation.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapEntity {
    /**
     * Chooses which GameData per-kind count sizes each optional array, and which branch of update
     * runs: 1 walks, 2 shows text, 6 uses updateAi, 8 hops; kind 0 resets or removes itself when
     * its animation ends.
     */
    public int kind;
    /**
     * Byte slots whose meaning depends on kind. For walkers, slot 1 is facing (0, 2, 4, 6), slots
     * 2 and 3 are current and previous eight-way heading or -1, 4 is a quadrant, 5 is the waypoint
     * index or -1, 7 is a row of GameData.animations and 8 is the overlay mode 0 to 4.
     */
    public byte[] states;
    /**
     * For walkers, slots 0 and 1 hold the waypoint position, 2 and 3 copy the position each frame,
     * 6 is health, 7 is a knockback timer (-1 when idle) and 9 is a waypoint pause. For bubbles,
     * slots 0 and 1 are the drawn size and 2 and 3 the target size.
     */
    public int[] params;
    /**
     * For walkers, slot 0 is a path of tile pairs, slot 1 holds per-waypoint pauses, slot 2 is an
     * array whose slot 6 is reset to -1 when the route ends, and slot 4 is a knockback unit vector
     * (1024 = 1.0).
     */
    public int[][] routes;
    /**
     * Only scripts[0] is used here; its element 0 is a header whose slot 5 picks the current step,
     * and the steps follow it from index 1.
     */
    public int[][][] scripts;
    /**
     * For walkers, flag 1 loops the route, 4 gives full speed, 5 doubles speed, 6 halves the
     * animation rate and clips the drawing, 7 enables chasing, knockback and death, and 8 marks
     * chasing this frame. For bubbles, flag 1 means visible and flag 2 keeps the width fixed.
     */
    public boolean[] flags;
    /**
     * textLines[0] holds the result of wrapText: the length of its slot 1 is the line count, and
     * slot 3 holds per-line widths that setText reads as chars.
     */
    public char[][][] textLines;
    // positions, sizes and speeds are fixed point with 10 fractional bits
    public int posX;
    public int posY;
    /**
     * Lift above the ground in fixed point, which draw subtracts from the screen y. applyX and
     * applyY set it from the tile flag, moveBy animates it, and kind 8 treats a positive value as
     * a hop in progress.
     */
    public int waitTime;
    /**
     * Velocity; update scales it by frameDelta before moving, and the walker speeds 25 to 77
     * chosen below are in the same units.
     */
    public int velX;
    public int velY;
    public int spriteIndex;
    /**
     * Row of GameData.stats, ten values per row; slot 7 is the damage a chasing walker passes to
     * hero.tick.
     */
    public int statIndex;
    /**
     * Sprite instance from createSpriteInstance; frames[0] is an int array whose slot 2 is the
     * playing animation and whose slots 4 and 5 are draw offsets in screen units.
     */
    public Object[] frames;
    /**
     * Second sprite made by initInventory and drawn at the walker's frame offset; syncPlayerFrame
     * picks its animation from states[8].
     */
    private Object[] overlay;
    public int offsetX;
    public int offsetY;
    /**
     * Width and height are fixed point, and setSize centres the box on the position; a zero width
     * or height takes the entity out of actor collision in resolveBlocking.
     */
    public int width;
    public int height;
    /**
     * Sums frameDelta while a chasing walker touches the hero; damage is applied once it passes
     * 800 and it then restarts from 0.
     */
    private int hitTimer;
	/**
	 * Scratch input and output for GameScreen.normalizeVector, shared by all entities and
	 * overwritten by each call.
	 */
	private static int[] tmpDelta;
	private static int[] tmpVector;

    /**
     * Coordinates are taken as already fixed point.
     */
    public static MapEntity create(int kind, int x, int y) {
        return new MapEntity(kind, x, y);
    }

    /**
     * Shifts whole pixels into fixed point, so 5 pixels become 5120.
     */
    public static MapEntity createAt(int kind, int xPixels, int yPixels) {
        return new MapEntity(kind, xPixels << 10, yPixels << 10);
    }

    // tiles are 24 pixels wide; the entity is placed on the tile centre
    public static MapEntity createOnTile(int kind, int row, int column) {
        // For example, row 2 and column 3 give x = 84 and y = 60 pixels, so posX = 86016 and posY
        // = 61440.
        return createAt(kind, column * 24 + 12, row * 24 + 12);
    }

    /**
     * Each per-kind array is allocated only when its GameData count is positive and stays null
     * otherwise; every entity starts as a 12 by 12 pixel box.
     */
    private MapEntity(int kind) {
        this.kind = kind;
        setSize(12, 12);
        if (GameData.stateCounts[this.kind] > 0) {
            states = new byte[GameData.stateCounts[this.kind]];
        }
        if (GameData.paramCounts[this.kind] > 0) {
            params = new int[GameData.paramCounts[this.kind]];
        }
        if (GameData.routeCounts[this.kind] > 0) {
            routes = new int[GameData.routeCounts[this.kind]][];
        }
        if (GameData.scriptCounts[this.kind] > 0) {
            scripts = new int[GameData.scriptCounts[this.kind]][][];
        }
        if (GameData.flagCounts[this.kind] > 0) {
            flags = new boolean[GameData.flagCounts[this.kind]];
        }
        if (GameData.textCounts[this.kind] > 0) {
            textLines = new char[GameData.textCounts[this.kind]][][];
        }
    }

    /**
     * Placing with snapTile true gives waitTime the tile's lift once a tileMap is loaded.
     */
    private MapEntity(int kind, int x, int y) {
        this(kind);
        applyX(x, true);
        applyY(y, true);
    }

    /**
     * Reads row states[7] of GameData.animations, whose slot 1 is the mode. A one-element row
     * plays animation 0 once; modes 0 and 1 loop slot 2; modes 5 and 6 loop slot 5; mode 3 plays
     * slot 2 once; mode 4 plays a random slot from index 2 on once. Any other mode leaves the
     * animation unchanged.
     */
    public final void selectAnimation() {
        byte animType = states[7];
        if (GameData.animations[animType].length == 1) {
            GameScreen.setAnimation(0, false, frames);
            return;
        }
        byte anim = GameData.animations[animType][1];
        if (anim == 0) {
            GameScreen.setAnimation(GameData.animations[animType][2], true, frames);
            return;
        }
        if (anim == 5 || anim == 6) {
            GameScreen.setAnimation(GameData.animations[animType][5], true, frames);
            return;
        }
        if (anim == 1) {
            GameScreen.setAnimation(GameData.animations[animType][2], true, frames);
        } else if (anim == 3) {
            // The copy starts at slot 2, so array[0] is the row's slot 2.
            byte[] array = new byte[GameData.animations[animType].length - 2];
            for (int i = 2; i < GameData.animations[animType].length; ++i) {
                array[i - 2] = GameData.animations[animType][i];
            }
            GameScreen.setAnimation(array[0], false, frames);
        } else if (anim == 4) {
            int j = GameData.animations[animType].length - 2;
            // With a row of length 6, j is 4 and the slot used is 2 plus randomRange(0, 3).
            byte k = GameData.animations[animType][2 + GameScreen.randomRange(0, j - 1)];
            GameScreen.setAnimation(k, false, frames);
        }
    }

    /**
     * Reads a kind byte, x and y ints, a sprite byte, and width and height in pixels. Then come
     * optional states, params and routes, each after a presence boolean, a bare script int array,
     * and optional flags. Any exception during reading returns null. The stream is closed here.
     */
    public static MapEntity read(DataInputStream dataInputStream, boolean b) {
        try {
            byte kind = dataInputStream.readByte();
            int posX = dataInputStream.readInt();
            int posY = dataInputStream.readInt();
            byte spriteId = dataInputStream.readByte();
            // The entity is built at 0, 0 and then placed, so the hero clamp and the tile lift
            // apply to the stored position.
            MapEntity entity = GameScreen.createEntity(kind, spriteId, 0, 0);
            entity.applyX(posX, true);
            entity.applyY(posY, true);
            entity.setSize(dataInputStream.readInt(), dataInputStream.readInt());
            if (dataInputStream.readBoolean()) {
                // A true flag replaces the array the constructor sized; a false flag keeps the
                // constructor's array.
                entity.states = GameScreen.readByteArray(dataInputStream);
            }
            if (dataInputStream.readBoolean()) {
                entity.params = GameScreen.readIntArray(dataInputStream);
            }
            if (dataInputStream.readBoolean()) {
                entity.routes = GameScreen.readIntMatrix(dataInputStream);
            }
            int[] array;
            // An empty array means no script. Otherwise scripts[0] is rebuilt from
            // findMapTiles(array[0], true) and its header slot is replaced by the saved array,
            // which is what serialize writes.
            if ((array = GameScreen.readIntArray(dataInputStream)).length > 0) {
                entity.scripts = new int[1][][];
                entity.scripts[0] = GameScreen.findMapTiles(array[0], true);
                entity.scripts[0][0] = array;
            }
            if (dataInputStream.readBoolean()) {
                entity.flags = GameScreen.readBooleanArray(dataInputStream);
            }
            dataInputStream.close();
            // Chosen after states is restored, because selectAnimation reads states[7].
            entity.selectAnimation();
            return entity;
        }
        catch (Exception ex2) {
            return null;
        }
    }

    /**
     * Produces the byte layout read expects and returns null if writing throws. Because states[7],
     * states[0] and scripts[0] are read before any null test, states and scripts must exist.
     */
    public final byte[] serialize() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeByte(states[7]);
            dataOutputStream.writeInt(posX);
            dataOutputStream.writeInt(posY);
            dataOutputStream.writeByte(states[0]);
            // Width and height are stored in whole pixels, and read's setSize shifts them back, so
            // fractional bits are lost: a width of 12800 (12.5 pixels) comes back as 12288.
            dataOutputStream.writeInt(width >> 10);
            dataOutputStream.writeInt(height >> 10);
            if (states != null) {
                dataOutputStream.writeBoolean(true);
                GameScreen.writeByteArray(states, dataOutputStream);
            }
            else {
                dataOutputStream.writeBoolean(false);
            }
            if (params != null) {
                dataOutputStream.writeBoolean(true);
                GameScreen.writeIntArray(params, dataOutputStream);
            }
            else {
                dataOutputStream.writeBoolean(false);
            }
            if (routes != null) {
                dataOutputStream.writeBoolean(true);
                GameScreen.writeIntMatrix(routes, dataOutputStream);
            }
            else {
                dataOutputStream.writeBoolean(false);
            }
            // This array has no presence boolean; read treats an empty array as no script.
            GameScreen.writeIntArray((scripts[0] == null) ? null : scripts[0][0], dataOutputStream);
            if (flags != null) {
                dataOutputStream.writeBoolean(true);
                GameScreen.writeBooleanArray(flags, dataOutputStream);
            }
            else {
                dataOutputStream.writeBoolean(false);
            }
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            return byteArray;
        }
        catch (Exception ex) {
            return null;
        }
    }

    public final void setSprite(int spriteIndex) {
        this.setSpriteIndex(spriteIndex);
    }

    /**
     * Loads the sprite once, replaces frames with a fresh instance and loops animation 0. For
     * walkers it also counts the use in GameScreen.cooldowns, created with 133 slots on first use,
     * so spriteId must be below 133 there.
     */
    public final void setSpriteIndex(int spriteId) {
        spriteIndex = spriteId;
        if (!GameScreen.isSpriteLoaded(spriteId, 0)) {
            GameScreen.loadSprite(spriteId, 0);
        }
        frames = GameScreen.createSpriteInstance(spriteId, 0);
        GameScreen.setAnimation(0, true, frames);
        if (kind == 1) {
            if (GameScreen.cooldowns == null) {
                GameScreen.cooldowns = new byte[133];
            }
            byte[] cooldowns = GameScreen.cooldowns;
            cooldowns[spriteId]++;
        }
    }

    public final void setX(int posX) {
        this.applyX(posX, true);
    }

    /**
     * Sets posX and then refreshes the derived values: the tile lift in waitTime, and
     * frames[0][4], which is whole pixels converted by pixelsToUnits.
     */
    private void applyX(int posX, boolean snapTile) {
        // the hero is kept inside the visible area
        if (this == GameScreen.hero && GameScreen.hasBonus) {
            // The left bound is the camera x converted to pixels and the right bound adds
            // screenWidth; the comparison is in whole pixels, and the clamped value is shifted
            // back to fixed point.
            if (posX >> 10 < GameScreen.unitsToPixels(GameScreen.cameraPos[0])) {
                posX = GameScreen.unitsToPixels(GameScreen.cameraPos[0]) << 10;
            }
            else if (posX >> 10 >= GameScreen.unitsToPixels(GameScreen.cameraPos[0] + GameScreen.screenWidth)) {
                posX = GameScreen.unitsToPixels(GameScreen.cameraPos[0] + GameScreen.screenWidth) << 10;
            }
        }
        this.posX = posX;
        if (snapTile && GameScreen.tileMap != null) {
            // The tile is looked up by row from posY and column from posX; the lift is 24 pixels
            // per flag unit, so flag 1 gives 24576 and flag 0 gives none.
            this.waitTime = 24 * GameScreen.getTileFlag(this.getTileXOffset(0), this.getTileY()) << 10;
        }
        if (frames != null) {
            ((int[])frames[0])[4] = posX >> 10;
            ((int[])frames[0])[4] = GameScreen.pixelsToUnits(((int[])frames[0])[4]);
        }
    }

    public final void setY(int posY) {
        this.applyY(posY, true);
    }

    /**
     * Mirrors applyX for the y axis, clamping the hero between the camera y and the camera y plus
     * viewHeight and writing frames[0][5].
     */
    private void applyY(int posY, boolean snapTile) {
        if (this == GameScreen.hero && GameScreen.hasBonus) {
            if (posY >> 10 < GameScreen.unitsToPixels(GameScreen.cameraPos[1])) {
                posY = GameScreen.unitsToPixels(GameScreen.cameraPos[1]) << 10;
            }
            else if (posY >> 10 >= GameScreen.unitsToPixels(GameScreen.cameraPos[1] + GameScreen.viewHeight)) {
                posY = GameScreen.unitsToPixels(GameScreen.cameraPos[1] + GameScreen.viewHeight) << 10;
            }
        }
        this.posY = posY;
        if (snapTile && GameScreen.tileMap != null) {
            this.waitTime = 24 * GameScreen.getTileFlag(this.getTileXOffset(0), this.getTileY()) << 10;
        }
        if (frames != null) {
            ((int[])frames[0])[5] = posY >> 10;
            ((int[])frames[0])[5] = GameScreen.pixelsToUnits(((int[])frames[0])[5]);
        }
    }

    /**
     * Here tile X counts rows, so it sets posY: tile 3 gives 84 pixels, which is 86016.
     */
    public final void setTileX(int tileX) {
        this.applyY(tileX * 24 + 12 << 10, true);
    }

    /**
     * Here tile Y counts columns, so it sets posX.
     */
    public final void setTileY(int tileY) {
        this.applyX(tileY * 24 + 12 << 10, true);
    }

    /**
     * The row is set before the column, so the first applyY looks up its tile lift with the old
     * column.
     */
    public final void setTile(int tileX, int tileY) {
        this.setTileX(tileX);
        this.setTileY(tileY);
    }

    /**
     * Re-runs clamping, tile lift and frame sync without moving.
     */
    public final void applyPosition() {
        this.applyX(posX, true);
        this.applyY(posY, true);
    }

    /**
     * The argument is a displacement already scaled for the frame, not a per-time velocity.
     */
    public final void moveX(int velX) {
        this.applyX(posX + velX, true);
    }

    public final void moveY(int velY) {
        this.applyY(posY + velY, true);
    }

    public final int getTileX() {
        return this.getTileXOffset(0);
    }

    /**
     * The offset is added in fixed point before the conversion to pixels and then to rows: posY
     * 61440 (60 pixels) with offset 0 gives row 2.
     */
    public final int getTileXOffset(int offset) {
        return (posY + offset >> 10) / 24;
    }

    /**
     * posX 86016 is 84 pixels, which gives column 3.
     */
    public final int getTileY() {
        return (posX >> 10) / 24;
    }

    /**
     * Because offsetX is minus half the width, this is the left edge of the box.
     */
    public final int getDrawX() {
        return posX + offsetX;
    }

    public final int getDrawY() {
        return posY + offsetY;
    }

    /**
     * Order per call: advance the sprite, handle the hero's one-shot and charge states, finish
     * kind-0 effects, advance the overlay, record the walker position, move and resolve blocking,
     * and then run the behaviour for the kind.
     */
    public final void update(int frameDelta) {
        byte animate = 0;
        if (frames != null && GameScreen.isRecordLoaded(frames)) {
            // The sprite is held still in three cases. The first is a walker with animation type 8
            // while playerSprite exists. The second is a walker other than the hero while a menu
            // or playerSprite is open. The third is an idle hero with an active target while
            // langIndex is -1, statValues[0] is non-zero and neither isTouchEnabled nor fastMode
            // is set.
            if ((kind != 1 || states[7] != 8 || GameScreen.playerSprite == null) && (kind != 1 || this == GameScreen.hero || GameScreen.currentMenu == null && GameScreen.playerSprite == null) && (this != GameScreen.hero || this.isMoving() || GameScreen.activeTarget == null || GameScreen.langIndex != -1 || GameScreen.statValues[0] == 0 || GameScreen.isTouchEnabled || GameScreen.fastMode)) {
                animate = 1;
            }
            if (animate != 0) {
                int n;
                // A moving walker with flags[6] animates at half rate, so frameDelta 50 advances
                // it by 25.
                if (kind == 1 && flags[6] && this.isMoving()) {
                    n = frameDelta >> 1;
                }
                else {
                    n = frameDelta;
                }
                GameScreen.advanceFrame(n, frames);
            }
            // One-shot hero animations started with isTouchEnabled or with fastMode (set by tick)
            // end by clearing that flag and restoring the frame for the facing.
            if (this == GameScreen.hero && GameScreen.isTouchEnabled && GameScreen.isAtEnd(frames)) {
                GameScreen.isTouchEnabled = false;
                this.updateFrame(false);
            }
            else if (this == GameScreen.hero && GameScreen.fastMode && GameScreen.isAtEnd(frames)) {
                GameScreen.fastMode = false;
                this.updateFrame(false);
            }
            else if (this == GameScreen.hero && GameScreen.isSoundOn) {
                // While isSoundOn, the hero's animation drives activeScreen. The end of the
                // animation with langIndex -1 clears the mode. Frame 3, while activeScreen plays
                // animation 0, counts a charge or releases it.
                if (GameScreen.isAtEnd(frames) && GameScreen.langIndex == -1) {
                    GameScreen.isSoundOn = false;
                    GameScreen.langIndex = 0;
                }
                else if (GameScreen.getFrameIndex(frames) == 3 && GameScreen.activeScreen != null && ((int[])GameScreen.activeScreen.frames[0])[2] == 0) {
                    GameScreen.fireNotifyEvent(184549722);
                    int state;
                    // The count goes 0, 1, 2 on earlier hits, so the release happens on the third.
                    // activeScreen sprite 10 with statValues[76] at 0 shows a message instead and
                    // does not count.
                    if (GameScreen.chargeCount >= 2) {
                        // The effect sits one fixed-point unit above activeScreen, and its zero
                        // size keeps it out of actor blocking.
                        final MapEntity create = create(0, GameScreen.activeScreen.posX, GameScreen.activeScreen.posY - 1);
                        create.width = 0;
                        create.height = 0;
                        create.offsetX = 0;
                        create.offsetY = 0;
                        if (GameScreen.activeScreen.spriteIndex == 10) {
                            create.setSpriteIndex(117);
                        }
                        else {
                            create.setSpriteIndex(86);
                        }
                        GameScreen.addEntity(create, true);
                        GameScreen.chargeCount = 0;
                        state = 2;
                        // Zeroing activeScreen's box makes resolveBlocking skip it from now on.
                        GameScreen.activeScreen.width = 0;
                        GameScreen.activeScreen.height = 0;
                        GameScreen.activeScreen.offsetX = 0;
                        GameScreen.activeScreen.offsetY = 0;
                        final int posX = GameScreen.activeScreen.posX;
                        final int posY = GameScreen.activeScreen.posY;
                        final MapEntity proj = GameScreen.createProjectile(69, posX, posY);
                        GameScreen.addEntity(proj, true);
                        proj.waitTime = 1;
                        byte twinShot = 0;
                        // Sprite 88 adds a second projectile of type 68 at the same spot.
                        if (GameScreen.activeScreen.spriteIndex == 88) {
                            twinShot = 1;
                        }
                        if (twinShot != 0) {
                            final MapEntity proj2 = GameScreen.createProjectile(68, posX, posY);
                            GameScreen.addEntity(proj2, true);
                            proj2.waitTime = 1;
                        }
                    }
                    else {
                        state = 1;
                        if (GameScreen.activeScreen.spriteIndex == 10 && GameScreen.statValues[76] == 0) {
                            GameScreen.showMessage(GameScreen.readString(0), GameScreen.playerKey, true);
                        }
                        else {
                            GameScreen.chargeCount += 1;
                        }
                    }
                    // activeScreen plays animation 2 after a release and 1 after a counted hit or
                    // message; chooseTargetState follows.
                    GameScreen.setAnimation(state, false, GameScreen.activeScreen.frames);
                    GameScreen.chooseTargetState();
                }
            }
            // When a kind-0 animation ends, sprites 15 and 82 stay on their last frame. Sprites 87
            // and 88 play animation 2 then 3, and after 3 they are removed. Every other sprite
            // loops animation 0.
            if (kind == 0 && GameScreen.isAtEnd(frames) && spriteIndex != 15 && spriteIndex != 82) {
                if (spriteIndex != 87 && spriteIndex != 88) {
                    GameScreen.setAnimation(0, true, frames);
                }
                else if (((int[])frames[0])[2] == 2) {
                    GameScreen.setAnimation(3, false, frames);
                }
                else if (((int[])frames[0])[2] == 3) {
                    GameScreen.removeEntity(this, true);
                    final Integer value = new Integer(GameScreen.currentLevel2);
                    Vector vector;
                    // The record list for currentLevel2 is created on first use, so later removals
                    // append to the same Vector.
                    if (GameScreen.enemyMap.containsKey(value)) {
                        vector = (Vector)GameScreen.enemyMap.get(value);
                    }
                    else {
                        vector = new Vector();
                        GameScreen.enemyMap.put(value, vector);
                    }
                    // Each record is x, y, sprite and the fixed value 86.
                    vector.addElement(new int[] { this.posX, this.posY, this.spriteIndex, 86 });
                }
                else {
                    GameScreen.setAnimation(0, true, frames);
                }
            }
        }
        // The overlay advances at the full frameDelta even when the main sprite is held or slowed.
        if (overlay != null) {
            GameScreen.advanceFrame(frameDelta, overlay);
        }
        // params[2] and params[3] keep the walker's position from this frame.
        if (kind == 1) {
            params[2] = this.posX;
            params[3] = this.posY;
        }
        // Walkers other than the hero stay in place while a menu or playerSprite is open.
        if (kind == 1 && this != GameScreen.hero && (GameScreen.currentMenu != null || GameScreen.playerSprite != null)) {}
        else {
            if (velX != 0) {
                // frameDelta is shifted into fixed point before fixedMultiply scales it by the
                // velocity.
                this.moveX(GameScreen.fixedMultiply(frameDelta << 10, velX));
                // Blocking is resolved only for the hero without a route, or for walkers with
                // flags[7]: tiles first, then other actors.
                if ((this != GameScreen.hero || routes[0] != null) && (kind != 1 || !flags[7])) {}
                else {
                    this.resolveBlocking(0, 0);
                    this.resolveBlocking(0, 1);
                }
            }
            if (velY != 0) {
                this.moveY(GameScreen.fixedMultiply(frameDelta << 10, velY));
                if ((this != GameScreen.hero || routes[0] != null) && (kind != 1 || !flags[7])) {}
                else {
                    this.resolveBlocking(1, 0);
                    this.resolveBlocking(1, 1);
                }
            }
        }
        if (kind == 1) {
            // Any hero velocity cancels a pending touch action.
            if (this == GameScreen.hero && (velX != 0 || velY != 0)) {
                GameScreen.isTouchEnabled = false;
            }
            this.updateMovement(frameDelta);
        }
        else if (kind == 2) {
            // A positive states[4] delays the bubble by one update per count; reaching 0 becomes
            // -1 so the countdown stops.
            if (states[4] > 0) {
                --this.states[4];
                if (this.states[4] == 0) {
                    this.states[4] = -1;
                }
            }
            else {
                // atTarget is captured before the easing so that arriving in this update can be
                // detected.
                final boolean atTarget = this.atTarget();
                if (this.params[0] != this.params[2]) {
                    // Each update halves the gap and snaps once it is within 6. For example, 40
                    // going to 100 passes through 70, 85, 92, 96 and then 100.
                    if (Math.abs(this.params[0] - this.params[2]) <= 6) {
                        this.params[0] = this.params[2];
                    }
                    else {
                        this.params[0] += (this.params[2] - this.params[0]) / 2;
                    }
                }
                if (this.params[1] != this.params[3]) {
                    if (Math.abs(this.params[1] - this.params[3]) <= 6) {
                        this.params[1] = this.params[3];
                    }
                    else {
                        this.params[1] += (this.params[3] - this.params[1]) / 2;
                    }
                }
                if (this.atTarget()) {
                    // A bubble with states[0] equal to 1 clears GameScreen.inputMask on the update
                    // it arrives.
                    if (this.states[0] == 1 && !atTarget) {
                        GameScreen.inputMask = 0;
                    }
                    // A positive states[3] counts down after arrival and hides the bubble at 0,
                    // then parks at -1.
                    if (this.states[3] > 0) {
                        --this.states[3];
                        if (this.states[3] == 0) {
                            this.flags[1] = false;
                            this.states[3] = -1;
                        }
                    }
                    // Style 2 scrolls with the inputs tested as 256 (up) and 128 (down). The first
                    // visible line is kept between 0 and the line count minus the states[2]
                    // visible lines.
                    if (this.states[5] == 2) {
                        if (GameScreen.isInputHeld(256)) {
                            if (this.states[1] > 0) {
                                --this.states[1];
                            }
                        }
                        else if (GameScreen.isInputHeld(128) && this.states[1] < this.textLines[0][1].length - this.states[2]) {
                            ++this.states[1];
                        }
                    }
                }
            }
        }
        else if (kind == 6) {
            this.updateAi(frameDelta);
        }
        else if (kind == 8) {
            final int frameDelta2 = frameDelta;
            if (waitTime > 0) {
                // A hop is replayed from its stored start with params[6] as the elapsed time;
                // moveBy rewrites waitTime, which ends the hop once it is no longer positive.
                moveBy(params[0], params[1], params[2], params[3], params[4], params[5], params[6] += frameDelta2);
            }
            else if (states[1] < 3 && ++states[1] < 3) {
                params[0] = posX;
                params[1] = posY;
                params[2] = 0;
                params[6] = 0;
                if (states[1] == 1) {
                    params[5] = 70000;
                }
                else {
                    params[5] = 30000;
                }
                waitTime = 1;
            }
            else {
                waitTime = 0;
            }
        }
    }

    /**
     * Drives a walker each frame. It works out whether the walker is engaged with the hero, then
     * chooses between chasing, wandering and knockback. It then derives the heading from velocity,
     * updates facing and animation, follows the waypoint route and sets the overlay mode. Callers
     * must have set GameScreen.hero.
     */
    private void updateMovement(int frameDelta) {
        flags[6] = false;
        // Engaged means every one of these holds: the screen state is not 103 or 107, states[0]
        // matches the hero's, nothing isActive, demo mode is off, flags[7] is set, the walker is
        // in eventList, the hero has no route and no menu item is active.
        boolean b = GameScreen.currentState != 103 && GameScreen.currentState != 107 && GameScreen.hero.states[0] == this.states[0] && !GameScreen.isActive() && (!GameScreen.isDemoMode && flags[7]);
        if (b && GameScreen.eventList.contains(this) && GameScreen.hero.routes[0] == null && GameScreen.activeMenuItem == null) {
            b = true;
        }
        else {
            b = false;
        }
        // wasChasing remembers whether the walker was chasing last frame, so refresh runs only
        // when chasing starts or stops.
        final boolean wasChasing = flags[8];
        flags[8] = false;
        // Chasing needs health above 0, engagement and no knockback running.
        if (flags[7] && params[6] > 0 && b && params[7] == -1) {
            // chase the hero and hurt it on contact
            flags[8] = true;
            if (!wasChasing) {
                params[7] = -1;
            }
            // The walker's contact box is 24 pixels square around its centre (12288 is 12 pixels),
            // tested against the hero's box.
            if (GameScreen.rectsOverlap(posX - 12288, posY - 12288, 24576, 24576, GameScreen.hero.posX + GameScreen.hero.offsetX, GameScreen.hero.posY + GameScreen.hero.offsetY, GameScreen.hero.width, GameScreen.hero.height)) {
                hitTimer += frameDelta;
                if (hitTimer > 800) {
                    GameScreen.hero.tick(GameData.stats[statIndex * 10 + 7]);
                    hitTimer = 0;
                    GameScreen.fireNotifyEvent(184549877);
                }
                // Touching the hero stops the walker.
                velY = (velX = 0);
            }
            else {
                // The target is the hero's position one frame ahead. The unit vector is scaled by
                // 35 for animation mode 6 and by 55 otherwise, so a unit of (1024, 0) gives velX
                // 55.
                velX = GameScreen.hero.posX - posX + GameScreen.fixedMultiply(frameDelta << 10, GameScreen.hero.velX);
                velY = GameScreen.hero.posY - posY + GameScreen.fixedMultiply(frameDelta << 10, GameScreen.hero.velY);
                tmpDelta[0] = velX;
                tmpDelta[1] = velY;
                tmpVector[0] = 0;
                tmpVector[1] = 0;
                GameScreen.normalizeVector(tmpVector, tmpDelta);
                final boolean slowChase = GameData.animations[states[7]][1] == 6;
                int speed;
                if (slowChase) {
                    speed = 35;
                }
                else {
                    speed = 55;
                }
                this.velX = (int)((long)speed * tmpVector[0] >> 10);
                this.velY = (int)((long)speed * tmpVector[1] >> 10);
            }
            // A waypoint index of -1 suspends route following while chasing.
            states[5] = -1;
            if (!wasChasing) {
                this.refresh();
            }
        }
        else if (flags[7] && params[6] > 0 && params[7] == -1 && (routes[0] == null || states[5] == -1)) {
            // wander to a random reachable tile two tiles away
            final int tileX = this.getTileX();
            final int tileY = this.getTileY();
            int targetX = tileX;
            int targetY = tileY;
            // Candidates 0 to 5 are tried in turn from a random start. Even candidates subtract 2
            // from targetY and odd ones add 2, while 0 and 1 subtract 2 from targetX and 4 and 5
            // add 2. Values are clamped between 0 and GameScreen.lives - 1. Candidates 2 and 3
            // leave targetX as the previous try set it.
            final int start = GameScreen.randomRange(0, 5);
            int candidate = start;
            while (true) {
                if (candidate != 0 && candidate != 2 && candidate != 4) {
                    if (candidate == 1 || candidate == 3 || candidate == 5) {
                        targetY = Math.min(GameScreen.lives - 1, tileY + 2);
                    }
                }
                else {
                    targetY = Math.max(0, tileY - 2);
                }
                if (candidate == 0 || candidate == 1) {
                    targetX = Math.max(0, tileX - 2);
                }
                else if (candidate == 4 || candidate == 5) {
                    targetX = Math.min(GameScreen.lives - 1, tileX + 2);
                }
                if (GameScreen.isTileOfKind(targetX, targetY)) {
                    break;
                }
                if (++candidate >= 6) {
                    candidate = 0;
                }
                // After every candidate fails isTileOfKind, the target is the current tile.
                if (candidate == start) {
                    targetY = tileY;
                    targetX = tileX;
                    break;
                }
            }
            this.setTarget(targetX, targetY);
            // Double speed is chosen when randomRange(0, 3) returns 0, and any pauses from a
            // previous route are dropped.
            flags[5] = (GameScreen.randomRange(0, 3) == 0);
            routes[1] = null;
            params[9] = 0;
        }
        // Knockback started by resolveBlocking counts params[7] up from 0. It pushes along
        // routes[4] at 35 or 55 until 800, then ends and clears the vector.
        if (b && params[7] >= 0) {
            params[7] += frameDelta;
            if (params[7] >= 800) {
                params[7] = -1;
                routes[4] = null;
            }
            else {
                final boolean slowChase = GameData.animations[states[7]][1] == 6;
                int speed;
                if (slowChase) {
                    speed = 35;
                }
                else {
                    speed = 55;
                }
                velX = (int)((long)speed * routes[4][0] >> 10);
                velY = (int)((long)speed * routes[4][1] >> 10);
            }
        }
        // Leaving the chase refreshes the frame once, matching the refresh done when it began.
        if (wasChasing && !flags[8]) {
            this.refresh();
        }
        // The old heading is kept in states[3], and the new one comes from the velocity signs: 0
        // is -y, 2 is +x, 4 is +y, 6 is -x, odd values are the diagonals between them, and -1
        // means still.
        states[3] = states[2];
        if (velX < 0) {
            if (velY < 0) {
                states[2] = 7;
            }
            else if (velY > 0) {
                states[2] = 5;
            }
            else {
                states[2] = 6;
            }
        }
        else if (velX > 0) {
            if (velY < 0) {
                states[2] = 1;
            }
            else if (velY > 0) {
                states[2] = 3;
            }
            else {
                states[2] = 2;
            }
        }
        else if (velY < 0) {
            states[2] = 0;
        }
        else if (velY > 0) {
            states[2] = 4;
        }
        else {
            states[2] = -1;
        }
        // A walker with flags[7] and zero health skips facing, route and overlay updates.
        if (flags[7] && params[6] == 0) {
            return;
        }
        final boolean chasing = flags[7] && flags[8];
        boolean knockedBack;
        if (params[7] >= 0) {
            knockedBack = true;
        }
        else {
            knockedBack = false;
        }
        // Facing is recomputed while chasing, during knockback, or when the heading changed.
        if (chasing || knockedBack || states[3] != states[2]) {
            boolean turned = true;
            // On stopping, the quadrant is cleared; the hero then faces activeTarget, choosing a
            // vertical facing only when flags[7] is off and |dy| exceeds |dx|.
            if (states[2] == -1) {
                states[4] = -1;
                if (this == GameScreen.hero && GameScreen.activeTarget != null) {
                    final int dx = GameScreen.activeTarget.posX - posX;
                    final int dy = GameScreen.activeTarget.posY - posY;
                    if (!flags[7] && Math.abs(dy) > Math.abs(dx)) {
                        if (dy < 0) {
                            states[1] = 0;
                        }
                        else {
                            states[1] = 4;
                        }
                    }
                    else if (dx < 0) {
                        states[1] = 6;
                    }
                    else {
                        states[1] = 2;
                    }
                }
            }
            else if (states[3] == -1) {
                // Starting from rest takes facing and quadrant directly from the new heading.
                states[1] = GameScreen.decodeByte(states[2]);
                states[4] = (byte)GameScreen.toQuadrant(states[2]);
            }
            else if (chasing) {
                states[4] = (byte)GameScreen.toQuadrant(states[2]);
                // While chasing, the walker faces the hero's tile through turnDirection.
                states[1] = GameScreen.turnDirection(this.getTileX(), this.getTileY(), GameScreen.hero.getTileX(), GameScreen.hero.getTileY());
            }
            else if (!knockedBack && GameScreen.readRecord(GameData.directions[states[4]], states[3]) != -1 && GameScreen.readRecord(GameData.directions[states[4]], states[2]) != -1) {
                turned = false;
            }
            else {
                states[4] = (byte)GameScreen.toQuadrant(states[2]);
                states[1] = GameScreen.decodeByte(states[2]);
            }
            // Walkers with flags[7] never face 0 or 4: they take 2 when moving with velX >= 0 and
            // 6 otherwise.
            if (flags[7] && (states[1] == 4 || states[1] == 0)) {
                if (this.isMoving() && velX >= 0) {
                    states[1] = 2;
                }
                else {
                    states[1] = 6;
                }
            }
            if (turned) {
                this.refresh();
            }
        }
        // params[9] is a pause that counts down before the walker moves on toward the waypoint.
        if (routes[0] != null && states[5] != -1) {
            if (params[9] > 0) {
                params[9] -= frameDelta;
                if (params[9] < 0) {
                    params[9] = 0;
                }
            }
            else {
                this.loadWaypoint();
                // An overshoot snaps to the waypoint so that the equality test below succeeds; at
                // speed 77, a posX that passes params[0] is reset to it.
                if ((velX > 0 && posX >= params[0]) || (velX < 0 && posX <= params[0])) {
                    posX = params[0];
                }
                if ((velY > 0 && posY >= params[1]) || (velY < 0 && posY <= params[1])) {
                    posY = params[1];
                }
                if (posX == params[0] && posY == params[1]) {
                    ++states[5];
                    // routes[0] stores pairs, so a length of 8 holds waypoints 0 to 3. At the end
                    // a looping walker (flags[1]) restarts at 0, and any other walker finishes
                    // with index -1 and normal speed.
                    if (states[5] >= routes[0].length / 2) {
                        if (flags[1]) {
                            states[5] = 0;
                        }
                        else {
                            states[5] = -1;
                            flags[5] = false;
                        }
                        if (routes[2] != null) {
                            routes[2][6] = -1;
                            routes[2] = null;
                        }
                    }
                    if (states[5] == -1) {
                        this.stop();
                        routes[0] = null;
                    }
                    else {
                        if (routes[1] != null) {
                            // The pause for the new waypoint comes from routes[1]; a positive
                            // pause stops the walker until it runs out.
                            params[9] = routes[1][states[5]];
                        }
                        if (params[9] > 0) {
                            this.stop();
                        }
                        else {
                            this.loadWaypoint();
                        }
                    }
                }
                // Speed is 25 with flags[7] and 77 otherwise; it is halved without flags[4] (77
                // becomes 38) and doubled with flags[5] (38 becomes 76). Axis-aligned legs use the
                // speed as it is, and diagonal legs scale the normalised direction by it.
                if (states[5] != -1) {
                    int baseSpeed;
                    if (flags[7]) {
                        baseSpeed = 25;
                    }
                    else {
                        baseSpeed = 77;
                    }
                    int speed;
                    if (flags[4]) {
                        speed = baseSpeed;
                    }
                    else {
                        speed = baseSpeed / 2;
                    }
                    if (flags[5]) {
                        speed <<= 1;
                    }
                    final int dx = params[0] - posX;
                    final int dy = params[1] - posY;
                    if (dx != 0 && dy == 0) {
                        int velX3;
                        if (dx > 0) {
                            velX3 = speed;
                        }
                        else {
                            velX3 = -speed;
                        }
                        velX = velX3;
                        velY = 0;
                    }
                    else if (dx == 0 && dy != 0) {
                        velX = 0;
                        int velY2;
                        if (dy > 0) {
                            velY2 = speed;
                        }
                        else {
                            velY2 = -speed;
                        }
                        velY = velY2;
                    }
                    else {
                        tmpDelta[0] = dx;
                        tmpDelta[1] = dy;
                        tmpVector[0] = 0;
                        tmpVector[1] = 0;
                        GameScreen.normalizeVector(tmpVector, tmpDelta);
                        velX = GameScreen.fixedMultiply(tmpVector[0], speed);
                        velY = GameScreen.fixedMultiply(tmpVector[1], speed);
                    }
                }
            }
        }
        // Overlay mode: animation type 17 gives 4. Otherwise the current script step decides: type
        // 6 with slot 4 not equal to 1 gives 1. Type 7 scans the conditions up to a type 13 step
        // with slot 1 equal to 1, giving 3 when any fails and 2 otherwise. Without a script the
        // mode resets to 0.
        if (states[7] == 17) {
            states[8] = 4;
        }
        else if (scripts[0] != null) {
            final int[][] array = scripts[0];
            final int[] array2 = array[0];
            // The header's slot 5 is the step index, offset by one because the header occupies
            // index 0.
            final int[] array3 = array[array2[5] + 1];
            states[8] = 0;
            if (array3[0] == 6 && array3[4] != 1) {
                states[8] = 1;
            }
            else if (array3[0] == 7) {
                boolean evaluateExpression = !GameScreen.checkCondition(array3);
                for (int i = array2[5] + 1; i < array.length; ++i) {
                    final int[] array4 = array[i];
                    if (!evaluateExpression && array4[0] == 7 && !GameScreen.checkCondition(array4)) {
                        evaluateExpression = true;
                    }
                    if (array4[0] == 13 && array4[1] == 1) {
                        break;
                    }
                }
                if (evaluateExpression) {
                    states[8] = 3;
                }
                else {
                    states[8] = 2;
                }
            }
        }
        else if (states[8] != 0) {
            states[8] = 0;
        }
        this.syncPlayerFrame();
    }

    /**
     * states[1] is the phase. Phase 0 flies in by moveBy. Phase 1 waits 1000, then checks the
     * tiles along a probe that shrinks from 24 pixels, pointing away from the hero, down to 0.
     * Phases 2 and 3 alternate moving and pausing for random times of 1000 to 2000. Phase 4 is the
     * end.
     */
    private void updateAi(int frameDelta) {
        if (states[1] == 0) {
            moveBy(params[0], params[1], params[2], params[3], params[4], params[5], params[6] += frameDelta);
            if (waitTime <= 0) {
                waitTime = 0;
                states[1] = 1;
                params[6] = 1000;
                // The direction away from the hero is stored in params[3] and params[4]; the probe
                // starts 24 pixels (24576) along it.
                tmpDelta[0] = posX - GameScreen.hero.posX;
                tmpDelta[1] = posY - GameScreen.hero.posY;
                tmpVector[0] = 0;
                tmpVector[1] = 0;
                GameScreen.normalizeVector(tmpVector, tmpDelta);
                params[3] = tmpVector[0];
                params[4] = tmpVector[1];
                params[0] = GameScreen.fixedMultiply(tmpVector[0], 24576);
                params[1] = GameScreen.fixedMultiply(tmpVector[1], 24576);
                params[2] = 0;
                params[5] = 0;
            }
        }
        else if (states[1] == 1) {
            if (params[6] > 0) {
                this.params[6] -= frameDelta;
                if (params[6] <= 0) {
                    params[6] = 0;
                    // The update on which the wait ends does nothing more.
                    return;
                }
            }
            if (params[6] != 0) {
                return;
            }
            // The probe shrinks by frameDelta scaled by 9216 along the stored direction, and any
            // component that crosses zero is clamped to 0.
            final int fixedMultiply = GameScreen.fixedMultiply(frameDelta, 9216);
            this.params[0] -= GameScreen.fixedMultiply(fixedMultiply, this.params[3]);
            this.params[1] -= GameScreen.fixedMultiply(fixedMultiply, this.params[4]);
            if (this.params[3] < 0 && this.params[0] > 0) {
                this.params[0] = 0;
            }
            else if (this.params[3] > 0 && this.params[0] < 0) {
                this.params[0] = 0;
            }
            if (this.params[4] < 0 && this.params[1] > 0) {
                this.params[1] = 0;
            }
            else if (this.params[4] > 0 && this.params[1] < 0) {
                this.params[1] = 0;
            }
            final int n2 = posX + this.params[0];
            final int n3 = posY + this.params[1];
            final int n4 = (n2 >> 10) / 24;
            // The probed point must be a free tile with x below unitsToPixels(GameScreen.keys)
            // pixels and y below unitsToPixels(GameScreen.coins) pixels. While the probe is not
            // yet zero, the check repeats next update.
            if (GameScreen.isFreeTile(GameScreen.getTile((n3 >> 10) / 24, n4)) && n2 >= 0 && n3 >= 0 && n2 >> 10 < GameScreen.unitsToPixels(GameScreen.keys) && n3 >> 10 < GameScreen.unitsToPixels(GameScreen.coins)) {
                if (this.params[0] != 0 || this.params[1] != 0) {
                    return;
                }
                // With no current item a menu opens and the chase stops; otherwise phase 2 starts.
                if (GameScreen.currentItem == -1) {
                    GameScreen.openMenu(GameScreen.readString(570360174));
                    GameScreen.stopChase(false);
                }
                else {
                    states[1] = 2;
                    params[6] = GameScreen.randomRange(1000, 2000);
                    flags[1] = true;
                    this.playAnimation();
                    if (states[2] > 0) {
                        --this.states[2];
                    }
                }
            }
            else {
                // A blocked or out-of-map probe ends in phase 4 with a menu.
                this.states[1] = 4;
                this.params[6] = 0;
                GameScreen.openMenu(GameScreen.readString(570360248));
                GameScreen.stopChase(false);
            }
        }
        else {
            if (states[1] == 2) {
                this.params[6] -= frameDelta;
                if (this.params[6] <= 0) {
                    this.states[1] = 3;
                    this.params[6] = GameScreen.randomRange(1000, 2000);
                    this.flags[1] = false;
                    this.playAnimation();
                    return;
                }
                int n7;
                // The step is 1 without an item; otherwise it is frameDelta scaled by the item's
                // value in GameData.itemInfo slot 7.
                if (GameScreen.currentItem == -1) {
                    n7 = 1;
                }
                else {
                    n7 = GameScreen.fixedMultiply(frameDelta, GameData.itemInfo[8 * GameScreen.currentItem + 7]);
                }
                this.moveX(GameScreen.fixedMultiply(n7, this.params[3]));
                this.moveY(GameScreen.fixedMultiply(n7, this.params[4]));
                // Manhattan distance to the hero: at least 122880 (120 pixels) ends with one menu,
                // and at most 36864 (36 pixels) ends with a menu naming the current item and
                // switches the sprite to 62.
                final int n8 = Math.abs(posX - GameScreen.hero.posX) + Math.abs(posY - GameScreen.hero.posY);
                if (n8 >= 122880) {
                    this.states[1] = 4;
                    this.params[6] = 0;
                    GameScreen.openMenu(GameScreen.readString(570360130));
                    GameScreen.stopChase(false);
                }
                else if (n8 <= 36864) {
                    this.states[1] = 4;
                    this.params[6] = 0;
                    final String message = GameScreen.readString(570360085);
                    final String[] array = { GameScreen.readString(GameData.textIds[GameData.itemInfo[GameScreen.currentItem << 3] * 6]) };
                    GameScreen.openMenu(GameScreen.replaceArgs(message, array));
                    // The frame offsets are saved because setSpriteIndex replaces frames.
                    final int n9 = ((int[])frames[0])[4];
                    final int n10 = ((int[])frames[0])[5];
                    this.setSpriteIndex(62);
                    ((int[])frames[0])[4] = n9;
                    ((int[])frames[0])[5] = n10;
                }
                // Leaving free tiles or the map bounds also ends the sequence in phase 4.
                if (!GameScreen.isFreeTile(GameScreen.getTile(this.getTileXOffset(0), this.getTileY())) || posX < 0 || posY < 0 || posX >> 10 >= GameScreen.unitsToPixels(GameScreen.keys) || posY >> 10 >= GameScreen.unitsToPixels(GameScreen.coins)) {
                    this.states[1] = 4;
                    this.params[6] = 0;
                    GameScreen.openMenu(GameScreen.readString(570360248));
                    GameScreen.stopChase(false);
                }
            }
            else if (states[1] == 3) {
                this.params[6] -= frameDelta;
                if (this.params[6] <= 0) {
                    this.states[1] = 2;
                    this.params[6] = GameScreen.randomRange(1000, 2000);
                    this.flags[1] = true;
                    this.playAnimation();
                }
                if (states[2] > 0) {
                    --this.states[2];
                }
            }
        }
    }

    /**
     * Maps states[8] 1, 2, 3 and 4 to overlay animations 1, 0, 2 and 3, and sets one only when it
     * differs so the loop is not restarted. Mode 0 leaves the overlay alone. Requires
     * initInventory before any non-zero mode.
     */
    private void syncPlayerFrame() {
        if (this.states[8] == 1 && ((int[])this.overlay[0])[2] != 1) {
            GameScreen.setAnimation(1, true, this.overlay);
        }
        else if (this.states[8] == 2 && ((int[])this.overlay[0])[2] != 0) {
            GameScreen.setAnimation(0, true, this.overlay);
        }
        else if (this.states[8] == 3 && ((int[])this.overlay[0])[2] != 2) {
            GameScreen.setAnimation(2, true, this.overlay);
        }
        else if (this.states[8] == 4 && ((int[])this.overlay[0])[2] != 3) {
            GameScreen.setAnimation(3, true, this.overlay);
        }
    }

    /**
     * Builds a path from the current row and column and restarts at waypoint 0.
     */
    public final void setTarget(int targetY, int targetX) {
        this.routes[0] = GameScreen.findPath(this.getTileXOffset(0), this.getTileY(), targetY, targetX);
        this.states[5] = 0;
    }

    /**
     * Each pair is stored row first: the pair (2, 3) gives x = 84 pixels (86016) and y = 60 pixels
     * (61440), at the tile centre.
     */
    private void loadWaypoint() {
        final int n = this.routes[0][2 * this.states[5]];
        final int n2 = this.routes[0][2 * this.states[5] + 1];
        this.params[0] = n2 * 24 + 12 << 10;
        this.params[1] = n * 24 + 12 << 10;
    }

    /**
     * For bubbles, true once the drawn size equals the target size.
     */
    public final boolean atTarget() {
        return this.params[0] == this.params[2] && this.params[1] == this.params[3];
    }

    /**
     * Unless flags[2] fixes the width, the target width is the full screen for style 1, the screen
     * minus 10 for style 2 and three quarters of the screen otherwise. Text wraps 10 pixels
     * narrower than that, or 15 when the width is not fixed. A null string keeps the current
     * lines.
     */
    public final void setText(String s, int n) {
        if (!this.flags[2]) {
            if (this.states[5] == 1) {
                this.params[2] = GameScreen.screenWidth;
            }
            else if (this.states[5] == 2) {
                this.params[2] = GameScreen.screenWidth - 10;
            }
            else {
                this.params[2] = 3 * GameScreen.screenWidth / 4;
            }
        }
        if (s != null) {
            int n3 = this.params[2] - 10;
            if (!this.flags[2]) {
                n3 -= 5;
            }
            this.textLines[0] = GameScreen.font.wrapText(s, n3);
        }
        if (!this.flags[2]) {
            // Styles other than 1 shrink to the widest line plus 10.
            if (this.states[5] != 1) {
                int max = 0;
                for (int i = 0; i < this.textLines[0][1].length; ++i) {
                    final char c = this.textLines[0][3][i];
                    if (c > max) {
                        max = c;
                    }
                }
                this.params[2] = max + 10;
            }
            // Visible lines are 3 for style 1, the screen's line capacity minus 2 (limited to the
            // line count) for styles 2 and 3, and up to 3 otherwise. Height is lines times
            // lineHeight plus 10, so 3 lines of 12 give 46.
            int min;
            if (this.states[5] == 1) {
                min = 3;
            }
            else if (this.states[5] == 2 || this.states[5] == 3) {
                min = Math.min(GameScreen.screenHeight / GameScreen.font.lineHeight() - 2, this.textLines[0][1].length);
            }
            else {
                min = Math.min(3, this.textLines[0][1].length);
            }
            this.states[2] = (byte)min;
            this.params[3] = min * GameScreen.font.lineHeight() + 10;
            // The drawn size is set equal to the target, so these sizes apply with no easing.
            this.params[0] = this.params[2];
            this.params[1] = this.params[3];
            this.states[0] = 0;
        }
        this.flags[1] = true;
    }

    /**
     * Clearing the old heading before updateFrame makes the next updateMovement treat any new
     * motion as a start from rest. updateFrame sees zero velocity and picks the idle frame.
     */
    public final void stop() {
        this.velX = 0;
        this.velY = 0;
        if (this.kind == 1) {
            this.states[3] = -1;
            this.updateFrame(false);
            this.states[2] = -1;
        }
    }

    /**
     * Steps from the current row and column to the cell in front: facing 0 moves up a row, 2 moves
     * right a column, 4 moves down a row, 6 moves left a column. Other values keep the current
     * cell. With b false it returns row, column and tile. With b true it returns the adjacent-tile
     * result only when statValues[13] is positive and a tile was found, and null otherwise.
     */
    public final int[] probeCell(boolean b) {
        int tileX = this.getTileXOffset(0);
        int tileY = this.getTileY();
        switch (states[1]) {
            case 0: {
                --tileX;
                break;
            }
            case 2: {
                ++tileY;
                break;
            }
            case 4: {
                ++tileX;
                break;
            }
            case 6: {
                --tileY;
                break;
            }
        }
        final int tile = GameScreen.getTile(tileX, tileY);
        final int adjacentTile = GameScreen.findAdjacentTile(tileX, tileY, states[1]);
        if (!b) {
            return new int[] { tileX, tileY, tile };
        }
        if (GameScreen.statValues[13] > 0 && adjacentTile != -1) {
            return new int[] { tileX, tileY, adjacentTile };
        }
        return null;
    }

    /**
     * Takes pixels and centres the box: 12 by 12 gives 12288 each, with offsets of -6144.
     */
    public final void setSize(int width, int height) {
        this.width = width << 10;
        this.height = height << 10;
        this.offsetX = -this.width / 2;
        this.offsetY = -this.height / 2;
    }

    // for each corner of this entity: hit flag followed by the blocking box (x, y, width, height)
    private int[] computeCollisionBoxes(MapEntity mapEntity) {
        // Corners are tested top-left, top-right, bottom-left, bottom-right. Against an actor,
        // each record carries that actor's box. Against the map, a corner is blocked when its tile
        // fails isTileOfKind, and its record carries that 24-pixel tile found through getFlag.
        boolean b = false;
        boolean b2 = false;
        boolean b3 = false;
        boolean b4 = false;
        if (mapEntity != null) {
            b = GameScreen.pointInRect(posX + offsetX, posY + offsetY, mapEntity.posX + mapEntity.offsetX, mapEntity.posY + mapEntity.offsetY, mapEntity.width, mapEntity.height);
            b2 = GameScreen.pointInRect(posX + offsetX + width, posY + offsetY, mapEntity.posX + mapEntity.offsetX, mapEntity.posY + mapEntity.offsetY, mapEntity.width, mapEntity.height);
            b3 = GameScreen.pointInRect(posX + offsetX, posY + offsetY + height, mapEntity.posX + mapEntity.offsetX, mapEntity.posY + mapEntity.offsetY, mapEntity.width, mapEntity.height);
            b4 = GameScreen.pointInRect(posX + offsetX + width, posY + offsetY + height, mapEntity.posX + mapEntity.offsetX, mapEntity.posY + mapEntity.offsetY, mapEntity.width, mapEntity.height);
        }
        else {
            b = !GameScreen.isTileOfKind(GameScreen.getFlag(posY + offsetY), GameScreen.getFlag(posX + offsetX));
            b2 = !GameScreen.isTileOfKind(GameScreen.getFlag(posY + offsetY), GameScreen.getFlag(posX + offsetX + width));
            b3 = !GameScreen.isTileOfKind(GameScreen.getFlag(posY + offsetY + height), GameScreen.getFlag(posX + offsetX));
            b4 = !GameScreen.isTileOfKind(GameScreen.getFlag(posY + offsetY + height), GameScreen.getFlag(posX + offsetX + width));
        }
        if (mapEntity != null) {
            return new int[] { b ? 1 : 0, mapEntity.posX + mapEntity.offsetX, mapEntity.posY + mapEntity.offsetY, mapEntity.width, mapEntity.height, b2 ? 1 : 0, mapEntity.posX + mapEntity.offsetX, mapEntity.posY + mapEntity.offsetY, mapEntity.width, mapEntity.height, b3 ? 1 : 0, mapEntity.posX + mapEntity.offsetX, mapEntity.posY + mapEntity.offsetY, mapEntity.width, mapEntity.height, b4 ? 1 : 0, mapEntity.posY + mapEntity.offsetY, mapEntity.width, mapEntity.height };
        }
        return new int[] { b ? 1 : 0, GameScreen.getFlag(posX + offsetX) * 24 << 10, GameScreen.getFlag(posY + offsetY) * 24 << 10, 24576, 24576, b2 ? 1 : 0, GameScreen.getFlag(posX + offsetX + width) * 24 << 10, GameScreen.getFlag(posY + offsetY) * 24 << 10, 24576, 24576, b3 ? 1 : 0, GameScreen.getFlag(posX + offsetX) * 24 << 10, GameScreen.getFlag(posY + offsetY + height) * 24 << 10, 24576, 24576, b4 ? 1 : 0, GameScreen.getFlag(posX + offsetX + width) * 24 << 10, GameScreen.getFlag(posY + offsetY + height) * 24 << 10, 24576, 24576 };
    }

    // probeMode: 0 = x axis, 1 = y axis, 2 = both; sourceMode: 0 = map tiles, otherwise other entities
    private void resolveBlocking(int probeMode, int sourceMode) {
        // Finds the first actor other than this one, with a non-zero size, whose box overlaps this
        // one; if there is none, the call does nothing. In tile mode the boxes come from the map.
        boolean b = false;
        int[] array = null;
        MapEntity mapEntity = null;
        if (sourceMode != 0) {
            for (int i = 0; i < GameScreen.actors.count; ++i) {
                mapEntity = GameScreen.actors.items[i];
                if (mapEntity == this || mapEntity.width == 0 || mapEntity.height == 0 || !GameScreen.rectsOverlap(posX + offsetX, posY + offsetY, width, height, mapEntity.posX + mapEntity.offsetX, mapEntity.posY + mapEntity.offsetY, mapEntity.width, mapEntity.height)) {
                    b = false;
                }
                else {
                    b = true;
                }
                if (b) {
                    array = this.computeCollisionBoxes(mapEntity);
                    break;
                }
            }
            if (!b) {
                return;
            }
        }
        else {
            array = this.computeCollisionBoxes(null);
        }
        boolean b2 = false;
        if (array[0] == 1 || array[5] == 1 || array[10] == 1 || array[15] == 1) {
            b2 = true;
        }
        if (b2) {
            // When a tile blocks and no trigger is selected, picks the first unused trigger for
            // this level that passes inRange and overlaps no conditionMap record for the level.
            if (sourceMode == 0 && GameScreen.selectedIndex == -1) {
                for (int j = 0; j < GameData.triggers.length; ++j) {
                    if (!GameScreen.spriteFlags[j]) {
                        final byte b3 = GameData.triggers[j][0];
                        if (b3 == GameScreen.currentLevel2) {
                            final byte b4 = GameData.triggers[j][1];
                            final byte b5 = GameData.triggers[j][2];
                            final byte b6 = GameData.triggers[j][3];
                            final byte b7 = GameData.triggers[j][4];
                            if (GameScreen.inRange(b5, b4, b7, b6)) {
                                boolean b8 = true;
                                final Enumeration elements = GameScreen.conditionMap.elements();
                                while (elements.hasMoreElements()) {
                                    final int[] array2;
                                    if ((array2 = (int[])elements.nextElement())[0] == b3 && GameScreen.rectsOverlap(array2[2], array2[1], array2[4] - array2[2], array2[3] - array2[1], b4, b5, b6 - b4, b7 - b5)) {
                                        b8 = false;
                                        break;
                                    }
                                }
                                if (b8) {
                                    GameScreen.selectedIndex = j;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            final boolean[] array3 = { array[0] == 1, array[5] == 1, array[10] == 1, array[15] == 1 };
            if (probeMode == 2 || probeMode == 0) {
                // Moving in -x with a left corner blocked puts the left edge one pixel past the
                // box. A box at 48 pixels, 24 wide, with offsetX of -6 pixels gives posX = 72 + 6
                // + 1 = 79 pixels.
                if (velX < 0 && (array3[0] || array3[2])) {
                    this.applyX(array[1] + array[3] - offsetX + 1024, true);
                }
                else if (velX > 0 && (array3[1] || array3[3])) {
                    // Moving in +x uses the top-right record's box left edge: at 96 pixels with
                    // offsetX of -6 pixels, posX becomes 89 pixels.
                    this.applyX(array[6] + offsetX - 1024, true);
                }
            }
            if (probeMode == 2 || probeMode == 1) {
                // The same rule on y uses the top-left record's box bottom when moving up and the
                // bottom-left record's box top when moving down.
                if (velY < 0 && (array3[0] || array3[1])) {
                    this.applyY(array[2] + array[4] - offsetY + 1024, true);
                }
                else if (velY > 0 && (array3[2] || array3[3])) {
                    this.applyY(array[12] + offsetY - 1024, true);
                }
            }
        }
        else if (mapEntity != null) {
            // Overlap with no corner inside the other box, such as a smaller box lying within this
            // one's edges, is resolved from the two centres and offsets instead.
            if (probeMode == 2 || probeMode == 0) {
                if (velX < 0) {
                    this.applyX(mapEntity.posX - mapEntity.offsetX - offsetX + 1024, true);
                }
                else if (velX > 0) {
                    this.applyX(mapEntity.posX + mapEntity.offsetX + offsetX - 1024, true);
                }
            }
            if (probeMode == 2 || probeMode == 1) {
                if (velY < 0) {
                    this.applyY(mapEntity.posY - mapEntity.offsetY - offsetY + 1024, true);
                }
                else if (velY > 0) {
                    this.applyY(mapEntity.posY + mapEntity.offsetY + offsetY - 1024, true);
                }
            }
        }
        // A flags[7] walker blocked by an actor drops its route. If it is in eventList it starts
        // knockback: a unit vector on the axis chosen by turnDirection, pointing toward the hero's
        // side.
        if (flags[7] && mapEntity != null) {
            states[5] = -1;
            if (GameScreen.eventList.contains(this)) {
                params[7] = 0;
                final byte turnDirection;
                if ((turnDirection = GameScreen.turnDirection(this.getTileXOffset(0), this.getTileY(), GameScreen.hero.getTileXOffset(0), GameScreen.hero.getTileY())) == 0 || turnDirection == 4) {
                    this.routes[4] = new int[] { 1024, 0 };
                    if (GameScreen.hero.posX < posX) {
                        final int[] array4 = this.routes[4];
                        final int n = 0;
                        array4[n] = -array4[n];
                    }
                }
                else {
                    this.routes[4] = new int[] { 0, 1024 };
                    if (GameScreen.hero.posY < posY) {
                        final int[] array5 = this.routes[4];
                        final int n2 = 1;
                        array5[n2] = -array5[n2];
                    }
                }
            }
        }
    }

    public final boolean isMoving() {
        // Walkers with zero health never count as moving.
        return (velX != 0 || velY != 0) && (kind != 1 || params[6] != 0);
    }

    /**
     * Sets facing and clears heading, previous heading and quadrant, so the next movement counts
     * as a fresh start.
     */
    public final void setState(int n) {
        states[1] = (byte)n;
        states[3] = -1;
        states[4] = -1;
        states[2] = -1;
        this.updateFrame(false);
    }

    public final void refresh() {
        this.updateFrame(false);
    }

    /**
     * Picks an animation from row states[7] and applies it only when the index changes or b forces
     * it. Mode 0 walking uses slots 6 to 9 for facings 0, 2, 4 and 6, and standing uses slots 2 to
     * 5. Modes 5 and 6 use slot 10 at zero health and slots 2 to 5 while moving. Other modes
     * change nothing, and the hero is skipped while fastMode runs.
     */
    public final void updateFrame(boolean b) {
        if (frames == null || this == GameScreen.hero && GameScreen.fastMode) {
            return;
        }
        final int index;
        int n = index = ((int[])frames[0])[2];
        final byte[] array = GameData.animations[states[7]];
        boolean loop = false;
        if (array[1] == 0) {
            if (this.isMoving()) {
                switch (states[1]) {
                    case 0: {
                        n = array[6];
                        break;
                    }
                    case 2: {
                        n = array[7];
                        break;
                    }
                    case 4: {
                        n = array[8];
                        break;
                    }
                    case 6: {
                        n = array[9];
                        break;
                    }
                }
                loop = true;
            }
            else {
                switch (states[1]) {
                    case 0: {
                        n = array[2];
                        break;
                    }
                    case 2: {
                        n = array[3];
                        break;
                    }
                    case 4: {
                        n = array[4];
                        break;
                    }
                    case 6: {
                        n = array[5];
                        break;
                    }
                }
                loop = true;
                // For an idle hero: with statValues[0] positive and a touch or target pending, the
                // standing index plus 8 plays once. Otherwise, with neither isSoundOn nor
                // langIndex of 0 or more, a spawned boss selects 25 + 2 × direction + displayMode
                // flag. With either set, 24 is used when facing 6 and 23 for any other facing,
                // played once.
                if (this == GameScreen.hero && GameScreen.statValues != null) {
                    if (GameScreen.statValues[0] > 0 && (GameScreen.isTouchEnabled || GameScreen.activeTarget != null)) {
                        n += 8;
                        loop = false;
                    }
                    else if (!GameScreen.isSoundOn && GameScreen.langIndex < 0) {
                        if (GameScreen.bossSpawned) {
                            // Facing 4 gives direction 2, so the index is 29, or 30 when
                            // displayMode is non-zero.
                            final int n3 = 25 + (((states[1] == 2) ? 1 : ((states[1] == 4) ? 2 : ((states[1] == 6) ? 3 : 0))) << 1) + ((GameScreen.displayMode != 0) ? 1 : 0);
                            n = n3;
                        }
                        else if (GameScreen.statValues[0] > 0) {
                        }
                    }
                    else {
                        if (states[1] == 6) {
                            n = 24;
                        }
                        else {
                            n = 23;
                        }
                        loop = false;
                    }
                }
            }
        }
        else {
            if (array[1] != 5 && array[1] != 6) {
                return;
            }
            // Idle but alive, this mode keeps the current index.
            if (params[6] == 0) {
                n = array[10];
            }
            else {
                if (this.isMoving()) {
                    switch (states[1]) {
                        case 0: {
                            n = array[2];
                            break;
                        }
                        case 2: {
                            n = array[3];
                            break;
                        }
                        case 4: {
                            n = array[4];
                            break;
                        }
                        case 6: {
                            n = array[5];
                            break;
                        }
                    }
                }
                loop = true;
            }
        }
        if (n != index || b) {
            GameScreen.setAnimation(n, loop, frames);
        }
    }

    /**
     * Orders by y and then x for drawing: this entity sorts after one with a smaller y, and 0 only
     * when both coordinates are equal.
     */
    public final int compareDepth(MapEntity mapEntity) {
        if (posY == mapEntity.posY) {
            if (mapEntity.posX < posX) {
                return 1;
            }
            if (mapEntity.posX > posX) {
                return -1;
            }
            return 0;
        }
        else {
            if (mapEntity.posY < posY) {
                return 1;
            }
            return -1;
        }
    }

    public final void draw(Graphics graphics, int drawX, int drawY) {
        boolean b = false;
        if (kind == 1) {
            // In demo mode a walker whose params[4] equals playerKey is not drawn.
            if (GameScreen.isDemoMode && params[4] == GameScreen.playerKey) {
                return;
            }
            // A slowed walker (other than animation type 34) is drawn 3 pixels lower and clipped
            // at its original baseline, so its bottom 3 pixels are hidden.
            if (flags[6] && states[7] != 34) {
                drawY += 3;
                GameScreen.pushClip(graphics);
                b = true;
                graphics.setClip(0, 0, GameScreen.screenWidth, ((int[])frames[0])[5] + drawY - 3);
            }
        }
        // The lift is converted with pixelsToUnits and then to whole units, and raises the sprite.
        drawY -= GameScreen.pixelsToUnits(this.waitTime) >> 10;
        if (frames != null) {
            GameScreen.drawAt(graphics, drawX, drawY, frames);
        }
        if (b) {
            GameScreen.popClip(graphics);
        }
        if (kind == 2 && flags[1]) {
            // The last flag tells drawBubble the bubble has settled, either in state 2 or once its
            // size reaches the target.
            GameScreen.drawBubble(graphics, posX >> 10, posY >> 10, params[0], params[1], textLines[0], states[2], states[1], params[4], states[0] == 2 || (params[0] == params[2] && params[1] == params[3]), -1);
        }
        else if (kind == 1 && states[8] != 0) {
            GameScreen.drawAt(graphics, ((int[])frames[0])[4] + drawX, ((int[])frames[0])[5] + drawY, overlay);
        }
    }

    /**
     * Creates the overlay looping animation 1 and lifts it by the sprite's measured bounds[5], so
     * it sits above the walker's frame.
     */
    public final void initInventory() {
        overlay = GameScreen.createSpriteInstance(1, 0);
        GameScreen.setAnimation(1, true, overlay);
        GameScreen.measureBounds(frames);
        final int n = GameScreen.bounds[5];
        ((int[])overlay[0])[5] = -n;
    }

    /**
     * Subtracts damage from params[6]; negative health ignores damage. For the hero it starts
     * one-shot animation 21 under fastMode, which update clears when the animation ends.
     */
    public final void tick(int n) {
        if (params[6] < 0) {
            return;
        }
        if (this == GameScreen.hero) {
            GameScreen.fastMode = true;
            GameScreen.isTouchEnabled = false;
            GameScreen.setAnimation(21, false, frames);
            GameScreen.needsRedraw2 = true;
        }
        this.params[6] -= n;
        // Health clamps at 0. A flags[7] walker then plays animation 8, stops, drops its route and
        // knockback, and takes a zero box so it no longer blocks.
        if (this.params[6] <= 0) {
            this.params[6] = 0;
            if (flags[7]) {
                GameScreen.setAnimation(8, false, frames);
                this.stop();
                states[5] = -1;
                params[7] = -1;
                routes[4] = null;
                width = 0;
                height = 0;
                offsetX = 0;
                offsetY = 0;
            }
        }
    }

    public final void playAnimation() {
        // Shows frame 1 while flags[1] is set and frame 0 otherwise.
        if (flags[1]) {
            GameScreen.setFrame(1, frames);
        }
        else {
            GameScreen.setFrame(0, frames);
        }
    }

    static {
        // Both scratch arrays hold two ints: x and y.
        tmpDelta = new int[2];
        tmpVector = new int[2];
    }

    /**
     * Evaluates a trajectory at time n7 from the start (n, n2) and the base lift n3. The x and y
     * offsets come from rates n4 and n5, and the lift from rate n6 with the fixed -180000 term.
     * snapTile is false so that tile lift does not override the lift written last.
     */
    private void moveBy(int n, int n2, int n3, int n4, int n5, int n6, int n7) {
        final int computeFixedOffset = GameScreen.computeFixedOffset(n4, 0, n7);
        final int computeFixedOffset2 = GameScreen.computeFixedOffset(n5, 0, n7);
        final int computeFixedOffset3 = GameScreen.computeFixedOffset(n6, -180000, n7);
        this.applyX(n + computeFixedOffset, false);
        this.applyY(n2 + computeFixedOffset2, false);
        this.waitTime = n3 + computeFixedOffset3;
    }
}
