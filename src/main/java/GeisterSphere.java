import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The play: the player steers the vehicle left and right along the bottom of the field and
 * launches the sphere with fire. The sphere bounces off the frame, the vehicle and the blocks; a
 * hit block breaks. No block left wins the level (status 13), the sphere falling past the vehicle
 * loses a life (status 6). Positions of the sphere are in 24.8 fixed point, all else in pixels.
 *
 * gameState layout (67 entries): 0 the level, 1 the score, 2 to 57 the level's starting blocks
 * (8 columns x 7 rows, row by row, 0 empty, k + 1 for block kind k), 58 the level those blocks
 * belong to, 59 to 66 carried over between lives untouched.
 */
public final class GeisterSphere {

    public GeisterSphere(GameScreen screen) {
        this.screen = screen;
    }

    /**
     * Starts a level. images null keeps the images already held; gameState null is a new game at
     * level 1 with score 0.
     */
    public void init(int width, int height, int unused, Image[] images, int[] gameState) {
        if (images != null) {
            vehicleImage = images[0x1e];
            sphereImage = images[0x4e];
            for (int k = 0; k < 5; k++) {
                blockImages[k] = images[0x10 + k];
            }
            background = images[0x4d];
            frameTopLeft = images[0x38];
            frameTop = images[0x37];
            frameTopRight = images[0x36];
            frameTopMiddle = images[0x39];
            frameLeft = images[0x34];
            frameRight = images[0x35];
            frameBottomLeft = images[0x31];
            frameBottomRight = images[0x33];
            explosionImage = images[1];
            taskIcons = images[0x58];
        }

        // The field is the whole screen above the soft key labels; the score line sits on top.
        viewWidth = width;
        viewHeight = height - screen.smallFontHeight - 2;
        hudHeight = screen.smallFontHeight + 3;
        wallLeft = frameLeft.getWidth();
        wallRight = width - frameRight.getWidth();
        wallTop = hudHeight + frameTop.getHeight();
        panelInset = wallLeft;

        vehicleWidth = vehicleImage.getWidth();
        vehicleHeight = vehicleImage.getHeight();
        vehicleY = viewHeight - vehicleHeight - 2;
        sphereWidth = sphereImage.getWidth();
        sphereHeight = sphereImage.getHeight();

        // Cells are one block frame, shrunk only when 8 columns or 10 rows would not fit.
        cellWidth = blockImages[0].getWidth();
        cellHeight = blockImages[0].getHeight() >> 1;
        if (cellWidth * COLUMNS > wallRight - wallLeft) {
            cellWidth = (wallRight - wallLeft) / COLUMNS;
        }
        if (cellHeight * 10 > vehicleY - wallTop) {
            cellHeight = (vehicleY - wallTop) / 10;
        }
        gridX = wallLeft + (wallRight - wallLeft - cellWidth * COLUMNS >> 1);
        gridY = wallTop + cellHeight;

        if (gameState == null) {
            level = 1;
            score = 0;
            carry = new int[8];
        } else {
            level = gameState[0] < 1 ? 1 : gameState[0];
            score = gameState[1];
            for (int i = 0; i < 8; i++) {
                carry[i] = gameState[59 + i];
            }
        }
        world = worldOf(level);

        // The saved layout is used when it belongs to this level and holds blocks.
        int count = 0;
        if (gameState != null && gameState[58] == level) {
            for (int i = 0; i < CELLS; i++) {
                count += gameState[2 + i] != 0 ? 1 : 0;
            }
        }
        if (count > 0) {
            for (int i = 0; i < CELLS; i++) {
                startLayout[i] = gameState[2 + i];
            }
        } else {
            buildLayout(level, startLayout, 0);
        }
        blocksLeft = 0;
        for (int i = 0; i < CELLS; i++) {
            grid[i] = startLayout[i];
            if (grid[i] != 0) {
                blocksLeft++;
            }
        }

        vehicleX = width - vehicleWidth >> 1;
        resting = true;
        placeOnVehicle();
        speedY = (3 << 8) + (world << 5);
        for (int i = 0; i < EXPLOSIONS; i++) {
            explosionTime[i] = 0;
        }

        // The time budget counts down while playing; what is left at the win is the time bonus.
        timeLeft = 900 + 60 * blocksLeft;
        bonusScore = 0;
        timeBonus = 0;
        overlayState = 0;
        status = 0;
        messageLines = null;
        // Play's soft key bar is the resume's: PAUSE on the right only.
        screen.setSoftKeys(-1, 19, -1, false);
    }

