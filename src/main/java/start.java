/*
 * A MIDlet that registers itself with a GameScreen. Its first startApp quits if an exit was
 * requested and otherwise shows the game fresh, and later calls resume it. destroyApp releases
 * music and drops resources.
 */
import javax.microedition.midlet.MIDlet;

public class start extends MIDlet {

    public start() {
        game.attach(this);
    }

    public void startApp() {
        if (!game.started) {
            game.attach(this);
            if (game.exitRequested) {
                notifyDestroyed();
                return;
            }
            game.show(true);
        } else {
            game.show(false);
        }

    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (game.currentMidi != null) {
            game.currentMidi.release();
        }
        game.resources = null;
    }

    /* ------------ Fields ------------ */

    private GameScreen game = new GameScreen();

}
