/*
 * Canvas that hands visibility changes, key presses and painting to static Game methods, so hiding
 * pauses the game and showing resumes it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas {

    protected final void hideNotify() {
        Game.pauseGame();
    }

    protected final void showNotify() {
        Game.resumeGame();
    }

    protected final void keyPressed( int keyCode) {
        Game.setPendingKey(keyCode);
    }

    protected final void paint( Graphics g) {
        Game.paint(g);
    }

}
