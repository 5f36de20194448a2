/*
 * Runs a menu-driven MIDlet as a table-driven state machine with one worker thread. start2 loads a
 * byte table of screen states from a resource, then settings, saved records and localized strings,
 * and starts run(), which ticks about every 50 ms. Each tick takes at most one queued key, applies
 * or advances the state, redraws into an off-screen image when asked, and repaints the canvas.
 * Each state row holds a title string, left and right soft-key strings, a back state, and (target
 * state, string index) pairs. setState only records nextState; the next updateState call carries
 * out the change through leaveState, and settings, scores and the running game are kept in RMS
 * record stores.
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
 * Everything is static. The one instance exists as the Runnable for the loop thread and as the
 * marker that isStopped tests.
 */
public class GameEngine implements Runnable, CommandListener {

	static MIDlet midlet;
    static GameCanvas canvas;
	/**
	 * While true, run() keeps sleeping but skips key handling, state updates and drawing.
	 */
	static boolean paused;
	/**
	 * Milliseconds summed by run(); it is only compared as differences, such as the splash timeout
	 * measured from lastPressTime.
	 */
	static long elapsedTotal;
	/**
	 * stop() clears instance, so this turns true once shutdown has saved the records.
	 */
	static boolean isStopped() { return instance == null; }

	/**
	 * The order matters. loadTable must come before loadSettings, which edits stateData rows.
	 * Saved settings must be read before checkLocale, which needs the locale. applyCheats copies
	 * the saved name into strings[18], so strings must already exist.
	 */
	static void start2(MIDlet midlet_) { // launch point
        // Pre-init MIDI
        try {
            Player player = null;
            // Creates, prefetches and releases a MIDI player once at startup. Any failure is
            // ignored.
            if( (player = Manager.createPlayer("device://midi")) != null ) {
                player.prefetch();
                player.deallocate();
                player.close();
            }
        }
        catch( Exception e ) { }
		instance = new GameEngine();
		midlet = midlet_;
		loadTable();
		loadSettings();
		loadRecords(RECORD_SETTINGS);
        checkLocale();
		applyCheats();
        lookupTable();
        canvas = new GameCanvas();
        canvas.setFullScreenMode(true);
		running = true;
		// currentState 0 with nextState 1 makes the first tick run leaveState into state 1. States
		// 1 and 3 then step forward on their own, and state 2 waits 1500 ms.
		currentState = 0;
		nextState = 1;
		new Thread(instance).start();
	}

    /**
     * Creates the fonts and clears the score table.
     */
    private static void lookupTable() {
        headingFont = getFont(0);
        bodyFont = getFont(0x400008);
        smallFont = getFont(0x400008);
        resetScores();
    }

    static void showCanvas() {
        GameCanvas c = canvas;
        Display.getDisplay(midlet).setCurrent(c);
    }

    /**
     * Saves settings and scores, plus the game record when a game is on screen. Exceptions are
     * swallowed so shutdown always reaches the end.
     */
    static void stop() {
        try {
            running = false;
            SoundPlayer.pauseSound();
            saveRecords(RECORD_SETTINGS);
            saveRecords(RECORD_SCORES);
            if (currentState == STATE_GAME) {
                saveRecords(RECORD_GAME);
            }
            instance = null;
            currentState = 0;
        }
        catch( Exception e ) { }
    }

    /**
     * The loop thread. Each pass adds the time since the previous pass, sleeps at least 50 ms, and
     * then, unless paused, handles the pending key, updates the state and pushes a frame.
     */
    public final void run() {
		sleepFrame(50);
		while( running ) {
			try {
				elapsedTotal += elapsedTime();
				sleepFrame(50);
				if( paused )
					continue;
				flushKey();
				updateState();
				flushFrame();
			} catch (Throwable e) {
                e.printStackTrace();
            }
		}
        // Reached when running is cleared, for example by setState(61). It persists data and then
        // asks the platform to destroy the MIDlet.
        stop();
		midlet.notifyDestroyed();
	}

	static void requestRedraw() {
		redrawNeeded = true;
	}

	static void paint(Graphics g) {
		initSize();
		paintBuffer(g);
	}

	/**
	 * Redraws the off-screen image only when requestRedraw was called. It still forces a repaint
	 * every tick so the canvas overlay, which paints straight to the screen, stays current.
	 */
	private static void flushFrame() {
		if  (redrawNeeded) {
			redrawNeeded = false;
			// The buffer is created lazily, once paint has reported a positive screen size through
			// initSize.
			if( frameBuffer == null && screenWidth > 0 ) {
				frameBuffer = Image.createImage(screenWidth, screenHeight);
				frameGraphics = frameBuffer.getGraphics();
			}
			// Locks the same image that paintBuffer locks, so the UI thread never copies a
			// half-rendered frame.
			synchronized (frameBuffer) {
				renderState( frameGraphics );
			}
		}
		// serviceRepaints blocks until the paint is done, which keeps painting in step with the
		// loop.
		canvas.repaint();
		canvas.serviceRepaints();
	}

	private static void paintBuffer(Graphics g) {
		try {
			// flush buffer into screen
			if( frameBuffer != null )
				synchronized( frameBuffer ) {
					g.drawImage( frameBuffer, 0, 0, ANCHOR_TOP | ANCHOR_LEFT);
				}
            drawOverlay(g);
		} catch( Throwable e ) {
            e.printStackTrace();
        }
	}

	/**
	 * Takes the canvas size on the first call that reports positive values and keeps it from then
	 * on.
	 */
	private static void initSize() {
		if( screenWidth <= 0) {
			screenWidth = canvas.getWidth();
        }
		if( screenHeight <= 0 ) {
			screenHeight = canvas.getHeight();
        }
	}

	/**
	 * Picks the picture for currentState. States 2 and 4 are image splash screens, STATE_GAME is
	 * drawn by GameLogic, 31 shows image 17 with the bonus value, and any other state above 4 gets
	 * the menu background and rows. Soft-key labels are drawn last so they sit above everything.
	 */
	private static void renderState( Graphics g ) {
		switch( currentState ) {
			// render splash scrn
		case 2:
			g.setColor( 0xFFFFFF );
			g.fillRect( 0, 0, screenWidth, screenHeight );
			g.drawImage( loadImage( 1 ),
					screenWidth >> 1, screenHeight >> 1, ANCHOR_CENTER );
			break;
		case 4:
			// render splash scrn
			g.drawImage( loadImage( 0 ), screenWidth >> 1, screenHeight >> 1, ANCHOR_CENTER );
	        drawSoftKeys( g );
			// State 4 draws the text of its first row's string just above the soft-key footer.
			drawText( g, strings[stateData[4][5]], screenWidth >> 1,
					getFooterY() - 1, ANCHOR_HCENTER | ANCHOR_BOTTOM );
			break;
		case STATE_GAME:
            GameLogic.drawGame(g);
			break;
		case 31:
			g.drawImage( loadImage( 17 ), screenWidth >> 1, 0, ANCHOR_HCENTER | ANCHOR_TOP);
	        setTextColors( gradientColors[0], gradientColors[1] );
	        g.setFont( bodyFont );
	        drawText( g, strings[53], screenWidth >> 1, 1, ANCHOR_HCENTER | ANCHOR_TOP );
	        // String 29 acts as a template whose "%d" is replaced by the current bonus.
	        drawText( g, formatNumber( 29, GameLogic.bonus ), screenWidth >> 1,
	        		bodyFont.getHeight() + 1, ANCHOR_HCENTER | ANCHOR_TOP );
			break;
		default:
			if( currentState > 4 ) {
				// render common menu bcgrnd
				drawBackground( g, 6 );
				// render selectable text
				drawMenu( g );
			}
		}
		// render soft menu keys
		drawSoftKeys( g );
	}

