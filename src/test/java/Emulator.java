import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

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

    static void waitForScene(final int scene) throws Exception {
        waitFor("scene " + scene, new Condition() {
            public boolean holds() {
                return screen.scene == scene;
            }
        });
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

    static Object call(Object owner, String name, Class[] types, Object[] args) throws Exception {
        Method method = owner.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(owner, args);
    }

    static GameScreen screen;

}
