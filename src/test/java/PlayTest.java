/*
 * Tests the play in two ways. The first group runs the real game loop in GameScreen and steers it
 * by pressing keys and by writing engine fields through reflection (sphere place and speed, the
 * grid, lives, counters), always right after a frame so the next frame sees the change whole, then
 * waits for scenes and statuses. The second group opens the pause menu and then calls update
 * directly, one call per frame, so each rule can be checked frame by frame. Sphere positions and
 * speeds are fixed point with 8 fraction bits, which is why fly shifts by 8. Every test starts its
 * own game through play.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The play (GeisterSphere) as GameScreen runs it: winning, losing a life, game over and the high
 * score, the pause menu, the task counters, the demo's end after level 3; then the rules of the
 * play itself, driven frame by frame while the pause menu keeps the game loop off the engine.
 */
public class PlayTest {

    /**
     * Set by play, or directly in the level 3 test; the engine is taken from the screen's private
     * field.
     */
    private GameScreen screen;
    private GeisterSphere engine;

    // ---- Jobs, through GameScreen ----

    @Test
    public void winningALevelShowsTheNextStageOnTheMap() throws Exception {
        play();
        // Before any win the map is on stage 0.
        assertEquals(0, get(screen, "stageIndex"));
        betweenFrames();
        // With one block left and blocksLeft at 1, sending the sphere into it ends the level.
        aimAt(keepOneBlock());
        // Status 13 is the win, as the wait's message names it.
        Emulator.waitFor("the win", () -> get(engine, "status") == 13);
        assertTrue("the win overlay counts down first", engine.overlayState > 0);
        // While the win overlay counts down the scene is still play, 11; the map, scene 42,
        // follows it.
        assertEquals(11, screen.scene);
        Emulator.waitForScene(42);
        // Winning level 1 saves level 2 as the progress.
        assertEquals(2, screen.records[30]);
        assertEquals(1, get(screen, "stageIndex"));
    }

    @Test
    public void losingALifeShowsTheMessageAndFireRetriesTheLevel() throws Exception {
        play();
        // Cloned because grid returns the engine's own array, which the play changes.
        int[] start = grid().clone();
        // The returned bonus is what the level earned; after the retry it must show up in the
        // score.
        int points = breakLowestBlock();
        betweenFrames();
        // A sphere falling past the vehicle costs a life and shows the message, status 100.
        dropPastVehicle();
        Emulator.waitFor("the lost-life message", () -> get(engine, "status") == 100);
        assertEquals(2, get(screen, "lives"));
        assertNotNull(Emulator.get(engine, "messageLines"));
        // Waits a while to show the message does not close by itself.
        Thread.sleep(300);
        assertEquals("the message waits for fire", 100, get(engine, "status"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the retry", () -> get(engine, "status") == 0);
        assertEquals(11, screen.scene);
        assertPauseBar();
        // The retry lays out the level's starting blocks again, the broken one included.
        assertArrayEquals(start, grid());
        assertEquals("the level's bonus is banked", points, get(engine, "score"));
        assertEquals(2, get(screen, "lives"));
    }

    @Test
    public void losingTheLastLifeEndsInTheHighScoreTable() throws Exception {
        play();
        betweenFrames();
        // One life left makes this loss end the game, and 50000 bonus ranks the score into the
        // table.
        Emulator.set(screen, "lives", 1);
        engine.bonusScore = 50000;
        dropPastVehicle();
        Emulator.waitFor("the lost-life message", () -> get(engine, "status") == 100);
        // The bonus is stored in records[31] at the moment the life is lost.
        assertEquals(50000, screen.records[31]);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the game over dialog", () -> screen.scene == 30);
        // The first dialog leads on to scene 42; confirming it then offers name entry, the same
        // dialog scene with 29 as its confirm target.
        assertEquals(42, get(screen, "dialogConfirmScene"));
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("the name entry offer", () -> screen.scene == 30 && get(screen, "dialogConfirmScene") == 29 && screen.paintEnabled);
        Thread.sleep(200);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForScene(29);
        // In name entry UP steps the current letter and RIGHT moves to the next place; empty
        // places show "_" and step to A. Result: BAAAA.
        Emulator.press(Emulator.UP); // A -> B
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.RIGHT);
            Emulator.press(Emulator.UP); // _ -> A
        }
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForScene(21);
        // Rank 3 follows from the default table: three of its scores, starting at 100000, are
        // above 50000.
        assertEquals(3, get(screen, "newScoreRank"));
        assertEquals("BAAAA", screen.getScoreName(3, 0));
        assertEquals(50000, screen.getScore(3, 0));
    }