	/**
	 * Keeps one background image and reloads it from "/bkg" plus the id only when a different id
	 * is asked for.
	 */
	static void drawBackground( Graphics g, int id ) {
		if( id != backgroundId ) {
			backgroundId = id;
			try {
				backgroundImage = Image.createImage( "/bkg" + id );
			} catch( Exception e ) {}
		}
		if( backgroundImage != null ) {
			g.drawImage( backgroundImage, 0, 0, 0 );
		}
	}

	/**
	 * Draws the title, an optional framed bar, scroll arrows and the visible slice of lines for
	 * the current state. Score-table states draw three columns from scoreTable instead of lines.
	 */
	static void drawMenu( Graphics g ) {
		byte data[] = stateData[currentState];
		int viewType = currentKind();
		byte title = data[0];
		int	textOffset = 0;
		if( title >= 0 ) {
	        g.setFont( headingFont );
	        setTextColors( gradientColors[0], gradientColors[1] );
			if( viewType == 3 ) {
				// The left heading is shifted by the width of a two-digit rank prefix so it sits
				// over the name column. The right heading lines up with the right edge of the
				// score column.
				int ox = headingFont.stringWidth( "20. " );
				drawText( g, strings[51], ox, 1, ANCHOR_LEFT | ANCHOR_TOP );
				drawText( g, strings[52], (screenWidth + textWidth) / 2, 1, ANCHOR_RIGHT | ANCHOR_TOP );
			} else {
				// draw title text
				drawText( g, strings[title], screenWidth / 2, 0, ANCHOR_HCENTER | ANCHOR_TOP );
			}
	        textOffset = headingFont.getHeight() + 1;
		}
		// Single-text and score views get the framed gradient panel, and their text starts below
		// its top edge.
		if( viewType == 2 || viewType == 3 ) {
	        textOffset = drawTopBar( g, textOffset );
		}
        drawArrows( g, textOffset );
		if( viewType != 3 ) {
			// align vertical center
			int fontHeight = bodyFont.getHeight();
			int maxLines = Math.min( visibleLines, lines.length );
			// Centres short lists vertically. For example, textHeight 120, a 15-pixel font and 3
			// lines add (120 - 45) / 2 = 37 pixels.
			textOffset += (textHeight - maxLines * fontHeight) / 2;
		}
        // In state 55 the decoded message image is clipped to the text area. It moves up one font
        // height per scroll step so it scrolls with the blank lines that loadMessageText put in
        // front of the text.
        if ((currentState == 55) && (textImage != null)) {
            int oy = bodyFont.getHeight();
            int sh = textImage.getHeight();
            int lh = 1 + (sh / oy);
            int[] clip = clipTo(g, (screenWidth - textWidth) / 2, textOffset, textWidth, textHeight);
            g.drawImage(textImage, screenWidth / 2, textOffset + (lh * oy - sh) / 2 - scrollOffset * oy,
                    ANCHOR_HCENTER | ANCHOR_TOP);
            restoreClip(g, clip);
        }
		// render rows
		g.setFont( bodyFont );
		for( int idx = scrollOffset; idx < scrollOffset + visibleLines && idx < lines.length; ++idx ) {
			// Colour pairs come from gradientColors. Index 6 is used for text pages, 4 for the
			// selected row and 2 for other rows; each pair is foreground then shadow.
			int themeIndex = viewType == 2 ? 6 :
					(idx != stateIndex[currentState] ? 2 : 4);
			setTextColors( gradientColors[themeIndex], gradientColors[themeIndex + 1] );
			switch( viewType ) {
			case 3:
				String items[] = scoreTable[idx];
				int ox = (screenWidth - textWidth) / 2;
				int oy = textOffset + 0;
				int lw = bodyFont.stringWidth( items[0] );
				int rw = bodyFont.stringWidth( items[2] );
				drawText( g, items[0], ox, oy, ANCHOR_LEFT | ANCHOR_TOP );
				// The name is cut down to the width left between the rank and score columns, so
				// long names never overlap the score.
				drawText( g, truncateText( items[1], bodyFont, textWidth - lw - rw), ox + 1 + lw, oy, ANCHOR_LEFT | ANCHOR_TOP );
				drawText( g, items[2], (screenWidth + textWidth) / 2, oy, ANCHOR_RIGHT | ANCHOR_TOP );
				break;
			default:
				drawText( g, lines[idx], screenWidth / 2, textOffset + 0, ANCHOR_HCENTER | ANCHOR_TOP );
			}
			textOffset += bodyFont.getHeight();
		}
	}

	/**
	 * The y coordinate of the soft-key labels: one small-font line above the bottom edge, less one
	 * pixel.
	 */
	static int getFooterY() {
		return screenHeight - 1 - smallFont.getHeight();
	}

	/**
	 * A label is drawn only when its string index is non-negative. handleKey uses the same bytes
	 * to decide whether FIRE and back do anything.
	 */
	private static void drawSoftKeys(Graphics g) {
		byte data[] = stateData[currentState];
        setTextColors( 0xFFFFFF, 0x000000 );
        g.setFont( smallFont );
        int offset = getFooterY();
        if( data[1] >= 0 ) {
            drawText( g, strings[data[1]], 1, offset, ANCHOR_LEFT | ANCHOR_TOP );
        }
        if( data[2] >= 0 ) {
			drawText( g, strings[data[2]], screenWidth - 1, offset, ANCHOR_RIGHT | ANCHOR_TOP );
		}
	}

	/**
	 * Draws a bevelled frame from textOffset down to the footer and fills it row by row with a
	 * green gradient. It then draws one frame of the four-frame image 3 in the lower-left corner
	 * and returns the text offset moved down by one.
	 */
	private static int drawTopBar( Graphics g, int textOffset ) {
		int barHeight, barWidth, delta = transitionType - 3, gradientWidth;
		Image pic = loadImage( 3 );
		// draw frame
		barHeight = getFooterY() - textOffset - 1;
		barWidth = screenWidth;
		drawFrame( g, 0, textOffset, barWidth, barHeight );
		barHeight -= 4;
		barWidth -= 4;
		barWidth++;
		// Brightness rises linearly up to two thirds of the height and then falls again. With
		// barHeight 30, gradientWidth is 20, and rows 10 and 30 both get green 0x47 + 0x2A * 10 /
		// 20 = 92.
		gradientWidth = 2 * barHeight / 3;
		int rgb[] = new int[3];
		for(int i = 0; i <= barHeight; i++) {
			for( int c = 0; c < rgb.length; ++c ) {
				rgb[c] = gradientRanges[0][c] + gradientRanges[1][c] * (i < gradientWidth ? i :
					2 * gradientWidth - i) / gradientWidth;
			}
			g.setColor( rgb[0], rgb[1], rgb[2] );
			g.fillRect( 2, textOffset + 2 + i, barWidth, 1 );
		}
		textOffset++;
		// draw progress image
		drawSprite( g, pic, 2, textBottom - 1, delta % 4, 0,
				4, 1, ANCHOR_LEFT | ANCHOR_BOTTOM );
		return textOffset;
	}

	/**
	 * Shows arrows only when lines lie above or below the visible window. Frame 1 of image 2 marks
	 * content above and frame 0 marks content below.
	 */
	private static void drawArrows(Graphics g, int textOffset) {
		if( scrollOffset > 0 || scrollOffset + visibleLines < lines.length  ) {
			Image pic = loadImage( 2 );
			Image bpic = loadImage( 3 );
			int x = bpic.getWidth() + (screenWidth - bpic.getWidth()) / 2, y;
			int dx = 0, dh, mask = ANCHOR_LEFT | ANCHOR_BOTTOM;
			// List views place the two arrows at the right edge, above and below the middle of the
			// text area. Other views put them side by side near the bottom, each one pixel from x.
			if( currentKind() == 1 ) {
				x = screenWidth - 1 - 2 - pic.getWidth() / 2;
				y = textOffset + textHeight / 2;
				dh = textHeight / 2 - pic.getHeight();
			} else {
				dh = 0;
				dx = 1;
				mask = ANCHOR_RIGHT | ANCHOR_TOP;
				y = textBottom - bpic.getHeight() / 2 - pic.getHeight() / 2;
			}
			if( scrollOffset > 0 ) {
				drawSprite( g, pic, x - dx, y - dh, 1, 0, 2, 1, mask );
			}
			if( scrollOffset + visibleLines < lines.length ) {
				drawSprite( g, pic, x + dx, y + dh, 0, 0, 2, 1, 0 );
			}
		}
	}