    /**
     * One frame of play. Returns true only when a key press was used (the launch), so that the
     * caller clears the keys; held left/right keep moving the vehicle.
     */
    public boolean update(boolean left, boolean right, boolean up, boolean down, boolean fire, boolean num1, boolean num3, boolean num7, boolean num5, boolean num9, boolean star, boolean pound, boolean num0) {
        for (int i = 0; i < EXPLOSIONS; i++) {
            if (explosionTime[i] > 0) {
                explosionTime[i]--;
            }
        }
        if (status == 200) {
            // The caller zeroes overlayState on fire and opens the pause menu; back here, the
            // status that the level info covered (play, a win or a lost life) comes back.
            if (overlayState == 0) {
                status = coveredStatus;
            }
            return false;
        }
        if (status == 13) {
            bankBonus();
            return false;
        }
        if (status != 0) {
            return false;
        }

        if (left || num1 || num7) {
            vehicleX -= VEHICLE_SPEED;
        }
        if (right || num3 || num9) {
            vehicleX += VEHICLE_SPEED;
        }
        if (vehicleX < wallLeft) {
            vehicleX = wallLeft;
        }
        if (vehicleX > wallRight - vehicleWidth) {
            vehicleX = wallRight - vehicleWidth;
        }
        if (timeLeft > 0) {
            timeLeft--;
        }

        if (resting) {
            placeOnVehicle();
            if (fire || num5) {
                resting = false;
                sphereVY = -speedY;
                sphereVX = screen.random(2) == 0 ? -(speedY >> 1) : speedY >> 1;
                return true;
            }
            return false;
        }
        moveSphere();
        return false;
    }

    public int getStatus() {
        // A lost life is reported once; 7 then waits for the caller's setStatus(100, false).
        if (status == 6) {
            status = 7;
            return 6;
        }
        return status;
    }

    /**
     * showOverlay true shows the status's overlay (for 200, the level info until the caller zeroes
     * overlayState).
     */
    public void setStatus(int code, boolean showOverlay) {
        if (code == 200 && status != 200) {
            coveredStatus = status;
        }
        status = code;
        overlayState = showOverlay ? 1 : 0;
    }

    /** The text shown while the status is 100, until fire. */
    public void showMessage(String text) {
        messageLines = screen.wrapText(text, boxWidth() - 8, 16, 1);
    }

    /**
     * After a win: the next level with its starting blocks and the score with the bonus banked.
     * Otherwise: this level with its starting blocks and the score without this level's bonus.
     */
    public int[] saveState() {
        int[] state = new int[67];
        if (status == 13) {
            state[0] = level + 1;
            state[1] = score + bonusScore + timeBonus;
            buildLayout(level + 1, state, 2);
        } else {
            state[0] = level;
            state[1] = score;
            for (int i = 0; i < CELLS; i++) {
                state[2 + i] = startLayout[i];
            }
        }
        state[58] = state[0];
        for (int i = 0; i < 8; i++) {
            state[59 + i] = carry[i];
        }
        return state;
    }

