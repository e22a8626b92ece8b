import javax.microedition.lcdui.Graphics;

/**
 * Modal popup for menus, messages, progress and custom-rendered content.
 *
 * Modes:
 *   1 - scrollable list of selectable items
 *   2 - scrollable text with animated scroll arrows
 *   3 - progress bar
 *   4 - custom content from a Slot; a key press once scrolling has
 *       finished switches to mode 6
 *   5 - scrollable text, handled like mode 2
 *   6 - entered from mode 4
 */
public final class PopupMenu {

    public static BitmapFont font;
    public static Animator[] arrows = new Animator[2];
    private static Slot dataSource;
    private static Object[] items;
    static int[] itemIndices;
    public static int mode;
    public static int percent;
    private static int tick;
    private static char[] titleChars;
    private static char[] subtitleChars;
    private static int baseX;
    private static int baseY;
    private static int baseWidth;
    private static int baseHeight;
    private static int flags;
    public static boolean visible;
    private static int[] tmpPos = new int[2];
    public static int cursor;
    private static char[][] lines;
    private static int visibleLines;
    private static int maxScroll;
    private static int scrollTop;
    public static boolean ready = true;

    public static void setMode(int newMode) {
        mode = newMode;
        visible = false;
        baseX = 0;
        baseY = 0;
        baseWidth = GameLoop.screenWidth;
        baseHeight = GameLoop.screenHeight;
        flags = 0;
        dataSource = null;
        items = null;
        lines = null;
        percent = 0;
        setTitles(null, null);
    }

    public static void setList(String[] menuItems, int flagMask, String title, String subtitle) {
        setMode(1);
        int maxToCheck = Math.min(menuItems.length, 32);
        int matchCount = 0;

        int i = 0;
        while (i < maxToCheck) {
            int flag = FlagBits.bits[i];
            if ((flagMask & flag) == flag) {
                matchCount++;
            }
            i++;
        }

        Object[] filteredMenuItems = new Object[matchCount];
        int[] menuFlags = new int[matchCount];

        int index = 0;
        i = 0;
        while (i < maxToCheck) {
            int flag = FlagBits.bits[i];
            if ((flagMask & flag) == flag) {
                filteredMenuItems[index] = menuItems[i];
                menuFlags[index++] = i;
            }
            i++;
        }

        items = filteredMenuItems;
        itemIndices = menuFlags;
        cursor = 0;
        setTitles(title, subtitle);
        layout();
    }

    private static void setTitles(String inTitle, String inSubtitle) {
        titleChars = null;
        subtitleChars = null;
        if (inTitle != null) {
            titleChars = inTitle.toCharArray();
        }
        if (inSubtitle != null) {
            subtitleChars = inSubtitle.toCharArray();
        }
    }

    public static void showLabel(String text, String title) {
        setMode(2);
        items = new String[]{text};
        setTitles(title, null);
        layout();
    }

    public static void showText(String text) {
        setMode(3);
        setTitles(text, null);
        layout();
    }

    public static void showCustom(Slot source) {
        setMode(4);
        dataSource = source;
        layout();
        Scroller.setRange(0, 2000);
    }

    private static void layout() {
        String textToLayout = null;
        switch (mode) {
            case 1:
                StringBuffer menuText = new StringBuffer(500);
                int i = 0;
                while (i < items.length) {
                    menuText.append('\u000b').append(items[i]).append('\n');
                    i++;
                }
                textToLayout = menuText.toString();
                break;
            case 2:
                textToLayout = (String) items[0];
                break;
            case 3:
                layoutArea(baseWidth, baseHeight);
                break;
            case 4:
                layoutArea(dataSource.getWidth(), dataSource.getHeight());
        }
        if (textToLayout != null) {
            layoutText(textToLayout);
        }
        visible = true;
    }

    private static void layoutText(String text) {
        if (text != null) {
            lines = font.wrapText(text, itemWidth());
            visibleLines = Math.min(lines[1].length, textAreaHeight() / font.getLineHeight());
            maxScroll = lines[1].length - visibleLines + 1;
            scrollTop = 0;
            // Lists and labels both draw the scroll arrows once they scroll.
            if (arrows[0] == null) {
                GameData.activate(96, 0);
                arrows[0] = new Animator(96, 0);
                arrows[0].startWithLoop(0, true);
                arrows[1] = new Animator(96, 0);
                arrows[1].startWithLoop(1, true);
            }

            if ((flags & 64) != 0) {
                int maxLineWidth = 0;
                int i = 0;
                while (i < lines[3].length) {
                    maxLineWidth = Math.max(lines[3][i], maxLineWidth);
                    i++;
                }
                layoutArea(maxLineWidth + 6 + 4, visibleLines * font.getLineHeight() + 6);
            } else {
                layoutArea(baseWidth + 6 + 4, visibleLines * font.getLineHeight() + 6);
            }
        }
    }