	/**
	 * Draws two nested one-pixel rectangles. The outer one uses arrowColors[0] on its top and left
	 * and arrowColors[1] on its bottom and right, and the inner one swaps them, which gives a
	 * bevelled edge.
	 */
	private static void drawFrame(Graphics g, int x, int y, int w, int h ) {
		for( int i = 0; i < 2; ++i ) {
			int inset = i + (i == 0 ? 1 : 0);
			g.setColor( arrowColors[i] );
			g.fillRect( x + i, y + inset, 1, h - 2 * inset );
			g.fillRect( x + inset, y + i, w - 2 * inset, 1 );

			g.setColor( arrowColors[1 - i] );
			g.fillRect( x + w - i, y + inset, 1, h - 2 * inset );
			g.fillRect( x + inset, y + h - i, w - 2 * inset, 1 );
		}
	}

	private static void drawOverlay(Graphics g) {
        if (currentState == STATE_GAME) {
            GameLogic.drawGameOverlay(g);
        }
    }

	static void setTextColors( int fore, int shadow ) {
		foreColor = fore;
		shadowColor = shadow;
	}

	/**
	 * Draws the shadow passes first and the foreground last. A shadow colour equal to
	 * DISABLE_SHADOW turns shadows off. If bit 0 of the shadow colour is set, one copy is drawn
	 * one pixel down and right; otherwise four one-pixel offsets outline the glyphs.
	 */
	static void drawText( Graphics g, String text, int x, int y, int anchor ) {
		if( shadowColor != DISABLE_SHADOW ) {
			// The flag bits are masked off so they never change the drawn colour. With pair 6,
			// shadow 0x004503 has bit 0 set and gets a drop shadow. With pair 2, shadow 0x000000
			// gets the outline.
			g.setColor( shadowColor & 0xFFFFFF );
			if( (shadowColor & LT_SHADOW) != 0 ) {
				g.drawString( text, x + 1, y + 1, anchor );
			} else {
				g.drawString( text, x - 1, y, anchor );
				g.drawString( text, x + 1, y, anchor );
				g.drawString( text, x, y - 1, anchor );
				g.drawString( text, x, y + 1, anchor );
			}
		}
		g.setColor( foreColor );
		g.drawString( text, x, y, anchor );
	}

	/**
	 * Images "/i0" to "/i17" are loaded on first use and kept in an 18-slot cache. A load failure
	 * leaves the slot null, so the next call tries again.
	 */
	static Image loadImage( int id ) {
		if( imageCache == null ) {
			imageCache = new Image[18];
		}
		if( imageCache[id] == null ) {
			try {
				imageCache[id] = Image.createImage( "/i" + id );
			} catch( Throwable e ) {
                new StringBuffer().append("IM ").append(id).append(" :").toString();
            }
		}
		return imageCache[id];
	}

	/**
	 * Drops a cached image and asks for garbage collection. Used to free the splash images once
	 * the menu is reached.
	 */
	private static void unloadImage( int id ) {
		imageCache[id] = null;
		System.gc();
	}

	/**
	 * Returns the previous clip so the caller can pass it to restoreClip after drawing inside the
	 * narrowed rectangle.
	 */
	private static int[] clipTo( Graphics g, int x, int y, int w, int h ) {
		int[] clip = saveClip( g );
		g.clipRect( x, y, w, h );
		return clip;
	}

	private static int[] saveClip( Graphics g ) {
		int[] clip = new int[4];
		clip[0] = g.getClipX();
		clip[1] = g.getClipY();
		clip[2] = g.getClipWidth();
		clip[3] = g.getClipHeight();
		return clip;
	}

	private static void restoreClip( Graphics g, int[] clip ) {
		g.setClip( clip[0], clip[1], clip[2], clip[3] );
	}

	/**
	 * Draws one cell of a sprite sheet split into numx by numy equal frames. The anchor bits move
	 * x and y by the frame size, not the sheet size.
	 */
	static void drawSprite( Graphics g, Image pic, int x, int y,
			int imgx, int imgy, int numx, int numy, int anchor ) // clipping, centering
	{
		int w = pic.getWidth() / numx, h = pic.getHeight() / numy;
		// horz
		if((anchor & ANCHOR_HCENTER) != 0) {
			x -= w >> 1;
		} else if((anchor & ANCHOR_RIGHT) != 0) {
			x -= w;
		}	// ANCHOR_LEFT => 0
		// vert
		if((anchor & ANCHOR_VCENTER) != 0) {
			y -= h >> 1;
		} else if((anchor & ANCHOR_BOTTOM) != 0) {
			y -= h;
		}	// ANCHOR_TOP => 0
		int clip[] = clipTo( g, x, y, w, h );
		// The whole sheet is shifted so that cell (imgx, imgy) lands on x, y, and the clip shows
		// only that cell. A 40-pixel sheet with numx 4 gives w = 10, and imgx 2 draws the sheet at
		// x - 20.
		g.drawImage( pic, x - imgx * w, y - imgy * h, 0 );
		restoreClip( g, clip );
	}

	static void drawImageById( Graphics g, int id, int x, int y,
			int imgx, int imgy, int numx, int numy, int anchor )
	{
		drawSprite( g, loadImage( id ), x, y, imgx, imgy, numx, numy, anchor );
	}

	/**
	 * The id packs face << 16, style << 8 and size. So 0x400008 is the proportional face, plain
	 * style and small size, and 0 is the system face, plain style and medium size.
	 */
	private static Font getFont( int id ) {
		return Font.getFont( id >> 16,  (id >> 8) & 0xFF, id & 0xFF );
	}

	/**
	 * Requests a state change, which takes effect on the next updateState. Some target states are
	 * swapped for others first, some run an action and return without a change, and the back state
	 * of the new screen may be recorded.
	 */
	static void setState( int state ) {
		switch( state ) {
		case 5:
			// Without the cheat property, a request for state 5 becomes state 6.
			if( !cheatEnabled ) {
				state = 6;
			}
			break;
		case 7:
			// soundOn is set whenever the game record is saved and cleared by resetSettings. While
			// it is clear, state 7 is replaced by the target of its second row.
			if( !soundOn ) {
				state = stateData[7][6];
			}
			break;
		case 33:
		    ScoreStore.submitScore(strings[18], 0);
			state = 43;
			break;
		case 34:
            ScoreStore.submitScore(strings[18], isScoreTableEmpty() ? 0 : GameLogic.bonus);
			state = 43;
			break;
		case 50: {
			// Turns the chosen row back into a locale. detectLocales stored string index 94 +
			// locale position, so string 96 selects localeCodes[2], "fr".
			locale = localeCodes[stateData[49][5 + stateIndex[49] * 2] - 94];
			loadStrings( locale );
			saveRecords( RECORD_SETTINGS );
			state = stateData[49][3];
			break;
		}
		case 56:
            ScoreStore.quit();
			return;
		case 61:
			running = false;
			return;
		}
		nextState = state;

		// remember the state to go back to
		byte data[] = stateData[currentState];
		// Stores the current state as the new state's back target. This happens only for rows that
		// were loaded with back state 0, and only if the new state is not already the current
		// screen's own back state, so moving back does not overwrite the chain; state 60 always
		// gets it.
		if( stateFlags[nextState] == 0 && (nextState == 60 || (data != null && nextState != data[3])) ) {
			stateData[nextState][3] = (byte)currentState;
        }
	}

