/*
 * Runs a menu-driven game shell on MIDP. start reads a state table, application properties, saved
 * records and localized texts, then starts a thread that every 50 ms takes at most one buffered
 * key, applies any requested state change and redraws a back buffer when it is marked dirty. Each
 * state is a byte row: title text id, left and right footer text ids, a back target, then (target
 * state, text id) option pairs; the row's length and a few fixed state ids decide how the state is
 * laid out, drawn and driven by keys. goToState only records nextState, and updateState applies it
 * on the next tick through enterState. Settings, local high scores and the board's saved game live
 * in three record stores, one per slot, read and written with matching field orders.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * All state is static. The single instance exists only to be the Runnable for the loop thread and
 * the CommandListener, whose commandAction does nothing.
 */
public class Game implements Runnable, CommandListener {
    static MIDlet midlet;
    static GameScreen canvas;
    /**
     * While true, the loop still ticks vibration and advances gameTime but skips keys, state
     * changes and drawing.
     */
    static boolean paused;
    /**
     * Milliseconds summed from tickDelta each loop pass, pauses included; state timers compare it
     * with lastStateTime.
     */
    static long gameTime;

    static Game instance;
    /**
     * Loop condition of run; cleared by stopGame and by a request for state 61, after which run
     * saves and destroys the MIDlet.
     */
    static boolean running;

    /**
     * Both stay 0 until updateSize first reads the canvas, and renderFrame creates no back buffer
     * before width is positive.
     */
    static int width = 0;
    static int height = 0;

    /**
     * Read as (color, style) pairs by setTextColors at an even index and the next one; drawMenu
     * uses pairs 0, 2, 4 and 6, and drawText turns the style into an outline or a shadow.
     */
    static final int[] palette = { 0xFF0000, 0xFFFF00, 0xFFFFFE, 0x000000, 0xFF0000, 0xFFFFFE, 0xFFF79A, 0x004503 };
    /**
     * Panel gradient as base RGB and amplitude RGB; drawPanel adds amplitude times a 0..1 factor
     * to the base.
     */
    static final int[][] gradientColors = { { 2, 71, 49 }, { 0, 42, 29 } };
    /**
     * Light, middle and dark bevel colors; drawBorder paints left and top edges with index i and
     * right and bottom edges with 2 - i.
     */
    static final int[] borderColors = { 0x92D944, 0x447F1D, 0x004502 };
    /**
     * Indexed by figureId - 3: x position and upward lift of the figure drawn beside the knob
     * image.
     */
    static final int[][] figureOffsets = { { 0, 0 }, { 18, 3 }, { 17, 5 }, { 19, 8 }, { 21, 7 }, { 25, 4 } };
    /**
     * Pairs of (first option text id, figure image id) searched by getStateFigure.
     */
    static int[][] stateFigures = { { 30, 7 }, { 32, 4 }, { 33, 4 }, { 34, 7 }, { 35, 8 }, { 36, 5 }, { 37, 7 }, { 38, 5 }, { 39, 5 }, { 40, 4 }, { 41, 7 }, { 42, 7 }, { 43, 5 }, { 44, 7 }, { 45, 5 }, { 46, 7 }, { 47, 8 }, { 69, 4 } };

    /**
     * Off-screen frame. renderFrame draws into it and drawBackBuffer copies it, both while holding
     * its lock, so a copy never shows a half-drawn frame.
     */
    static Image backBuffer;
    static Image promoImage;
    static Graphics backGraphics;
    /**
     * Set by markDirty; renderFrame redraws the back buffer only when it is set, then clears it.
     */
    static boolean dirty;

    /**
     * Index of the first line shown; kept within lines by clampScroll and the UP/DOWN handling in
     * handleKey.
     */
    static int scrollOffset;
    static int visibleRows;
    /**
     * Lower edge of the content area: the screen height, minus the footer height and 4 when the
     * state has a footer label.
     */
    static int bottomY;
    static int contentWidth;
    static int contentHeight;
    /**
     * Text lines of the current state, one per option or the wrapped lines of a single text block.
     */
    static String[] lines;

    /**
     * -1 matches no id, so the first drawBackground call always loads an image.
     */
    static int currentBgId = -1;
    static Image backgroundImage;

    static Font titleFont;
    static Font textFont;
    static Font footerFont;

    /**
     * 18 slots, one per image resource "/i" plus id; filled lazily by getImage and emptied by
     * releaseImage.
     */
    static Image[] imageCache;
    static int textColor;
    static int textStyle;
    /**
     * goToState sends state 5 to 6 while this is false, and applyLocaleOverrides edits menu 6 when
     * it is true. A stored value read by loadRecord can only clear it.
     */
    static boolean fullVersion = false;
    static boolean cheatEnabled;
    static String locale;
    /**
     * state is what is drawn and handled; goToState writes nextState, and updateState makes it
     * current on the next tick.
     */
    static int state;
    static int nextState;
    /**
     * Row i describes state i: [0] title text id, [1] left footer text id, [2] right footer text
     * id, [3] back target, then (target state, text id) pairs from index 4. A negative text id
     * means none.
     */
    static byte[][] stateTable;
    /**
     * Selected option per state. Rows 13 and 14 also act as setting values cycled from other
     * menus, and selections[14] is persisted in slot 1.
     */
    static byte[] selections;
    /**
     * Each row's back target as loaded; a non-zero entry stops goToState from overwriting that
     * state's back target.
     */
    static byte[] fixedBackStates;
    static long lastStateTime;
    static int figureId;
    /**
     * Set when going back so enterState keeps the target's selection; enterState clears it once
     * the change is done.
     */
    static boolean suppressReset;
    static final String[] emptyLines = { "" };
    static final String[] locales = { "en", "ru", "fr", "de", "it", "es", "nl", "pl", "ro", "sk" };
    static int defaultLocaleIndex = -1;
    /**
     * One buffered key code; 0xFFFFFF means none, and setPendingKey ignores new keys until
     * handleKeys consumes this one.
     */
    static int pendingKey = 0xFFFFFF;
    static String savedName;
    static boolean hasSave;
    /**
     * Rows of {rank label, name, score}: ten local rows from slot 2, or the server rows from
     * onNetResult.
     */
    static String[][] highScores;
    /**
     * Filler row that onNetResult inserts before the player's row when the ranks are not
     * consecutive.
     */
    static final String[] emptyRow = { " ", "*****", " " };
    /**
     * Localized strings indexed by the text ids in stateTable; several entries (0, 18, 83, 92) are
     * overwritten at run time.
     */
    static String[] texts;
    static long lastFrameTime;
    static Random random = new Random(System.currentTimeMillis());

    /**
     * instance is null before start and again after stopGame.
     */
    static boolean isStopped() {
        return instance == null;
    }

