/*
 * Forwards the MIDlet lifecycle to Game: first start or resume, then show the canvas; pause and
 * destroy map to pause and stop.
 */
import javax.microedition.midlet.MIDlet;

public class App extends MIDlet {

    protected final void startApp() {
        if(Game.isStopped()) {
            Game.start( this);
        } else {
            Game.resumeGame();
        }
        Game.showCanvas();
    }

    protected final void pauseApp() {
        Game.pauseGame();
    }

    protected final void destroyApp( boolean unconditional) {
        Game.stopGame();
    }

}