	/**
	 * Stops sound whatever the current state. If a game is running it also requests state 12,
	 * which leaveState treats as the paused game.
	 */
	static void pauseGame() {
        SoundPlayer.stopSound();
		if( !paused ) {
			paused = true;
			if( currentState == STATE_GAME ) {
				// State 12 is the screen from which leaving to 6 saves the game and returning to
				// STATE_GAME simply continues it.
				setState( 12 );
			}
		}
	}

	static void resumeGame() {
		if( paused ) {
			paused = false;
		}
	}

	/**
	* Updates state.
	 */
	static void updateState() {
		// A pending change takes the whole tick. lastPressTime is reset here so timers in the new
		// state count from its entry.
		if( nextState != currentState) {
			leaveState();
			requestRedraw();
			lastPressTime = elapsedTotal;
			return;
		}
		switch( currentState ) {
        case 0:
        case 1:
            break;
        case 2:
            // splash screen switcher
            if( elapsedTotal - lastPressTime > 1500 ) {
                setState( currentState + 1 );
            }
            return;
        case 3:
			ScoreStore.nextStep();
            break;
        case STATE_GAME:
            GameLogic.updateGame();
            return;
        case 44:
            setState(6);
            return;
        case 45:
            // Prefixes the entered number and puts the formatted string 90 into strings[0], the
            // scratch slot that menu texts use for dynamic messages. It then branches to 53 or 54
            // on the verification result.
            ConsoleInput.phone = "+7" + ConsoleInput.phone;
            strings[0] = formatString(90, ConsoleInput.phone);
            setState( ScoreStore.verifyPhone(ConsoleInput.phone,
            		midlet.getAppProperty("G4RT-Friend")) ? 53 : 54);
            return;
        default:
            return;
        }
		// Reached only from states 0, 1 and 3, which pass straight on to the next state number.
		setState( currentState + 1 );
	}

	/**
	 * Runs exit and entry actions for the change from currentState to nextState, lays out the new
	 * screen, then makes it current. layoutMenu reads nextState, so it must run before
	 * currentState is assigned, and openNameEditor reads currentState, so it must run after.
	 */
	private static void leaveState() {
		if( ! skipKeyHandling && nextState != 36
				&& nextState != 38 ) {
			// Selection starts at the first row, except after a back key or for states 36 and 38,
			// whose row was preset by insertScore or onMenuEvent.
			stateIndex[nextState] = 0;
		}
		// save the running game when leaving it for the menu
		if( nextState == 6 && currentState == 12 ) {
			saveRecords( RECORD_GAME );
		}
		if( nextState == STATE_GAME ) {
			// gameplay
			switch( currentState ) {
			case 7:
				loadRecords( RECORD_GAME );
				break;
			case 12:
				break; // continue game
			// From 19 the settings are reset and the level advances, then the code falls through
			// to default for endTurn. Case 39 comes after default, so it is not reached by falling
			// through.
			case 19:
				resetSettings();
				GameLogic.advanceLevel();
				// falls through
			default:
				GameLogic.endTurn();
				break;
			case 39:
				GameLogic.resetLevel();
				break;
			}
			// stop melody
            SoundPlayer.stopSound();
			GameLogic.checkGameOver();
		} else {
			// set transition on next
			transitionType = transitionFor( nextState);
			switch( nextState ) {
			case 5:
			case 6:
				unloadImage( 0 );
				unloadImage( 1 );
				break;
			case 15:
			case 52:
				transitionType = 5;
				break;
			case 31:
				// State 31 doubles the bonus and then runs the same score entry as 32.
				GameLogic.bonus *= 2;
				// falls through
			case 32: {
				// game over
				unloadImage( 17 );
				int place;
				int legalTable;
				int targetState;
				// A qualifying score picks string 48 for first place or 49 for any other place,
				// and the next screen shows the table with the new row selected. Otherwise string
				// 50 is used and the state leads back to 6.
				if(( place = insertScore( strings[18], GameLogic.bonus)) >= 0 ) {
					targetState = 36;
					if( place == 0 ) {
						legalTable = 48;
						transitionType = 5;
					} else {
						legalTable = 49;
					}
					stateIndex[36] = (byte)place;
				} else {
					legalTable = 50;
					transitionType = 8;
					targetState = 6;
				}
				strings[0] = formatNumber( legalTable, GameLogic.bonus );
				// Points the first row of the game-over state at the chosen next screen.
				stateData[nextState][4] = (byte)targetState;
				resetSettings();
				break;
			}
			case 36:
				// Coming from name entry without pressing back, the typed text becomes the name in
				// the row just inserted and the default player name, and both records are saved.
				if( currentState == 15 && !skipKeyHandling ) {
					int letter = stateIndex[nextState];
					scoreTable[letter][1] = ConsoleInput.phone;
					saveRecords( RECORD_SCORES );
					strings[18] = ConsoleInput.phone;
					saveRecords( RECORD_SETTINGS );
				}
				// falls through
			case 35:
			case 37:
				reloadScores();
				break;
			case 55:
				ScoreStore.loadProfile();
				strings[0] = ScoreStore.message;
				strings[92] = ScoreStore.notice;
				if( ScoreStore.pending.length > 0 ) {
                    SoundPlayer.playSound(8);
				}
				transitionType = 7;
				break;
			}
		}
		// Happens for every change, game entry included.
		layoutMenu();
		if( nextState == 5 && currentState == 4
				|| nextState == 6 && currentState == 4
				|| nextState == 12 && currentState == STATE_GAME ) {
            SoundPlayer.playSound(7);
		}
		// From here on, currentKind and stateIndex refer to the new screen.
		currentState = nextState;
		clampScroll();
		openNameEditor();
		skipKeyHandling = false;
	}

	/**
	 * Works out the text area and the rows for nextState. The width keeps a 3-pixel margin on each
	 * side, the footer is reserved when any soft key is shown, and visibleLines is set from the
	 * remaining height.
	 */
	private static void layoutMenu() {
		byte data[] = stateData[nextState];
		textWidth = screenWidth - 6;
		textBottom = screenHeight;
		if( data[1] >= 0 || data[2] >= 0 ) {
			// With a 176-pixel screen and a 14-pixel small font, textBottom becomes 176 - 16 =
			// 160.
			textBottom -= smallFont.getHeight() + 2;
		}

		textHeight = textBottom;
		lines = emptyLines;

		// A row of six bytes has one pair and becomes a wrapped text page that can scroll. Longer
		// rows give one menu line per pair.
		int length = (data.length - 4) / 2;
		if( length == 1 ) {
			byte key = data[5];
			String text = strings[key];
			if (nextState == 55) {
				text = loadMessageText();
			}
			lines = wrapText( text, bodyFont, textWidth );
			if( stateKind( nextState) == 3 ) {
				countRows();
			}
			if( transitionType == 0 ) {
				transitionType = 6;
			}
			// Room is kept for the progress image that drawTopBar puts at the bottom of the panel.
			textHeight -= 4 + loadImage( 3 ).getHeight();
		} else {
			lines = new String[length];
			for( int idx = 0; idx < length; ++idx ) {
				lines[idx] = stateLine(nextState, idx);
			}
		}

		if( data[0] >= 0 ) {
			textHeight -= headingFont.getHeight() + 1;
            if (length == 1) {
                textHeight += 0;
            }
		}

		// Scrolling always starts at the top; clampScroll later brings the selected row into view.
		visibleLines = textHeight / bodyFont.getHeight();
		scrollOffset = 0;
	}

	/**
	 * For a text-input state, selects the last line and opens the editor. It starts empty in state
	 * 52 and with the saved player name otherwise.
	 */
	private static void openNameEditor() {
		if( currentKind() == 4 ) {
			stateIndex[currentState] = (byte)(lines.length - 1);
			if( currentState == 52 ) {
                ConsoleInput.openEditor(null, 10, true);
                return;
			}
            ConsoleInput.openEditor(strings[18], 10, false);
		}
	}

