import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The main menu's entries and the screens they open, each reached by keys as a player does.
 */
public class MenuTest {

    /** Moves a menu's selector (one row shown between arrows) to the row and opens it. */
    private static void choose(int row) throws Exception {
        // Each RIGHT press moves the selector one row, so starting from row 0 this takes exactly
        // row presses.
        for (int i = 0; i < row; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        Emulator.press(Emulator.FIRE);
    }

    private static String[] lines(GameScreen screen) throws Exception {
        // Reads the text panel's lines array, which the panel keeps private, through two
        // reflective lookups.
        return (String[]) Emulator.get(Emulator.get(screen, "textPanel"), "lines");
    }

    @Test
    public void highScoreTableShowsTheDefaultScoresAndGoesBack() throws Exception {
        // With false the menu is reached with sound off, as the options test shows with its
        // "SOUND: OFF" row.
        GameScreen screen = Emulator.toMainMenu(false);
        choose(1);
        Emulator.waitForScene(21);
        // Default table: top row is 100000 by VORTEX, sixth row 10000.
        assertEquals(100000, screen.getScore(0, 0));
        assertEquals("VORTEX", screen.getScoreName(0, 0));
        assertEquals(10000, screen.getScore(5, 0));
        Emulator.press(Emulator.RIGHT_SOFT);
        // RIGHT_SOFT backs out, and menu 8 is the main menu.
        Emulator.waitForMenu(8);
    }

    @Test
    public void aboutShowsNameVersionAndVendorFromTheDescriptor() throws Exception {
        GameScreen screen = Emulator.toMainMenu(false);
        choose(4);
        Emulator.waitForScene(13);
        String[] text = lines(screen);
        assertEquals("BLOCK SPHERE", text[0]);
        assertEquals("VERSION 1.0.0", text[1]);
        assertEquals("BY NORTHWIND GAMES", text[3]);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForMenu(8);
    }

    @Test
    public void helpListOpensAPageThatScrolls() throws Exception {
        GameScreen screen = Emulator.toMainMenu(false);
        choose(3);
        // Row 3 of the main menu opens the help list, menu 14; its row 5 opens page scene 51.
        Emulator.waitForMenu(14);
        choose(5);
        Emulator.waitForScene(51);
        Object panel = Emulator.get(screen, "textPanel");
        assertEquals(0, Emulator.get(panel, "firstLine"));
        // keyPressed and keyReleased are called directly, 1.5 s apart, so the screen sees a held
        // key rather than one short press.
        screen.keyPressed(Emulator.DOWN);
        Thread.sleep(1500);
        screen.keyReleased(Emulator.DOWN);
        assertTrue("held down scrolls the page", ((Integer) Emulator.get(panel, "firstLine")).intValue() > 0);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForMenu(14);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForMenu(8);
    }

    @Test
    public void optionsToggleSoundAndResetAfterConfirming() throws Exception {
        GameScreen screen = Emulator.toMainMenu(false);
        // Stored progress is set to 20 so the reset dialog's effect can be seen: going back must
        // keep it, confirming must set it to -1.
        screen.records[30] = 20;
        choose(2);
        Emulator.waitForMenu(9);
        // The array is read once; the check after FIRE only passes because the screen rewrites
        // this same array instead of replacing it.
        String[] rows = (String[]) Emulator.get(screen, "menuItems");
        assertEquals("SOUND: OFF", rows[0]);
        Emulator.press(Emulator.FIRE);
        assertEquals("SOUND: ON", rows[0]);
        assertEquals(Boolean.TRUE, Emulator.get(screen, "soundOn"));
        Emulator.assertPlaying(screen);

        // The toggle left the selection on row 0, so one RIGHT reaches the reset row.
        choose(1);
        Emulator.waitForScene(30);
        // RIGHT_SOFT in the confirmation dialog, scene 30, returns to options, scene 9, with
        // nothing changed.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForScene(9);
        assertEquals("back keeps the progress", 20, screen.records[30]);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScene(30);
        // LEFT_SOFT confirms the reset.
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForMenu(9);
        assertEquals(-1, screen.records[30]);
    }

    @Test
    public void exitConfirmsThenShowsDemoAndCopyrightAndEnds() throws Exception {
        // Started with sound on, so the demo screen's stopping of the music can be observed.
        GameScreen screen = Emulator.toMainMenu(true);
        Emulator.assertPlaying(screen);
        // Captured before leaving so the last wait can see the host replace it.
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        choose(5);
        Emulator.waitForScene(30);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForScene(67);
        // currentMidi may be null; when it is not, a null player means the music was stopped.
        assertNull("the demo screen stops the music", screen.currentMidi == null ? null : Emulator.get(screen.currentMidi, "player"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForScene(66);
        Emulator.waitFor("the MIDlet to end", () -> screen.exitRequested);
        Emulator.waitFor("the host to take the MIDlet back", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNull("destroyApp dropped the resources", screen.resources);
    }

    @Test
    public void interruptInPlayOpensPauseAndResumeShowsTheGame() throws Exception {
        GameScreen screen = Emulator.toMainMenu(true);
        Emulator.toPlay();
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Showing another Displayable hides the game screen, which in play opens the pause menu,
        // scene 19.
        Display.getDisplay(midlet).setCurrent(new Form("CALL"));
        Emulator.waitForScene(19);
        assertNull("the music stops for the call", Emulator.get(screen.currentMidi, "player"));
        // The pause and start calls a host makes around a call; afterwards the game must be on
        // screen again.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        Emulator.waitFor("the game shown again", () -> Display.getDisplay(midlet).getCurrent() == screen);
        assertEquals(19, screen.scene);
        int[] ids = (int[]) Emulator.get(screen, "menuIds");
        // menuIds maps each row to the scene it opens; the selected row must lead to scene 11,
        // play.
        assertEquals("resume is selected", 11, ids[((Integer) Emulator.get(screen, "selectedItem")).intValue()]);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScene(11);
        Emulator.assertPlaying(screen);
    }
}
