/*
 * Plays a timed frame sequence of one object type from GameData and draws or measures its current
 * frame. startSequence loads the frame durations and rewinds. advance moves a time position
 * forward or backward through them, stepping frameIndex each time position crosses bound, the far
 * edge of the current frame; prevBound is the near edge. paint and computeBounds both run
 * drawFrame over the parts of the current frame: paint draws them through the static
 * currentGraphics, and computeBounds grows the static bounds array, which every Animator shares.
 * advance, seek and restart need a started sequence, because they read frameLengths.
 */
import javax.microedition.lcdui.Graphics;

public final class Animator {

    /**
     * Index of the object type in the GameData tables; startSequence and drawFrame read that
     * type's tables, so it must be activated there first.
     */
    int typeIndex;
    int sequenceIndex;

    /**
     * Added to every part position in drawFrame; paint shifts it by its x and y only for the
     * length of the call.
     */
    int offsetX;
    int offsetY;

    /**
     * Transform bits for drawing: 1 flips vertically, 2 flips horizontally and 4 swaps axes;
     * startSequence keeps the current value.
     */
    private int flags;

    /**
     * Either 1, with time running forward from frame 0, or -1, with time running backward from the
     * last frame, once any sequence has started.
     */
    private int direction;
    /**
     * Time at which the current frame ends in the current direction; prevBound is where it began.
     * Going forward through durations {100, 200}, frame 1 has prevBound 100 and bound 300; going
     * backward the two values are swapped.
     */
    private int bound;
    private int prevBound;
    /**
     * Elapsed time within the sequence, from 0 to totalLength, in the same units as frameLengths.
     */
    private int position;

    private boolean looping;

    private int frameIndex;
    private int frameCount;
    private int totalLength;
    /**
     * Durations of the current sequence's frames, taken from GameData.seqDurations; null until a
     * sequence is started, which isReady checks.
     */
    private int[] frameLengths;

    /**
     * Set only while paint runs, so drawFrame in mode 0 has a target.
     */
    private static Graphics currentGraphics;

    public static int[] bounds = new int[6]; // minX, minY, maxX, maxY, width, height

    /**
     * One reusable entry of frame number, dx and dy, shared by all Animators and filled in by
     * drawFrame for each part.
     */
    private static short[][] scratch = { { 0, 0, 0 } };

    public Animator() {
        this(0, 0);
    }

    /**
     * The sequence is chosen later by start or startWithLoop; until then frameLengths is null and
     * isReady returns false.
     */
    public Animator(int typeIndex, int sequenceIndex) {
        this.typeIndex = typeIndex;
    }

    public final boolean isReady() {
        return GameData.isLoaded() && GameData.isActive(typeIndex, 0) && frameLengths != null;
    }

    /**
     * Restarts at frame 0 going forward, keeping the current looping setting and flags.
     */
    public final void start(int sequenceIndex) {
        startSequence(sequenceIndex, looping, flags);
    }

    /**
     * Like start, but takes the looping mode from the argument.
     */
    public final void startWithLoop(int sequenceIndex, boolean looping) {
        startSequence(sequenceIndex, looping, flags);
    }

    /**
     * Sums the durations into totalLength and rewinds going forward; the sequence needs at least
     * one frame, since setStart reads frameLengths[0].
     */
    private void startSequence(int seq, boolean loop, int flags) {
        sequenceIndex = seq;
        frameLengths = GameData.seqDurations[typeIndex][sequenceIndex];
        frameCount = frameLengths.length;
        totalLength = 0;
        for (int i = 0; i < frameCount; i++) {
            totalLength += frameLengths[i];
        }
        looping = loop;
        resetTo(1);
        this.flags = flags;
    }