	/**
	 * Builds the state-55 text from ScoreStore. If image data is present, it is decoded into
	 * textImage and the text is prefixed with enough newlines that the wrapped text starts below
	 * the image.
	 */
	private static String loadMessageText() {
		String text = "";
		try {
            textImage = null;
			byte data[];
			if((data = ScoreStore.imageData).length != 0) {
			    textImage = Image.createImage(data, 0, data.length);
                // A 40-pixel image with a 15-pixel font gives 1 + 2 = 3 newlines. wrapText turns
                // each newline into one empty line.
                int lh = 1 + textImage.getHeight() / bodyFont.getHeight();
                for(int i = 0; i < lh; i++) {
                    text += "\n";
                }
            }
        } catch (Exception e) {
        }
		return text + ScoreStore.footer;
	}

	/**
	 * The score view gets one line per leading row that has a score, so scrolling is bounded by
	 * the filled part of the 10-row table.
	 */
	private static void countRows() {
		int rows = 0;
        transitionType = 5;
		for( int i = 0; i < scoreTable.length && !"".equals( scoreTable[i][2] ); ++i, ++rows ) {
		}
		lines = new String[rows];
    }

	/**
	 * Returns a row's label. A negative string index marks a selector row, whose label is taken
	 * from the pair that the target state currently has selected, so cycling the target's
	 * stateIndex changes this text.
	 */
	private static String stateLine( int index, int item ) {
		byte data[] = stateData[index];
        byte s = data[5 + item * 2];
		if( s < 0 ) {
			byte target = data[4 + item * 2];
			s = stateData[target][5 + stateIndex[target] * 2 ];
		}
		return truncateText( strings[s], bodyFont, textWidth);
	}

	/**
	 * Resource "/b0" holds one count byte and then, for each state from 1 on, a length byte
	 * followed by that many bytes. Entry 0 stays null.
	 */
	private static void loadTable() {
		try {
			DataInputStream in = openResource( "/b0" );
			// read() returns 0 to 255, so a count byte of n gives n + 1 states.
			byte table[][] = new byte[in.read() + 1][];
			stateFlags = new byte[table.length];
			for( int s = 1; s < table.length; ++s ) {
				table[s] = new byte[in.read()];
				if( table[s].length > 0 ) {
					in.readFully( table[s] );
				}
				stateFlags[s] = table[s][3];
			}
			stateData = table;
			stateIndex = new byte[stateData.length];
		} catch( Exception e ) { }
	}

	/**
	 * Reads the application properties and edits the menu rows before any screen is built. The
	 * locale read here may later be replaced by the saved one.
	 */
	private static void loadSettings() {
		cheatEnabled = midlet.getAppProperty( "G4RT-Cheat" ) != null;
		locale = midlet.getAppProperty( "Locale" );
        if(locale == null) {
            locale = "";
        }
        // When the "G4RT-NET" property is "0", the state-6 entry that led to 35 leads to 37
        // instead, and state 36's first row leads to 6.
        if ("0".equals(midlet.getAppProperty( "G4RT-NET" )) ) {
            int ic = indexOfByte(6, 35);
            if(ic >= 0) {
                stateData[6][ic] = 37;
            }
            stateData[36][4] = 6;
        }
        // Removes the menu entries for 55 and 51 unless the locale is "ru" and their properties
        // allow them.
        if (!locale.equals("ru") || "0".equals(midlet.getAppProperty( "G4RT-More" ))) {
            removeByte(6, 55);
        }
		String url = midlet.getAppProperty( "G4RT-Friend" );
        if (!locale.equals("ru") || url == null || "0".equals(url)) {
			removeByte(6, 51);
        }
		detectLocales();
	}

	/**
	 * With the cheat enabled, the state-6 entry for 60 is dropped, and the row's right soft-key
	 * and back bytes are set.
	 */
	private static void applyCheats() {
		if( cheatEnabled ) {
			removeByte( 6, 60);
			stateData[6][2] = 2;
			stateData[6][3] = 5;
		}
		if( savedName != null ) {
			strings[18] = savedName;
		}
	}

	/**
	 * Probes each locale's text resource. The first one found becomes localeIndex, the fallback
	 * for checkLocale.
	 */
	private static void detectLocales() {
		Vector language = new Vector();
		for( int idx = 0; idx < localeCodes.length; ++idx ) {
			InputStream probe;
			if( (probe = midlet.getClass().getResourceAsStream( localeFileName( localeCodes[idx]) )) != null ) {
				try {
					probe.close();
				} catch( Exception e ) { }
				if( localeIndex == -1 ) {
					localeIndex = idx;
				}
				language.addElement( new Integer( idx ) );
			}
		}
		// With several languages, state 49 is rebuilt with one pair per language. Each pair keeps
		// the original first target and uses string 94 plus the locale position. With a single
		// language the state-11 entry for 49 is removed.
		if( language.size() > 1 ) {
			byte data[] = stateData[49];
			byte newData[] = new byte[4 + language.size() * 2];
			System.arraycopy( data, 0, newData, 0, 4 );
			for( int idx = language.size(); --idx >= 0; ) {
				newData[4 + idx * 2 + 0] = data[4];
				newData[4 + idx * 2 + 1] = (byte)(94 + ((Integer)language.elementAt( idx)).intValue() );
			}
			stateData[49] = newData;
		} else {
			removeByte( 11, 49);
		}
	}

	/**
	 * Returns the byte offset of the first pair whose target equals toid, or -1.
	 */
	private static int indexOfByte(int stid, int toid ) {
		byte[] data = stateData[stid];
		for( int ia = 4; ia < data.length; ia += 2 ) {
			if( data[ia] == toid ) {
				return ia;
            }
		}
		return -1;
	}

	/**
	 * Removes that two-byte pair by copying the row around it; nothing happens if it is absent.
	 */
	private static void removeByte(int stid, int uid ) {
		int ic;
		if((ic = indexOfByte(stid, uid)) >= 0) {
			byte[] data = stateData[stid];
			byte[] dest = new byte[data.length - 2];
			System.arraycopy(data, 0, dest, 0, ic);
			System.arraycopy(data, ic + 2, dest, ic, data.length - ic - 2);
			stateData[stid] = dest;
		}
	}

	/**
	 * Reads the whole resource into memory. It returns null on failure, so the caller's next read
	 * throws inside the caller's own try.
	 */
	private static DataInputStream openResource( String name ) {
		try {
			InputStream iin = midlet.getClass().getResourceAsStream( name );
			return new DataInputStream( new ByteArrayInputStream( SoundPlayer.readStream( iin)));
		} catch( Exception e ) {
			return null;
		}
	}

	/**
	 * Chooses the transition of a state by finding its first row's string index in stateTable.
	 * States with no pairs, or with no match, get 6.
	 */
	private static int transitionFor( int state ) {
		byte data[] = stateData[state];
		if( data.length > 5 ) {
			byte type = stateData[state][5];
			for( int idx = 0; idx < stateTable.length; ++idx ) {
				if( stateTable[idx][0] == type ) {
					return stateTable[idx][1];
                }
			}
		}
		return 6;
	}

	static void syncMessage() {
		strings[83] = ScoreStore.message;
	}

	/**
	 * Handles the queued key only when no state change is pending, so a key pressed during a
	 * change waits for the new screen.
	 */
	private static void flushKey() {
		if( currentState == nextState && pendingKey != 0xFFFFFF ) {
			int rawKey = pendingKey;
			pendingKey = 0xFFFFFF;
			int key = mapKey(rawKey);
			// In the game, a FIRE that came from key code -6 or -7 is dropped, so GameLogic never
			// receives it.
			if( currentState == STATE_GAME && key == Canvas.FIRE && ( rawKey == -6 || rawKey == -7 )) {
				return;
			}
			handleKey(key);
		}
	}

