/*
 * Follows the MIDlet from Emulator.start through loading (scene 1), logo (3) and the sound
 * question (6), then, with sound chosen, through the typed story (40) and title (41) to the main
 * menu (8). Checks the screen size, that strings are loaded by the time of the logo, that music
 * plays at each step and that the story is typed line by line and can be skipped.
 */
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
        // The emulated display is 176 by 220 pixels.
        assertEquals(176, screen.width);
        assertEquals(220, screen.height);
        Emulator.waitForScene(3);
        assertNotNull("fonts and strings are loaded before the logo", screen.getString(0));
        Emulator.waitForScene(6);
        final TextPanel question = (TextPanel) Emulator.get(screen, "textPanel");
        // finished is set once the panel has typed all its text.
        Emulator.waitFor("the question typed out", () -> question.finished);
    }

    @Test
    public void soundOnPlaysMusicThroughTheTypedStoryAndTitleToTheMenu() throws Exception {
        GameScreen screen = Emulator.start();
        Emulator.waitForScene(6);
        TextPanel panel = (TextPanel) Emulator.get(screen, "textPanel");
        Emulator.waitFor("the question typed out", () -> panel.finished);
        // LEFT_SOFT answers the question with sound on, as the next assertions show.
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForScene(40);
        assertEquals(Boolean.TRUE, Emulator.get(screen, "soundOn"));
        Emulator.assertPlaying(screen);

        TextPanel story = (TextPanel) Emulator.get(screen, "textPanel");
        assertFalse("the story is typed, not shown at once", story.finished);
        // revealedLines counts the lines typed so far; above 0 means typing has begun.
        Emulator.waitFor("the first line typed", () -> ((Integer) Emulator.get(story, "revealedLines")).intValue() > 0);
        assertEquals("SKIP", Emulator.get(screen, "leftLabel"));
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForScene(41);
        // Music 0 is the menu music, per the assertion's message.
        assertEquals("the title plays the menu music", 0, Emulator.get(screen, "currentMusic"));
        Emulator.assertPlaying(screen);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(8);
        Emulator.assertPlaying(screen);
        // This path leaves the game in demo mode.
        assertTrue(((Boolean) Emulator.get(screen, "demoMode")).booleanValue());
    }
}