    public static void selectItem(int index) {
        if (mode != 1) {
            return;
        } else {
            cursor = (index + items.length) % items.length;
            if (cursor < scrollTop) {
                scrollTop = cursor;
                return;
            } else {
                if (cursor >= scrollTop + visibleLines) {
                    scrollTop = cursor - visibleLines + 1;
                }
            }
        }
    }

    public static void update(int interval) {
        if (!visible) {
            return;
        }

        int pressed = InputHandler.pressedKeys;
        boolean upKey = InputHandler.held(256);
        boolean downKey = InputHandler.held(128);
        tick += interval;
        switch (mode) {
            case 1:
                if (upKey) {
                    selectItem(cursor - 1);
                } else if (downKey) {
                    selectItem(cursor + 1);
                }
                break;
            case 2:
            case 5:
                if (upKey) {
                    scrollTop = Math.max(0, scrollTop - 1);
                } else if (downKey) {
                    scrollTop = Math.min(scrollTop + 1, maxScroll - 1);
                }
                if (arrows[0] != null) {
                    arrows[0].advance(interval);
                    arrows[1].advance(interval);
                }
                break;
            case 4:
                if (!Scroller.isBusy() && pressed != 0) {
                    mode = 6;
                } else {
                    Scroller.scroll(0, interval);
                }
                break;
            case 6:
        }
    }

    public static void paint(Graphics g) {
        if (!visible) {
            return;
        }
        if (!ready) {
            ArrayUtil.pause(85L);
        } else {
            int x = baseX;
            int y = baseY;
            int w = baseWidth;
            int h = baseHeight;
            int titleY = y;
            int subY = y;
            int lineH = font.getLineHeight() + 2;
            int maxW = w;
            int titleH = 0;

            if (subtitleChars != null) {
                subY = y - lineH;
                maxW = Math.max(w, font.getCharsWidth(subtitleChars));
                titleH += lineH;
            }

            if (titleChars != null) {
                titleY = subY - lineH;
                maxW = Math.max(maxW, font.getCharsWidth(titleChars));
                titleH += lineH;
            }

            int extraW = maxW - w;
            int bgX = Math.max(0, x - extraW / 2 - 3);
            int bgY = Math.max(0, titleY - 3);
            int bgW = Math.min(GameLoop.screenWidth, w + extraW + 6);
            int bgH = Math.min(GameLoop.screenHeight, h + titleH + 6);

            if (mode != 3) {
                if (mode == 6 && Theme.backdrop == null || Theme.frame == null) {
                    g.setClip(bgX, bgY, bgW, bgH);
                    GraphicsState.apply(g, 0);
                } else if (mode != 6) {
                    Theme.drawBox(g, bgX, bgY, bgW, bgH, null, 0x77000000);
                    g.setClip(bgX, bgY, bgW, bgH);
                }
            }

            int currentY;
            int lineX;
            if (titleChars != null) {
                font.drawChars(g, titleChars, GameLoop.centerX, titleY);
            }
            if (subtitleChars != null) {
                font.drawChars(g, subtitleChars, GameLoop.centerX, subY);
            }

            switch (mode) {
                case 1:
                    if (Theme.frame != null && (Theme.accent != 32 || Theme.accentIndex != 7) && Theme.accent != 4) {
                        g.setColor(0x5C5244);
                    } else {
                        g.setColor(0x164193);
                    }
                    int hlX = x;
                    if (maxScroll <= 1) {
                        hlX += 2;
                    }
                    g.fillRect(hlX + 3, y + 3 + (cursor - scrollTop) * font.getLineHeight(), itemWidth(), font.getLineHeight());
                    break;
                case 2:
                case 5:
                    break;
                case 3:
                    g.setColor(0);
                    g.fillRect(x, y, w - 1, h - 1);
                    g.setColor(0xF2B700);
                    g.drawRect(x, y, w - 1, h - 1);
                    g.fillRect(x + 2, y + 2, w * percent / 100 - 4, h - 4);
                    ready = true;
                    return;
                case 4:
                    dataSource.paint(g, x, y);
                    if (!Scroller.isBusy()) {
                        currentY = (GameLoop.screenHeight << 1) / 3;
                        int labelH = Theme.labelFont.getLineHeight() * (GameLoop.keys[2] ? 4 : 3);
                        Theme.drawBox(g, 0, currentY - 10, GameLoop.screenWidth, labelH, null, 0x77000000);
                        if (GameLoop.keys[2]) {
                            Theme.labelFont.drawString(g, ResourceIO.text(570360459), GameLoop.centerX, currentY, Graphics.HCENTER | Graphics.TOP);
                            currentY += Theme.labelFont.getLineHeight() * 3 / 2;
                        }
                        Theme.labelFont.drawString(g, ResourceIO.text(570360487), GameLoop.centerX, currentY, Graphics.HCENTER | Graphics.TOP);
                        InputHandler.consume(32);
                    }
                default:
                    return;
            }

            if (lines != null) {
                if (Theme.frame == null || Theme.accent == 32 && Theme.accentIndex == 7 || Theme.accent == 4) {
                    g.setColor(0xF2B700);
                    g.drawRect(x, y, w - 1, h - 1);
                    g.setColor(0xFFFFFF);
                }

                if (maxScroll > 1) {
                    int scrollbarMargin = 4;
                    int scrollableHeight = textAreaHeight();
                    int scrollbarHeight = Math.max(10, scrollableHeight / maxScroll);
                    int scrollbarY = y + 3 + (scrollableHeight - scrollbarHeight) * 100 * scrollTop / (maxScroll - 1) / 100;
                    g.fillRect(x + w - 3 - scrollbarMargin + 1, scrollbarY, 3, scrollbarHeight);
                } else {
                    x += 2;
                }

                int lineY = y + 3;
                int lineIdx = scrollTop;

                while (lineIdx < scrollTop + visibleLines) {
                    boolean showLine = true;
                    int anchor = Graphics.LEFT | Graphics.TOP;
                    int charIdx = 0;
                    lineX = x + 3;

                    // Leading control characters: 3 = blink, 11 = center, 12 = right-align
                    while (true) {
                        boolean done = false;
                        switch (lines[0][lines[1][lineIdx] + charIdx]) {
                            case 3:
                                showLine = tick % 500 < 250;
                                break;
                            case 11:
                                lineX = x + w / 2 - 2 * (w % 2);
                                anchor = Graphics.HCENTER | Graphics.TOP;
                                break;
                            case 12:
                                lineX += itemWidth();
                                anchor = Graphics.RIGHT | Graphics.TOP;
                                break;
                            default:
                                done = true;
                        }
                        if (done) {
                            if (showLine) {
                                font.drawClipped(g, lines[0], lines[1][lineIdx] + charIdx, lines[2][lineIdx] - charIdx, lineX, lineY, x, y, w, h, anchor);
                            }
                            lineY += font.getLineHeight();
                            ++lineIdx;
                            break;
                        }
                        ++charIdx;
                    }
                }

                if (maxScroll > 1) {
                    if (scrollTop > 0) {
                        arrows[0].paint(g, x + w - 4 - 10, y + 5);
                    }
                    if (scrollTop < maxScroll - 1) {
                        arrows[1].paint(g, x + w - 4 - 10, y + h - 5);
                    }
                }
            }
        }
    }