    /**
     * Order matters: the table must exist before loadSettings edits its rows and before
     * loadRecord(1) writes selections[14]; the saved locale is read before selectLocale loads
     * texts, and texts must exist before applyLocaleOverrides writes the saved name.
     */
    static void start(MIDlet app) {
        try {
            // A MIDI player is created, prefetched and released at once; any failure, including no
            // player, is ignored.
            Player player = Manager.createPlayer("device://midi");
            if (player != null) {
                player.prefetch();
                player.deallocate();
                player.close();
            }
        } catch (Exception e) {
        }
        instance = new Game();
        midlet = app;
        loadStateTable();
        loadSettings();
        loadRecord(1);
        selectLocale();
        applyLocaleOverrides();
        loadFonts();
        canvas = new GameScreen();
        canvas.setFullScreenMode(true);
        running = true;
        // With state 0 and nextState 1, the first updateState enters state 1.
        state = 0;
        nextState = 1;
        new Thread(instance).start();
    }

    /**
     * createFont gets only a size, so face and style decode to 0; for example SIZE_LARGE (16)
     * unpacks to face 0, style 0, size 16. clearScores also runs here, so highScores exists before
     * any drawing.
     */
    private static void loadFonts() {
        titleFont = createFont(Font.SIZE_LARGE);
        textFont = createFont(Font.SIZE_MEDIUM);
        footerFont = createFont(Font.SIZE_MEDIUM);
        clearScores();
    }

    static void showCanvas() {
        Display.getDisplay(midlet).setCurrent(canvas);
    }

    /**
     * Settings and scores are always written; the board is saved only when leaving from the board
     * state 8. Exceptions are swallowed so shutdown continues.
     */
    static void stopGame() {
        try {
            running = false;
            SoundPlayer.reset();
            saveRecord(1);
            saveRecord(2);
            if (state == 8) {
                saveRecord(3);
            }
            instance = null;
            state = 0;
        } catch (Exception e) {
        }
    }

    /**
     * Each pass sleeps about 50 ms; a Throwable from one frame is printed and the loop goes on.
     */
    public final void run() {
        sleep(50);

        while (running) {
            try {
                SoundPlayer.tickVibrate();
                // Time is added before the pause check, so gameTime also grows while paused.
                long delta = tickDelta();
                gameTime += delta;

                sleep(50);
                if (paused) {
                    continue;
                }

                handleKeys();
                updateState();
                renderFrame();
            } catch (Throwable error) {
                error.printStackTrace();
            }
        }
        // Reached once running is false: saves the records, then ends the MIDlet.
        stopGame();
        midlet.notifyDestroyed();
    }

    static void markDirty() {
        dirty = true;
    }

    /**
     * Reads the canvas size if still unknown, then copies the last finished frame and any live
     * overlay onto the given graphics.
     */
    static void paint(Graphics graphics) {
        updateSize();
        drawBackBuffer(graphics);
    }

    /**
     * The frame is rebuilt only when marked dirty, but a repaint is forced every pass, so
     * drawExtras redraws the board in state 8 each tick.
     */
    private static void renderFrame() {
        if (dirty) {
            dirty = false;
            // The buffer is created once, at the first size seen, and kept for later frames.
            if (backBuffer == null && width > 0) {
                backBuffer = Image.createImage(width, height);
                backGraphics = backBuffer.getGraphics();
            }
            synchronized (backBuffer) {
                drawScreen(backGraphics);
            }
        }

        canvas.repaint();
        canvas.serviceRepaints();
    }