    @Test
    public void pauseMenuResumesRestartsAndShowsTheTasks() throws Exception {
        play();
        assertPauseBar();
        int[] start = grid().clone();
        // A broken block gives the restart something to undo.
        breakLowestBlock();

        pause();
        assertEquals("resume is selected", 0, get(screen, "selectedItem"));
        // Kept final so the lambda below can read it.
        final int time = get(engine, "timeLeft");
        Thread.sleep(300);
        assertEquals("play stands still", time, get(engine, "timeLeft"));
        Emulator.press(Emulator.FIRE);
        // Resuming shows in the clock running down again.
        Emulator.waitFor("play going on", () -> screen.scene == 11 && get(engine, "timeLeft") < time);

        pause();
        // Row 1 is restart.
        moveSelection(Emulator.DOWN, 1);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the restart", () -> screen.scene == 11);
        assertPauseBar();
        assertArrayEquals(start, grid());
        // Restarting drops the bonus the level had gathered.
        assertEquals(0, engine.bonusScore);
        assertEquals("the level is saved", 1, screen.records[30]);

        pause();
        // Row 2 opens the tasks screen, scene 34; going back returns to the pause menu with row 2
        // still selected.
        moveSelection(Emulator.DOWN, 2);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the tasks screen", () -> screen.scene == 34);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the pause menu", () -> screen.scene == 19);
        assertEquals(2, get(screen, "selectedItem"));
    }

    @Test
    public void pauseMenuShowsLevelInfoTogglesSoundAndQuits() throws Exception {
        play();
        pause();
        // Row 3 shows the level info as status 200 over the play scene, with overlayState 1.
        moveSelection(Emulator.DOWN, 3);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the level info", () -> screen.scene == 11);
        assertEquals(200, get(engine, "status"));
        assertEquals(1, engine.overlayState);
        Thread.sleep(300);
        assertEquals("the info waits for fire", 200, get(engine, "status"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the pause menu", () -> screen.scene == 19);
        assertEquals(3, get(screen, "selectedItem"));
        assertEquals(0, engine.overlayState);
        // Back to row 0, resume.
        moveSelection(Emulator.UP, 0);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("play going on", () -> screen.scene == 11 && get(engine, "status") == 0);
        final int time = get(engine, "timeLeft");
        Emulator.waitFor("the clock", () -> get(engine, "timeLeft") < time);

        pause();
        // Row 4 toggles sound; the row's label is rebuilt from strings 11 and 14 and the menu
        // stays open.
        moveSelection(Emulator.DOWN, 4);
        assertTrue((Boolean) Emulator.get(screen, "soundOn"));
        Emulator.press(Emulator.FIRE);
        assertFalse((Boolean) Emulator.get(screen, "soundOn"));
        assertEquals(screen.getString(11) + ": " + screen.getString(14), ((String[]) Emulator.get(screen, "menuItems"))[4]);
        assertEquals(19, screen.scene);

        // Row 5 quits; confirming its dialog goes to the main menu, 8.
        moveSelection(Emulator.DOWN, 5);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the quit dialog", () -> screen.scene == 30);
        assertEquals(8, get(screen, "dialogConfirmScene"));
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForScene(8);
    }

    @Test
    public void levelInfoOpenedOverTheLostLifeMessageGivesTheMessageBack() throws Exception {
        play();
        betweenFrames();
        dropPastVehicle();
        Emulator.waitFor("the lost-life message", () -> get(engine, "status") == 100);
        screen.hideNotify(); // an interruption: only it opens the pause menu over the message
        Emulator.waitFor("the pause menu", () -> screen.scene == 19);
        // Level info is opened over the message from the pause menu, row 3, as in play.
        moveSelection(Emulator.DOWN, 3);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the level info", () -> get(engine, "status") == 200);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the pause menu", () -> screen.scene == 19);
        moveSelection(Emulator.UP, 0);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("play", () -> screen.scene == 11);
        Thread.sleep(500);
        // After resuming, the message status 100 is shown again rather than play going on.
        assertEquals("the message is back", 100, get(engine, "status"));
        // Still 2 lives: the loss was not counted a second time.
        assertEquals("no second life lost", 2, get(screen, "lives"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the retry", () -> get(engine, "status") == 0);
    }

    @Test
    public void fiveFullTaskCountersGiveALife() throws Exception {
        play();
        final int lives = get(screen, "lives");
        betweenFrames();
        // 75 is the most a task counter reaches, as the block test shows; five counters at 75 give
        // a life.
        Arrays.fill(screen.taskCounters, 75);
        Emulator.waitFor("the extra life", () -> get(screen, "lives") == lives + 1);
        // A short wait shows the life is granted once, with all counters set back to zero.
        Thread.sleep(200);
        assertEquals(lives + 1, get(screen, "lives"));
        assertArrayEquals(new int[5], screen.taskCounters);
    }

    @Test
    public void winningLevel3InTheDemoShowsTheDemoScreen() throws Exception {
        screen = Emulator.toMainMenu(true);
        // Saved progress 3 makes play start at level 3, as the next assertion checks.
        screen.records[30] = 3;
        Emulator.toPlay();
        engine = (GeisterSphere) Emulator.get(screen, "engine");
        assertEquals(3, get(engine, "level"));
        betweenFrames();
        aimAt(keepOneBlock());
        // Waiting for either screen lets a wrong branch fail at the assertion below instead of at
        // a timeout.
        Emulator.waitFor("the next screen", () -> (screen.scene == 67 || screen.scene == 42) && screen.paintEnabled);
        assertEquals(67, screen.scene);
        assertEquals("the saved level is cleared", -1, screen.records[30]);
    }

    // ---- Rules of the play, one frame at a time (pause menu open) ----

    @Test
    public void sphereBouncesOffWallsAndVehicleAndIsLostOnceBelowIt() throws Exception {
        play();
        pause();
        // An empty grid leaves only walls and vehicle to bounce off.
        Arrays.fill(grid(), 0);
        // 40 px above the vehicle keeps these checks clear of it.
        int y = get(engine, "vehicleY") - 40;
        int left = get(engine, "wallLeft");
        // The sphere's left edge can go no further right than the right wall minus the sphere's
        // width.
        int right = get(engine, "wallRight") - get(engine, "sphereWidth");

        // -2 << 8 is -512, 2 px a frame to the left in 8-bit fixed point, so from 1 px inside the
        // wall one frame reaches it.
        fly(left + 1, y, -2 << 8, 0);
        step(1);
        assertTrue("left wall", get(engine, "sphereVX") > 0);
        fly(right - 1, y, 2 << 8, 0);
        step(1);
        assertTrue("right wall", get(engine, "sphereVX") < 0);
        fly(left + 20, get(engine, "wallTop") + 1, 0, -2 << 8);
        step(1);
        assertTrue("top wall", get(engine, "sphereVY") > 0);
        int vehicleY = get(engine, "vehicleY");
        // 4 px in from the vehicle's left edge and 1 px above its top, falling 2 px a frame, so
        // the next frame hits it.
        fly(get(engine, "vehicleX") + 4, vehicleY - get(engine, "sphereHeight") - 1, 0, 2 << 8);
        step(1);
        assertTrue("vehicle", get(engine, "sphereVY") < 0);
        // After the bounce the sphere's bottom lies exactly on the vehicle's top.
        assertEquals(vehicleY - get(engine, "sphereHeight"), get(engine, "sphereY") >> 8);

        // Over 30 frames status 6, the loss, must occur exactly once.
        dropPastVehicle();
        int lost = 0;
        for (int i = 0; i < 30; i++) {
            step(1);
            lost += engine.getStatus() == 6 ? 1 : 0;
        }
        assertEquals(1, lost);
    }

    @Test
    public void hitBlockBreaksScoresAndCountsItsTaskUpTo75() throws Exception {
        play();
        pause();
        int[] grid = grid();
        Arrays.fill(grid, 0);
        grid[0] = 1; // a block out of the way, so that the level goes on
        // Cell 37: row 4, column 5 of the 8-wide grid.
        int cell = 4 * 8 + 5;
        // A counter at 10 goes to 11; one at 75 stays at 75.
        for (int counter : new int[] {10, 75}) {
            grid[cell] = 3; // kind 2: 150 points, task 2
            // Two blocks left, with grid[0], so breaking this one leaves 1 and play goes on with
            // status 0.
            Emulator.set(engine, "blocksLeft", 2);
            screen.taskCounters[2] = counter;
            int bonus = engine.bonusScore;
            aimAt(cell);
            // Two frames give the sphere, starting 1 px below the cell, time to reach and break
            // it.
            step(2);
            assertEquals(0, grid[cell]);
            assertEquals(1, get(engine, "blocksLeft"));
            assertEquals(bonus + 150, engine.bonusScore);
            assertEquals(Math.min(counter + 1, 75), screen.taskCounters[2]);
            assertTrue("bounced down", get(engine, "sphereVY") > 0);
            assertEquals(0, engine.getStatus());
        }
    }

    @Test
    public void lastBlockWinsBanksTheBonusAndSavesTheNextLevel() throws Exception {
        play();
        pause();
        int[] start = grid().clone();
        int cell = keepOneBlock();
        // Saved state: level in [0], then the 56 grid cells at [2] to [57]; the cells are the
        // level's starting blocks, not the emptied grid.
        int[] state = engine.saveState();
        assertEquals(1, state[0]);
        assertArrayEquals("the level's starting blocks", start, Arrays.copyOfRange(state, 2, 58));

        engine.bonusScore = 500;
        aimAt(cell);
        step(1);
        assertEquals(13, engine.getStatus());
        assertTrue(engine.timeBonus > 0);
        // A block of value v gives 50 * v points, 150 for value 3 as in the test above.
        assertEquals("the block's points join the bonus", 500 + 50 * start[cell], engine.bonusScore);
        int total = get(engine, "score") + engine.bonusScore + engine.timeBonus;
        state = engine.saveState();
        // After the win the state holds the next level, 2, and the whole score with both bonuses
        // added in [1].
        assertEquals(2, state[0]);
        assertEquals(total, state[1]);

        // At most 100 frames while the win overlay counts down; each frame the score may only
        // rise, as the bonuses move into it.
        int frames = 0;
        int score = get(engine, "score");
        while (engine.overlayState > 0 && frames++ < 100) {
            step(1);
            assertTrue(get(engine, "score") >= score);
            score = get(engine, "score");
        }
        assertEquals(0, engine.overlayState);
        assertEquals(total, score);
        assertEquals(0, engine.bonusScore + engine.timeBonus);
        assertEquals(13, engine.getStatus());

        // A state of 67 ints with level 2 in [0] makes init lay out level 2, whose blocks must
        // match those saved after the win.
        int[] next = new int[67];
        next[0] = 2;
        engine.init(screen.width, screen.height, 0, null, next);
        assertArrayEquals("the next level's blocks", grid(), Arrays.copyOfRange(state, 2, 58));
        assertFalse(Arrays.equals(start, grid()));
    }

    // ---- Helpers ----

    private void play() throws Exception {
        screen = Emulator.toMainMenu(true);
        Emulator.toPlay();
        engine = (GeisterSphere) Emulator.get(screen, "engine");
    }

    /** In play the soft key bar holds PAUSE on the right and nothing else. */
    private void assertPauseBar() throws Exception {
        assertEquals("", Emulator.get(screen, "leftLabel"));
        assertEquals("", Emulator.get(screen, "centerLabel"));
        assertEquals(((String[]) Emulator.get(screen, "strings"))[19], Emulator.get(screen, "rightLabel"));
    }

    private void pause() throws Exception {
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the pause menu", () -> screen.scene == 19);
    }

    private void moveSelection(int key, int row) throws Exception {
        // At most six presses, so a row that is never reached fails at the assertion instead of
        // looping on.
        for (int i = 0; i < 6 && get(screen, "selectedItem") != row; i++) {
            Emulator.press(key);
        }
        assertEquals(row, get(screen, "selectedItem"));
    }

    /** Returns just after a game frame, so that state set now is seen whole by the next one. */
    private void betweenFrames() throws Exception {
        // Waits for frameCounter to change, then 15 ms more, so fields set next fall between two
        // frames.
        final int frame = screen.frameCounter;
        Emulator.waitFor("a frame", () -> screen.frameCounter != frame);
        Thread.sleep(15);
    }

    private void step(int frames) {
        for (int i = 0; i < frames; i++) {
            // All thirteen inputs false: one frame with no key held.
            engine.update(false, false, false, false, false, false, false, false, false, false, false, false, false);
        }
    }

    private int[] grid() throws Exception {
        return (int[]) Emulator.get(engine, "grid");
    }

    /** Empties the grid but for its first block, and returns that block's cell. */
    private int keepOneBlock() throws Exception {
        int[] grid = grid();
        int kept = -1;
        for (int i = 0; i < grid.length; i++) {
            // The first non-empty cell is kept; every other cell is emptied.
            if (grid[i] != 0 && kept < 0) {
                kept = i;
            } else {
                grid[i] = 0;
            }
        }
        // blocksLeft must match the one block so that breaking it ends the level.
        Emulator.set(engine, "blocksLeft", 1);
        return kept;
    }

    /** Lets the sphere break the lowest block, then lays it back on the vehicle. */
    private int breakLowestBlock() throws Exception {
        final int[] grid = grid();
        int last = grid.length - 1;
        // Scans back from the last cell to the last non-empty one, the lowest row's rightmost
        // block.
        while (grid[last] == 0) {
            last--;
        }
        final int cell = last;
        betweenFrames();
        aimAt(cell);
        Emulator.waitFor("the block broken", () -> grid[cell] == 0);
        betweenFrames();
        // resting puts the sphere back on the vehicle so the play goes on without losing a life.
        Emulator.set(engine, "resting", true);
        return engine.bonusScore;
    }

    /** Sends the sphere straight up into the cell from just below it. */
    private void aimAt(int cell) throws Exception {
        int w = get(engine, "cellWidth");
        int h = get(engine, "cellHeight");
        // Centres the sphere in the cell's column: for cell 37, gridX + 5 * w plus half of what
        // the sphere leaves free of w.
        int x = get(engine, "gridX") + cell % 8 * w + (w - get(engine, "sphereWidth")) / 2;
        // Starts 1 px below the cell's row (row 4 ends at gridY + 5 * h), rising 3 px a frame.
        fly(x, get(engine, "gridY") + (cell / 8 + 1) * h + 1, 0, -3 << 8);
    }

    /** Sends the sphere down by the left wall, past the vehicle in the middle. */
    private void dropPastVehicle() throws Exception {
        // 1 px inside the left wall and 10 px above the vehicle, falling 3 px a frame.
        fly(get(engine, "wallLeft") + 1, get(engine, "vehicleY") - 10, 0, 3 << 8);
    }

    private void fly(int x, int y, int vx, int vy) throws Exception {
        // Pixel values are shifted into the engine's 8-bit fixed point.
        Emulator.set(engine, "sphereX", x << 8);
        Emulator.set(engine, "sphereY", y << 8);
        Emulator.set(engine, "sphereVX", vx);
        Emulator.set(engine, "sphereVY", vy);
        // Cleared so the engine moves the sphere instead of holding it on the vehicle.
        Emulator.set(engine, "resting", false);
    }

    private static int get(Object owner, String name) throws Exception {
        // Emulator.get returns an Object; the cast unboxes the Integer.
        return (Integer) Emulator.get(owner, name);
    }

}
