import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

/**
 * Key state as bits: 256 up, 128 down, 32 select. pressedKeys holds the keys pressed since the
 * last frame.
 */
public final class InputHandler {

    public static int pressedKeys;
    private static int down;

    public static void keyEvent(int code, boolean pressed) {
        int bit = bitOf(code);
        if (pressed) {
            down |= bit;
            pressedKeys |= bit;
        } else {
            down &= ~bit;
        }
    }

    /**
     * Keys 2, 8 and 5, and the keys of the UP, DOWN and FIRE game actions.
     */
    private static int bitOf(int code) {
        int action = 0;
        if (GameLoop.canvas != null) {
            action = GameLoop.canvas.getGameAction(code);
        }
        if (code == Canvas.KEY_NUM2 || action == Canvas.UP) {
            return 256;
        } else if (code == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
            return 128;
        } else if (code == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
            return 32;
        }
        return 0;
    }

    public static void commandEvent(Command command) {
        if (command.getCommandType() == Command.EXIT) {
            GameLoop.exit();
        }
    }

    /**
     * True while a key of the mask is down, or was pressed since the last frame.
     */
    public static boolean held(int mask) {
        return ((down | pressedKeys) & mask) != 0;
    }

    public static void consume(int mask) {
        down &= ~mask;
        pressedKeys &= ~mask;
    }
}