	/**
	 * Routes a mapped key. Back and FIRE use the soft-key and pair bytes of the current row. After
	 * that, game keys go to GameLogic, text-input keys go to ConsoleInput, and LEFT or RIGHT on a
	 * selector row cycles it; UP and DOWN move the selection in lists or scroll text pages.
	 */
	static void handleKey(int key) {
		byte data[] = stateData[currentState];
		byte dataIndex = currentKind() == 4 ? 0 : stateIndex[currentState];
		int ic = 4;
		if( currentKind() == 1 )
			ic += dataIndex * 2;

		// Back works only while a right soft-key label is shown. skipKeyHandling keeps leaveState
		// from resetting the target's selection or saving a typed name.
		if( key == KEY_BACK ) {
			if( data[2] >= 0 ) {
				skipKeyHandling = true;
				setState(data[3]);
				return;
			}
		} else if( key == Canvas.FIRE ) {
			if( currentState == 4 )
				stateIndex[13] = 1;
			if( data[1] >= 0 ) {
				// FIRE opens the row's target when the row is a plain link. On a selector row it
				// acts as RIGHT.
				if( data[ic + 1] >= 0 ) {
					setState(data[ic]);
					return;
				}
				key = Canvas.RIGHT;
			}
		}
		if( currentState == STATE_GAME ) {
			GameLogic.handleGameKey(key);
		} else if( currentKind() == 4 ) {
			if( ConsoleInput.onKey(key) ) {
				requestRedraw();
            }
		} else if(( key == Canvas.LEFT || key == Canvas.RIGHT )
				&& data.length > ic && data[ic + 1] < 0 ) {
			moveSelection( data[ic], key == Canvas.LEFT ? -1 : 1 );
			lines[dataIndex] = stateLine( currentState, dataIndex );
			// Cycling selector 13 stops sound when set to 0 and otherwise starts sound 7; cycling
			// selector 14 plays the effect.
			if(data[ic] == 13) {
				if(stateIndex[13] == 0) {
                    SoundPlayer.stopSound();
				} else {
                    SoundPlayer.playSound(7);
				}
			} else if(data[ic] == 14) {
                SoundPlayer.playEffect();
			}
			// Any change made in state 11 is saved right away.
			if(currentState == 11) {
				saveRecords(RECORD_SETTINGS);
			}
			requestRedraw();
		} else if( key == Canvas.DOWN || key == Canvas.UP ) { // scroll
			if( currentKind() == 1 ) {
				moveSelection(currentState, key == Canvas.UP ? -1 : 1);
				clampScroll();
				requestRedraw();
			}
			else {
				if( scrollOffset > 0  && key == Canvas.UP ) {
					scrollOffset--;
					requestRedraw();
				}
				if( scrollOffset < lines.length - visibleLines && key == Canvas.DOWN ) {
					scrollOffset++;
					requestRedraw();
				}
			}
		}
	}

	/**
	 * Scrolls just far enough to show the selection. With 4 visible lines, offset 0 and selection
	 * 5, the offset becomes 5 - 4 + 1 = 2.
	 */
	private static void clampScroll() {
		byte current = stateIndex[currentState];
		if( current < scrollOffset && current >=0 ) {
			scrollOffset = current;
		} else if( current >= scrollOffset + visibleLines ) {
			scrollOffset = current - visibleLines + 1;
		}
	}

	/**
	 * Wraps around the state's pair count. With 3 pairs, index 0 moving by -1 gives (0 - 1 + 3) %
	 * 3 = 2.
	 */
	private static void moveSelection( int state, int direction ) {
		int dataLength = (stateData[state].length - 4) / 2;
		stateIndex[state] = (byte)(((int)stateIndex[state] + direction + dataLength) % dataLength);
	}

	/**
	 * One-slot queue where 0xFFFFFF means empty. Keys that arrive while a key is waiting are
	 * dropped.
	 */
	static void queueKey(int i_key) {
		if( pendingKey == 0xFFFFFF ) {
			pendingKey = i_key;
        }
	}

	public final void commandAction( Command command, Displayable displayable ) { }

	/**
	 * Key code -6 becomes FIRE, and -7 becomes back, as does -11 outside text input. Outside text
	 * input the digits 2, 4, 5, 6 and 8 act as directions. Other digits, '#', '*' and -11 are
	 * passed on unchanged, and anything else becomes the canvas game action, or 0xFFFFFF if that
	 * fails.
	 */
	private static int mapKey(int i_key) {
		if( i_key == -6 ) {
			return Canvas.FIRE;
		}
		if( i_key == -7 || (i_key == -11 && currentKind() != 4) ) {
			return KEY_BACK;
		}
		if( currentKind() != 4 ) {
			switch( i_key ) {
            case 50:
                return Canvas.UP;
            case 52:
                return Canvas.LEFT;
            case 53:
                return Canvas.FIRE;
            case 54:
                return Canvas.RIGHT;
            case 56:
                return Canvas.DOWN;
            default:
                break;
            }
		}
		if( (i_key >= 48 && i_key <= 57) || i_key == 35 || i_key == 42 || i_key == -11 ||
				i_key == 0xFFFFFF ) {
			return i_key;
		}
		int key = 0xFFFFFF;
		try {
			key = canvas.getGameAction(i_key);
		} catch( Exception e ) {
		}
		return key;
	}

	private static void loadRecords(int recid) {
		DataInputStream in = null;
		int i, j;
		try {
			// Reads the last record of store "RDucks" plus the id. A missing store or a short
			// record leaves the current values untouched.
			RecordStore dataStore = RecordStore.openRecordStore( "RDucks" + recid, false );
			in = new DataInputStream( new ByteArrayInputStream( dataStore.getRecord(
					dataStore.getNextRecordID() - 1)));
			dataStore.closeRecordStore();
            switch (recid) {
                case RECORD_SETTINGS:
                    boolean cheatTemp = in.readBoolean();
                    // The saved cheat flag can only switch off a cheat that the property enabled;
                    // it never enables one.
                    if(cheatEnabled)
                        cheatEnabled = cheatTemp;
                    stateIndex[14] = in.readByte();
                    savedName = in.readUTF();
                    locale = in.readUTF();
                    soundOn = in.readBoolean();
                    break;
                case RECORD_SCORES:
                    for( i = 0; i < 10; ++i ) {
                        // The rank column is rebuilt as "1. " through "10. " instead of being
                        // stored.
                        scoreTable[i][0] = new StringBuffer().append(i + 1).append(". ").toString();
                        for( j = 1; j <= 2; ++j ) {
                            scoreTable[i][j] = in.readUTF();
                        }
                    }
                    break;
                case RECORD_GAME:
                    GameLogic.loadState( in );
                    break;
                default:
                    break;
            }
        }
		catch(RecordStoreNotFoundException e) {
        }
		catch( Exception e2 ) {
        }
	}

	/**
	 * Clears the saved-game flag and saves it, so state 7 will no longer offer a resume.
	 */
	private static void resetSettings() {
		soundOn = false;
		saveRecords(RECORD_SETTINGS);
	}

	/**
	 * Serializes one record type and keeps it as the single record of its store. It adds the
	 * record when the store is empty and overwrites the last record otherwise; failures are
	 * ignored.
	 */
	private static void saveRecords(int recid) {
		try {
			ByteArrayOutputStream internal = new ByteArrayOutputStream( 411);
            DataOutputStream out = new DataOutputStream(internal);
			switch( recid ) {
			case RECORD_SETTINGS:
				out.writeBoolean( cheatEnabled );
				out.writeByte( stateIndex[14] );
				out.writeUTF( strings[18] );
				out.writeUTF(locale);
				out.writeBoolean( soundOn );
				break;
			case RECORD_SCORES:
				for( int i = 0; i < 10; ++i ) {
					for( int j = 1; j <= 2; ++j ) {
						out.writeUTF( scoreTable[i][j] );
					}
                }
				break;
			// Saving the game also sets soundOn and saves the settings, which marks a resumable
			// game.
			case RECORD_GAME:
				GameLogic.saveState( out );
				soundOn = true;
				saveRecords( RECORD_SETTINGS );
				break;
			}
			// try to store in RMS
			RecordStore dataStore = RecordStore.openRecordStore( "RDucks" + recid, true );
			byte data[] = internal.toByteArray(), macroTemp[] = new byte[data.length];
			System.arraycopy( data, 0, macroTemp, 0, data.length );
			if( dataStore.getNumRecords() == 0 ) {
				dataStore.addRecord( macroTemp, 0, macroTemp.length );
			} else {
				dataStore.setRecord( dataStore.getNextRecordID() - 1, macroTemp, 0, macroTemp.length );
			}
			dataStore.closeRecordStore();
		} catch( Exception e ) {}
	}

