import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The MIDlet's way from its start to the main menu: loading, logo, sound question, story, title.
 */
public class StartupTest {

    @Test
    public void startsWithLoadingThenLogoThenSoundQuestion() throws Exception {
        GameScreen screen = Emulator.start();
        assertEquals(1, screen.scene);
        assertEquals(176, screen.width);
        assertEquals(220, screen.height);
        Emulator.waitForScene(3);
        assertNotNull("fonts and strings are loaded before the logo", screen.getString(0));
        Emulator.waitForScene(6);
        final TextPanel question = (TextPanel) Emulator.get(screen, "textPanel");
        Emulator.waitFor("the question typed out", new Emulator.Condition() {
            public boolean holds() {
                return question.finished;
            }
        });
    }
}