    private static int itemWidth() {
        return baseWidth - 6 - 4;
    }

    private static int textAreaHeight() {
        int h = baseHeight - 6;
        int lineH = font.getLineHeight() + 2;
        if (subtitleChars != null) {
            h -= lineH;
        }
        if (titleChars != null) {
            h -= lineH;
        }
        return h;
    }

    public static void setBounds(int x, int y, int w, int h, int flag) {
        baseX = x;
        baseY = y;
        baseWidth = w;
        baseHeight = h;
        flags = flag;
        alignAxis(baseX, baseWidth, GameLoop.screenWidth, (flags & 16) != 0, (flags & 2) != 0, (flags & 256) != 0, (flags & 64) != 0);
        baseX = tmpPos[0];
        baseWidth = tmpPos[1];
        alignAxis(baseY, baseHeight, GameLoop.screenHeight, (flags & 32) != 0, (flags & 8) != 0, (flags & 512) != 0, (flags & 128) != 0);
        baseY = tmpPos[0];
        baseHeight = tmpPos[1];
        layout();
    }

    private static void layoutArea(int w, int h) {
        alignOffset(baseX, baseWidth, w, (flags & 16) != 0, (flags & 2) != 0, (flags & 64) != 0);
        baseX = tmpPos[0];
        baseWidth = tmpPos[1];
        alignOffset(baseY, baseHeight, h, (flags & 32) != 0, (flags & 8) != 0, (flags & 128) != 0);
        baseY = tmpPos[0];
        baseHeight = tmpPos[1];
        flags = 0;
    }

    private static void alignAxis(int pos, int size, int screenSize, boolean centered, boolean right, boolean fill, boolean autoSize) {
        if (fill || autoSize) {
            if (centered) {
                size = screenSize;
            } else if (right) {
                size = pos;
            } else {
                size = screenSize - pos;
            }
        }
        if (centered) {
            pos -= size / 2;
        } else if (right) {
            pos -= size;
        }
        tmpPos[0] = pos;
        tmpPos[1] = size;
    }

    private static void alignOffset(int pos, int size, int contentSize, boolean centered, boolean right, boolean autoPad) {
        if (autoPad) {
            if (centered) {
                pos += (size - contentSize) / 2;
            } else if (right) {
                pos = size - contentSize;
            }
            size = contentSize;
        }
        tmpPos[0] = pos;
        tmpPos[1] = size;
    }
}