    /**
     * Returns true only on the call where a non-looping sequence reaches its end; a finished
     * sequence or a zero step returns false with no change. With durations {100, 200} going
     * forward from 0, advance(250) enters frame 1 (bound 300). advance(100) then reaches 350, past
     * the last frame: a looping sequence wraps to 50 in frame 0, while a one-shot sequence stops
     * at 300 and returns true.
     */
    public final boolean advance(int deltaTime) {
        if (isFinished() || deltaTime == 0) {
            return false;
        }
        position += direction * deltaTime;
        // For sequences 1 and 2 of type 15, one step may cross several frames and wrap: from 0
        // with {100, 200} and looping, advance(500) ends at position 200 in frame 1.
        if ((sequenceIndex == 1 || sequenceIndex == 2) &&
                typeIndex == 15) {
            while ((direction > 0 && position >= bound) ||
                    (direction < 0 && position <= bound)) {
                if (frameIndex == (direction > 0 ? frameCount - 1 : 0)) {
                    if (looping) {
                        // Wraps by one full length, so the overshoot carries into the restarted
                        // sequence.
                        position -= direction * totalLength;
                        setStart(direction);
                    } else {
                        // Parks exactly on the end edge so isFinished sees position == bound.
                        position = direction > 0 ? totalLength : 0;
                        return true;
                    }
                } else {
                    frameIndex += direction;
                    prevBound = bound;
                    bound += direction * frameLengths[frameIndex];
                }
            }
        } else {
            // All other sequences step at most one frame per call.
            if ((direction > 0 && position >= bound) ||
                    (direction < 0 && position <= bound)) {
                // at the last frame in the current direction
                if (frameIndex == (direction > 0 ? frameCount - 1 : 0)) {
                    if (looping) {
                        position -= direction * totalLength;
                        setStart(direction);
                    } else {
                        position = direction > 0 ? totalLength : 0;
                        return true;
                    }
                } else {
                    frameIndex += direction;
                    prevBound = bound;
                    bound += direction * frameLengths[frameIndex];
                    // Clamps so a large step stops inside the new frame rather than skipping past
                    // it, in either direction.
                    if (direction > 0 ? position > bound : position < bound) {
                        // From 0 with {100, 200}, advance(500) lands in frame 1 at 299, one unit
                        // short of its bound.
                        position = bound - direction;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Adds x and y to the offsets and publishes g through the static currentGraphics only for this
     * call, then undoes both, so the Animator's own offsets are unchanged afterwards.
     */
    public final void paint(Graphics g, int x, int y) {
        offsetX += x;
        offsetY += y;
        currentGraphics = g;
        drawFrame(0);
        currentGraphics = null;
        offsetX -= x;
        offsetY -= y;
    }

    /**
     * Measures the current frame's parts, offsets included, into the shared bounds array; the
     * result holds only until the next computeBounds call on any Animator.
     */
    public final void computeBounds() {
        // Starts from extreme values so the first part sets every edge.
        bounds[0] = Integer.MAX_VALUE; // minX
        bounds[1] = Integer.MAX_VALUE; // minY
        bounds[2] = Integer.MIN_VALUE; // maxX
        bounds[3] = Integer.MIN_VALUE; // maxY
        drawFrame(2);
        bounds[4] = bounds[2] - bounds[0]; // width
        bounds[5] = bounds[3] - bounds[1]; // height
    }

    public final void restart() {
        // Rewinds to the start of the sequence in the current direction: position 0 going forward,
        // totalLength going backward.
        resetTo(direction);
    }

    public final void reverseDirection() {
        // resetTo moves to the far end with the opposite direction, then flip swaps that frame's
        // edges and negates direction again.
        resetTo(-1 * direction);
        flip();
    }

    /**
     * Reverses in place, keeping frameIndex and position; swapping the edges makes bound the one
     * now ahead. In frame 1 of {100, 200} going forward (edges 100 and 300), flip leaves bound at
     * 100 and direction at -1.
     */
    public final void flip() {
        int tmp = prevBound;
        prevBound = bound;
        bound = tmp;
        direction = -direction;
    }

    /**
     * Advances by the duration of each frame before the target in turn, since a step moves at
     * most one frame.
     */
    public final void seek(int seekFrameIndex) {
        // Going forward with durations {100, 200, 50}, seek(2) advances by 100 and then by 200,
        // leaving frame 2 at position 300, the start of that frame; going backward, startSteps is
        // the last frame and the steps use its duration first.
        resetTo(direction);
        int startSteps = direction > 0 ? 0 : frameCount - 1;
        for (int i = 0; i < direction * (seekFrameIndex - startSteps); i++) {
            advance(frameLengths[direction * (i - startSteps)]);
        }
    }

    /**
     * True only for a non-looping sequence sitting on the end edge of its last frame in the
     * current direction, which is where advance parks it.
     */
    public final boolean isFinished() {
        return !looping &&
                frameIndex == (direction > 0 ? frameCount - 1 : 0) &&
                position == bound;
    }

    public final boolean isForward() {
        return direction == 1;
    }

    public final int getFrameIndex() {
        return frameIndex;
    }

    public final int getFrameCount() {
        return frameCount;
    }

    public final int getPosition() {
        return position;
    }

    public final int getTotalLength() {
        return totalLength;
    }

    // mode 0 draws the frame, mode 2 grows bounds by it
    private void drawFrame(int mode) {
        // Frame group shown by the current step of the sequence; its parts are handled from last
        // to first.
        short seqFrame = GameData.seqFrameIndices[typeIndex][sequenceIndex][frameIndex];
        // Runs once, with s = 0, the only entry of scratch.
        for (int s = 0; s >= 0; s--) {
            for (int p = GameData.groupSizes[typeIndex][seqFrame] - 1; p >= 0; p--) {
                short frame = GameData.frameIndices[typeIndex][seqFrame][p];
                scratch[s][0] = frame;
                scratch[s][1] = 0; // dx
                scratch[s][2] = 0; // dy
                for (int i = 0; i < scratch.length; i++) {
                    short slotId = scratch[i][0];
                    int framePos = GameData.framePositions[typeIndex][seqFrame][p];
                    // The high 16 bits of the packed position, shifted with sign, give x; the low
                    // 16 bits cast to short give y.
                    int dx = (0
                            + (framePos >> 16) // frameX
                            + scratch[i][1] // dx
                    );
                    int dy = (0
                            + (short) framePos // frameY
                            + scratch[i][2] // dy
                    );

                    // Width sits in the high 16 bits and height in the low 16 bits; a missing slot
                    // gives 0 for both.
                    int frameSize = GameData.getFrameSize(slotId);
                    int frameWidth = frameSize >>> 16;
                    int frameHeight = frameSize & 0xFFFF;
                    if ((flags & 2) != 0) { // flip horizontally
                        // Mirrors the part about the origin: a part at dx 10 with width 20
                        // (spanning 10 to 30) moves to -30 (spanning -30 to -10).
                        dx = -(dx + frameWidth);
                    }
                    if ((flags & 1) != 0) { // flip vertically
                        dy = -(dy + frameHeight);
                    }
                    if ((flags & 4) != 0) { // swap axes
                        int tmpdx = dx;
                        dx = dy;
                        dy = tmpdx;
                        int tmpFrameWidth = frameWidth;
                        frameWidth = frameHeight;
                        frameHeight = tmpFrameWidth;
                    }

                    dx += offsetX;
                    dy += offsetY;
                    if (mode == 0) {
                        // getSlot is called without allocating, so the slot must already exist for
                        // the draw.
                        Slot slot = GameData.getSlot(slotId, false);
                        Graphics g = currentGraphics;
                        int flags = this.flags;
                        byte slotFlags = GameData.getSlotFlags(slotId);
                        // combine the animator's transform with the slot's own
                        flags = (flags & 4) | ((flags << (slotFlags >> 2)) & 2) | ((flags >> (slotFlags >> 2)) & 1);
                        flags ^= slotFlags;
                        slot.draw(g, dx, dy, flags);
                    } else if (mode != 1) {
                        bounds[0] = dx < bounds[0] ? dx : bounds[0]; // minX
                        bounds[2] = (dx + frameWidth < bounds[2] ? bounds[2] : dx + frameWidth); // maxX
                        bounds[1] = dy < bounds[1] ? dy : bounds[1]; // minY
                        bounds[3] = dy + frameHeight < bounds[3] ? bounds[3] : dy + frameHeight; // maxY
                    }
                }
            }
        }
    }

    /**
     * setStart uses the argument, so direction can be assigned last; position starts on the near
     * edge of the first frame in that direction.
     */
    private void resetTo(int dir) {
        setStart(dir);
        position = prevBound;
        direction = dir;
    }

    /**
     * Going backward, the first frame is the last one, spanning from totalLength minus its length
     * up to totalLength.
     */
    private void setStart(int dir) {
        if (dir == 1) {
            frameIndex = 0;
            prevBound = 0;
            bound = frameLengths[0];
        } else {
            frameIndex = frameCount - 1;
            prevBound = totalLength;
            bound = totalLength - frameLengths[frameCount - 1];
        }
    }
}