    public void draw(Graphics g) {
        g.setClip(0, 0, screen.width, screen.height);
        g.setColor(0x000000);
        g.fillRect(0, viewHeight, screen.width, screen.height - viewHeight);
        g.setColor(worldColors[world]);
        g.fillRect(0, 0, screen.width, viewHeight);

        // World background, tiled over the inside of the frame.
        int bw = background.getWidth();
        int bh = background.getHeight();
        g.setClip(wallLeft, wallTop, wallRight - wallLeft, viewHeight - wallTop);
        for (int y = wallTop; y < viewHeight; y += bh) {
            for (int x = wallLeft; x < wallRight; x += bw) {
                g.drawImage(background, x, y, 20);
            }
        }
        g.setClip(0, 0, screen.width, screen.height);

        // Frame: top row, centre piece, then the two sides with their bottom ends.
        for (int x = frameTopLeft.getWidth(); x < screen.width; x += frameTop.getWidth()) {
            g.drawImage(frameTop, x, hudHeight, 20);
        }
        g.drawImage(frameTopMiddle, screen.width - frameTopMiddle.getWidth() >> 1, hudHeight, 20);
        g.drawImage(frameTopLeft, 0, hudHeight, 20);
        g.drawImage(frameTopRight, screen.width - frameTopRight.getWidth(), hudHeight, 20);
        for (int y = hudHeight + frameTopLeft.getHeight(); y < viewHeight; y += frameLeft.getHeight()) {
            g.drawImage(frameLeft, 0, y, 20);
            g.drawImage(frameRight, screen.width - frameRight.getWidth(), y, 20);
        }
        g.drawImage(frameBottomLeft, 0, viewHeight - frameBottomLeft.getHeight(), 20);
        g.drawImage(frameBottomRight, screen.width - frameBottomRight.getWidth(), viewHeight - frameBottomRight.getHeight(), 20);

        // Blocks: frame 0 (the top square) of each kind's image.
        for (int i = 0; i < CELLS; i++) {
            if (grid[i] != 0) {
                int x = gridX + i % COLUMNS * cellWidth;
                int y = gridY + i / COLUMNS * cellHeight;
                g.setClip(x, y, cellWidth, cellHeight);
                g.drawImage(blockImages[grid[i] - 1], x, y, 20);
            }
        }
        g.setClip(0, 0, screen.width, screen.height);
        g.drawImage(vehicleImage, vehicleX, vehicleY, 20);
        g.setClip(0, 0, screen.width, viewHeight);
        g.drawImage(sphereImage, sphereX >> 8, sphereY >> 8, 20);

        int ew = explosionImage.getWidth();
        int eh = explosionImage.getHeight() / EXPLOSION_FRAMES;
        for (int i = 0; i < EXPLOSIONS; i++) {
            if (explosionTime[i] > 0) {
                int x = explosionX[i] - (ew >> 1);
                int y = explosionY[i] - (eh >> 1);
                g.setClip(x, y, ew, eh);
                g.drawImage(explosionImage, x, y - (EXPLOSION_FRAMES - explosionTime[i]) * eh, 20);
            }
        }

        drawHud(g);

        if (status == 100 && messageLines != null) {
            drawBox(g, messageLines);
        } else if (status == 13) {
            drawBox(g, new String[] {"BONUS " + bonusScore, "TIME " + timeBonus});
        } else if (status == 200 && overlayState != 0) {
            drawBox(g, new String[] {
                screen.getString(28),
                "",
                screen.getString(50 + world) + " " + levelLabel(),
                "BLOCKS " + blocksLeft,
                "TIME " + timeLeft,
                "",
                (screen.frameCounter & 8) == 0 ? screen.getString(68) : ""});
        }
        g.setClip(0, 0, screen.width, screen.height);
    }

    /** The score line: score with the unbanked bonus on the left, world-stage on the right. */
    public void drawHud(Graphics g) {
        g.setClip(0, 0, screen.width, screen.height);
        g.setColor(0x000000);
        g.fillRect(0, 0, screen.width, hudHeight);
        screen.drawText(g, "" + (score + bonusScore), 2, 1, 1, 16, 0, 0);
        String s = levelLabel();
        screen.drawText(g, s, screen.width - 2 - screen.textWidth(s, 1, false), 1, 1, 16, 0, 0);
        g.setClip(0, 0, screen.width, screen.height);
    }

    /** Puts the resting sphere on the middle of the vehicle. */
    private void placeOnVehicle() {
        sphereX = vehicleX + (vehicleWidth - sphereWidth >> 1) << 8;
        sphereY = vehicleY - sphereHeight << 8;
    }

    /**
     * Moves the sphere one axis at a time, so a block hit reflects only the axis that ran into
     * it, then checks the walls, the vehicle and the bottom.
     */
    private void moveSphere() {
        sphereX += sphereVX;
        if (hitBlock()) {
            sphereX -= sphereVX;
            sphereVX = -sphereVX;
        }
        if (sphereX < wallLeft << 8) {
            sphereX = wallLeft << 8;
            if (sphereVX < 0) {
                sphereVX = -sphereVX;
            }
        } else if (sphereX > wallRight - sphereWidth << 8) {
            sphereX = wallRight - sphereWidth << 8;
            if (sphereVX > 0) {
                sphereVX = -sphereVX;
            }
        }
        if (status != 0) {
            return; // the last block went on the x move
        }

        int oldBottom = (sphereY >> 8) + sphereHeight;
        sphereY += sphereVY;
        if (hitBlock()) {
            sphereY -= sphereVY;
            sphereVY = -sphereVY;
        }
        if (sphereY < wallTop << 8) {
            sphereY = wallTop << 8;
            sphereVY = speedY;
        }

        int x = sphereX >> 8;
        int bottom = (sphereY >> 8) + sphereHeight;
        if (sphereVY > 0 && oldBottom <= vehicleY && bottom >= vehicleY && x + sphereWidth > vehicleX && x < vehicleX + vehicleWidth) {
            // The farther from the vehicle's middle the sphere lands, the more it goes sideways.
            int half = vehicleWidth + sphereWidth >> 1;
            int offset = x + (sphereWidth >> 1) - vehicleX - (vehicleWidth >> 1);
            sphereY = vehicleY - sphereHeight << 8;
            sphereVY = -speedY;
            sphereVX = offset * MAX_SPEED_X / half;
        } else if (sphereY >> 8 > viewHeight) {
            status = 6;
        }
    }

