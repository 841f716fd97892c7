import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless host, inside the test's JVM, with the
 * descriptor's properties from the built JAD, and drives the running canvas by its keys.
 */
final class Emulator {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /**
     * Starts a new game MIDlet, as the host does: the first time through Headless, later by a new
     * MIDlet context, after the previous one has stopped. Its record store starts empty.
     */
    static GameScreen start() throws Exception {
        if (screen == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "target/game.jad", "start"});
        } else {
            screen.exitRequested = true;
            Thread.sleep(200);
            MIDletBridge.getMIDletAccess().destroyApp(true);
            try {
                RecordStore.deleteRecordStore("records");
            } catch (Exception e) {
            }
            MIDletContext context = new MIDletContext();
            MIDletBridge.setThreadMIDletContext(context);
            MIDlet midlet = new start();
            MIDletBridge.setCurrentMIDlet(midlet);
            context.getMIDletAccess().startApp();
            MIDletBridge.setThreadMIDletContext(null);
        }
        final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        waitFor("the game canvas", new Condition() {
            public boolean holds() {
                return Display.getDisplay(midlet).getCurrent() instanceof GameScreen;
            }
        });
        screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
        return screen;
    }

    /**
     * Starts the game and goes the way a player does to the main menu: the sound question
     * answered (left soft key: on), the story skipped, the title passed with fire.
     */
    static GameScreen toMainMenu(boolean sound) throws Exception {
        start();
        waitForScene(6);
        final TextPanel question = (TextPanel) get(screen, "textPanel");
        waitFor("the sound question", new Condition() {
            public boolean holds() {
                return question.finished;
            }
        });
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitForScene(40);
        press(LEFT_SOFT);
        waitForScene(41);
        press(FIRE);
        waitForMenu(8);
        return screen;
    }

    /** Waits for a menu scene until it takes keys (the main menu after its first 50 frames). */
    static void waitForMenu(final int scene) throws Exception {
        waitForScene(scene);
        waitFor("menu " + scene, new Condition() {
            public boolean holds() {
                return screen.scene == scene && screen.paintEnabled && screen.frameCounter > 52;
            }
        });
    }

    /** From the main menu: play, the level map, and fire on it until the level runs. */
    static GameScreen toPlay() throws Exception {
        press(FIRE);
        waitForScene(42);
        Thread.sleep(300);
        press(FIRE);
        waitForScene(11);
        return screen;
    }

    /** Holds the key for a few frames, as a person's press does. */
    static void press(int keyCode) throws Exception {
        screen.keyPressed(keyCode);
        Thread.sleep(150);
        screen.keyReleased(keyCode);
        Thread.sleep(100);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (scene " + (screen == null ? -1 : screen.scene) + ")");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Waits for the scene to be set up and for its first frame, which clears the keys held
     * before. (While a scene loads, the scene number can already be the next one.)
     */
    static void waitForScene(final int scene) throws Exception {
        waitFor("scene " + scene, new Condition() {
            public boolean holds() throws Exception {
                return screen.scene == scene && screen.paintEnabled && !((Boolean) get(screen, "sceneChanged")).booleanValue();
            }
        });
        Thread.sleep(100);
    }

    /** The current track's MMAPI player has started. */
    static void assertPlaying(GameScreen screen) throws Exception {
        Assert.assertNotNull("a track is current", screen.currentMidi);
        Player player = (Player) get(screen.currentMidi, "player");
        Assert.assertEquals(Player.STARTED, player.getState());
    }

    /** Reads a field of the object, or of its classes above it, whatever its access. */
    static Object get(Object owner, String name) throws Exception {
        return field(owner.getClass(), name).get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner.getClass(), name).set(owner, value);
    }

    private static Field field(Class type, String name) throws Exception {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            return field(type.getSuperclass(), name);
        }
    }

    static GameScreen screen;

}