    private static void drawBackBuffer(Graphics graphics) {
        try {
            if (backBuffer != null) {
                synchronized (backBuffer) {
                    graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
            }
            drawExtras(graphics);
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Only a non-positive dimension is read, so the first non-zero size stays fixed.
     */
    private static void updateSize() {
        if (width <= 0) {
            width = canvas.getWidth();
        }
        if (height <= 0) {
            height = canvas.getHeight();
        }
    }

    /**
     * States 2, 4, 8 and 31 have their own screens, and any other state above 4 is drawn as a
     * menu; states 0 to 4 without a case get only the footer. The footer is drawn last in every
     * state.
     */
    private static void drawScreen(Graphics graphics) {
        switch (state) {
        case 2:
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, width, height);
            graphics.drawImage(getImage(1), width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
            break;
        case 4:
            graphics.drawImage(getImage(0), width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
            drawFooter(graphics);
            // The caption is the first option's text of row 4, set just above the footer line.
            drawText(graphics, texts[stateTable[4][5]], width / 2, footerY() - 1, Graphics.BOTTOM | Graphics.HCENTER);
            break;
        case 8:
            GameBoard.paintBackground(graphics);
            break;
        case 31:
            graphics.drawImage(getImage(17), width / 2, 0, Graphics.TOP | Graphics.HCENTER);
            setTextColors(palette[0], palette[1]);
            graphics.setFont(textFont);
            drawText(graphics, texts[53], width / 2, 1, Graphics.TOP | Graphics.HCENTER);
            // The score line sits one text-font line below the title line.
            drawText(graphics, formatTextInt(29, GameBoard.score), width / 2, textFont.getHeight() + 1, Graphics.TOP | Graphics.HCENTER);
            break;
        default:
            if (state > 4) {
                drawBackground(graphics, 6);
                drawMenu(graphics);
            }
            break;
        }
        drawFooter(graphics);
    }

    /**
     * The image is reloaded only when the id changes; a failed load leaves the previous image in
     * place and is not retried for that id.
     */
    static void drawBackground(Graphics graphics, int bgId) {
        if (bgId != currentBgId) {
            currentBgId = bgId;
            try {
                backgroundImage = Image.createImage("/bkg" + bgId);
            } catch (Exception ex) {
            }
        }
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, 0, 0);
        }
    }

    /**
     * Draws title, panel, scroll arrows and the visible slice of lines from scrollOffset; in score
     * tables (type 3) each line is a three-column row of highScores.
     */
    static void drawMenu(Graphics graphics) {
        byte[] row = stateTable[state];
        int type = currentStateType();
        int top = 0;
        if (row[0] >= 0) {
            graphics.setFont(titleFont);
            setTextColors(palette[0], palette[1]);
            if (type == 3) {
                // Header columns line up with the rows: the name header starts after the width of
                // "20. ", and the score header is right-aligned to the content's right edge.
                int rankWidth = titleFont.stringWidth("20. ");
                drawText(graphics, texts[51], rankWidth, 1, Graphics.TOP | Graphics.LEFT);
                drawText(graphics, texts[52], (width + contentWidth) / 2, 1, Graphics.TOP | Graphics.RIGHT);
            } else {
                drawText(graphics, texts[row[0]], width / 2, 0, Graphics.TOP | Graphics.HCENTER);
            }
            top += titleFont.getHeight() + 1;
        }
        if (type == 2 || type == 3) {
            // Panels are drawn for text blocks and score tables, and the text then starts just
            // below the panel's top line.
            top = drawPanel(graphics, top);
        }
        drawScrollArrows(graphics, top);
        if (type != 3) {
            // Centers short content vertically: with contentHeight 100, three lines and a 20-pixel
            // font, top moves down by (100 - 60) / 2 = 20.
            top += (contentHeight - Math.min(visibleRows, lines.length) * textFont.getHeight()) / 2;
        }

        if (state == 55 && promoImage != null) {
            int lineHeight = textFont.getHeight();
            int rowCount = 1 + promoImage.getHeight() / lineHeight;
            // The image is clipped to the content rectangle so it cannot overdraw the title or the
            // footer.
            int[] clip = clipToRect(graphics, (width - contentWidth) / 2, top, contentWidth, contentHeight);
            // The image scrolls with the text. It is centred in the blank lines that
            // buildPromoText put in front of the body.
            int imageY = top + (rowCount * lineHeight - promoImage.getHeight()) / 2 - scrollOffset * lineHeight;
            graphics.drawImage(promoImage, width / 2, imageY, Graphics.TOP | Graphics.HCENTER);
            restoreClip(graphics, clip);
        }

        graphics.setFont(textFont);

        int index = scrollOffset;
        while (index < scrollOffset + visibleRows && index < lines.length) {
            // Text blocks use pair 6; in lists the selected line uses pair 4 and the others pair
            // 2. In score tables selections holds the player's row, so that row is highlighted.
            int colorIndex = type == 2 ? 6 : index != selections[state] ? 2 : 4;
            setTextColors(palette[colorIndex], palette[colorIndex + 1]);
            if (type == 3) {
                String[] cells = highScores[index];
                int columnX = (width - contentWidth) / 2;
                int rankWidth = textFont.stringWidth(cells[0]);
                int scoreWidth = textFont.stringWidth(cells[2]);

                drawText(graphics, cells[0], columnX, top, Graphics.TOP | Graphics.LEFT);
                // The name is cut to the width left after the rank and score cells.
                drawText(graphics, truncateText(cells[1], textFont, contentWidth - rankWidth - scoreWidth), columnX + 1 + rankWidth, top, Graphics.TOP | Graphics.LEFT);
                drawText(graphics, cells[2], (width + contentWidth) / 2, top, Graphics.TOP | Graphics.RIGHT);
            } else {
                drawText(graphics, lines[index], width / 2, top, Graphics.TOP | Graphics.HCENTER);
            }
            index++;
            top += textFont.getHeight();
        }
    }

    /**
     * Top of the footer text: footer font height plus 2 pixels above the bottom edge.
     */
    static int footerY() {
        return height - 2 - footerFont.getHeight();
    }

    /**
     * White text with style 0, so drawText outlines it in black; a label is drawn only when its
     * text id is not negative.
     */
    private static void drawFooter(Graphics graphics) {
        byte[] row = stateTable[state];
        setTextColors(0xFFFFFF, 0);
        graphics.setFont(footerFont);
        int footerY = footerY();
        if (row[1] >= 0) {
            drawText(graphics, texts[row[1]], 4, footerY, Graphics.TOP | Graphics.LEFT);
        }
        if (row[2] >= 0) {
            drawText(graphics, texts[row[2]], width - 4, footerY, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Draws a bevelled frame from top down to just above the footer, fills it with a
     * one-pixel-line gradient, then draws the knob and the current figure at the bottom. Returns
     * top plus one as the text start.
     */
    private static int drawPanel(Graphics graphics, int top) {
        Image knob = getImage(3);
        // Without a title the panel starts at 1 instead of the screen edge.
        if (top == 0) {
            top = 1;
        }
        int trackHeight = footerY() - top - 2;
        int trackWidth = width - 4;
        drawBorder(graphics, 2, top, trackWidth, trackHeight);
        trackHeight -= 6;
        trackWidth -= 6;
        trackWidth++;
        // The factor climbs to half at two thirds of the height, then falls. For trackHeight 60,
        // half is 40: step 0 gives (2, 71, 49), step 40 gives (2, 113, 78), step 60 uses factor 20
        // and gives (2, 92, 63).
        int half = 2 * trackHeight / 3;
        for (int step = 0; step <= trackHeight; step++) {
            int[] color = new int[3];
            for (int c = 0; c < 3; c++) {
                int factor = step < half ? step : 2 * half - step;
                color[c] = gradientColors[0][c] + gradientColors[1][c] * factor / half;
            }
            graphics.setColor(color[0], color[1], color[2]);
            graphics.fillRect(5, top + 3 + step, trackWidth, 1);
        }
        top++;
        int figureIndex = figureId - 3;
        // Indexed by figureId - 3, so figureId must lie between 3 and 8.
        int[] offset = figureOffsets[figureIndex];
        graphics.drawImage(knob, 0, bottomY - 1, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(getImage(figureId), offset[0], bottomY - 1 - offset[1], Graphics.BOTTOM | Graphics.LEFT);
        return top;
    }

    /**
     * Arrows appear only when lines are hidden above or below. Image 2 holds two frames side by
     * side: frame 1 is drawn above the anchor point when scrolled down, frame 0 below it when more
     * lines follow.
     */
    private static void drawScrollArrows(Graphics graphics, int top) {
        if (scrollOffset > 0 || scrollOffset + visibleRows < lines.length) {
            Image arrow = getImage(2);
            Image knob = getImage(3);
            // By default the arrows sit centred in the space right of the knob, at the knob's
            // middle height.
            int arrowY = bottomY - 1 - knob.getHeight() / 2;
            int arrowX = knob.getWidth() + (width - knob.getWidth()) / 2;
            int arrowGap = 1;
            // In option lists the arrows go to the right edge, centred on the content area and
            // spread apart by the gap.
            if (currentStateType() == 1) {
                arrowX = width - 1 - 2 - 3 - arrow.getWidth() / 2;
                arrowY = top + contentHeight / 2;
                arrowGap = contentHeight / 2 - arrow.getHeight();
            }
            if (scrollOffset > 0) {
                drawSprite(graphics, arrow, arrowX, arrowY - arrowGap, 1, 0, 2, 1, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (scrollOffset + visibleRows < lines.length) {
                drawSprite(graphics, arrow, arrowX, arrowY + arrowGap, 0, 0, 2, 1, 0);
            }
        }
    }

    /**
     * Draws three one-pixel rings from the outside in; the outer ring's edges are shortened by one
     * pixel at each end, which rounds the corners.
     */
    private static void drawBorder(Graphics graphics, int x, int y, int w, int h) {
        for (int i = 0; i < 3; i++) {
            int inset = i + (i == 0 ? 1 : 0);
            graphics.setColor(borderColors[i]);
            graphics.fillRect(x + i, y + inset, 1, h - 2 * inset);
            graphics.fillRect(x + inset, y + i, w - 2 * inset, 1);
            graphics.setColor(borderColors[2 - i]);
            graphics.fillRect(x + w - i, y + inset, 1, h - 2 * inset);
            graphics.fillRect(x + inset, y + h - i, w - 2 * inset, 1);
        }
    }

    /**
     * Painted on each paint over the copied buffer, so the board layer is not part of the back
     * buffer.
     */
    private static void drawExtras(Graphics graphics) {
        if (state == 8) {
            GameBoard.paint(graphics);
        }
    }

    static void setTextColors(int color, int style) {
        textColor = color;
        textStyle = style;
    }

    /**
     * Style 16 draws plain text. Otherwise the style's low 24 bits give the second color: an odd
     * style adds a shadow at (+1, +1), an even one an outline at the four neighbouring pixels. For
     * example palette[7] (0x004503) is odd and gives a shadow.
     */
    static void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        if (textStyle != 16) {
            graphics.setColor(textStyle & 0xFFFFFF);
            if ((textStyle & 1) != 0) {
                graphics.drawString(text, x + 1, y + 1, anchor);
            } else {
                graphics.drawString(text, x - 1, y, anchor);
                graphics.drawString(text, x + 1, y, anchor);
                graphics.drawString(text, x, y - 1, anchor);
                graphics.drawString(text, x, y + 1, anchor);
            }
        }
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Loads an image on first use and caches it; a failed load returns null and is tried again on
     * the next call.
     */
    static Image getImage(int id) {
        if (imageCache == null) {
            imageCache = new Image[18];
        }
        Image image = imageCache[id];
        if (image == null) {
            try {
                imageCache[id] = image = Image.createImage("/i" + id);
            } catch (Throwable error) {
            }
        }
        return image;
    }

    /**
     * Drops the cached image so its memory can be reclaimed; a later getImage loads it again.
     */
    private static void releaseImage(int id) {
        imageCache[id] = null;
        System.gc();
    }

    /**
     * clipRect intersects with the current clip; the old clip is returned for restoreClip.
     */
    private static int[] clipToRect(Graphics graphics, int x, int y, int w, int h) {
        int[] clip = saveClip(graphics);
        graphics.clipRect(x, y, w, h);
        return clip;
    }

    private static int[] saveClip(Graphics graphics) {
        int[] clip;
        (clip = new int[4])[0] = graphics.getClipX();
        clip[1] = graphics.getClipY();
        clip[2] = graphics.getClipWidth();
        clip[3] = graphics.getClipHeight();
        return clip;
    }

    private static void restoreClip(Graphics graphics, int[] clip) {
        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    /**
     * Draws one cell of a columns by rows grid. With a 20-pixel-wide image and 2 columns each cell
     * is 10 wide; frameX 1 shifts the image 10 pixels left, and the clip lets only its right half
     * show.
     */
    static void drawSprite(Graphics graphics, Image image, int x, int y, int frameX, int frameY, int columns, int rows,
            int anchor) {
        int frameWidth = image.getWidth() / columns;
        int frameHeight = image.getHeight() / rows;
        // The anchor is applied by hand, because the clip needs the top-left corner.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= frameWidth / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= frameWidth;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= frameHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= frameHeight;
        }

        int[] clip = clipToRect(graphics, x, y, frameWidth, frameHeight);
        graphics.drawImage(image, x - frameX * frameWidth, y - frameY * frameHeight, 0);
        restoreClip(graphics, clip);
    }

    static void drawImageSprite(Graphics graphics, int id, int x, int y, int frameX, int frameY, int columns,
            int rows, int anchor) {
        drawSprite(graphics, getImage(id), x, y, frameX, frameY, columns, rows, anchor);
    }

    // Packed as face << 16 | style << 8 | size
    private static Font createFont(int packed) {
        // Example: 0x000110 unpacks to face 0, style 1, size 16.
        return Font.getFont(packed >> 0x10, packed >> 8 & 0xFF, packed & 0xFF);
    }

    /**
     * Some targets are redirected or trigger actions first; 56 and 61 act and leave the state
     * unchanged. Otherwise only nextState is set, and updateState applies it on the next tick.
     */
    static void goToState(int target) {
        switch (target) {
        case 5:
            if (!fullVersion) {
                target = 6;
            }
            break;
        case 7:
            if (!hasSave) {
                // Without a save, the target becomes the second option's target state in row 7.
                target = stateTable[7][6];
            }
            break;
        case 33:
            // Both score requests then wait in state 43, the state onNetResult checks before
            // taking server rows; with no local scores, 0 is sent instead of the score.
            ScoreService.start(texts[18], 0);
            target = 43;
            break;
        case 34:
            ScoreService.start(texts[18], isNoScores() ? 0 : GameBoard.score);
            target = 43;
            break;
        case 50:
            // Applies the chosen language, saves it, and returns to the language menu's back
            // target. The item's text id, 94 plus the locale's index, names the language.
            locale = locales[stateTable[49][5 + selections[49] * 2] - 94];
            loadTexts(locale);
            saveRecord(1);
            target = stateTable[49][3];
            break;
        case 56:
            ScoreService.launchAction();
            return;
        case 61:
            running = false;
            return;
        }

        nextState = target;
        byte[] row = stateTable[state];
        // Records the caller as this state's back target, but only when the state has no fixed
        // back target from the table (its fixedBackStates entry is zero) and the move is not
        // itself a return to the current back target. State 60 takes the caller even on such a
        // return.
        if (fixedBackStates[nextState] == 0
                && (nextState == 60 || (row != null && nextState != row[3]))) {
            stateTable[nextState][3] = (byte) state;
        }
    }

    /**
     * Only the first call acts: in the board state it also moves to state 12. Sound is released on
     * every call.
     */
    static void pauseGame() {
        SoundPlayer.releasePlayer();
        if (!paused) {
            paused = true;
            if (state == 8) {
                goToState(12);
            }
        }
    }

    /**
     * Clearing the flag lets the next loop pass handle keys and redraw again.
     */
    static void resumeGame() {
        if (paused) {
            paused = false;
        }
    }

    /**
     * A pending state change is handled first and takes the whole tick, restarting the state's
     * timer. States 0, 1 and 3 advance to the next state after one tick, state 3 after loading
     * public data; state 2 waits 1500 ms.
     */
    static void updateState() {
        if (nextState != state) {
            enterState();
            markDirty();
            lastStateTime = gameTime;
            return;
        }
        switch (state) {
        case 0:
        case 1:
            break;
        case 2:
            if (gameTime - lastStateTime > 1500L) {
                goToState(state + 1);
            }
            return;
        case 3:
            ScoreService.loadPublicData();
            break;
        case 8:
            GameBoard.updateState();
            return;
        case 44:
            goToState(6);
            return;
        case 45:
            // The typed number gets a "+7" prefix and is shown through text 90; the send result
            // picks state 53 on true or 54 on false.
            TextInput.text = "+7" + TextInput.text;
            texts[0] = formatText(90, TextInput.text);
            goToState(ScoreService.sendSms(TextInput.text, midlet.getAppProperty("G4RT-Friend")) ? 53 : 54);
            return;
        default:
            return;
        }
        goToState(state + 1);
    }

    /**
     * Runs the side effects of entering nextState: board setup by the previous state, figure
     * choice, score-table handling and the game-over ranking. It then lays out the text for the
     * new state and only then switches state.
     */
    private static void enterState() {
        // States 36 and 38 keep their selection because the player's rank is stored there before
        // entry.
        if (!suppressReset && nextState != 36 && nextState != 38) {
            selections[nextState] = 0;
        }
        // Going from the pause state 12 back to menu 6 saves the board.
        if (nextState == 6 && state == 12) {
            saveRecord(3);
        }
        done: {
            if (nextState == 8) {
                // From 7 the saved game is loaded, from 12 play resumes unchanged, from 39 a hint
                // is requested; from 19 the save is cleared and a new game begun, then like every
                // other state it goes on to the next level.
                switch (state) {
                case 7:
                    loadRecord(3);
                    break;
                case 12:
                    break;
                case 19:
                    clearSave();
                    GameBoard.newGame();
                    // falls through
                default:
                    GameBoard.nextLevel();
                    break;
                case 39:
                    GameBoard.requestHint();
                    break;
                }
                SoundPlayer.releasePlayer();
                GameBoard.layout();
            } else {
                figureId = getStateFigure(nextState);
                switch (nextState) {
                case 5:
                case 6:
                    releaseImage(0);
                    releaseImage(1);
                    // Leaving the labelled block skips the game-over code; only cases 31 and 32
                    // reach it, 31 after doubling the score.
                    break done;
                case 15:
                case 52:
                    figureId = 5;
                    break done;
                case 31:
                    GameBoard.score *= 2;
                    break;
                case 32:
                    break;
                case 36:
                    if (state == 15 && !suppressReset) {
                        highScores[selections[nextState]][1] = TextInput.text;
                        saveRecord(2);
                        texts[18] = TextInput.text;
                        saveRecord(1);
                    }
                    // falls through
                case 35:
                case 37:
                    reloadScores();
                    break done;
                case 55:
                    ScoreService.countView();
                    texts[0] = ScoreService.title;
                    texts[92] = ScoreService.footer;
                    if (ScoreService.soundData.length > 0) {
                        SoundPlayer.play(8);
                    }
                    figureId = 7;
                    break done;
                default:
                    break done;
                }
                // Game over: try to place the score in the local table
                releaseImage(17);
                int rank;
                int nextTarget;
                int messageId;
                // Ranked by the stored name in texts[18]. A place in the table leads to score
                // table 36 with the new row selected; rank 0 gets message 48 and figure 5, any
                // other place message 49, and no place message 50, figure 8 and a return to menu
                // 6.
                if ((rank = insertScore(texts[18], GameBoard.score)) >= 0) {
                    nextTarget = 36;
                    if (rank == 0) {
                        messageId = 48;
                        figureId = 5;
                    } else {
                        messageId = 49;
                    }
                    selections[36] = (byte) rank;
                } else {
                    messageId = 50;
                    figureId = 8;
                    nextTarget = 6;
                }
                texts[0] = formatTextInt(messageId, GameBoard.score);
                // The chosen destination becomes this state's first option target, so FIRE leads
                // there.
                stateTable[nextState][4] = (byte) nextTarget;
                clearSave();
            }
        }

        layoutText();
        // Sound 7 plays when the title state 4 leads to 5 or 6, and when the board is paused into
        // state 12.
        if (nextState == 5 && state == 4 || nextState == 6 && state == 4 || nextState == 12 && state == 8) {
            SoundPlayer.play(7);
        }

        // clampScroll and startTextEntry read state, so it must be switched first.
        state = nextState;
        clampScroll();
        startTextEntry();
        suppressReset = false;
    }

    /**
     * Sizes the content area and fills lines for nextState; contentWidth leaves a 6-pixel margin
     * on each side.
     */
    private static void layoutText() {
        byte[] row = stateTable[nextState];
        contentWidth = width - 6 * 2;
        bottomY = height;
        if (row[1] >= 0 || row[2] >= 0) {
            bottomY -= footerFont.getHeight() + 4;
        }
        contentHeight = bottomY;
        lines = emptyLines;
        int rowCount;
        // A single pair means one wrapped text block, and the figure under it takes its height
        // plus 10 from the text area. More pairs mean one line per option.
        if ((rowCount = (row.length - 4) / 2) == 1) {
            String text = texts[row[5]];
            if (nextState == 55) {
                text = buildPromoText();
            }
            lines = wrapText(text, textFont, contentWidth);
            // For score tables lines is replaced by one empty slot per filled score row; drawMenu
            // reads the text from highScores.
            if (getStateType(nextState) == 3) {
                countScoreRows();
            }
            if (figureId == 0) {
                figureId = 6;
            }
            // The figure is drawn at the bottom, so text must end above it.
            contentHeight -= 10 + getImage(figureId).getHeight();
        } else {
            lines = new String[rowCount];
            for (int r = 0; r < rowCount; r++) {
                lines[r] = getLineText(nextState, r);
            }
        }
        // A title takes its height plus one; a single text block gets that pixel back.
        if (row[0] >= 0) {
            contentHeight -= titleFont.getHeight() + 1;
            if (rowCount == 1) {
                contentHeight++;
            }
        }
        // Example: a 130-pixel area with a 16-pixel font shows 8 rows; scrolling restarts at the
        // top.
        visibleRows = contentHeight / textFont.getHeight();
        scrollOffset = 0;
    }

    /**
     * Text entry states (type 4) select their last line. State 52 starts from no text, the others
     * from the stored name in texts[18].
     */
    private static void startTextEntry() {
        if (currentStateType() == 4) {
            selections[state] = (byte) (lines.length - 1);
            if (state == 52) {
                TextInput.setText(null, 10, true);
            } else {
                TextInput.setText(texts[18], 10, false);
            }
        }
    }

    /**
     * Puts one blank line per text line the image covers, plus one, in front of the body so
     * drawMenu can draw the image there. A 40-pixel image with a 16-pixel font gives 1 + 2 = 3
     * blank lines. Without icon data, or if decoding fails, only the body is returned.
     */
    private static String buildPromoText() {
        String text = "";
        try {
            promoImage = null;
            byte[] data;
            if ((data = ScoreService.iconData).length != 0) {
                promoImage = Image.createImage(data, 0, data.length);
                int lineCount = 1 + promoImage.getHeight() / textFont.getHeight();
                for (int r = 0; r < lineCount; r++) {
                    text += "\n";
                }
            }
        } catch (Exception ex) {
        }
        return text + ScoreService.body;
    }

    /**
     * Counts leading rows whose score cell is not empty and stops at the first empty one; figure 5
     * is used with score tables.
     */
    private static void countScoreRows() {
        figureId = 5;
        int count = 0;
        int i = 0;
        while (i < highScores.length && !"".equals(highScores[i][2])) {
            i++;
            count++;
        }
        lines = new String[count];
    }

    /**
     * A negative text id marks a setting: its label is the selected option text of the linked
     * state named in the target slot. For example a target of 13 shows row 13's text at 5 +
     * selections[13] * 2. The result is cut to the content width.
     */
    private static String getLineText(int id, int index) {
        byte[] row;
        byte textId;
        if ((textId = (row = stateTable[id])[5 + index * 2]) < 0) {
            byte linkedId = row[4 + index * 2];
            textId = stateTable[linkedId][5 + selections[linkedId] * 2];
        }
        return truncateText(texts[textId], textFont, contentWidth);
    }

    /**
     * Resource format: a byte with the highest state id, then per state a length byte and that
     * many bytes. Row 0 is never filled and stays null. A failed read leaves stateTable unset.
     */
    private static void loadStateTable() {
        try {
            DataInputStream stream;
            byte[][] table;
            fixedBackStates = new byte[(table = new byte[(stream = openResource("/b0")).read() + 1][]).length];
            for (int i = 1; i < table.length; i++) {
                table[i] = new byte[stream.read()];
                if (table[i].length > 0) {
                    stream.readFully(table[i]);
                }
                fixedBackStates[i] = table[i][3];
            }
            stateTable = table;
            selections = new byte[stateTable.length];
        } catch (Exception e) {
        }
    }

    /**
     * Reads application properties. With G4RT-NET set to "0", menu 6's option to 35 goes to 37
     * instead and row 36's first option leads to 6. Options 55 and 51 stay in menu 6 only for the
     * "ru" locale and when their property allows them.
     */
    private static void loadSettings() {
        cheatEnabled = midlet.getAppProperty("G4RT-Cheat") != null;
        locale = midlet.getAppProperty("Locale");
        if (locale == null) {
            locale = "";
        }
        if ("0".equals(midlet.getAppProperty("G4RT-NET"))) {
            int slot;
            if ((slot = findOption(6, 35)) >= 0) {
                stateTable[6][slot] = 37;
            }
            stateTable[36][4] = 6;
        }
        if (!locale.equals("ru") || "0".equals(midlet.getAppProperty("G4RT-More"))) {
            removeOption(6, 55);
        }
        String friend = midlet.getAppProperty("G4RT-Friend");
        if (!locale.equals("ru") || friend == null || "0".equals(friend)) {
            removeOption(6, 51);
        }
        loadLocales();
    }

    /**
     * In the full version, option 60 leaves menu 6, which then gets right label text 2 and back
     * target 5. A saved player name replaces texts[18].
     */
    private static void applyLocaleOverrides() {
        if (fullVersion) {
            removeOption(6, 60);
            stateTable[6][2] = 2;
            stateTable[6][3] = 5;
        }
        if (savedName != null) {
            texts[18] = savedName;
        }
    }

    /**
     * Finds which locale text files exist; the first one found becomes the fallback. With two or
     * more, row 49 is rebuilt with one option per locale, each leading to the old first target
     * with text id 94 plus the locale index (for en and de: 94 and 97, row length 8). With one or
     * none, menu 11 loses its language option.
     */
    private static void loadLocales() {
        Vector vector = new Vector();
        for (int i = 0; i < locales.length; i++) {
            InputStream probe;
            if ((probe = midlet.getClass().getResourceAsStream(localeFile(locales[i]))) != null) {
                try {
                    probe.close();
                } catch (Exception ex) {
                }
                if (defaultLocaleIndex == -1) {
                    defaultLocaleIndex = i;
                }
                vector.addElement(new Integer(i));
            }
        }
        if (vector.size() > 1) {
            byte[] old = stateTable[49];
            byte[] grown = new byte[vector.size() * 2 + 4];
            System.arraycopy(old, 0, grown, 0, 4);
            for (int i = 0; i < vector.size(); i++) {
                grown[4 + i * 2] = old[4];
                grown[4 + i * 2 + 1] = (byte) (94 + ((Integer) vector.elementAt(i)).intValue());
            }
            stateTable[49] = grown;
        } else {
            removeOption(11, 49);
        }
    }

    /**
     * Searches only target slots, the even indexes from 4, and returns the slot index or -1.
     */
    private static int findOption(int id, int target) {
        byte[] row = stateTable[id];
        for (int i = 4; i < row.length; i += 2) {
            if (row[i] == target) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Copies the row without the pair at slot. Example: length 10 and slot 6 give length 8, with
     * old bytes 8 and 9 moved to 6 and 7. An absent target leaves the row unchanged.
     */
    private static void removeOption(int id, int target) {
        int slot;
        if ((slot = findOption(id, target)) >= 0) {
            byte[] shrunk;
            byte[] old;
            System.arraycopy(old = stateTable[id], 0, shrunk = new byte[old.length - 2], 0, slot);
            System.arraycopy(old, slot + 2, shrunk, slot, old.length - slot - 2);
            stateTable[id] = shrunk;
        }
    }

    /**
     * Reads the whole resource into memory. Any failure returns null, so callers fail inside their
     * own try blocks.
     */
    private static DataInputStream openResource(String path) {
        try {
            InputStream resourceStream = midlet.getClass().getResourceAsStream(path);
            return new DataInputStream(new ByteArrayInputStream(SoundPlayer.readAll(resourceStream)));
        } catch (Exception e) {
            return null;
        }
    }

    private static int getStateFigure(int id) {
        byte[] row;
        // The figure comes from the first option's text id. Unlisted ids use 6.
        if ((row = stateTable[id]).length > 5) {
            byte textId = stateTable[id][5];
            for (int i = 0; i < stateFigures.length; i++) {
                if (stateFigures[i][0] == textId) {
                    return stateFigures[i][1];
                }
            }
        }
        return 6;
    }

    static void onPublicDataLoaded() {
        texts[83] = ScoreService.title;
    }

    /**
     * Acts only when no state change is pending; the key is consumed even when it is then ignored.
     * In the board state the key -6 is dropped.
     */
    private static void handleKeys() {
        if (state == nextState && pendingKey != 0xFFFFFF) {
            int key = pendingKey;
            pendingKey = 0xFFFFFF;

            int code = mapKeyCode(key);
            if (state == 8 && code == Canvas.FIRE && (key == -6 || key == -7)) {
                return;
            }
            handleKey(code);
        }
    }

    /**
     * The back code goes to row[3], keeping the target's selection, but only when a right label
     * exists. FIRE needs a left label: an option with text follows its target, while a setting
     * option is treated as RIGHT and cycled. Lists act on the selected option, other types on the
     * first.
     */
    static void handleKey(int key) {
        byte[] row = stateTable[state];
        byte selected = currentStateType() == 4 ? 0 : selections[state];
        int slot = 4;
        if (currentStateType() == 1) {
            slot = 4 + selected * 2;
        }
        if (key == 0x1000000) {
            if (row[2] >= 0) {
                suppressReset = true;
                goToState(row[3]);
                return;
            }
        } else if (key == Canvas.FIRE) {
            if (state == 4) {
                // FIRE on the title state sets option 13 to 1.
                selections[13] = 1;
            }
            if (row[1] >= 0) {
                if (row[slot + 1] >= 0) {
                    goToState(row[slot]);
                    return;
                }
                key = Canvas.RIGHT;
            }
        }

        if (state == 8) {
            GameBoard.handleKey(key);
        } else if (currentStateType() == 4) {
            if (TextInput.typeKey(key)) {
                markDirty();
            }
        } else {
            byte cell;
            // LEFT or RIGHT on a setting option cycles the linked state's selection and rebuilds
            // that line. Setting 13 stops or plays sound 7, setting 14 requests a vibration, and
            // changes made in state 11 are saved.
            if ((key == Canvas.LEFT || key == Canvas.RIGHT) && row.length > slot && row[slot + 1] < 0) {
                moveCursor(cell = row[slot], key == Canvas.LEFT ? -1 : 1);
                lines[selected] = getLineText(state, selected);
                if (cell == 13) {
                    if (selections[13] == 0) {
                        SoundPlayer.releasePlayer();
                    } else {
                        SoundPlayer.play(7);
                    }
                } else if (cell == 14) {
                    SoundPlayer.requestVibrate();
                }
                if (state == 11) {
                    saveRecord(1);
                }
                markDirty();
            } else if (key == Canvas.DOWN || key == Canvas.UP) {
                // In lists UP and DOWN move the selection, with wrap-around; in other states they
                // scroll within the lines.
                if (currentStateType() == 1) {
                    moveCursor(state, key == Canvas.UP ? -1 : 1);
                    clampScroll();
                    markDirty();
                } else {
                    if (scrollOffset > 0 && key == Canvas.UP) {
                        scrollOffset--;
                        markDirty();
                    }
                    if (scrollOffset < lines.length - visibleRows && key == Canvas.DOWN) {
                        scrollOffset++;
                        markDirty();
                    }
                }
            }
        }
    }

    /**
     * Moves the window just enough to show the selection. Example: offset 0, 5 visible rows and
     * selection 7 give offset 3.
     */
    private static void clampScroll() {
        byte index;
        if ((index = selections[state]) < scrollOffset && index >= 0) {
            scrollOffset = index;
        } else if (index >= scrollOffset + visibleRows) {
            scrollOffset = index - visibleRows + 1;
        }
    }

    /**
     * Wraps in both directions: with 3 options, 0 moved by -1 gives (0 - 1 + 3) % 3 = 2.
     */
    private static void moveCursor(int id, int delta) {
        int count = (stateTable[id].length - 4) / 2;
        selections[id] = (byte) ((selections[id] + delta + count) % count);
    }

    /**
     * Only the first key since the last handled one is kept.
     */
    static void setPendingKey(int key) {
        if (pendingKey == 0xFFFFFF) {
            pendingKey = key;
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    private static int mapKeyCode(int key) {
        int code = key;

        // Soft keys are -6 (select, FIRE) and -7 (back, 0x1000000). 0xFFFFFF means no key.
        if (key == -6) {
            return Canvas.FIRE;
        } else if (key == -7) {
            return 0x1000000;
        } else if (!(key == 0xFFFFFF && currentStateType() != 4)) {
            // Outside text entry the 2, 4, 5, 6 and 8 keys act as directions and FIRE. During text
            // entry digits, star and pound pass through as raw key codes.
            if (currentStateType() != 4) {
                switch (key) {
                case Canvas.KEY_NUM2:
                    return Canvas.UP;
                case Canvas.KEY_NUM4:
                    return Canvas.LEFT;
                case Canvas.KEY_NUM5:
                    return Canvas.FIRE;
                case Canvas.KEY_NUM6:
                    return Canvas.RIGHT;
                case Canvas.KEY_NUM8:
                    return Canvas.DOWN;
                }
            }

            if (!(key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9 || key == Canvas.KEY_POUND || key == Canvas.KEY_STAR)) {
                if (key != 0xFFFFFF) {
                    code = 0xFFFFFF;
                    try {
                        // Other keys become game actions; a failed lookup leaves 0xFFFFFF.
                        code = canvas.getGameAction(key);
                    } catch (Exception ex) {
                    }
                }
            }

            return code;
        }
        return 0x1000000;
    }

    /**
     * Reads the last record of the store for this slot. A missing store or any read failure leaves
     * the current values. Slot 1 must be read in the order saveRecord writes it.
     */
    private static void loadRecord(int slot) {
        try {
            RecordStore store;
            byte[] record = (store = RecordStore.openRecordStore("RDucks".concat(String.valueOf(slot)), false))
                    .getRecord(store.getNextRecordID() - 1);
            store.closeRecordStore();
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
            switch (slot) {
            case 1:
                boolean readBoolean = stream.readBoolean();
                if (fullVersion) {
                    fullVersion = readBoolean;
                }
                selections[14] = stream.readByte();
                savedName = stream.readUTF();
                locale = stream.readUTF();
                hasSave = stream.readBoolean();
                break;
            case 2:
                // Rank labels are rebuilt as "1. " to "10. "; only names and scores come from the
                // store.
                for (int i = 0; i < 10; i++) {
                    highScores[i][0] = i + 1 + ". ";
                    for (int j = 1; j <= 2; j++) {
                        highScores[i][j] = stream.readUTF();
                    }
                }
                break;
            case 3:
                GameBoard.readState(stream);
                break;
            default:
                break;
            }
        } catch (RecordStoreNotFoundException ex) {
        } catch (Exception ex) {
        }
    }

    /**
     * Writes the settings record at once so the cleared flag survives a restart.
     */
    private static void clearSave() {
        hasSave = false;
        saveRecord(1);
    }

    /**
     * Builds the slot's data, then adds it as the first record or overwrites the last one. Writing
     * the board (slot 3) also sets hasSave and rewrites slot 1. Failures are swallowed.
     */
    private static void saveRecord(int slot) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(0x19b);
            DataOutputStream stream = new DataOutputStream(bytes);
            switch (slot) {
            case 1:
                stream.writeBoolean(fullVersion);
                stream.writeByte(selections[14]);
                stream.writeUTF(texts[18]);
                stream.writeUTF(locale);
                stream.writeBoolean(hasSave);
                break;
            case 2:
                for (int i = 0; i < 10; i++) {
                    for (int j = 1; j <= 2; j++) {
                        stream.writeUTF(highScores[i][j]);
                    }
                }
                break;
            case 3:
                GameBoard.writeState(stream);
                hasSave = true;
                saveRecord(1);
                break;
            default:
                break;
            }
            RecordStore store = RecordStore.openRecordStore("RDucks".concat(String.valueOf(slot)), true);
            byte[] data = bytes.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(store.getNextRecordID() - 1, data, 0, data.length);
            }

            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * True when the first row has no score, as after clearScores.
     */
    private static boolean isNoScores() {
        return highScores.length == 0 || "".equals(highScores[0][2]);
    }

    /**
     * Reloads the stored table, then places the score above the first row with a lower score, so
     * equal scores stay ahead. An empty cell parses as 0, so any positive score fills a free row
     * and a score of 0 is never placed. Example: 500, 300, 200 and a new 400 give rank 1, and the
     * last row drops out.
     */
    private static int insertScore(String name, int score) {
        reloadScores();
        for (int i = 0; i < highScores.length; i++) {
            int existing = 0;
            try {
                existing = Integer.parseInt(highScores[i][2]);
            } catch (Exception ex) {
            }
            if (score <= existing) {
                continue;
            }
            for (int j = highScores.length - 1; j > i; j--) {
                highScores[j] = highScores[j - 1];
            }

            highScores[i] = new String[] { Integer.toString(i + 1), name, Integer.toString(score) };
            saveRecord(2);
            return i;
        }
        return -1;
    }

    private static void reloadScores() {
        clearScores();
        loadRecord(2);
    }

    private static void clearScores() {
        highScores = new String[10][3];
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 3; j++) {
                highScores[i][j] = "";
            }
        }
    }

    /**
     * Results 0 and 1 lead to state 58. Results 2 and 3 are used only while waiting in state 43:
     * server rows replace the table, ". " is appended to each rank label, and the player's row is
     * selected; result 3 shows table 38, result 2 first sets the server message and goes to 57.
     */
    public static void onNetResult(int result) {
        switch (result) {
        case 0:
        case 1:
            goToState(58);
            break;
        case 2:
        case 3:
            if (state == 43) {
                highScores = ScoreService.rows;
                int rank = (int) ScoreService.playerRow;
                int rankShift = 0;
                if (rank >= 0) {
                    // The player's row is not consecutive with the rows above when its label is
                    // not its index plus one.
                    rankShift = !highScores[rank][0].equals(String.valueOf(rank + 1)) ? 1 : 0;
                }

                int i;
                for (i = 0; i < highScores.length; i++) {
                    StringBuffer buffer = new StringBuffer();
                    String[] cells = highScores[i];
                    cells[0] = buffer.append(cells[0]).append(". ").toString();
                }

                // The filler row goes in at rank - 1, which pushes the row before the player and
                // the player's row down by one. Example: player at index 10 moves to 11, and rank
                // becomes 11.
                if (rank > 0 && rankShift != 0) {
                    String[][] grown = new String[highScores.length + 1][];
                    for (i = 0; i < grown.length; i++) {
                        if (i < rank - 1) {
                            grown[i] = highScores[i];
                        } else if (i == rank - 1) {
                            grown[i] = emptyRow;
                        } else {
                            grown[i] = highScores[i - 1];
                        }
                    }
                    highScores = grown;
                    rank++;
                }
                selections[38] = (byte) rank;

                if (result == 3) {
                    goToState(38);
                } else {
                    texts[0] = ScoreService.message;
                    goToState(57);
                }
            }
            break;
        }
    }

    /**
     * Uses the first two letters in lower case: "en-US" gives "text_en.utf". A null or too-short
     * code throws, which loadTexts turns into false.
     */
    private static String localeFile(String code) {
        return "text_".concat(String.valueOf(code.substring(0, 2).toLowerCase())).concat(".utf");
    }

    /**
     * The file starts with a short count followed by that many UTF strings. The array is sized by
     * the first successful load and reused later. Text 31 then gets text 8, the MIDlet version and
     * the vendor for its %s1, %s2 and %s3.
     */
    private static boolean loadTexts(String code) {
        try {
            DataInputStream stream;
            short count = (stream = openResource(localeFile(code))).readShort();
            if (texts == null) {
                texts = new String[count];
            }
            for (int i = 0; i < count; i++) {
                texts[i] = stream.readUTF();
            }
            stream.close();
        } catch (Exception ex) {
            return false;
        }
        texts[31] = replaceAll(texts[31], "%s1", texts[8]);
        texts[31] = replaceAll(texts[31], "%s2", midlet.getAppProperty("MIDlet-Version"));
        texts[31] = replaceAll(texts[31], "%s3", midlet.getAppProperty("MIDlet-Vendor"));
        return true;
    }

    /**
     * Tries the saved or configured locale, the device locale, English, then the first locale
     * found; if all fail the MIDlet ends.
     */
    private static void selectLocale() {
        if (!loadTexts(locale)
                && !loadTexts(System.getProperty("microedition.locale"))
                && !loadTexts("en")
                && (defaultLocaleIndex < 0 || !loadTexts(locales[defaultLocaleIndex]))) {
            midlet.notifyDestroyed();
        }
    }

    /**
     * Greedy wrap: each line grows while it fits, breaking at the last space or tab. A newline
     * always ends a line. Without a space to break at, it breaks after the last '.' or '@', else
     * before the character that overflowed, and never makes an empty line. Lines are trimmed,
     * which drops the separators.
     */
    private static String[] wrapText(String text, Font font, int maxWidth) {
        if (text == null || font == null) {
            return null;
        }
        Vector vector = new Vector();
        int breakAt = -1;
        int lastSoft = -1;
        int length = text.length();
        int advance;
        // A whitespace break leaves advance at 0, so the next line starts after that character.
        for (int start = 0; start < length; start = breakAt + (advance != 0 ? 0 : 1)) {
            int end = start;
            advance = 1;
            while (true) {
                if (end == length) {
                    breakAt = end;
                    break;
                }
                char ch = text.charAt(end);
                advance = 1;
                int lineWidth = font.substringWidth(text, start, end + 1 - start);
                if (ch == ' ' || ch == '\n' || ch == '\t') {
                    breakAt = end;
                    advance = 0;
                    if (ch == '\n') {
                        break;
                    }
                }
                if (lineWidth <= maxWidth) {
                    if (ch == '.' || ch == '@') {
                        lastSoft = end + 1;
                    }
                    end++;
                    continue;
                } else if (breakAt <= start) {
                    breakAt = lastSoft;
                    if (lastSoft <= start) {
                        breakAt = end;
                    }
                    if (breakAt == start) {
                        breakAt++;
                    }
                }
                break;
            }
            vector.addElement(text.substring(start, breakAt).trim());
        }
        String[] result = new String[vector.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) vector.elementAt(i);
        }
        return result;
    }

    private static String formatText(int id, String value) {
        return replaceAll(texts[id], "%s", value);
    }

    public static String formatTextInt(int id, int value) {
        return replaceAll(texts[id], "%d", "" + value);
    }

    /**
     * Replaces every occurrence, rescanning from the start after each replacement.
     */
    private static String replaceAll(String text, String target, String replacement) {
        String rest;
        while (text.indexOf(target) >= 0) {
            int index;
            String head;
            if ((index = text.indexOf(target)) > 0) {
                head = text.substring(0, index);
            } else {
                head = "";
            }

            rest = head + replacement;
            if (index + target.length() < text.length()) {
                rest += text.substring(index + target.length());
            }
            text = rest;
        }
        return text;
    }

    /**
     * Returns the text if it fits, otherwise the longest prefix with "." added that fits, trying
     * "Playe." before "Play." for "Player"; "" when nothing fits and null for null.
     */
    private static String truncateText(String text, Font font, int maxWidth) {
        if (text != null) {
            for (int length = text.length(); length > 0; length--) {
                String candidate = length == text.length() ? text
                        : text.substring(0, length) + ".";
                if (font.stringWidth(candidate) <= maxWidth) {
                    return candidate;
                }
            }

            return "";
        } else {
            return null;
        }
    }

    /**
     * Yields until the full time has passed even if sleep ends early or is interrupted.
     */
    private static void sleep(int millis) {
        long startTime = System.currentTimeMillis();
        Thread.yield();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
        }

        while (System.currentTimeMillis() - startTime < millis) {
            Thread.yield();
        }
    }

    /**
     * If the clock went backwards the whole current time is returned; the first call also returns
     * the full clock value, since lastFrameTime starts at 0.
     */
    private static long tickDelta() {
        long now;
        long delta;
        if ((delta = (now = System.currentTimeMillis()) - lastFrameTime) < 0L) {
            delta = now;
        }
        lastFrameTime = now;
        return delta;
    }

    /**
     * Types: 4 text entry (15 and 52), 3 score table (36 to 38 when scores exist), then by row
     * length: 6 (one pair) is 2, a wrapped text block; longer rows are 1, option lists; shorter
     * rows are 0.
     */
    private static int getStateType(int id) {
        if (id == 15 || id == 52) {
            return 4;
        } else if ((id == 36 || id == 37 || id == 38) && !isNoScores()) {
            return 3;
        } else {
            int extra;
            if ((extra = stateTable[id].length - 6) == 0) {
                return 2;
            } else if (extra > 0) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    private static int currentStateType() {
        return getStateType(state);
    }

    /**
     * For a positive bound the result is normally in 0 to bound - 1; a bound of 0 returns 0.
     */
    public static int randomBelow(int bound) {
        if (bound == 0) {
            return 0;
        }
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * True when percent is at most a roll from 0 to 99: chance(30) holds for 70 of the 100 values,
     * chance(0) always holds.
     */
    public static boolean chance(int percent) {
        return percent <= randomBelow(100);
    }
}
