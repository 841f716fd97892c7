/*
 * Checks GameScreen's engine services without driving any screen: the order and ranks of the score
 * table, saving records and scores to the "records" RecordStore and reading them back, the image
 * cache, and images recoloured from a palette. One screen is started once for the whole class and
 * left waiting at scene 6, so every test works on that same instance and resets the parts it
 * relies on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The engine's rules under the screens: the score table, the saved records and the resources.
 */
public class EngineTest {

    /**
     * Shared by all tests in the class, so each test clears the score table itself before counting
     * on its contents.
     */
    private static GameScreen screen;

    @BeforeClass
    public static void waitAtTheSoundQuestion() throws Exception {
        // There the game only waits for a key, and its loading has set up the scores.
        screen = Emulator.start();
        Emulator.waitForScene(6);
    }

    @Test
    public void scoresStayInOrderAndANewOneTakesItsRank() {
        // After the reset the top slot of table 0 reads 0, which the next assertion checks.
        screen.resetScores(-1);
        assertEquals(0, screen.getScore(0, 0));
        assertEquals(0, screen.addScore(500, "A", 0));
        assertEquals(0, screen.addScore(900, "B", 0));
        assertEquals(1, screen.addScore(700, "C", 0));
        // Table is now B 900, C 700, A 500, so D's 700 ties with C and takes rank 2 below it.
        assertEquals("an equal score goes below", 2, screen.addScore(700, "D", 0));
        assertEquals(4, screen.addScore(100, "E", 0));
        assertEquals(5, screen.addScore(50, "F", 0));
        // Six entries (B, C, D, A, E, F) fill the table, and 10 is below the lowest, 50, so it
        // gets no rank.
        assertEquals("lower than a full table", -1, screen.addScore(10, "G", 0));
        // A score of 1000 takes rank 0 and pushes every row down one, so F with 50 falls off the
        // bottom.
        assertEquals(0, screen.addScore(1000, "H", 0));
        String names = "";
        for (int rank = 0; rank < 6; rank++) {
            names += screen.getScoreName(rank, 0);
        }
        assertEquals("the lowest fell off", "HBCDAE", names);
        assertEquals(100, screen.getScore(5, 0));
    }

    @Test
    public void recordsAndScoresAreSavedAndReadBack() throws Exception {
        // Slot 40 works as a marker: it is cleared below and must come back from the store.
        screen.records[40] = 1234;
        screen.resetScores(-1);
        screen.addScore(4321, "SAVED", 0);
        screen.saveRecords();
        RecordStore store = RecordStore.openRecordStore("records", false);
        // Records and scores are saved together as a single record.
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();

        screen.records[40] = 0;
        screen.resetScores(-1);
        // loadRecords is not public, so it is reached by reflection; invoking it on the screen
        // works because GameScreen inherits it from GameEngine.
        Method load = GameEngine.class.getDeclaredMethod("loadRecords");
        load.setAccessible(true);
        load.invoke(screen);
        assertEquals(1234, screen.records[40]);
        assertEquals(4321, screen.getScore(0, 0));
        assertEquals("SAVED", screen.getScoreName(0, 0));
    }

    @Test
    public void anImageIsLoadedOnceAndThenServedFromTheCache() {
        Image first = screen.loadImage("GIC");
        // loadImage files the image in resources under its name, and the second call returns that
        // same object.
        assertSame(first, screen.resources.get("GIC"));
        assertSame(first, screen.loadImage("GIC"));
        assertEquals(48, first.getWidth());
    }

    @Test
    public void theAlternateFontTakesItsColoursFromFS2() {
        byte[] palette = screen.loadData("FS2").data;
        // Packs FS2's first three bytes into one 0xRRGGBB value; the & 0xff keeps negative Java
        // bytes from spreading sign bits into the higher bytes.
        int colour = (palette[0] & 0xff) << 16 | (palette[1] & 0xff) << 8 | palette[2] & 0xff;
        int[] plain = new int[1];
        int[] alternate = new int[1];
        screen.loadImage("FS1").getRGB(plain, 0, 1, 0, 0, 1, 1);
        screen.loadPalettedImage("FS1", "FS2", 0, null).getRGB(alternate, 0, 1, 0, 0, 1, 1);
        assertEquals(colour, alternate[0] & 0xffffff);
        // Only the top-left pixel is compared: it must differ from the plain image, so the palette
        // really changed it.
        assertTrue(colour != (plain[0] & 0xffffff));
    }
}
