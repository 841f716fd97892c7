import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. It hands itself to the engine and on exit releases the current music and
 * resources.
 */
public class start extends MIDlet {

    public start() {
        ((GameEngine) game).attach(this);
    }

    public void startApp() {
        // The first start attaches the engine and can exit at once if the engine asked to. Later
        // resumes only call show(false).
        if (!((GameEngine) game).started) {
            ((GameEngine) game).attach((MIDlet) this);
            if (((GameEngine) game).exitRequested) {
                notifyDestroyed();
                return;
            }
            ((GameEngine) game).show(true);
        } else {
            ((GameEngine) game).show(false);
        }

    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        GameEngine engine = game;
        if (engine.currentMidi != null) {
            engine.currentMidi.release();
        }
        engine.resources = null;
    }

    /* ------------ Fields ------------ */

    private GameScreen game = new GameScreen();

}