	private static boolean isScoreTableEmpty() {
		return scoreTable.length == 0 || "".equals( scoreTable[0][2] );
	}

	/**
	 * Reloads the table and inserts the score above the first row with a lower score, moving the
	 * rows below it down one and dropping the last. It saves the table and returns the 0-based
	 * place, or -1 if the score does not qualify.
	 */
	private static int insertScore(String name, int score) {
		reloadScores();
		for( int newScore = 0; newScore < scoreTable.length; ++newScore )
		{
			int oldScore = 0;
			try {
				// Empty rows parse as 0, so any positive score fills the first empty slot. Scores
				// 500 and 300 with 400 added give place 1.
				oldScore = Integer.parseInt( scoreTable[newScore][2] );
			} catch( Exception e ) { }
			if( score > oldScore ) {
				for( int i = scoreTable.length - 1; i > newScore; --i ) {
					scoreTable[i] = scoreTable[i - 1];
				}
				scoreTable[newScore] = new String[] { Integer.toString( newScore + 1 ),
    				name, Integer.toString( score ) };
				saveRecords( RECORD_SCORES );
				return newScore;
			}
		}
		return (-1);
	}

	private static void reloadScores() {
		resetScores();
		loadRecords( RECORD_SCORES );
	}

	private static void resetScores() {
		int f, g;
		scoreTable = new String[10][3];
		for( f = 0; f < 10; ++f )
		{
			for( g = 0; g < 3; ++g )
				scoreTable[f][g] = "";
		}
	}

	/**
	 * Reacts to events from ScoreStore. Events 0 and 1 open state 58. Events 2 and 3 count only
	 * while state 43 is waiting; they install the downloaded table, then event 3 shows it as state
	 * 38 and event 2 shows the result text in state 57.
	 */
	public static void onMenuEvent( int desc ) {
		switch( desc ) {
			case 0:
			case 1:
				setState( 58 );
				break;
			case 2:
			case 3:
				if( currentState == 43 ) {
                    scoreTable = ScoreStore.scores;
					int target = (int) ScoreStore.lastTarget;
                    boolean firstStep = false;
					if(target >= 0) {
                        // If the player's row does not have rank target + 1, the list skips ranks
                        // and a separator row is added.
                        firstStep = !scoreTable[target][0].equals(String.valueOf(target + 1));
                    }
					for( int idx = 0; idx < scoreTable.length; ++idx ) {
						scoreTable[idx][0] = new StringBuffer().append(scoreTable[idx][0]).append(". ").toString();
					}
					if( target > 0 ) {
                        // The separator goes at index target - 1 and the rows from there move down
                        // one, so target is increased to follow the player's row. With target 5,
                        // the separator goes to index 4 and the player's row moves from 5 to 6.
                        if(firstStep) {
                            // insert a separator row above the player's place
                            String cpy[][] = new String[scoreTable.length + 1][];
                            for(int idx = 0; idx < cpy.length; ++idx) {
                                if(idx < target - 1) {
                                    cpy[idx] = scoreTable[idx];
                                } else if(idx == target - 1) {
                                    cpy[idx] = separatorRow;
                                } else {
                                    cpy[idx] = scoreTable[idx - 1];
                                }
                            }
                            scoreTable = cpy;
                            ++target;
                        }
					}
					stateIndex[38] = (byte)(target);
					if( desc == 3 ) {
						setState( 38 );
						break;
                    }
					strings[0] = ScoreStore.result;
					setState( 57 );
				}
            default:
				break;
        }
	}

	/**
	 * Uses the first two letters in lower case, so "en-US" maps to "text_en.utf". An empty locale
	 * throws here, and inside loadStrings that counts as failure.
	 */
	private static String localeFileName( String lang ) {
		return "text_" + lang.substring( 0, 2 ).toLowerCase() + ".utf";
	}

	/**
	 * Reads a 16-bit count and then that many UTF strings. The array is sized by the first file
	 * that loads and reused by later loads; string 31 then gets its three placeholders filled.
	 */
	private static boolean loadStrings( String localeTemp ) {
		try {
			DataInputStream in = openResource( localeFileName( localeTemp ) );
			int stringCount = in.readShort();
			if( strings == null ) {
				strings = new String[stringCount];
            }
			for( int idx = 0; idx < stringCount; ++idx ) {
                strings[idx] = in.readUTF();
            }
			in.close();
		} catch( Exception e ) {
            return false;
        }
		strings[31] = replaceAll( strings[31], "%s1", strings[8] );
		strings[31] = replaceAll( strings[31], "%s2", midlet.getAppProperty( "MIDlet-Version" ) );
		strings[31] = replaceAll( strings[31], "%s3", midlet.getAppProperty( "MIDlet-Vendor" ) );
		return true;
	}

	/**
	 * Tries the current locale, then the device locale, then "en", then the first locale found by
	 * detectLocales. If none of them loads, the MIDlet is destroyed.
	 */
	private static void checkLocale()
	{
		if( !loadStrings( locale )
				&& !loadStrings( System.getProperty( "microedition.locale" ) )
				&& !loadStrings( "en" ) && !( localeIndex >= 0 && 
						loadStrings( localeCodes[localeIndex] ) ) )
		{
			midlet.notifyDestroyed();
		}
	}

	/**
	 * Splits text into lines that fit the given width, breaking at
	 * whitespace, after '.' or '@', or inside a word if needed.
	 */
	private static String[] wrapText(String str, Font font, int width) {
		if( str == null || font == null )	{
            return null;
        }

		int lastCharAt = -1, lastDotAt = -1, strLen = str.length();
		boolean atSeparator;
		Vector strings = new Vector();

		// Each line runs from charAt to a break point. After a newline or space the next line
		// starts one character later, and after other breaks at the break character; trim removes
		// any leading blank.
		for( int charAt = 0; charAt < strLen; charAt = lastCharAt + (atSeparator ? 1 : 0) ) {
			int i = charAt;
			atSeparator = false;
			while( true ) {
				if( i == strLen ) {
					lastCharAt = i;
					break;
				}
				char c = str.charAt(i);
				atSeparator = false;
				// Measures the text from the start of the line up to and including the current
				// character, and stops once that width goes past the limit.
				int charTemp = font.substringWidth(str, charAt, i + 1 - charAt);

				if( (c == 32) || (c == 0x0a) || (c == 9) ) {
					lastCharAt = i;
					atSeparator = true;
					if( c == 0x0a ) {
						break;
					}
				}
				if( charTemp <= width ) {
					if( c == 0x2E || c == 64 )	{
						lastDotAt = i + 1;
					}
					++i;
					continue;
				}
				// When there is no whitespace to break at, the line breaks after the last '.' or
				// '@', otherwise just before the overflowing character. A single character wider
				// than the limit still moves forward one, so the loop always ends.
				if( lastCharAt <= charAt ) {
					lastCharAt = lastDotAt;
					if( lastDotAt <= charAt )
						lastCharAt = i;
					if( lastCharAt == charAt )
						++lastCharAt;
				}
				break;
			}

			strings.addElement(str.substring(charAt, lastCharAt).trim());
		}

		String[] aString = new String[strings.size()];
		for (int i = 0; i < aString.length; ++i) {
			aString[i] = (String)strings.elementAt(i);
		}
		return aString;
	}

	private static String formatString(int str, String num) {
		return replaceAll( strings[str], "%s", num );
	}