    /** Breaks the first block the sphere overlaps and returns true, or returns false. */
    private boolean hitBlock() {
        int x = sphereX >> 8;
        int y = sphereY >> 8;
        if (x + sphereWidth <= gridX || x >= gridX + COLUMNS * cellWidth || y + sphereHeight <= gridY || y >= gridY + ROWS * cellHeight) {
            return false;
        }
        int c0 = x < gridX ? 0 : (x - gridX) / cellWidth;
        int c1 = (x + sphereWidth - 1 - gridX) / cellWidth;
        int r0 = y < gridY ? 0 : (y - gridY) / cellHeight;
        int r1 = (y + sphereHeight - 1 - gridY) / cellHeight;
        if (c1 >= COLUMNS) {
            c1 = COLUMNS - 1;
        }
        if (r1 >= ROWS) {
            r1 = ROWS - 1;
        }
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                if (grid[r * COLUMNS + c] != 0) {
                    breakBlock(r, c);
                    return true;
                }
            }
        }
        return false;
    }

    /** A broken block of kind k scores 50 * (k + 1) and counts towards task k. */
    private void breakBlock(int r, int c) {
        int kind = grid[r * COLUMNS + c] - 1;
        grid[r * COLUMNS + c] = 0;
        blocksLeft--;
        bonusScore += 50 * (kind + 1);
        if (screen.taskCounters[kind] < 75) {
            screen.taskCounters[kind]++;
        }
        explosionX[nextExplosion] = gridX + c * cellWidth + (cellWidth >> 1);
        explosionY[nextExplosion] = gridY + r * cellHeight + (cellHeight >> 1);
        explosionTime[nextExplosion] = EXPLOSION_FRAMES;
        nextExplosion = (nextExplosion + 1) % EXPLOSIONS;
        if (blocksLeft == 0) {
            status = 13;
            timeBonus = timeLeft;
            overlayState = WIN_FRAMES;
        }
    }

    /**
     * Win overlay: over the first WIN_FRAMES - WIN_HOLD frames the bonus and the time bonus move
     * into the score in even steps, then the totals stay on screen until overlayState is 0.
     */
    private void bankBonus() {
        if (overlayState <= 0) {
            return;
        }
        int n = overlayState - WIN_HOLD;
        if (n > 0) {
            int d = (bonusScore + n - 1) / n;
            bonusScore -= d;
            score += d;
            d = (timeBonus + n - 1) / n;
            timeBonus -= d;
            score += d;
        }
        overlayState--;
    }

    /** Lines centred in a box in the middle of the field. */
    private void drawBox(Graphics g, String[] lines) {
        int lh = screen.smallFontHeight + 2;
        int w = boxWidth();
        int h = lines.length * lh + 8;
        int x = viewWidth - w >> 1;
        int y = viewHeight - h >> 1;
        g.setClip(0, 0, screen.width, screen.height);
        g.setColor(0x101148);
        g.fillRect(x, y, w, h);
        g.setColor(0xffffff);
        g.drawRect(x, y, w - 1, h - 1);
        for (int i = 0; i < lines.length; i++) {
            if (lines[i] != null && lines[i].length() > 0) {
                screen.drawText(g, lines[i], x, y + 4 + i * lh, 1, 16, 1, w - screen.textWidth(lines[i], 1, false));
            }
        }
        g.setClip(0, 0, screen.width, screen.height);
    }

    private int boxWidth() {
        return viewWidth - (panelInset + 4 << 1);
    }

    /** world-stage as the level map counts them (levels 2 and 3 both show 1-2). */
    private String levelLabel() {
        int i = mapIndex(level);
        int w = i / 9 > 5 ? 5 : i / 9;
        return (w + 1) + "-" + (i - w * 9 + 1);
    }

    /** The level map's index of a level: 11 is 9 (world 1, stage 0), 55 and 56 are both 53. */
    private static int mapIndex(int level) {
        int i = level;
        if (i > 0) {
            i--;
        }
        if (i >= 2) {
            i--;
        }
        if (i == 54) {
            i--;
        }
        return i;
    }

    private static int worldOf(int level) {
        int w = (level - 2) / 9;
        return w < 0 ? 0 : w > 5 ? 5 : w;
    }

    /**
     * Fills dst[offset..offset + 55] with the level's starting blocks: a left-right mirrored
     * pattern from a small LCG seeded with the level. Later stages and worlds get more rows (3 to
     * 7) and more kinds (2 in world 0, all 5 from world 3 on, and in late stages of world 2).
     */
    private static void buildLayout(int level, int[] dst, int offset) {
        int world = worldOf(level);
        int stage = mapIndex(level) % 9;
        int rows = 3 + stage / 3 + world / 2;
        int kinds = 2 + world + (stage >= 5 ? 1 : 0);
        if (rows > ROWS) {
            rows = ROWS;
        }
        if (kinds > 5) {
            kinds = 5;
        }
        int seed = level * 7919 + 13;
        int count = 0;
        for (int i = 0; i < CELLS; i++) {
            dst[offset + i] = 0;
        }
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < COLUMNS >> 1; c++) {
                seed = seed * 1103515245 + 12345;
                int v = seed >>> 16 & 0x7fff;
                if (v % 10 < 7) {
                    int kind = 1 + v / 10 % kinds;
                    dst[offset + r * COLUMNS + c] = kind;
                    dst[offset + r * COLUMNS + COLUMNS - 1 - c] = kind;
                    count += 2;
                }
            }
        }
        // Every level has at least a full row.
        if (count < COLUMNS) {
            for (int c = 0; c < COLUMNS; c++) {
                dst[offset + c] = 1 + c / 2 % kinds;
            }
        }
    }

    public int viewWidth;
    public int viewHeight;
    public int overlayState;
    public int bonusScore;
    public int timeBonus;
    public Image taskIcons;

    public static int panelInset = 8;
    public static int iconGap = 4;
    public static int iconWidth = 12;
    public static int iconHeight = 12;
    /** One colour for each of the six worlds. */
    public static int[] worldColors = {0x2d6b3a, 0x2d4f8c, 0x8c6a2d, 0x6b2d7a, 0x8c2d2d, 0x3a3a4f};

    private static final int COLUMNS = 8;
    private static final int ROWS = 7;
    private static final int CELLS = COLUMNS * ROWS;
    private static final int VEHICLE_SPEED = 5;
    private static final int MAX_SPEED_X = 3 << 8;
    private static final int EXPLOSIONS = 8;
    private static final int EXPLOSION_FRAMES = 6;
    private static final int WIN_FRAMES = 40;
    private static final int WIN_HOLD = 10;

    private final GameScreen screen;
    private int status;
    private int coveredStatus;
    private int level;
    private int world;
    private int score;
    private int[] carry = new int[8];
    private int[] startLayout = new int[CELLS];
    private int[] grid = new int[CELLS];
    private int blocksLeft;
    private int timeLeft;
    private String[] messageLines;

    private int hudHeight;
    private int wallLeft;
    private int wallRight;
    private int wallTop;
    private int gridX;
    private int gridY;
    private int cellWidth;
    private int cellHeight;

    private int vehicleX;
    private int vehicleY;
    private int vehicleWidth;
    private int vehicleHeight;
    private boolean resting;
    private int sphereX;
    private int sphereY;
    private int sphereVX;
    private int sphereVY;
    private int sphereWidth;
    private int sphereHeight;
    private int speedY;

    private int[] explosionX = new int[EXPLOSIONS];
    private int[] explosionY = new int[EXPLOSIONS];
    private int[] explosionTime = new int[EXPLOSIONS];
    private int nextExplosion;

    private Image vehicleImage;
    private Image sphereImage;
    private Image[] blockImages = new Image[5];
    private Image background;
    private Image frameTopLeft;
    private Image frameTop;
    private Image frameTopRight;
    private Image frameTopMiddle;
    private Image frameLeft;
    private Image frameRight;
    private Image frameBottomLeft;
    private Image frameBottomRight;
    private Image explosionImage;
}