	public static String formatNumber(int str, int num) {
		return replaceAll( strings[str], "%d", new StringBuffer().append("").append(num).toString());
	}

	/**
	 * Replaces every occurrence by rebuilding the string around the first match until none is
	 * left. Replacing "%d" in "Score %d" with "120" gives "Score 120".
	 */
	private static String replaceAll(String str, String pattern, String replaceWith) {
		int j = 0;
		while( (j = str.indexOf( pattern )) >= 0 ) {
			String tmp = j > 0 ? str.substring(0, j) : "";
			tmp = new StringBuffer().append(tmp).append(replaceWith).toString();

			if( (j + pattern.length()) < str.length() ) {
				tmp = new StringBuffer().append(tmp).append(str.substring(j + pattern.length())).toString();
			}
			str = tmp;
		}
		return str;
	}

	/**
	 * Returns the whole string if it fits. Otherwise it tries ever-shorter prefixes with a
	 * trailing ".", and returns "" if not even one character fits.
	 */
	private static String truncateText( String str, Font font, int width ) {
		if( str == null ) return null;
		for( int i = str.length(); i > 0; --i ) {
			String tmp = i == str.length() ? str :
                new StringBuffer().append(str.substring(0, i)).append(".").toString();
			if( font.stringWidth( tmp ) <= width ) {
				return tmp;
			}
		}
		return "";
	}

	/**
	 * Sleeps and then yields until the full delay has passed, so a frame never ends early when
	 * sleep returns early or is interrupted.
	 */
	private static void sleepFrame(int delay) {
		long curTick = System.currentTimeMillis();
		Thread.yield();
		try {
			Thread.sleep( delay );
		} catch( InterruptedException e ) { }
		while( System.currentTimeMillis() - curTick < delay ) {
			Thread.yield();
        }
	}

	/**
	 * Returns the time since the previous call. On the first call lastFrameTime is 0, so the
	 * result is the full clock value; if the clock goes backwards, the raw time is returned
	 * instead of a negative value.
	 */
	private static long elapsedTime() {
		long temp = System.currentTimeMillis(), delta = temp - lastFrameTime;
		if( delta < 0 )	{
            delta = temp;
        }
		lastFrameTime = temp;
		return delta;
	}

	/**
	 * View kind of a state: 4 text input, 3 score table, 2 single text,
	 * 1 item list, 0 no items.
	 */
	private static int stateKind( int i_state )	{
		if( i_state == 15 || i_state == 52 ) {
			return 4;
		}
		if( ( i_state == 36 || i_state == 37 || i_state == 38 )
				&& !isScoreTableEmpty()) {
			return 3;
		}
		// A row with the 4 header bytes and one pair has 6 bytes and gives kind 2; more pairs give
		// kind 1, and none gives kind 0.
		int kind = stateData[i_state].length - 6;
		if( kind == 0 ) {
			return 2;
		}
		if( kind > 0 ) {
			return 1;
		}
		return 0;
	}

	private static int currentKind() {
		return stateKind( currentState );
	}

	/**
	 * Returns 0 for an upper bound of 0 instead of dividing by zero.
	 */
	public static int randomBelow( int xmax ) {
		if( xmax == 0 ) return 0;
		return Math.abs( random.nextInt() ) % xmax;
	}

	public static boolean chance( int cPassed ) {
	    if ( cPassed <= GameEngine.randomBelow( 100 ) )	{
			return true;
        }
		return false;
	}

    // constants
    static final int ANCHOR_HCENTER = Graphics.HCENTER;
    static final int ANCHOR_VCENTER = Graphics.VCENTER;
    static final int ANCHOR_LEFT = Graphics.LEFT;
    static final int ANCHOR_RIGHT = Graphics.RIGHT;
    static final int ANCHOR_TOP = Graphics.TOP;
    static final int ANCHOR_BOTTOM = Graphics.BOTTOM;
    static final int ANCHOR_CENTER = Graphics.HCENTER | Graphics.VCENTER;
    /**
     * drawText compares the shadow colour with this value for equality, not as a bit.
     */
    static final int DISABLE_SHADOW = 16;
    static final int LT_SHADOW = 1;
    /**
     * Lies above the range of Canvas game actions, so it cannot collide with a real action.
     */
    static final int KEY_BACK = 0x1000000;
    static final int RECORD_SETTINGS = 1;
    static final int RECORD_SCORES = 2;
    static final int RECORD_GAME = 3;
    /**
     * The one state whose updates, keys and drawing go to GameLogic.
     */
    static final int STATE_GAME = 8;

    // static
    static boolean running;
    static int screenWidth = 0;
    static int screenHeight = 0;
    static final int[] gradientColors = {0xFF0000, 0xFFFF00, 0xFFFFFE, 0x000000, 0xFF0000,
            0xFFFFFE, 0xFFF79A, 0x004503};
    static final int[][] gradientRanges = { {0x02, 0x47, 0x31}, {0x00, 0x2A, 0x1D} };
    static final int[] arrowColors = {0x92D944, 0x447F1D, 0x004502};
    // game data
    static int stateTable[][] = { {30, 7}, {32, 4}, {33, 4}, {34, 7}, {35, 8}, {36, 5}, {37, 7},
            {38, 5}, {39, 5}, {40, 4}, {41, 7}, {42, 7}, {43, 5}, {44, 7}, {45, 5}, {46, 7}, {47, 8},
            {69, 4} };
    static {
        int[][] transitionDefaults = { {0, 0}, {18, 3}, {17, 5}, {19, 8}, {21, 7}, {25, 4} };
    }
    static Image frameBuffer;
    static Image textImage;
    static Graphics frameGraphics;
    static boolean redrawNeeded;
    /**
     * Index of the first line shown for the current screen.
     */
    static int scrollOffset;
    static int visibleLines;
    /**
     * Bottom of the text area. It sits above the footer whenever a soft key is shown.
     */
    static int textBottom;
    static int textWidth;
    static int textHeight;
    /**
     * The rows of the current screen as built by layoutMenu. Score views only use its length.
     */
    static String lines[];
    static int backgroundId = -1;
    static Image backgroundImage;
    static Font headingFont;
    static Font bodyFont;
    static Font smallFont;
    static Image[] imageCache;
    static int foreColor;
    static int shadowColor;
    static boolean cheatEnabled = false;
    static boolean hasLocale;
    static String locale;
	static int currentState;
    static int nextState;
    static byte[][] stateData;
    /**
     * The selected row of each state. Selector rows also read it to find their label.
     */
    static byte[] stateIndex;
    /**
     * Each state's back-state byte as loaded. setState fills the back state of a row dynamically
     * only when this is 0.
     */
    static byte[] stateFlags;
    /**
     * Loop time of the last state change, used by the splash timeout.
     */
    static long lastPressTime;
    /**
     * Picks which frame of image 3 drawTopBar shows.
     */
    static int transitionType;
    /**
     * Set by the back key for one change, so the target keeps its selection and name entry is not
     * saved.
     */
    static boolean skipKeyHandling;
    static final String[] emptyLines = new String[] {""};
    static final String localeCodes[] = { "en", "ru", "fr", "de", "it", "es", "nl", "pl", "ro", "sk" };
    static int localeIndex = -1;
	/**
	 * The key waiting for the next tick; 0xFFFFFF means none.
	 */
	static int pendingKey = 0xFFFFFF;
    /**
     * Player name from the settings record, copied into strings[18] at startup.
     */
    static String savedName;
    static boolean soundOn;
    /**
     * Ten rows of rank, name and score text. onMenuEvent may replace it with a longer table that
     * includes separatorRow.
     */
    static String[][] scoreTable;
    static final String separatorRow[] = {" ", "*****", " "};
    /**
     * Localized texts. Slot 0 holds formatted messages and slot 18 holds the player name.
     */
    static String[] strings;
    static long lastFrameTime;
    static GameEngine instance;
    static Random random = new Random( System.currentTimeMillis() );
}
