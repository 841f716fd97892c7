/*
 * Runs the game's screens as a state machine on the integer scene: setScene releases the previous
 * scene's images and builds the next one, update advances input, timers and logic once per frame,
 * and render draws the same scene. When a transition is pending, setScene first shows the short
 * scene 7 and builds the target afterwards. Dialogs use scene 30, which either returns to the
 * scene beneath or moves on. Play happens in scene 11, where the engine's status codes decide
 * between pausing, losing a life, finishing a level and game over. Progress, score, lives, task
 * counters, story flags and settings live in the inherited records array, written by saveProgress
 * and resetProgress and flushed by saveRecords; menus and name entry are laid out once by their
 * setup methods and then stepped every frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameEngine {

    static {
        int[] values = {11, 1, 130, 29, 124, 112, 5, 127, 0, 79, 90, 73};
    }

    /**
     * Stores the MIDlet whose application properties are read by buildAboutText and by the first
     * step of the startup loader, so it must be set before scene 1 runs its step 0.
     */
    public final void setMidlet(MIDlet midlet) {
        this.midlet = midlet;
    }

    public final void begin() {
        // -1 means no track is playing, so stopMusic does nothing and the first playMusic call can
        // start a track.
        currentMusic = -1;
        // Scene 1 is the staged startup loader: its update branch loads fonts, strings and sounds
        // one step at a time, then moves to the logo scene.
        setScene(1);
    }

    private String buildAboutText() {
        // The two characters backslash and N embedded here are the line-break marker that wrapText
        // recognises. The result is the uppercased name, the version line, a blank line and the
        // vendor sentence. Only the first <V> in strings[141] is replaced.
        return midlet.getAppProperty("MIDlet-Name").toUpperCase() + "\\N" + strings[175] + " " + version + "\\N\\N"
                + replaceMarker(strings[141], "<V>", midlet.getAppProperty("MIDlet-Vendor").toUpperCase());
    }

    /**
     * Replaces only the first occurrence of marker, and later ones stay. For example
     * replaceMarker("A_B_", "_", " ") finds position 1, builds "A ", appends "B_" and returns "A
     * B_". When the marker is absent the input string itself is returned.
     */
    private static String replaceMarker(String str, String marker, String replacement) {
        int pos = str.indexOf(marker);
        if (pos != -1) {
            String s = str.substring(0, pos) + replacement;
            int cont = pos + marker.length();
            // When the marker ends the string there is no tail to append.
            if (cont < str.length()) {
                s += str.substring(cont);
            }
            return s;
        }
        return str;
    }

    /**
     * Arguments are indices into strings, with -1 meaning no key, and a centre key replaces both
     * side keys. All four arguments are saved first, so the dialog scene can restore this exact
     * set when its back key returns to the underlying scene without calling setScene.
     */
    public final void setSoftKeys(int leftKey, int rightKey, int centerKey, boolean drawBar) {
        drawSoftBar = drawBar;
        showSoftKeys = false;
        savedLeftKey = leftKey;
        savedRightKey = rightKey;
        savedCenterKey = centerKey;
        savedSoftBar = drawSoftBar;
        // With no centre key and no side keys the method returns early: the soft keys are hidden,
        // but the previous label strings are left in place.
        if (centerKey == -1) {
            if (leftKey == -1 && rightKey == -1) {
                return;
            }
            centerLabel = "";
            showSoftKeys = true;
            // A missing side key gets an empty label, which render treats as nothing to draw.
            leftLabel = leftKey == -1 ? "" : strings[leftKey];
            rightLabel = rightKey == -1 ? "" : strings[rightKey];
        } else {
            centerLabel = strings[centerKey];
            leftLabel = rightLabel = "";
            showSoftKeys = true;
        }
    }

    /**
     * Shows a dialog as scene 30 over the current screen without calling setScene, so the current
     * scene's images stay loaded. confirmScene is the scene for the left key and backScene the
     * scene for the right key; -1 disables that key. Over the pause menu (scene 19) the box is
     * sized to the engine view.
     */
    private void showDialog(String text, String leftText, String rightText, int confirmScene, int backScene, boolean useTransition) {
        // Labels are replaced only when at least one is given; otherwise the soft keys already set
        // by the current scene stay visible under the dialog.
        if (leftText != "" || rightText != "") {
            leftLabel = leftText;
            rightLabel = rightText;
            centerLabel = "";
            showSoftKeys = true;
        }
        int xp = scene == 19 ? GeisterSphere.panelInset + 1 : marginX; // xp for the box
        int yp = softBarHeight;
        int w = (scene == 19 ? engine.viewWidth : width) - (xp << 1); // width for the box
        // The vertical inset is the soft bar height at both top and bottom, so the box never
        // overlaps the soft key bar.
        int h = (scene == 19 ? engine.viewHeight : height) - (yp << 1); // height for the box
        textPanel.setText(text, xp, yp, w, h, confirmScene == 22 ? 0 : 16, 1, 1, 0);
        // A large frameCounter keeps frame-gated drawing past its intro. When the back key returns
        // to a menu scene by assigning scene directly, render's frameCounter > 50 check for menus
        // is already met and the menu shows at once.
        frameCounter = 600;
        dialogUsesTransition = useTransition;
        // Scene 30's update branch reads these three fields. The right key goes to dialogBackScene
        // and the left key to dialogConfirmScene. dialogUsesTransition decides whether the back
        // path runs a full setScene or only restores the saved soft keys.
        dialogConfirmScene = confirmScene;
        dialogBackScene = backScene;
        scene = 30; // On screen dialog
    }

    /**
     * Builds glyph lookup tables for the small and bold bitmap fonts from the data files FS and
     * FB. Each file starts with the space width and the glyph height, and the bold file adds a
     * column width. Pairs of character code and width follow, up to a byte of -1. Glyph images sit
     * in the order of those pairs, so each glyph's position in its font image is derived from its
     * index rather than stored.
     */
    private void loadFonts() {
        smallFontImage = loadImage("FS1");
        // A second small-font image, chosen by drawText and drawTextTyped for font types 12 and
        // 20; it shares the small font's width and offset tables.
        smallFontAltImage = loadPalettedImage("FS1", "FS2", 0, null);
        DataReader lf = loadData("FS");
        smallFontWidths = new byte[256];
        smallFontOffsets = new short[256];
        for (int i = 0; i < 256; i++) {
            // Characters never listed keep width 0, so drawText advances no pixels for them.
            smallFontWidths[i] = 0;
        }
        smallFontWidths[32] = lf.readByte();
        // The space has no glyph. Offset 8000 shifts the font image far above the one-glyph clip,
        // so drawing a space paints nothing unless the image were over 8000 px tall.
        smallFontOffsets[32] = 8000;
        smallFontHeight = lf.readByte();
        int glyphY = 0;
        byte b = 0;
        int c = 0;
        // Reading stops at the byte value -1, so character code 255 can never be defined. Small
        // glyphs sit in one vertical strip: with a height of 10 the third listed glyph is at y 20.
        while (c != -1 && (b = lf.readByte()) != -1) {
            c = b & 255;
            smallFontWidths[c] = lf.readByte();
            smallFontOffsets[c] = (short) glyphY;
            glyphY += smallFontHeight;
        }
        boldFontImage = loadImage("FB1");
        lf = loadData("FB");
        boldFontWidths = new byte[256];
        boldFontOffsetsY = new short[256];
        for (int i = 0; i < 256; i++) {
            boldFontWidths[i] = 0;
        }
        boldFontWidths[32] = lf.readByte();
        boldFontOffsetsY[32] = 8000;
        boldFontHeight = lf.readByte();
        boldFontCellWidth = lf.readByte();
        boldFontOffsetsX = new short[256];
        int glyphX = 0;
        glyphY = 0;
        c = 0;
        // Same format as the small font, plus the column wrapping below.
        while (c != -1 && (b = lf.readByte()) != -1) {
            c = b & 255;
            boldFontWidths[c] = lf.readByte();
            boldFontOffsetsY[c] = (short) glyphY;
            glyphY += boldFontHeight;
            boldFontOffsetsX[c] = (short) glyphX;
            // Bold glyphs fill columns of the font image from top to bottom. With an image 100 px
            // tall and height 10, the tenth glyph brings glyphY to 100, so the eleventh is stored
            // at x = boldFontCellWidth, y = 0.
            if (glyphY >= boldFontImage.getHeight()) {
                glyphY = 0;
                glyphX += boldFontCellWidth;
            }
        }
    }

    /**
     * Decodes 180 zero-terminated strings stored one after another in the T_EN data. Each byte b
     * other than 0 becomes the character 255 - b, so byte 190 gives 65. The data must hold at
     * least 180 terminators for the loop to stay inside the array.
     */
    private void loadStrings(boolean clear) {
        strings = new String[180];
        stringData = loadData("T_EN");
        for (int i = 0; i < 180; i++) {
            // each string is stored as inverted bytes, terminated by zero
            String s = "";
            int ch;
            do {
                // The reader position also advances past the terminator, so the next string starts
                // right after it.
                if ((ch = stringData.data[stringData.pos++] & 0xff) != 0) {
                    ch = (char) (255 - (ch & 0xff));
                    s = s + (char) ch;
                }
            } while (ch != 0);
            strings[i] = s;
        }
    }

    /**
     * i must be in 0 to 179, the range loadStrings fills.
     */
    public final String getString(int i) {
        return strings[i];
    }

    /**
     * Draws left-aligned at x by forwarding with align and rectLen set to 0.
     */
    public final void drawText(Graphics graphics, String s, int x, int y, int spacing, int fontType, int align, int rectLen, int unused) {
        drawText(graphics, s, x, y, spacing, fontType, 0, 0);
    }

    /**
     * Draws s glyph by glyph from a font image. fontType 4 or lower selects the bold font, and
     * higher values the small font, with 12 and 20 using its second image. The pen position is
     * kept in 20.12 fixed point, so fractional spacing from justification adds up without
     * rounding. The clip is left on the last glyph cell, which is why callers reset it before
     * other drawing.
     */
    public final void drawText(Graphics g, String s, int x, int y, int spacing, int fontType, int align, int rectLen) {
        Image fontImage = smallFontImage;
        byte h = smallFontHeight;
        byte[] widthTable = smallFontWidths;
        short[] offsetsY = smallFontOffsets;
        int l;
        if ((l = s.length()) <= 0) {
            return;
        }
        // Small glyphs sit in one vertical strip, so a clip as wide as the screen is enough. Bold
        // glyphs share rows across columns and need a clip one cell wide.
        int w = width;
        short[] offsetsX = null;
        if (fontType > 4) {
            if (fontType == 12 || fontType == 20) {
                fontImage = smallFontAltImage;
            }
        } else {
            h = boldFontHeight;
            widthTable = boldFontWidths;
            offsetsY = boldFontOffsetsY;
            fontImage = boldFontImage;
            w = boldFontCellWidth;
            offsetsX = boldFontOffsetsX;
        }
        int step = spacing << 12;
        // rectLen is the free space, and callers pass width minus the text width. Align 1 adds
        // half of it, centring the text; align 2 adds all of it, right-aligning the text.
        if (align == 1) {
            x += rectLen >> 1;
        } else if (align == 2) {
            x += rectLen;
        } else if (align == 3 && l > 1 && (step += (rectLen << 12) / (l - 1)) < 0) {
            step = 0;
        }
        int cx = x << 12;
        for (int i = 0; i < l; i++) {
            int currChar = s.charAt(i) & 255;
            int xl = cx >> 12;
            g.setClip(xl, y, w, h);
            // Anchor 20 is TOP | LEFT. For bold text the column offset is subtracted as well, so
            // the wanted cell lands under the clip.
            g.drawImage(fontImage, xl - (fontType <= 4 ? offsetsX[currChar] : 0), y - offsetsY[currChar], 20);
            cx += (widthTable[currChar] << 12) + step;
        }
    }

    /**
     * Breaks s into lines no wider than w and returns them. It runs two passes with the same break
     * rules: the first only counts lines to size the array, the second builds the strings. The two
     * passes must stay in step, or the second writes past the array or leaves null slots. The
     * spacing argument is added after every character. A single word wider than w is never split.
     * An empty string gives an empty array.
     */
    public final String[] wrapText(String s, int w, int fontType, int spacing) {
        // listOffset is reset here as a side effect; the high-score list also uses it as its
        // scroll position.
        listOffset = 0;
        int spc = spacing;
        byte[] widthTable = smallFontWidths;
        // Font types below 8 are measured with the bold widths, others with the small widths.
        if (fontType < 8) {
            widthTable = boldFontWidths;
        }
        int length = s.length();
        int x = 0;
        int spcIdx = -1;
        int xSpcIdx = 0;
        int lines = 0;
        boolean lineBreak = false;
        for (int i = 0; i < length; i++) {
            char currChar = s.charAt(i);
            byte cw = widthTable[0xFF & currChar];
            boolean shouldBreak = false;
            // A space just before ?, ! or : is not a break point, so that punctuation stays on the
            // same line as the word before it.
            if (currChar == ' ') {
                shouldBreak = true;
                if (i + 1 < length) {
                    char nC;
                    shouldBreak = (nC = s.charAt(i + 1)) != '?' && nC != '!' && nC != ':';
                }
            }
            if (shouldBreak) {
                // Width is checked only at break points. If the text up to this space already
                // exceeds w, the loop rewinds to the previous space and ends the line there;
                // otherwise this space becomes the new candidate.
                if (spcIdx != -1) {
                    if (x > w) {
                        // back to the last space
                        lineBreak = true;
                        i = spcIdx;
                        x = xSpcIdx;
                        spcIdx = -1;
                    } else {
                        spcIdx = i;
                        xSpcIdx = x;
                    }
                } else {
                    spcIdx = i;
                    xSpcIdx = x;
                }
            } else if (i == length - 1) {
                if (spcIdx != -1 && x + cw > w) {
                    lineBreak = true;
                    i = spcIdx;
                    x = xSpcIdx;
                    spcIdx = -1;
                }
            } else if (currChar == '\\' && i < length - 1 && s.charAt(i + 1) == 'N') {
                if (x > w && spcIdx != -1) {
                    lineBreak = true;
                    i = spcIdx;
                    x = xSpcIdx;
                    spcIdx = -1;
                } else {
                    lineBreak = true;
                    i++;
                    spcIdx = -1;
                }
            }
            int nx;
            // Any break, and the last character, count one line and restart the width at 0;
            // otherwise the character's width is added. spacing is added after every character
            // either way, so a new line starts at spc.
            if (!lineBreak && i != length - 1) {
                nx = x + cw;
            } else {
                lines++;
                nx = 0;
                lineBreak = false;
            }
            x = nx + spc;
        }
        // Worked example with every width 5, spacing 0 and w 12: in "AB CD" the space at index 2
        // is remembered with x 10. D at the end would reach 25, so the loop rewinds to index 2 and
        // counts "AB", then counts "CD" at the end, giving 2 lines.
        String[] lineArray = new String[lines];
        x = 0;
        int lineStart = 0;
        int nextStart = 0;
        spcIdx = -1;
        xSpcIdx = 0;
        int currLine = 0;
        String str = "";
        lineBreak = false;
        // Second pass: the same decisions, but characters are appended to str, and a break trims
        // str back to the character before the remembered space. lineStart is the index in s where
        // str began, so the kept length is spcIdx - lineStart.
        for (int i = 0; i < length; i++) {
            char currChar = s.charAt(i);
            byte cw = widthTable[0xFF & currChar];
            boolean shouldBreak = false;
            if (currChar == ' ') {
                shouldBreak = true;
                if (i + 1 < length) {
                    char nC;
                    shouldBreak = (nC = s.charAt(i + 1)) != '?' && nC != '!' && nC != ':';
                }
            }
            if (shouldBreak) {
                if (spcIdx != -1) {
                    if (x > w) {
                        lineBreak = true;
                        int j = spcIdx - 1;
                        nextStart = spcIdx + 1;
                        i = spcIdx;
                        x = xSpcIdx;
                        spcIdx = -1;
                        // In "AB CD", str is "AB C" when the break happens. spcIdx 2 and lineStart
                        // 0 keep 2 characters, "AB", and nextStart 3 makes the next line begin at
                        // C.
                        str = str.substring(0, j - lineStart + 1);
                    } else {
                        spcIdx = i;
                        xSpcIdx = x;
                    }
                } else {
                    spcIdx = i;
                    xSpcIdx = x;
                }
            } else if (i == length - 1) {
                if (spcIdx != -1 && x + cw > w) {
                    lineBreak = true;
                    int j = spcIdx - 1;
                    nextStart = spcIdx + 1;
                    i = spcIdx;
                    x = xSpcIdx;
                    spcIdx = -1;
                    str = str.substring(0, j - lineStart + 1);
                }
            } else if (currChar == '\\' && i < length - 1 && s.charAt(i + 1) == 'N') {
                if (x > w && spcIdx != -1) {
                    lineBreak = true;
                    int j = spcIdx - 1;
                    nextStart = spcIdx + 1;
                    i = spcIdx;
                    x = xSpcIdx;
                    spcIdx = -1;
                    str = str.substring(0, j - lineStart + 1);
                } else {
                    lineBreak = true;
                    // After the marker the next line starts two characters on, past the backslash
                    // and the N.
                    nextStart = i + 2;
                    i++;
                    spcIdx = -1;
                }
            }
            int nx;
            if (!lineBreak && i != length - 1) {
                str += currChar;
                nx = x + cw;
            } else {
                // When the break came from a rewind or a marker, the current character is not
                // appended: a rewound character is met again when the loop resumes, and a marker
                // is dropped.
                if (!lineBreak) {
                    str += currChar;
                }
                lineArray[currLine] = str;
                currLine++;
                nx = 0;
                lineBreak = false;
                lineStart = nextStart;
                str = "";
            }
            x = nx + spc;
        }
        return lineArray;
    }

    /**
     * Total pixel width: the glyph widths plus px between each pair. For example, widths 5 and 6
     * with px 1 give 12. An empty string gives -px. bold true selects the bold widths.
     */
    public final int textWidth(String s, int px, boolean bold) {
        int w = (s.length() - 1) * px;
        if (bold) {
            for (int i = 0; i < s.length(); i++) {
                w += boldFontWidths[0xff & s.charAt(i)];
            }
        } else {
            for (int i = 0; i < s.length(); i++) {
                w += smallFontWidths[0xff & s.charAt(i)];
            }
        }
        return w;
    }

    /**
     * Returns the part of s that fits in width px when the text is shifted left by -offset px.
     * Characters starting left of 0 are dropped, and the first character that would end past width
     * stops the result. With offset -7, px 1 and glyph widths of 5 (cells of 6), characters 0 and
     * 1 start at -7 and -1 and are dropped, so the result begins with character 2 at 5. fontType 4
     * or lower measures with the bold widths.
     */
    private String clipText(String s, int offset, int px, int fontType, int width) {
        byte[] widthTable = smallFontWidths;
        int length;
        if ((length = s.length()) <= 0) {
            return "";
        }
        String temp = "";
        if (fontType <= 4) {
            widthTable = boldFontWidths;
        }
        for (int i = 0; i < length; ++i) {
            char currChar = s.charAt(i);
            int cw = widthTable[0xFF & currChar] + px;
            if (offset >= 0) {
                // width is decremented in place, so it holds the room left.
                if ((width -= cw) < 0) {
                    return temp;
                }
                temp += currChar;
            }
            offset += cw;
        }
        return temp;
    }

    /**
     * Returns the width of the widest entry, measured as bold text with 1 px spacing. Null and
     * empty entries are skipped, and an empty array gives 0.
     */
    private int maxTextWidth(String[] texts, int fontType, boolean b2) {
        int largestWidth = 0;
        int w = 0;
        for (int i = 0; i < texts.length; ++i) {
            if (!(texts[i] == null || texts[i] == "" || (w = textWidth(texts[i], 1, true)) <= largestWidth))
                largestWidth = w;
        }
        return largestWidth;
    }

    /**
     * Companion of clipText: returns the pixel position where the first character that clipText
     * keeps starts, so the caller draws the clipped string at x plus this value. In clipText's
     * example, offset -7 with 6 px cells returns 5. A non-negative offset is returned unchanged; 0
     * is returned when s is empty or every character starts left of 0.
     */
    private int clipOffset(String s, int offset, int px, int fontType) {
        int length;
        byte[] widthTable = smallFontWidths;
        if ((length = s.length()) <= 0) {
            return 0;
        }
        if (fontType <= 4) {
            widthTable = boldFontWidths;
        }
        for (int i = 0; i < length; i++) {
            char currChar = s.charAt(i);
            int cw = widthTable[0xFF & currChar] + px;
            if (offset >= 0) {
                return offset;
            }
            offset += cw;
        }
        return 0;
    }

    /**
     * Loads the task counters and lives for the current mode from the records, then passes the
     * images and saved state to the engine. Mode 42 uses records 11 to 15 and 21; any other mode
     * uses 16 to 20 and 22. previousTaskCounters starts equal to taskCounters.
     */
    private void startGame(Image[] images) {
        // Load the task counter values from the saved records
        int offset = gameMode == 42 ? 11 : 16;

        taskCounters = new int[5];
        previousTaskCounters = new int[5];

        for (int i = 0; i < 5; i++) {
            taskCounters[i] = super.records[offset + i];
            previousTaskCounters[i] = taskCounters[i];
        }
        offset = gameMode == 42 ? 21 : 22;
        lives = super.records[offset];

        engine.init(width, height, 0, images, gameState);
    }

    /**
     * gameState entry i is stored in records[30 + i]. With saveAll true all 67 entries are written;
     * otherwise only 59 to 66. gameState must hold 67 entries.
     */
    private void saveProgress(boolean saveTasks, boolean saveLives, boolean saveAll) {
        int offset;

        // gameState[0] lands in records[30], which setScene and update read as the saved level,
        // and gameState[1] lands in records[31], the score read when a game ends. A partial save
        // leaves records 30 to 88 holding the state from the last full save, which the life-lost
        // and restart paths copy back.
        for (int i = saveAll ? 0 : 59; i < 67; i++) {
            super.records[30 + i] = gameState[i];
        }
        if (saveTasks) {
            // Task counters and lives use the same per-mode slots as startGame.
            offset = gameMode == 42 ? 11 : 16;

            for (int i = 0; i < 5; i++) {
                super.records[offset + i] = taskCounters[i];
            }
        }
        if (saveLives) {
            offset = gameMode == 42 ? 21 : 22;
            super.records[offset] = lives;
        }

        // The records are written out once, after every change above.
        saveRecords();
    }

    /**
     * Mode 2 shows the task-counter screen (scene 34) inside the engine view, and any other mode
     * builds the pause list (scene 19). menuContext 11 marks later info screens as opened from the
     * pause menu, so they draw over the game and return here. Scene is assigned directly, so the
     * game's images stay loaded.
     */
    private void openPauseMenu(int mode) {
        markerIcon = null;
        menuContext = 11;

        handleInput();

        // With a view 200 px tall and a 10 px small font, h is 188 and y is 6. The title row then
        // starts at 1, and the list starts boldFontHeight + 10 below it.
        int h = engine.viewHeight - 2 - smallFontHeight;
        int y = engine.viewHeight - h >> 1;
        int w = engine.viewWidth - (GeisterSphere.iconGap << 1);
        int top = y - (smallFontHeight >> 1);
        titleY = top;
        titleX = engine.viewWidth - textWidth(strings[mode == 2 ? 144 : 6], 1, true) >> 1;
        int listY = top + (boldFontHeight + 10);
        int listH = h - (boldFontHeight + 10);

        if (mode == 2) {
            markerIcon = loadImage("ALF");

            int halfW = w >> 1;
            int rowH = listH / 3;
            textWidth("75/75", 1, true);
            textWidth("X 9", 1, true);

            // Two columns of halfW: tasks 0 to 2 go down the left column, and tasks 3, 4 and the
            // lives line down the right. Each row is listH / 3 tall, and render reads these four
            // menu fields for that grid.
            menuX = width - (halfW << 1) >> 1;
            menuY = listY + (rowH >> 1);
            menuWidth = halfW;
            menuHeight = rowH;

            setSoftKeys(-1, 5, -1, false);
            scene = 34;
            return;
        }

        // Mode 42 gets one extra row (id 54), so the array size matches the rows filled below.
        int count = gameMode == 42 ? 6 : 5;
        String[] items = new String[count];

        int len = 0;

        items[len++] = strings[7];
        // menuIds maps each row to an action id handled in the scene 19 branch of update. 11
        // returns to play, 31 restarts the level, 34 opens the task counters and 54 sets engine
        // status 200. 6 toggles sound, and 8 asks to leave for the main menu.
        menuIds[0] = 11;

        items[len++] = strings[143];
        menuIds[1] = 31;

        items[len++] = strings[144];
        menuIds[2] = 34;

        if (gameMode == 42) {
            items[len++] = strings[28];
            menuIds[3] = 54;
        }
        // The label uses strings[12] when sound is on in mode 1, strings[13] when it is on in
        // another mode, and strings[14] when it is off.
        items[len] = strings[11] + ": " + strings[soundOn ? (soundMode == 1 ? 12 : 13) : 14];
        menuIds[len++] = 6; // sound toggle

        items[len] = strings[145];
        menuIds[len] = 8;

        // On entry menuSelection holds an action id; selectMenuItem turns it into the row index
        // that setupMenu selects.
        selectMenuItem(menuSelection);
        setupMenu(marginX, listY, engine.viewWidth - (marginX << 1), listH, items, 2, 1, 0, 0, 1, menuSelection, 0, 1);

        setSoftKeys(3, 5, -1, false);
        scene = 19;
    }

    /**
     * Choice 14 builds a list of six topics with ids 46 to 51, and any other choice shows that
     * topic's text in the panel. menuContext 8 means the main menu is the caller and 11 the pause
     * menu; layout and image loading differ between them. Scene is set directly to choice, so no
     * setScene teardown runs.
     */
    private void openInfoScreen(int choice) {
        if (choice == 14) {
            String[] menuItems = new String[6];
            for (int i = 0; i < 6; i++) {
                menuItems[i] = strings[i + 156];
                menuIds[i] = i + 46;
            }
            selectMenuItem(menuSelection);

            // From the main menu the topics form a one-line selector near the bottom, as wide as
            // the longest topic plus arrow room and capped at width - marginX. From the pause menu
            // they are a vertical list inside the engine view.
            if (menuContext == 8) {
                frameCounter = 600;
                int len = maxTextWidth(menuItems, 1, true) + (textWidth("<  ", 1, true) << 1);
                if (len > width - marginX) {
                    len = width - marginX;
                }
                setupMenu(width - len >> 1, height - boldFontHeight * 3, len, boldFontHeight, menuItems, 2, 1, 0, 0, 1, menuSelection, 0, 0);
            } else {
                int h = engine.viewHeight - 16;
                titleY = engine.viewHeight - h >> 1;
                titleX = (engine.viewWidth - textWidth(strings[15], 1, true) >> 1);
                setupMenu(marginX, titleY + boldFontHeight + 10, engine.viewWidth - (marginX << 1), h - boldFontHeight - 10, menuItems, 2, 1, 0, 0, 1, menuSelection, 0, 1);
            }
        } else {
            String s;

            if (choice == 49) {
                // Credits
                s = "";
                // i jumps from 3 to 4, so headings 126, 127, 128 and 130 are paired with texts 82,
                // 83, 84 and 86.
                for (int i = 0; i < 4; i++) {
                    if (i == 3) {
                        i++;
                    }
                    s += "-" + strings[126 + i] + "-\\N" + strings[82 + i] + "\\N\\N";
                }
            } else {
                if (choice == 53) {
                    s = strings[179];
                } else {
                    // Topics use strings[164 + choice - 46], so 46 uses 164 and 52 uses 170; topic
                    // 53 uses strings[179] instead.
                    s = strings[164 + (choice - 46)];
                }
                if (choice == 50) {
                    // Removes the first occurrence of that marker sequence from topic 50's text.
                    s = replaceMarker(s, "\\N\\N<B>\\N<V>.", "");
                } else if (choice != 46 && choice != 47 && choice != 48) {
                    // For the topics not excluded above, menuIds slots 0 to 14 are refilled with
                    // gameImages slot numbers, matching the slots the scene 31 loader uses for the
                    // same image names. Only from the main menu are the images loaded, into a
                    // fresh array; from the pause menu gameImages stays as the game loaded it.
                    menuIds[0] = 33;
                    menuIds[1] = 32;
                    menuIds[2] = 35;
                    menuIds[3] = 36;
                    menuIds[4] = 20;
                    menuIds[5] = 19;
                    menuIds[6] = 24;
                    menuIds[7] = 21;
                    menuIds[8] = 27;
                    menuIds[9] = 18;
                    menuIds[10] = 17;
                    menuIds[14] = 16;
                    menuIds[11] = 14;
                    menuIds[12] = 2;
                    menuIds[13] = 4;

                    if (menuContext == 8) {
                        gameImages = new Image[99];
                        if (choice == 52) {
                            gameImages[33] = loadImage("AEN");
                            gameImages[32] = loadImage("AEX");
                            gameImages[35] = loadImage("EXN");
                            gameImages[36] = loadImage("SUP");
                        } else if (choice == 51) {
                            gameImages[20] = loadImage("AB");
                            gameImages[19] = loadImage("CB");
                            gameImages[24] = loadImage("DB");
                            gameImages[21] = loadImage("NB");
                            gameImages[27] = loadImage("SPB");
                            gameImages[18] = loadImage("SD");
                            gameImages[17] = loadImage("TBL");
                            gameImages[16] = loadImage("TB");
                        } else {
                            gameImages[14] = loadImage("MLL");
                            gameImages[2] = loadImage("10T");
                            gameImages[4] = loadImage("MR1L");
                        }
                    }
                }
            }
            // The panel starts below the title row drawn by render and stops 2 px above the soft
            // key bar.
            int y = boldFontHeight + 10;
            textPanel.setText(s, marginX, y, width - (marginX << 1), height - y - softBarHeight - 2, 16, 1, 1, 0);
        }

        // Only the topic list gets left key label 3; every info screen gets right key label 5.
        setSoftKeys(choice == 14 ? 3 : -1, 5, -1, false);
        scene = choice;
    }

    /**
     * Resets the mode-42 progress slot: 3 lives, score 0 in record 31 and task counters 11 to 15.
     * Unless returnScene is 42, it also clears the saved level (30), both story flags (23 and 24)
     * and record 4, then writes the records out.
     */
    private void resetProgress() {
        super.records[21] = 3;
        super.records[31] = 0;

        for (byte i = 0; i < 5; i++) {
            super.records[11 + i] = 0;
        }
        if (returnScene != 42) {
            super.records[30] = -1;
            super.records[23] = -1;
            super.records[24] = -1;
            super.records[4] = 0;
        }
        saveRecords();
    }

    private void setScene(int newScene) {
        // Painting is disabled and the thread sleeps 200 ms so that render does not draw a scene
        // whose images are being released and reloaded below. paintEnabled is set back to true on
        // both exits.
        paintEnabled = false;
        try {
            Thread.sleep(200L);
        } catch (Throwable t) {
        }

        // Scene 7 is only the transition screen, so it is never recorded as the previous scene;
        // scene 42 checks previousScene to know whether the slide from the menu already loaded the
        // world image.
        if (scene != 7) {
            previousScene = scene;
        }
        scene = newScene;
        explosionImage = null;
        gateIcons = null;
        gateArrowIcon = null;
        markerIcon = null;
        overlayImage = null;
        headerImage = null;
        mainImage = null;
        storyImages = null;
        // Rain arrays survive scene changes, so the drops keep moving across menus. They are
        // dropped only for the title slides (41), or when records[25] is non-zero, which elsewhere
        // means the rain is off.
        if (scene == 41 || super.records[25] != 0) {
            rainX = null;
            rainY = null;
            rainSpeed = null;
            rainLength = null;
        }
        volumeAnimation = null;
        // Task counters and game images are kept only when entering the game scene itself.
        if (scene != 11) {
            taskCounters = null;
            previousTaskCounters = null;
        }
        if (scene != 11) {
            gameImages = null;
        }
        handleInput();

        // Two collections with a pause between them let memory from the released images be
        // reclaimed before the new scene loads its own.
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (Throwable t) {
        }

        System.gc();

        // These counters restart for each scene: frameCounter drives every timed animation,
        // loadStep the staged loaders, and listOffset the high-score scroll.
        frameCounter = 0;
        loadStep = 0;
        listOffset = 0;

        // The game scene keeps its own soft keys. Every other scene starts with none, or with
        // centre label 8 on a bar when a transition is pending.
        if (scene != 11) {
            setSoftKeys(-1, -1, transitionPending ? 8 : -1, transitionPending);
        }

        if (transitionPending) {
            // show the transition scene first, then switch
            transitionPending = false;
            // Scene 7 waits a few frames in update, then calls setScene(pendingScene) again, which
            // repeats the teardown with transitionPending false and builds the real scene.
            pendingScene = newScene;
            scene = 7;
            paintEnabled = true;
            return;
        }

        // Menu scenes (8, 9, 14) and the level map (42) load their background images here. The
        // level map uses L2 as its main image instead of S4_B, and render draws mainImage for
        // these scenes.
        if (scene == 8 || scene == 42 || scene == 9 || scene == 14) {
            if (scene == 42) {
                mainImage = loadImage("L2");
            }
            if (scene != 32) {
                if (scene != 42) {
                    mainImage = loadImage("S4_B");
                }
                overlayImage = loadImage("MP1");
                headerImage = loadImage("MP2");
                loadImage("MOCZY");
                loadImage("MLAWA");
            }
        }
        // Scene 35 is never displayed: it records the final score and resets progress, then either
        // offers name entry or moves straight on to returnScene.
        if (scene == 35) {
            // When coming from the options reset, records[25] becomes -1, which turns the rain off
            // because rain is updated and drawn only while records[25] is 0.
            if (returnScene == 9) {
                super.records[25] = -1;
            }
            lastScore = super.records[31];

            resetProgress();

            // The prompt appears only when the score beats the sixth high score. gameMode is set
            // to 35 before the dialog, so a later pass while gameMode is still 35 skips it.
            // Confirm goes to name entry (29); back goes to returnScene.
            if (gameMode != scene && lastScore > getScore(5, 0)) {
                gameMode = scene;
                showDialog(strings[20], strings[1], strings[2], 29, returnScene, true);
            } else {
                setScene(returnScene);
            }
        } else if (scene == 33) {
            gameMode = scene;
            textPanel.setText(buildAboutText(), marginX, softBarHeight, width - (marginX << 1), height - (softBarHeight << 1), 16, 1, 1, 1);
            loadStep = 0;
            // storyStep restarts at 0, so the first advance in scene 33's update moves to step 1
            // and shows the follow-up text.
            storyStep = 0;
            playMusic(0);
        } else if (scene == 40) {
            returnScene = scene;

            storyImages = new Image[4];
            storyImages[0] = loadImage("S4_B");

            storyChoice = 0;

            if (storyStep == 3 || storyStep == 7 || storyStep == 9) {
                rainX = new int[1];
                rainY = new int[1];
                rainSpeed = new int[1];
                rainLength = new int[1];
            }
            if (storyStep == 8) {
                storyImages[1] = loadImage("S3_R");
                storyImages[2] = loadImage("S3_RB");
            }
            if (storyStep == 7 || storyStep == 9) {
                storyImages[1] = loadImage("S5_R");
                storyImages[2] = loadImage("S3_W");
            }
            if (storyStep == 10 || storyStep == 16) {
                storyImages[1] = loadImage("S10_O");
                loadImage("MOCZY");
                flashTimer = -10000;
            }
            // This text box geometry is shared with update and render: yOffset is 97 + height / 10
            // and the box is half the screen tall, shortened so it ends 10 px above the bottom.
            // With height 208, yOffset is 117 and 117 + 104 reaches 221, so boxHeight becomes 81.
            int yOffset = 97 + height / 10;
            int boxHeight = height >> 1;
            if (yOffset + boxHeight >= height - 10) {
                boxHeight = height - 10 - yOffset;
            }

            // strings from 108 on hold one text per story step, so step 1 uses strings[108].
            textPanel.setText(strings[108 + storyStep - 1], 5, yOffset + 5, width - 10, boxHeight - 10 - smallFontHeight, 8, 1, 1, 3);
            // Steps 10 to 14 hide the soft keys; update also ignores the skip key on those steps,
            // so that part cannot be skipped.
            if (storyStep >= 10 && storyStep <= 14) {
                showSoftKeys = false;
            } else {
                setSoftKeys(105, -1, -1, false);
            }

            // Only tracks 0, 1, 2, 6, 13 and 14 are loaded, and playMusic falls back to 6 for
            // empty slots. Step 1 asks for track 3 and gets 6, step 11 gets 13, and step 12 gets
            // 14.
            int track;
            switch (storyStep) {
                case 14:
                    track = 6;
                    break;
                case 15:
                case 16:
                case 17:
                case 18:
                    track = 14;
                    break;
                default:
                    track = 3 + storyStep - 1;
                    break;
            }
            playMusic(track);
        } else if (scene == 41) {
            // frameCounter starts at 75, so render's opening slide of the title picture, which
            // runs until frame 60, is already complete. update then loops it between 75 and 149
            // until a key press.
            mainImage = loadImage("T");
            creditsImage = loadImage("S4_B");
            overlayImage = loadImage("L2");
            showSoftKeys = false;
            frameCounter = 75;
            playMusic(0);
        } else if (scene == 31) {
            // BOX is the block image for render's loading progress row; loadStep restarts so the
            // game loader begins at step 0.
            mainImage = loadImage("BOX");
            loadStep = 0;
            setSoftKeys(-1, -1, 8, true);
        } else if (scene == 11) {
            playMusic(1);
        } else if (scene == 1) {
            headerImage = loadImage("HOM");
            mainImage = loadImage("BOX");
        } else if (scene == 3) {
            showSoftKeys = false;
            logoAnimation = loadAnimation("VG", 0, 0, width, height, 4);
            logoAnimation.image = loadImage("VG");
            SpriteAnimation anim = logoAnimation;
            anim.forward = true;
            anim.holdTicks = 0;
            // The first frame with a non-zero hold count becomes the start. If none has one,
            // frameIndex ends at frameCount and holdTicks stays 0.
            if (anim.forward) {
                anim.frameIndex = 0;
                anim.curX = anim.regionX[0];
                anim.curY = anim.regionY[0];
                while (anim.holdTicksArr[anim.frameIndex] == 0) {
                    anim.frameIndex++;
                    if (anim.frameIndex >= anim.frameCount) {
                        break;
                    }
                }
                if (anim.frameIndex < anim.frameCount) {
                    anim.holdTicks = anim.holdTicksArr[anim.frameIndex];
                }
            } else {
                anim.frameIndex = anim.frameCount - 1;
                anim.curX = anim.regionX[anim.frameIndex];
                anim.curY = anim.regionY[anim.frameIndex];
                while (anim.holdTicksArr[anim.frameIndex] == 0) {
                    anim.frameIndex--;
                    if (anim.frameIndex < 0) {
                        break;
                    }
                }
                if (anim.frameIndex > 0) {
                    anim.holdTicks = anim.holdTicksArr[anim.frameIndex];
                }
            }
            anim.started = false;
            anim.advance();
            anim.started = true;
            logoShown = false;
        } else if (scene == 6) {
            // music/sound
            if (super.records[3] == 0) {
                // records[3] holds the sound mode, and 0 there means none was chosen yet, so 1 is
                // stored as the default.
                soundMode = 1;
                super.records[3] = soundMode;
            } else {
                soundMode = super.records[3];
            }

            setSoftKeys(1, 2, -1, false);
            // The keys are set but stay hidden until the prompt text finishes; see the scene 6
            // branch of update.
            showSoftKeys = false;
            textPanel.setText(strings[0], width / 10, height >> 1, width - width / 5, height >> 1, 8, 1, 1, 3);
            volumeAnimation = new Animation(this);
            Animation anim = volumeAnimation;
            anim.image = loadImage("ESB");

            // ESOUND holds a frame table: a frame count, then for each frame a part count, a width
            // and a height, followed by its part records. Only frame headers are kept here, and
            // frameOffsets remembers where each frame starts in the same reader. A scale of 256 is
            // 1.0 in 8.8 fixed point, as render's >> 8 shows.
            DataReader reader = loadData("ESOUND");
            int count = reader.readUnsignedByte();
            anim.frameOffsets = new int[count];
            anim.frameWidths = new int[count];
            anim.frameHeights = new int[count];
            anim.frameScales = new int[count];
            anim.frameSpeeds = new int[count];
            for (int i = 0; i < count; i++) {
                anim.frameOffsets[i] = reader.pos;
                int parts = reader.readUnsignedByte();
                anim.frameWidths[i] = reader.readShort();
                anim.frameHeights[i] = reader.readShort();
                anim.frameScales[i] = 256;
                anim.frameSpeeds[i] = 64;
                // skip the part records, their size depends on the part type
                for (int part = 0; part < parts; part++) {
                    int type;
                    if ((type = reader.readUnsignedByte()) != 0) {
                        // A type-1 part takes 12 bytes and a flag byte, plus 4 more when the flag
                        // exceeds 1. A type-2 part takes 16 bytes and a flag, plus 4 when the flag
                        // is 1. Any other type, 0 included, takes 12 bytes.
                        if (type == 1) {
                            reader.skip(12);
                            if (reader.readByte() > 1) {
                                reader.skip(4);
                            }
                            continue;
                        }
                        if (type == 2) {
                            reader.skip(16);
                            if (reader.readByte() == 1) {
                                reader.skip(4);
                            }
                            continue;
                        }
                    }
                    reader.skip(12);
                }
            }
            anim.reader = reader;
        } else if (scene == 8) {
            gameMode = scene;
            // menuContext 8 tells the info screens they were opened from the main menu.
            menuContext = 8;

            // The rain is built only once and only while it is enabled. drops is width / 8, so a
            // 240 px screen gets 30 drops. Starting y at -height << 16 puts every drop below the
            // respawn threshold in update(), so each one is placed on the first frame.
            if (super.records[25] == 0 && rainX == null) {
                int drops = width >> 3;

                rainSpeed = new int[drops];
                rainLength = new int[drops];
                rainX = new int[drops];
                rainY = new int[drops];

                for (int i = 0; i < drops; i++) {
                    rainY[i] = -height << 16;
                    rainLength[i] = 0;
                }
            } else {
                // When no new rain is built, because rain is off or drops already exist,
                // frameCounter starts at 600. That is past the 50-frame intro that render and
                // update wait for, so the menu shows at once.
                frameCounter = 600;
            }
            playMusic(0);
            String[] string = new String[6];

            // Action ids are handled in the scene 8 branch of update: 42 opens the level map
            // through a slide, 21 the high scores, and 22 the exit dialog; 9, 14 and 13 go to
            // their scenes through a transition.
            string[0] = strings[34];
            menuIds[0] = 42;

            string[1] = strings[9];
            menuIds[1] = 21;

            string[2] = strings[10];
            menuIds[2] = 9;

            string[3] = strings[15];
            menuIds[3] = 14;

            string[4] = strings[16];
            menuIds[4] = 13;

            string[5] = strings[4];
            menuIds[5] = 22;

            selectMenuItem(menuSelection);

            // The selector is as wide as the widest label plus room for "<  " on each side, capped
            // at width - marginX.
            int len = maxTextWidth(string, 1, true) + (textWidth("<  ", 1, true) << 1);
            if (len > width - marginX) {
                len = width - marginX;
            }

            setupMenu((width - len) >> 1, height - boldFontHeight * 3, len, boldFontHeight, string, 2, 1, 0, 0, 1, menuSelection, 0, 0);

            setSoftKeys(3, -1, -1, false);
            showSoftKeys = false;
            // Both timers start below their reset thresholds, so the first updateTimers call
            // rerolls them.
            flickerTimer = -10;
            flashTimer = -10000;
        } else if (scene == 42) {
            returnScene = scene;
            gameMode = scene;
            // gateIcons holds six icons side by side, one per world index, as render divides its
            // width by 6.
            gateIcons = loadImage("GIC");
            gateArrowIcon = loadImage("GAIC");
            markerIcon = loadImage("OGOIC");

            // Converts the saved level into a stage index 0 to 8 and a world index. Level 12
            // becomes 10 after both decrements, giving stage 1 of world 1. Levels 55 and 56 both
            // end at 53, stage 8 of world 5, and a cleared level (-1) counts as 0.
            int cl = super.records[30]; // current level
            if (cl == -1) {
                cl = 0;
            }
            if (cl > 0) {
                cl--;
            }
            if (cl >= 2) {
                cl--;
            }
            if (cl == 54) {
                cl--;
            }
            stageIndex = cl % 9;
            worldIndex = cl / 9;

            // Coming from the slide scene 44, the world image was already loaded by the main
            // menu's play action.
            if (previousScene != 44) {
                loadWorldImage();
            }

            setSoftKeys(3, 5, -1, false);
            playMusic(0);
        } else if (scene == 21) {
            // High scores
            lastScore = 0;
            // After a new entry, the list starts at its rank, and drawHighScores then scrolls back
            // so the entry appears near the bottom of the visible rows.
            if (newScoreRank != -1) {
                listOffset = newScoreRank;
                scrollToRank = true;
            } else {
                scrollToRank = false;
            }
            setSoftKeys(-1, 5, -1, false);
        } else if (scene == 29) {
            // Name entry
            nameComplete = false;
            String[] str = new String[2];

            // Spaces in the default name become underscores, the blank marker of name entry, and
            // the name is padded to five slots. replaceMarker changes only the first space.
            str[0] = replaceMarker(playerName, " ", "_");
            for (int i = playerName.length(); i < 5; i++) {
                str[0] += "_";
            }
            // letter mask, one entry per character
            str[1] = "";
            for (int i = 0; i < 5; i++) {
                // 'l' slots accept a capital letter or a digit; see updateNameEntry.
                str[1] += "l";
            }
            setupNameEntry(str, 16, 1, 1, true);
            setSoftKeys(3, -1, -1, false);
        } else if (scene == 9) {
            returnScene = scene;

            // frameCounter 600 skips the menu intro.
            frameCounter = 600;
            // Simple menu with sound on / off
            String[] items = new String[2];

            items[0] = strings[11] + ": " + strings[soundOn ? (soundMode == 1 ? 12 : 13) : 14];
            menuIds[0] = 6;
            items[1] = strings[148];
            menuIds[1] = 35;

            selectMenuItem(menuSelection);

            // The options selector spans width - marginX and is centred.
            int len = width - marginX;

            setupMenu((width - len) >> 1, height - boldFontHeight * 3, len, boldFontHeight, items, 2, 1, 0, 0, 1, menuSelection, 0, 0);

            setSoftKeys(3, 5, -1, false);
        } else if (scene == 13) {
            // About
            int y = boldFontHeight + 10;
            // On a 65 px tall screen the panel stops 2 px above the bottom instead of leaving room
            // for the soft bar.
            textPanel.setText(buildAboutText(), marginX, y, width - (marginX << 1), height - y - (height == 65 ? 2 : softBarHeight - 2), 16, 1, 1, 0);
            setSoftKeys(-1, 5, -1, false);
        } else if (scene == 14 || (scene >= 46 && scene <= 53)) {
            openInfoScreen(scene);
        } else if (scene == 67) {
            textPanel.setText(strings[172], marginX, 2, width - (marginX << 1), height - 2 - softBarHeight, 16, 1, 1, 0);
            // Right key label 5 when the game mode is 8, label 4 otherwise; update sends the first
            // back to the main menu and the second on to scene 66.
            setSoftKeys(-1, gameMode == 8 ? 5 : 4, -1, false);
            stopMusic();
        } else if (scene == 66) {
            headerImage = loadImage("HOM");
            // Fixed notice text, with the panel starting 1 px below the header image.
            textPanel.setText("c 2008 NORTHWIND GAMES, INC\\NWWW.NORTHWIND.EXAMPLE", 1, headerImage.getHeight() + 1,
                    width - 2, height - headerImage.getHeight() - softBarHeight, 8,
                    1, 1, 0);
            showSoftKeys = false;
            stopMusic();
        } else if (scene == 22) {
            exitApp();
        }

        // sceneChanged makes the next update call handleInput before handling the new scene.
        sceneChanged = true;
        paintEnabled = true;
    }

    /**
     * Stops the current track, if any, and marks none as playing.
     */
    private void stopMusic() {
        if (currentMusic != -1) {
            musicTracks[currentMusic].stop();
            currentMusic = -1;
        }
    }

    /**
     * Empty slots fall back to track 6. A track that is already current keeps playing. Otherwise
     * the current one stops, and the new one starts only when sound is on in mode 1. If it does
     * not start, currentMusic stays -1, so a later call can still start it.
     */
    private void playMusic(int track) {
        if (musicTracks[track] == null) {
            track = 6;
        }

        if (track == currentMusic) {
            return;
        }
        stopMusic();

        if (currentMusic == -1 && soundMode == 1) {
            if (track != -1 && soundOn) {
                musicTracks[track].play(-1);
                currentMusic = track;
            }
        }
    }

    /**
     * Resuming into the pause menu stops any track; playMusic(1) runs again when the menu returns
     * to play.
     */
    public final void onResume() {
        handleInput();

        if (scene == 19) {
            stopMusic();
        }
    }

    /**
     * An interruption during play stops the music and opens the pause list with the resume row (id
     * 11) selected; during the pause menu it only stops the music.
     */
    public final void onInterrupt() {
        if (scene == 19) {
            stopMusic();
            return;
        }

        if (scene == 11) {
            stopMusic();
            menuSelection = 11;
            openPauseMenu(0);
        }
    }

    /**
     * Steps two timed values. flickerValue counts down from 79 while flickerTimer stays at -5 or
     * above and the value at 52 or above; when either limit is passed, the timer is rerolled to 10
     * + random(15) and the value returns to 79. flashTimer is rerolled to 20 + random(35) once it
     * drops below -15, with a new flashDirection each time.
     */
    private void updateTimers() {
        flickerTimer--;
        if (!(flickerTimer < -5 || flickerValue < 52)) {
            flickerValue--;
        } else {
            flickerTimer = 10 + random(15);

            random(12);
            flickerValue = 79;
        }

        flashTimer--;

        if (flashTimer < -15) {
            flashTimer = 20 + random(35);
            random(16);
            random(16);

            // A remainder of 0 becomes -1, so for non-negative random values the direction is -1,
            // 1 or 2.
            flashDirection = random(1000) % 3;

            if (flashDirection == 0) {
                flashDirection = -1;
            }
        }
    }

    /**
     * Loads the background for worldIndex, such as "BB1" for world 1; the returned image is not
     * stored here.
     */
    private void loadWorldImage() {
        loadImage("BB" + worldIndex);
    }

    public final void update() {
        if (sceneChanged) {
            sceneChanged = false;
            handleInput();
        }

        frameCounter++;

        // Rain positions are in 1/256 px and decrease by rainSpeed plus frameCounter * 4 each
        // frame, so drops speed up the longer a scene runs. A drop respawns once it is a quarter
        // screen plus its own length past the top. It is then placed up to two screen heights
        // below the bottom, with a speed of 5 to 20 times 128, 0.5 to 2.5 px per frame before the
        // frameCounter term.
        if (super.records[25] == 0 && rainLength != null && scene != 32) {
            for (int i1 = 0; i1 < rainLength.length; i1++) {
                if (rainY[i1] < -(height << 6) - (rainLength[i1] << 8)) {
                    rainY[i1] = (height + 1 + random(height << 1)) << 8;
                    rainSpeed[i1] = ((random(1000) & 15) + 5) << 7;
                    rainX[i1] = random(width - 2) + 1;
                    rainLength[i1] = random(height >> 1) + 10;
                } else {
                    rainY[i1] -= rainSpeed[i1] + (frameCounter << 2);
                }
            }
        }

        if (scene == 11) {
            // Game scene
            boolean done = engine.update(keyLeft, keyRight, keyUp, keyDown, keyFire, keyNum1, keyNum3, keyNum7, keyNum5, keyNum9, keyStar, keyPound, keyNum0);

            // Status codes handled below: 200 asks for the pause menu, 100 waits for a key after a
            // lost life, 13 is a finished level and 6 a lost life.
            int status = engine.getStatus();
            int allFull = 1;

            for (int i = 0; i < 5; i++) {
                if (taskCounters[i] < 75) {
                    allFull = 0;
                }
            }

            for (int i = 0; i < 5; i++) {
                previousTaskCounters[i] = taskCounters[i];
            }

            // all tasks complete: extra life
            if (allFull != 0 && lives < 9) {
                // When all five counters have reached 75, one life is added (up to 9) and every
                // counter restarts at 0.
                lives++;
                for (int i = 0; i < 5; i++) {
                    taskCounters[i] = 0;
                }
            }

            if (status == 200) {
                // Request game pause
                if (keyFire | keyNum5) {
                    handleInput();

                    // Fire or 5 opens the pause list with row 54 selected, and scene is assigned
                    // 19 again after openPauseMenu.
                    engine.overlayState = 0;
                    menuSelection = 54;
                    openPauseMenu(1);
                    scene = 19;
                }
            } else if (status == 100) {
                if (keyFire || keyNum5) {
                    handleInput();

                    if (lives <= 0) {
                        // game over
                        lives = 3;
                        int offset = gameMode == 42 ? 21 : 22;
                        super.records[offset] = lives;
                        offset = gameMode == 42 ? 11 : 16;
                        for (byte i = 0; i < 5; i++) {
                            super.records[offset + i] = 0;
                        }
                        saveRecords();

                        // Both dialog keys lead to scene 35. Confirm keeps returnScene 42, so the
                        // level map follows and resetProgress keeps the saved level. Back makes
                        // scene 30 set returnScene to 8, the main menu, and resetProgress then
                        // clears the level as well.
                        returnScene = 42;
                        showDialog(strings[31], strings[1], strings[2], 42, 35, true);
                        return;
                    }
                    // With lives left, the game restarts from the counters and lives in the
                    // records, and startGame gets no image array here.
                    startGame(null);
                    return;
                }
            } else if (status == 13 && engine.overlayState == 0) {
                // Level finished
                int level = gameState != null ? gameState[0] : 0;

                // level comes from the state saved before this level began, with gameState[0] as
                // the level. In demo mode progress is saved only below level 3.
                if (!demoMode || level < 3) {
                    gameState = engine.saveState();
                    // A full save of all 67 entries happens only in mode 42; other modes save
                    // entries 59 to 66 plus counters and lives.
                    saveProgress(true, true, gameMode == 42);
                }
                transitionPending = true;

                if (gameMode == 42) {
                    // records[26] and records[27] are bitmasks, one for the world derived from the
                    // saved level and one for vehicle types, and each bit is added only once.
                    // After the save, records[30] holds the engine's new level: level 12 gives (12
                    // - 2) / 9 = 1, so bit 2.
                    int worldBit = 1 << (super.records[30] - 2) / 9;
                    if ((super.records[26] & worldBit) == 0) {
                        super.records[26] = super.records[26] + worldBit;
                    }
                    int vehicles = super.records[27];
                    int vehicleBit = 1 << vehicleType;
                    if ((vehicles & vehicleBit) == 0) {
                        super.records[27] = vehicles + vehicleBit;
                    }
                    // Levels 55 and 56 are the two final levels chosen at story step 11. Level
                    // 55 turns the rain on and goes to scene 33. Level 56 continues the story
                    // from step 15. A demo reaching level 3 goes to scene 67. In every case the
                    // saved level is cleared.
                    if (level == 55 || level == 56 || demoMode && level == 3) {
                        storyStep = 15;
                        super.records[30] = -1;
                        if (level == 55) {
                            super.records[25] = 0;

                            // Same rain setup as the main menu, built here because records[25] was
                            // just set to 0.
                            int drops = width >> 3;
                            rainSpeed = new int[drops];
                            rainLength = new int[drops];
                            rainX = new int[drops];
                            rainY = new int[drops];

                            for (int i = 0; i < drops; i++) {
                                rainY[i] = -height << 16;
                                rainLength[i] = 0;
                            }
                        }
                        saveRecords();
                        setScene(demoMode ? 67 : (level == 55 ? 33 : 40));
                        return;
                    }
                    saveRecords();
                }
                // Goes back through a transition to the scene the game was started from.
                setScene(gameMode);
            } else if (status == 6) {
                // Life lost
                gameState = engine.saveState();

                lives--;
                engine.setStatus(100, false);
                engine.showMessage(strings[107]);
                if (gameMode == 42) {
                    // In mode 42 the engine's bonus and time bonus are added to the running score
                    // in gameState[1] and copied to record 31.
                    gameState[1] += engine.bonusScore + engine.timeBonus;
                    super.records[31] = gameState[1];
                }

                // Only entries 59 to 66 are saved, so records 32 to 88 still hold the state from
                // the level's start. The loop below copies entries 2 to 58 back, so the level
                // restarts from there.
                saveProgress(true, true, false);

                if (super.records[30] != -1) {
                    for (int i = 2; i < 59; i++) {
                        gameState[i] = super.records[30 + i];
                    }
                }
            } else if (softRight && engine.overlayState == 0) {
                // Back
                handleInput();
                menuSelection = 11;
                openPauseMenu(0);
            }
            // After the status handling, a done result from the engine clears input and ends the
            // frame.
            if (done) {
                handleInput();
                return;
            }
        } else if (scene == 34) {
            // Back from the task counters returns to the pause list with its row (id 34) selected.
            if (softRight) {
                menuSelection = 34;
                openPauseMenu(1);
                return;
            }
        } else if (scene == 19) {
            // Pause
            updateMenuSelection();

            if (keyFire | keyNum5 | softLeft) {
                handleInput();

                // Dispatches on the action id of the selected row; see openPauseMenu.
                switch (menuIds[selectedItem]) {
                    case 6:
                        // Turning sound on forces mode 1 and restarts the game track, and turning
                        // it off stops the music. records[3] takes the mode, and the row label is
                        // rebuilt with the new state.
                        if (!soundOn) {
                            soundOn = true;
                            soundMode = 1;
                            playMusic(1);
                        } else {
                            if (soundMode == 1) {
                                stopMusic();
                                soundMode = 1;
                            }
                            soundOn = false;
                        }
                        super.records[3] = soundMode;
                        setMenuItem(selectedItem, strings[11] + ": " + strings[soundOn ? (soundMode == 1 ? 12 : 13) : 14]);
                        break;

                    case 8:
                    case 31:
                        // A null gameState means no level state was saved yet. The engine's state
                        // is taken with the score zeroed, and only in that case is a full save
                        // made.
                        boolean fresh = gameState == null;
                        gameState = engine.saveState();
                        if (fresh) {
                            gameState[1] = 0;
                        }
                        saveProgress(false, false, fresh);
                        // Quitting asks first: confirm goes to scene 8, back returns here to 19.
                        if (menuIds[selectedItem] == 8) {
                            menuSelection = gameMode;
                            showDialog(strings[146], strings[1], strings[2], 8, 19, false);
                            break;
                        }
                        // Restart copies entries 0 to 58 back from the records, restoring the
                        // saved start of the level while keeping the live entries 59 to 66, then
                        // starts the game again with music.
                        for (int i = 0; i < 59; i++) {
                            gameState[i] = super.records[30 + i];
                        }
                        startGame(null);
                        playMusic(1);
                        scene = 11;
                        break;

                    case 11:
                        // Resuming is handled by the softRight block below in the same frame.
                        softRight = true;
                        break;

                    case 14:
                        // Opens the topic list with topic 46 preselected.
                        menuSelection = 46;
                        openInfoScreen(14);
                        break;

                    case 34:
                        openPauseMenu(2);
                        break;

                    case 54:
                        menuSelection = 54;
                        engine.setStatus(200, true);
                        scene = 11;
                        break;

                    default:
                        break;
                }
            }
            // Returns to play; the in-game right label 19 is shown only when the engine has no
            // overlay.
            if (softRight) {
                handleInput();

                setSoftKeys(-1, engine.overlayState == 0 ? 19 : -1, -1, false);
                playMusic(1);
                scene = 11;
                return;
            }
        } else if (scene == 33) {
            // loadStep counts frames since the panel finished; after 100 of them the text advances
            // by itself, as if Fire were pressed.
            if (textPanel.finished) {
                loadStep++;
            }
            textPanel.update();
            if (keyFire | keyNum5 || loadStep > 100) {
                loadStep = 0;
                keyFire = false;
                storyStep++;
                // Step 1 shows a follow-up text: strings[99] with strings[101] when records[25] is
                // 0 and strings[100] otherwise.
                if (storyStep == 1) {
                    String s = strings[99] + " ";
                    String text;
                    if (super.records[25] == 0) {
                        text = s + strings[101];
                    } else {
                        text = s + strings[100];
                    }
                    textPanel.setText(text, marginX, softBarHeight, width - (marginX << 1), height - (softBarHeight << 1), 0, 1, 1, 3);
                    return;
                }
                // Once that text has finished too, the game moves to scene 35 with returnScene 8
                // and menu row 42.
                if (textPanel.finished) {
                    returnScene = 8;
                    menuSelection = 42;
                    transitionPending = true;
                    setScene(35);
                    return;
                }
            }
        } else if (scene == 40) {
            // Steps that open with a growing box (1, 7, 10, 15) hold the text for 10 frames,
            // matching render, which grows the boxes over the first 8 frames.
            if (storyStep != 1 && storyStep != 7 && storyStep != 10 && storyStep != 15 || frameCounter >= 10) {
                textPanel.update();
            }

            // Skipping jumps to the last step of the current part (6, 9 or 18) and fakes a
            // finished text and a Fire press. The advance branch below then moves on to 7, 10 or
            // 19 in the same frame. Steps 10 to 14 cannot be skipped.
            if ((storyStep < 10 || storyStep > 14) && softLeft) {
                // skip the story
                paintEnabled = false;
                if (storyStep <= 6) {
                    storyStep = 6;
                } else if (storyStep <= 9) {
                    storyStep = 9;
                } else if (storyStep >= 15) {
                    storyStep = 18;
                }
                keyFire = true;
                textPanel.finished = true;
            }

            if (storyStep == 11) {
                // yes / no choice
                if (keyLeft | keyRight) {
                    handleInput();
                    // Left and right toggle storyChoice between 0 and 1.
                    storyChoice++;
                    storyChoice &= 1;
                    return;
                }
                if ((keyNum5 || keyFire) && textPanel.finished) {
                    // Choice 1 goes to step 12 and choice 0 to step 13, and that step's text is
                    // shown in place.
                    storyStep = storyChoice == 1 ? 12 : 13;
                    rainY = null;
                    frameCounter = 0;

                    handleInput();

                    int yOffset = 97 + height / 10;
                    int boxHeight = height >> 1;
                    if (yOffset + boxHeight >= height - 10) {
                        boxHeight = height - 10 - yOffset;
                    }

                    textPanel.setText(strings[108 + storyStep - 1], 5, yOffset + 5, width - 10, boxHeight - 10 - smallFontHeight, 8, 1, 1, 3);
                    return;
                }
            } else if ((keyNum5 || keyFire) && textPanel.finished) {
                storyStep++;

                // Step 7 starts the title slides. Step 10 sets flag 23 from -1 to 0, so the level
                // map will not replay step 7, and loads the game. Step 11 shows the choice text in
                // place.
                if (storyStep == 7) {
                    transitionPending = true;
                    setScene(41);
                    return;
                }
                if (storyStep == 10) {
                    super.records[23] = 0;
                    saveRecords();
                    setScene(31);
                    return;
                }
                if (storyStep == 11) {
                    frameCounter = 0;
                    handleInput();
                    storyChoice = 0;
                    int yOffset = 97 + height / 10;
                    int boxHeight = height >> 1;
                    if (yOffset + boxHeight >= height - 10) {
                        boxHeight = height - 10 - yOffset;
                    }

                    textPanel.setText(strings[108 + storyStep - 1], 5, yOffset + 5, width - 10, boxHeight - 10 - smallFontHeight, 8, 1, 1, 3);
                    return;
                }
                // Reaching step 13 saves level 55, reaching 15 saves level 56, and either clears
                // flag 24 and loads the game. So choice 1 passes through 12 to level 55, while
                // choice 0 shows 13 and 14 and ends at level 56. Step 19 sets records[25] to 1,
                // switching the rain off, and goes to scene 33; any other step rebuilds scene 40
                // for its next text.
                if (storyStep != 13 && storyStep != 15) {
                    if (storyStep == 19) {
                        super.records[25] = 1;
                        saveRecords();
                        transitionPending = true;
                        setScene(33);
                        return;
                    }
                    setScene(40);
                    return;
                }
                super.records[24] = 0;
                super.records[30] = storyStep == 13 ? 55 : 56;
                saveRecords();
                setScene(31);
                return;
            }
        } else if (scene == 41) {
            // Before frame 150 the title holds by looping frames 75 to 149, and Fire or 5 jumps to
            // 150. After that frameCounter rises by 6 per frame (5 here plus the increment above).
            // From 150 the centre key appears after frame 293, and the menu follows after 315, 28
            // frames later.
            if (frameCounter < 150) {
                if (keyFire | keyNum5) {
                    frameCounter = 150;
                    return;
                }
                if (frameCounter >= 149) {
                    frameCounter = 75;
                    return;
                }
            } else {
                frameCounter += 5;
                if (frameCounter > 293) {
                    setSoftKeys(-1, -1, 8, true);
                }
                if (frameCounter > 315) {
                    setScene(8);
                    frameCounter = 0;
                    return;
                }
            }
        } else if (scene == 31) {
            // Load the game resources step by step
            int stepDelay = 2;

            // Steps run every third frame (frameCounter > 2). Step 11 waits width / block width +
            // 15 frames, long enough for render to explode every block of the progress row, one
            // more per frame after a 6-frame delay. With width 240 and a 16 px block that wait is
            // 30 frames.
            if (loadStep == 0x0b) {
                stepDelay = width / mainImage.getWidth() + 15;
            }
            if (frameCounter > stepDelay) {
                frameCounter = 0;
                if (loadStep == 0) {
                    // The engine is created once and reused by later loads.
                    if (engine == null) {
                        engine = new GeisterSphere(this);
                    }
                    gameState = null;

                    // A saved level (records[30] not -1) restores all 67 state entries; either way
                    // the vehicle type is 2.
                    if (super.records[30] != -1) {
                        gameState = new int[67];

                        for (int i = 0; i < 67; i++) {
                            gameState[i] = super.records[30 + i];
                        }
                        vehicleType = 2;
                    } else {
                        vehicleType = 2;
                    }
                    // Slot numbers are shared with openInfoScreen, which loads some of the same
                    // names into the same slots.
                    gameImages = new Image[99];
                } else if (loadStep == 1) {
                    gameImages[0] = mainImage;
                    gameImages[1] = loadImage("EX1");
                    gameImages[0x44] = loadImage("EX2");

                    gameImages[2] = loadImage("10T");
                    gameImages[3] = loadImage("ST");
                } else if (loadStep == 2) {
                    gameImages[0x0d] = loadImage("MLD");
                    gameImages[0x2c] = loadImage("LN");
                    gameImages[0x2f] = loadImage("MGL");
                    gameImages[0x30] = loadImage("MGR");

                    gameImages[0x2d] = loadImage("SUL");
                    gameImages[0x2e] = loadImage("SUR");
                    gameImages[0x3f] = loadImage("TRD");
                } else if (loadStep == 3) {
                    gameImages[0x10] = loadImage("TB");
                    gameImages[0x11] = loadImage("TBL");
                    gameImages[0x12] = loadImage("SD");
                    gameImages[0x13] = loadImage("CB");

                    gameImages[0x14] = loadImage("AB");
                    gameImages[0x15] = loadImage("NB");
                    gameImages[0x16] = loadImage("BV");
                    gameImages[0x17] = loadImage("BH");

                    gameImages[0x18] = loadImage("DB");
                    gameImages[0x19] = loadImage("FB");
                    gameImages[0x1a] = loadImage("SB");
                    gameImages[0x1b] = loadImage("SPB");

                    gameImages[0x1d] = loadImage("NBM");
                    gameImages[0x1e] = loadImage(vehicleType == 11 ? "MN" : "APB");
                    gameImages[0x1f] = loadImage("APBL");
                } else if (loadStep == 4) {
                    gameImages[0x20] = loadImage("AEX");
                    gameImages[0x21] = loadImage("AEN");

                    gameImages[0x23] = loadImage("EXN");
                    gameImages[0x24] = loadImage("SUP");
                    gameImages[0x25] = loadImage("SUPL");
                } else if (loadStep != 5) {
                    if (loadStep == 6) {
                        gameImages[0x31] = loadImage("GBL");
                        gameImages[0x32] = loadImage("GBC");
                        gameImages[0x33] = loadImage("GBR");
                        gameImages[0x38] = loadImage("GTL");
                        gameImages[0x37] = loadImage("GTC");
                        gameImages[0x36] = loadImage("GTR");
                        gameImages[0x39] = loadImage("GTS");
                        gameImages[0x34] = loadImage("GL");
                        gameImages[0x35] = loadImage("GR");
                    } else if (loadStep == 7) {
                        gameImages[0x40] = loadImage("CUR");
                        gameImages[0x41] = loadImage("GUN");
                        gameImages[0x42] = loadImage("RB");
                        gameImages[0x5b] = loadImage("RF");

                        gameImages[0x43] = loadImage("RD");
                        gameImages[0x45] = loadImage("EML");
                        gameImages[0x46] = loadImage("EMR");
                        gameImages[0x47] = loadImage("FI");

                        gameImages[0x48] = loadImage("SM");
                        gameImages[0x49] = loadImage("MGC");
                        gameImages[0x4a] = loadImage("WF");
                        gameImages[0x4b] = loadImage("WFD");
                    } else if (loadStep == 8) {
                        // The world background goes to slot e0 (0x4D, 77), and the block images to
                        // nearby slots from 76 to 87.
                        final int e0 = 0x4D;
                        gameImages[e0 + 0] = loadImage("BB" + worldIndex);
                        gameImages[e0 + 1] = loadImage("B0");
                        gameImages[e0 + 8] = loadImage("B1");
                        gameImages[e0 + 6] = loadImage("B2");
                        gameImages[e0 + 4] = loadImage("B3");
                        gameImages[e0 - 1] = loadImage("B4");
                        gameImages[e0 + 10] = loadImage("B5");
                    } else if (loadStep == 9) {
                        gameImages[0x58] = loadImage("ICONDEST");
                        gameImages[0x5a] = loadImage("BOXW");

                        if (vehicleType == 13) {
                            gameImages[0x5e] = loadImage("B5PU");
                            gameImages[0x5d] = loadImage("B5PL");
                            gameImages[0x5c] = loadImage("B5B");
                        }
                        gameImages[0x5f] = loadImage("LF");
                        gameImages[0x60] = loadImage("B_F");
                        gameImages[0x61] = loadImage("B_S");
                    } else if (loadStep == 10) {
                        gameImages[0x62] = loadImage("S1_R");
                        // explosionImage is what render draws for the progress row's final
                        // explosion.
                        explosionImage = gameImages[1];
                    } else if (loadStep == 11) {
                        // The last step hands the images to the engine and enters the game scene.
                        startGame(gameImages);
                        setScene(11);
                    }
                }

                loadStep++;
                return;
            }
        } else if (scene == 1) {
            // Startup loading
            int stepDelay = 2;

            if (loadStep == 0x0b) {
                stepDelay = width / mainImage.getWidth() + 15;
            }
            if (frameCounter > stepDelay) {
                frameCounter = 0;

                if (loadStep == 0) {
                    try {
                        // A missing HO-Demo property means demo mode. Otherwise the value must
                        // equal a fixed key string for full mode, and any failure while reading it
                        // also means demo mode.
                        String demoKey = midlet.getAppProperty("HO-Demo");
                        demoMode = demoKey == null;
                        if (!demoMode) {
                            demoMode = demoKey.compareTo("A3Z8D54C") != 0;
                        }
                    } catch (Throwable error) {
                        demoMode = true;
                    }

                    newScoreRank = -1;
                    menuSelection = 42;
                    playerName = "A";
                    for (int i = 1; i < 5; i++) {
                        playerName += "_";
                    }
                    // On first start (records[0] is 0), and on every demo start, the score table
                    // gets six default entries and progress is reset. The world mask becomes 1,
                    // the vehicle mask 0, and the rain flag records[25] -1.
                    if (super.records[0] == 0 || demoMode) {
                        // first start: default high scores and progress
                        super.records[0] = 0x01;
                        resetScores(-1);
                        addScore(100000, "VORTEX", 0);
                        addScore(80000, "TALON", 0);
                        addScore(60000, "RAPTOR", 0);
                        addScore(40000, "SABER", 0);
                        addScore(20000, "COMET", 0);
                        addScore(10000, "ZEPHYR", 0);

                        super.records[26] = 1;
                        super.records[27] = 0;
                        super.records[25] = -1;
                        resetProgress();
                    }
                }
                if (loadStep == 1) {
                    // Fonts load before step 3, which derives softBarHeight from the small font
                    // height.
                    loadFonts();
                }
                if (loadStep == 2) {
                    loadStrings(true);
                }
                if (loadStep == 3) {
                    // menuIds has 16 slots, enough for the slots 0 to 14 that openInfoScreen
                    // fills.
                    menuIds = new int[16];
                    setSoftKeys(-1, -1, -1, true);

                    softBarHeight = smallFontHeight + 4;
                    marginX = 16;
                }
                if (loadStep == 4) {
                    explosionImage = loadImage("EX1");
                    textPanel = new TextPanel(this);
                }
                if (loadStep == 5) {
                    // Only slots 0, 1, 2, 6, 13 and 14 get tracks, and playMusic maps any empty
                    // slot to 6.
                    musicTracks = new MidiPlayer[15];
                    musicTracks[0] = loadSound("MMENU");
                    musicTracks[1] = loadSound("MGAME");
                    musicTracks[2] = loadSound("MBOSS");

                    musicTracks[6] = loadSound("INT4");

                    musicTracks[13] = loadSound("BAD1");
                    musicTracks[14] = loadSound("GOOD1");
                }

                // Steps 6 to 11 load nothing; they only let the progress row fill and explode
                // before the logo scene.
                if (loadStep == 12) {
                    setScene(3);
                }
                loadStep++;
                return;
            }
        } else if (scene == 3) {
            // The logo runs for 50 frames, then the sound prompt opens.
            logoAnimation.advance();
            if (frameCounter > 50) {
                setScene(6);
                return;
            }
        } else if (scene == 6) {
            textPanel.update();
            // The keys show only once the prompt text has finished. The left key alone turns sound
            // on; the right key, or Fire together with left, turns it off. Then the story starts
            // at step 1.
            if (textPanel.finished) {
                showSoftKeys = true;
                if (softRight | softLeft) {
                    soundOn = !(softRight | keyFire);
                    transitionPending = true;
                    storyStep = 1;
                    setScene(40);
                    return;
                }
            }
        } else if (scene == 7) {
            // The transition screen shows for 5 frames before the pending scene is built.
            if (frameCounter > 4) {
                setScene(pendingScene);
                return;
            }
        } else if (scene == 21) {
            if (softRight) {
                softRight = false;
                transitionPending = true;
                // Leaving the high scores selects menu row 42 when the list was reached from the
                // main menu or the level map, and row 21 otherwise.
                menuSelection = returnScene != 8 && returnScene != 42 ? scene : 42;
                newScoreRank = -1;
                setScene(8);
                return;
            }
        } else if (scene == 29) {
            // The left key is accepted only once updateNameEntry reports a complete name. The
            // blank in the entered name becomes a space, and the score is inserted with its rank
            // kept for highlighting.
            nameComplete = updateNameEntry(0);
            if (softLeft && nameComplete) {
                softLeft = false;
                playerName = replaceMarker(getEnteredName(0), "_", " ");
                newScoreRank = addScore(lastScore, playerName, 0);
                saveRecords();
                setScene(21);
                return;
            }
        } else if (scene == 45) {
            // Scene 45 slides back to the main menu over 12 frames, and scene 44 slides to the
            // selected scene over 10.
            updateTimers();
            if (frameCounter > 12) {
                transitionPending = true;
                setScene(8);
                return;
            }
        } else if (scene == 44) {
            updateTimers();
            if (frameCounter > 10) {
                transitionPending = true;
                setScene(menuIds[selectedItem]);
                return;
            }
        } else if (scene == 8) {
            // Main menu
            updateTimers();
            // Menu input is ignored until frameCounter passes 50; both this branch and render
            // advance it during the intro.
            if (frameCounter > 50) {
                showSoftKeys = true;
                updateMenuSelection();

                if (softLeft || keyFire || keyNum5) {
                    handleInput();

                    // Ids 9 and 13 break out to the shared transition below, and 14 does too after
                    // preselecting topic 46.
                    switch (menuIds[selectedItem]) {
                        case 9:
                        case 13:
                            break;

                        case 14:
                            menuSelection = 46;
                            break;

                        case 21:
                            transitionPending = true;
                            newScoreRank = -1;
                            returnScene = 21;
                            setScene(menuIds[selectedItem]);
                            return;

                        case 22:
                            gameMode = 22;
                            // Exit asks first: in demo mode confirm goes to scene 67, otherwise to
                            // 66.
                            showDialog(strings[142], strings[1], strings[2], demoMode ? 67 : 66, scene, false);
                            return;

                        default:
                            return;

                        case 42:
                            // Starting play sets records[25] to -1, turning the rain off, and
                            // writes the records only if that changed the value.
                            if (super.records[25] != -1) {
                                super.records[25] = -1;
                                saveRecords();
                            }

                            // Same level-to-world conversion as the level map, so the slide shows
                            // the right world's image and bar colour.
                            int cl = super.records[30];
                            if (cl == -1) {
                                cl = 0;
                            }
                            if (cl > 0) {
                                cl--;
                            }
                            if (cl >= 2) {
                                cl--;
                            }
                            if (cl == 54) {
                                cl--;
                            }
                            worldIndex = cl / 9;

                            loadWorldImage();

                            levelBarHeight = height / 3;

                            frameCounter = 0;
                            // Scene 44 is entered by assigning scene directly, so the menu images
                            // stay for the slide; its update branch then calls setScene for the
                            // level map.
                            scene = 44;
                            showSoftKeys = false;
                            return;
                    }
                    transitionPending = true;
                    setScene(menuIds[selectedItem]);
                }
            }
        } else if (scene == 42) {
            // Level map
            updateTimers();

            if (softLeft | keyFire | keyNum5) {
                transitionPending = true;

                // The first stage of world 1 and the last stage of world 5 play story steps 7 and
                // 10 before their first load, while flags 23 and 24 are still -1.
                if (stageIndex == 0 && worldIndex == 1) {
                    if (super.records[23] == -1) {
                        storyStep = 7;
                        setScene(40);
                        return;
                    }
                }
                if (stageIndex == 8 && worldIndex == 5) {
                    if (super.records[24] == -1) {
                        storyStep = 10;
                        setScene(40);
                        return;
                    }
                }
                // The game loader is entered without a transition.
                transitionPending = false;
                setScene(31);
                return;
            }
            if (softRight) {
                menuSelection = scene;
                // Back reloads the menu background so the slide scene 45 can draw it.
                mainImage = loadImage("S4_B");
                scene = 45;
                showSoftKeys = false;
                frameCounter = 0;
                return;
            }
        } else if (scene == 9) {
            // Options
            updateTimers();
            updateMenuSelection();

            if (softRight) {
                transitionPending = true;
                menuSelection = 9;
                setScene(8);
            }

            if (softLeft || keyFire || keyNum5) {
                handleInput();

                switch (menuIds[selectedItem]) {
                    case 6:
                        if (!soundOn) {
                            soundOn = true;
                            soundMode = 1;
                            playMusic(0);
                        } else {
                            if (soundMode == 1) {
                                stopMusic();
                                soundMode = 1;
                            }
                            soundOn = false;
                        }
                        // The options toggle writes the records at once.
                        super.records[3] = soundMode;
                        saveRecords();

                        setMenuItem(selectedItem, strings[11] + ": " + strings[soundOn ? (soundMode == 1 ? 12 : 13) : 14]);
                        return;

                    case 35:
                        gameMode = scene;
                        menuSelection = 35;
                        // Reset asks first: confirm goes to scene 35, which resets progress, and
                        // back returns to the options.
                        showDialog(strings[149], strings[1], strings[2], 35, scene, false);
                        break;

                    default:
                        break;
                }
                return;
            }
        } else if (scene == 13 || (scene >= 46 && scene <= 53)) {
            textPanel.update();

            if (softRight) {
                menuSelection = scene;
                // From the main menu the topic images are dropped and the topic list is rebuilt
                // through a transition. From the pause menu the list is reopened in place, so the
                // game's images stay.
                if (menuContext == 8) {
                    gameImages = null;
                    transitionPending = true;
                    setScene(scene == 13 ? 8 : 14);
                    return;
                }
                handleInput();
                openInfoScreen(14);
                return;
            }
        } else if (scene == 14) {
            // From the main menu the chosen topic opens through setScene; from the pause menu it
            // opens in place through openInfoScreen.
            if (menuContext == 8) {
                updateTimers();
            }
            updateMenuSelection();
            if (softLeft | keyFire | keyNum5) {
                handleInput();
                if (menuContext == 8) {
                    transitionPending = true;
                    setScene(menuIds[selectedItem]);
                    return;
                }
                handleInput();
                openInfoScreen(menuIds[selectedItem]);
                return;
            }
            if (softRight) {
                menuSelection = 14;
                if (menuContext == 8) {
                    transitionPending = true;
                    setScene(8);
                    return;
                }
                handleInput();
                openPauseMenu(1);
                return;
            }
        } else if (scene == 67) {
            textPanel.update();
            // Scene 67 leaves on the right key, or by itself after 250 frames unless the game mode
            // is 8.
            if (softRight || ((gameMode != 8) && (frameCounter > 250))) {
                menuSelection = 65;
                transitionPending = true;
                setScene(gameMode == 8 ? 8 : 66);
                return;
            }
        } else if (scene == 66) {
            textPanel.update();
            // Demo builds leave after 50 frames, full builds after 125.
            if ((!demoMode || frameCounter > 50) && frameCounter > (demoMode ? 50 : 125)) {
                setScene(22);
                return;
            }
        } else if (scene == 30) {
            // On screen dialog
            if (softRight && dialogBackScene != -1) {
                // A transition back runs setScene. Otherwise the saved soft keys are restored and
                // scene is assigned directly, returning to the scene beneath with its state
                // intact. A dialog that confirms to 42 makes its back path go to the main menu
                // through returnScene 8.
                if (dialogUsesTransition) {
                    if (dialogConfirmScene == 42) {
                        returnScene = 8;
                    }
                    transitionPending = true;
                    setScene(dialogBackScene);
                    return;
                }
                handleInput();
                setSoftKeys(savedLeftKey, savedRightKey, savedCenterKey, savedSoftBar);
                scene = dialogBackScene;
                return;
            }
            if (softLeft && dialogConfirmScene != -1) {
                transitionPending = true;
                // A confirm target of 42 becomes 35, so the game-over dialog passes through scene
                // 35 before the level map.
                if (dialogConfirmScene == 42) {
                    dialogConfirmScene = 35;
                }
                setScene(dialogConfirmScene);
            }
        }
    }

    /**
     * When the scene sits over the game (pause 19, task counters 34, a dialog over the pause menu,
     * topics from the pause menu), the engine frame and HUD are drawn underneath. Otherwise a
     * gradient is drawn, with rain when it is on and the scene is not the story. A non-empty s is
     * drawn as a bold title 4 px from the top.
     */
    private void drawBackground(Graphics graphics, String s) {
        graphics.setClip(0, 0, width, height);

        if (scene != 19 && !(scene == 34 || scene == 30 && dialogBackScene == 19) && (scene != 14 || menuContext != 11)) {
            if (super.records[25] == 0 && rainLength != null && scene != 40) {
                Animation.fillGradient(graphics, 0, 0, width, height, 0x28116B, 0x22114B, true);
                drawRain(graphics);
            } else {
                Animation.fillGradient(graphics, 0, 0, width, height, 0x101148, 0x66AA66, true);
            }
        } else {
            engine.draw(graphics);
            engine.drawHud(graphics);
        }
        if (s != "") {
            // scroll the title when it does not fit
            int ri = textWidth(s, 1, true);
            int w = width - 6;
            int sr;

            // A title wider than the screen minus 6 px bounces. After scrollPause frames it moves
            // scrollStep px per frame until its right end is 1 px past the edge, then reverses and
            // waits again. These scroll fields are the same ones the menu uses.
            if (ri > w) {
                if (scrollDelay++ > scrollPause) {
                    scrollOffset -= scrollStep;
                    if ((scrollStep > 0 && scrollOffset < -(ri - w + 1)) || (scrollStep < 0 && scrollOffset > 0)) {
                        scrollStep = -scrollStep;
                        scrollDelay = 0;
                    }
                }

                // clipOffset gives where the first visible character starts, and clipText the
                // characters that fit in w.
                sr = 3 + clipOffset(s, scrollOffset, 1, 0);
                s = clipText(s, scrollOffset, 1, 0, w);
            } else {
                sr = 3 + ((w - ri) >> 1);
            }

            drawText(graphics, s, sr, 4, 1, 0, 0, 0);
        }
    }

    /**
     * Draws the title and up to six score rows between textStartY and 50 px above the bottom. The
     * up and down keys are read here and move listOffset by one, and "{" and "}" are drawn when
     * rows are hidden above or below.
     */
    private void drawHighScores(Graphics g, int offset) {
        g.setClip(0, 0, width, height);

        // The first row sits at 60/320 of the screen height, 60 px on a 320 px screen. When that
        // is less than both font heights together, it moves to their sum plus 4.
        int textStartY = 60 * height / 320;
        if (textStartY < smallFontHeight + boldFontHeight) {
            textStartY = smallFontHeight + boldFontHeight + 4;
        }
        int lineHeight = 4 + smallFontHeight;
        int endY = height - 50;

        String hiscoreTitle = strings[9];
        int ri = textWidth(hiscoreTitle, 1, true);
        drawText(g, hiscoreTitle, 0, smallFontHeight, 1, 0, 1, width - ri);

        int arrowY = textStartY + boldFontHeight;
        g.setClip(0, 30, width, height);
        // Columns are centred for a table 132 px wide.
        int textStartX = width - 132 >> 1;
        if (listOffset > 0) {
            if (keyUp) {
                keyUp = false;
                listOffset--;
            }
            drawText(g, "{", 0, arrowY, 0, 20, 1, width - textWidth("{", 0, false));
        }
        int rowY = arrowY + lineHeight;
        textStartX += 4;
        // On arrival with a new score, listOffset holds its rank, and subtracting the rows that
        // fit brings the new entry near the bottom of the list. Only a rank above 0 scrolls.
        if (listOffset > 0 && scrollToRank) {
            // scroll so that the new entry is visible
            scrollToRank = false;
            int rows = (endY - rowY) / lineHeight;
            listOffset -= rows;
            if (listOffset < 0) {
                listOffset = 0;
            }
        }
        int rank;
        for (rank = listOffset; rank < 6; rank++) {
            // A zero score ends the table.
            if (getScore(rank, 0) == 0) {
                rank = 6;
                break;
            }
            String e = (rank + 1) + ".";
            drawText(g, e, textStartX + 10 - textWidth(e, 1, false), rowY, 1, 16, 0, 0);
            if (newScoreRank == rank) {
                // The new entry's name blinks, shown 3 of every 8 frames.
                if ((frameCounter & 7) < 3) {
                    drawText(g, getScoreName(rank, 0), textStartX + 12, rowY, 1, 20, 0, 0);
                }
            } else {
                drawText(g, getScoreName(rank, 0), textStartX + 12, rowY, 1, 16, 0, 0);
            }
            String s = "" + getScore(rank, 0);
            drawText(g, s, width - textStartX - textWidth(s, 1, false), rowY, 1, 16, 0, 0);
            if ((rowY += lineHeight) >= endY) {
                break;
            }
        }
        // The down arrow and the down key apply only when the loop stopped at a row that has
        // another row after it.
        if (++rank < 6) {
            if (keyDown) {
                keyDown = false;
                listOffset++;
            }
            drawText(g, "}", 0, rowY, 0, 20, 1, width - textWidth("}", 0, false));
        }
    }

    private void drawRain(Graphics graphics) {
        if (rainLength == null) {
            return;
        }
        graphics.setColor(0xffffff);
        for (int i = 0; i < rainLength.length; i++) {
            if (rainY[i] > -(rainLength[i] << 8)) {
                graphics.fillRect(rainX[i], rainY[i] >> 8, 1, rainLength[i]);
            }
        }
    }

    /**
     * Fills a strip levelBarHeight tall at y with the current world's colour and draws a white
     * line along its top; the clip stays on that strip.
     */
    private void drawLevelBar(Graphics graphics, int offset, int y) {
        int offsetX = 0;
        int offsetY = y;

        graphics.setClip(offsetX, offsetY, width, levelBarHeight);
        graphics.setColor(GeisterSphere.worldColors[worldIndex]);
        graphics.fillRect(offsetX, y, width, levelBarHeight);
        graphics.setColor(0xffffff);
        graphics.fillRect(0, offsetY, width, 1);
    }

    /**
     * Draws the current scene, then the loading row for scenes 1 and 31, then the soft keys. Each
     * branch sets its own clip, because drawText and the other helpers leave it narrowed.
     */
    public final void render(Graphics graphics) {
        graphics.setClip(0, 0, width, height);

        if (scene == 11) {
            // Game scene
            if (engine != null) {
                engine.draw(graphics);
            }
        } else if (scene == 34) {
            // Task counters
            drawBackground(graphics, "");
            engine.drawHud(graphics);
            drawText(graphics, strings[144], titleX, titleY, 1, 0, 0, 0, 0);

            // x and y follow the grid set by openPauseMenu: tasks 0 to 2 go down the first column,
            // then tasks 3 and 4 down the second. After the loop, y is one row below task 4, where
            // the marker icon and the lives count go.
            int x = menuX;
            int y = menuY;
            // Text is centred vertically on the icon and placed one gap to its right.
            int textOffsetY = GeisterSphere.iconHeight - boldFontHeight >> 1;
            int textOffsetX = GeisterSphere.iconWidth + GeisterSphere.iconGap;
            // The task icons form one vertical strip. A task's icon is shown by shifting the strip
            // up that many icon heights under a one-icon clip.
            for (int task = 0; task < 5; task++) {
                graphics.setClip(x, y + 1, GeisterSphere.iconWidth, GeisterSphere.iconHeight);
                graphics.drawImage(engine.taskIcons, x, y + 1 - task * GeisterSphere.iconHeight, 20);
                // A counter under 75 shows as n/75; a full one blinks "75!", shown 8 of every 16
                // frames.
                if (taskCounters[task] < 75) {
                    drawText(graphics, taskCounters[task] + "/" + 75, x + textOffsetX, y + textOffsetY, 1, 0, 0, 0, 0);
                } else if ((frameCounter & 15) < 8) {
                    drawText(graphics, "75!", x + textOffsetX, y + textOffsetY, 1, 0, 0, 0, 0);
                }
                if (task == 2) {
                    x += menuWidth;
                    y = menuY;
                } else {
                    y += menuHeight;
                }
            }
            if (markerIcon != null) {
                graphics.setClip(0, 0, width, height);
                graphics.drawImage(markerIcon, x, y, 20);
            }
            drawText(graphics, "X " + lives, x + textOffsetX, y + textOffsetY, 1, 0, 0, 0, 0);
        } else if (scene != 19 && (scene != 14 || menuContext != 11)) {
            if (scene == 33) {
                Animation.fillGradient(graphics, 0, 0, width, height, 0x28116B, 0x22114B, true);
                if (super.records[25] == 0) {
                    drawRain(graphics);
                }
                textPanel.draw(graphics);
                // The prompt strings[68] blinks, shown 8 of every 16 frames, centred in the soft
                // bar area.
                if ((frameCounter & 15) < 8) {
                    String act = strings[68];
                    int x = (width - textWidth(act, 1, false)) >> 1;
                    int y = height - softBarHeight + ((softBarHeight - smallFontHeight) >> 1);
                    drawText(graphics, act, x, y, 1, 8, 0, 0);
                }
            } else if (scene == 40) {
                // Story screen
                drawBackground(graphics, "");

                int h = 77;
                int boxY = 20;
                // Opening steps grow the picture frame from its middle over 8 frames. At frame 4,
                // h is 38 and boxY is 39, so the frame stays centred on the 77 px box at y 20.
                if (storyStep == 1 || storyStep == 7 || storyStep == 10 || storyStep == 15) {
                    // opening animation
                    int maxI = frameCounter;
                    if (maxI > 8) {
                        maxI = 8;
                    }
                    h = maxI * 77 >> 3;
                    boxY = 20 + (77 - h >> 1);
                }

                graphics.setClip(0, boxY, width, h);
                if (storyImages[0] != null) {
                    graphics.drawImage(storyImages[0], width - storyImages[0].getWidth() >> 1, boxY + 1, 20);
                }
                graphics.setClip(0, boxY, width, h);
                graphics.setColor(0xE7DA9B);
                // Four nested rectangles give a light outer line and a dark border 3 px wide.
                graphics.drawRect(0, boxY, width - 1, h - 1);
                graphics.setColor(0);
                graphics.drawRect(1, boxY + 1, width - 3, h - 3);
                graphics.drawRect(2, boxY + 2, width - 5, h - 5);
                graphics.drawRect(3, boxY + 3, width - 7, h - 7);

                int yOffset = 97 + height / 10;
                int boxHeight = height >> 1;
                if (yOffset + boxHeight >= height - 10) {
                    boxHeight = height - 10 - yOffset;
                }
                // The text box grows the same way, centred on its full height.
                if (storyStep == 1 || storyStep == 7 || storyStep == 10 || storyStep == 15) {
                    int maxI = frameCounter < 8 ? frameCounter : 8;
                    int fullHeight = boxHeight;
                    boxHeight = boxHeight * maxI >> 3;
                    yOffset += fullHeight - boxHeight >> 1;
                }

                graphics.setClip(0, yOffset, width, boxHeight);
                Animation.fillGradient(graphics, 0, yOffset, width, boxHeight, 0x101148, 0x224436, true);
                graphics.setColor(0xE7DA9B);
                graphics.drawRect(0, yOffset, width - 1, boxHeight - 1);
                graphics.setColor(0);
                graphics.drawRect(1, yOffset + 1, width - 3, boxHeight - 3);
                graphics.drawRect(2, yOffset + 2, width - 5, boxHeight - 5);
                graphics.drawRect(3, yOffset + 3, width - 7, boxHeight - 7);

                if (storyStep != 1 && storyStep != 7 && storyStep != 10 && storyStep != 15 || frameCounter >= 10) {
                    textPanel.draw(graphics);
                    // On step 11 the two options are drawn below the text, and the currently
                    // chosen one is hidden 3 of every 8 frames so that it blinks.
                    if (storyStep == 11 && textPanel.finished) {
                        int choiceY = textPanel.getExtent(true) + textPanel.getExtent(false) + 8;
                        int w1 = textWidth(strings[1] + "  ", 1, false);
                        int w2 = textWidth(strings[2], 1, false);
                        int tx = width - w1 - w2 >> 1;

                        if (storyChoice != 0 || (frameCounter & 7) >= 3) {
                            drawText(graphics, strings[1], tx, choiceY, 1, 8, 0, 0);
                        }
                        if (storyChoice != 1 || (frameCounter & 7) >= 3) {
                            drawText(graphics, strings[2], tx + w1, choiceY, 1, 8, 0, 0);
                        }
                    } else if (textPanel.finished && (frameCounter & 15) < 8) {
                        String act = strings[68];
                        drawText(graphics, act, width - textWidth(act, 1, false) >> 1, yOffset + boxHeight - 10 - smallFontHeight, 1, 8, 0, 0);
                    }
                }
            } else if (scene == 41) {
                // Title screen slides
                int f = 60 - frameCounter;
                if (f < 0) {
                    f = 0;
                }
                // Two layers slide: the title pictures from topY, and the credits picture from
                // bottomY. frameCounter starts at 75, so topY is 0 at first. From frame 100 the
                // credits picture moves from -height toward 0, and from 150 the title moves down
                // off the screen. With height 300 at frame 175, topY is 50 and bottomY is -150.
                int bottomY = height;
                int topY = f * height / 60;
                if (frameCounter >= 150) {
                    int w2 = frameCounter - 150;
                    if (w2 >= 150) {
                        w2 = 150;
                    }
                    topY = w2 * height / 150;
                }
                if (frameCounter >= 100) {
                    int w2 = frameCounter - 100;
                    if (w2 >= 150) {
                        w2 = 150;
                    }
                    bottomY = w2 * height / 150 - height;
                }
                // The gradient fills the strip above the title picture once it starts moving.
                if (frameCounter >= 100 || mainImage == null) {
                    int fillHeight = mainImage != null ? topY : height;
                    if (fillHeight > 0) {
                        Animation.fillGradient(graphics, 0, 0, width, fillHeight, 0x28116B, 0x22114B, true);
                    }
                }
                if (topY < height) {
                    if (mainImage != null) {
                        graphics.drawImage(mainImage, width - mainImage.getWidth() >> 1, topY, 20);
                    }
                    graphics.drawImage(overlayImage, width - overlayImage.getWidth() >> 1, topY + 1, 20);
                }
                if (bottomY < height) {
                    graphics.drawImage(creditsImage, width - creditsImage.getWidth() >> 1, bottomY, 20);
                }
                if (frameCounter < 150 && (frameCounter & 15) < 8) {
                    String act = strings[68];
                    drawText(graphics, act, width - textWidth(act, 1, false) >> 1, height - softBarHeight + (softBarHeight - smallFontHeight >> 1), 1, 8, 0, 0);
                }
            } else if (scene == 3) {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, width, height);
                // The logo is centred on a white screen.
                logoAnimation.draw(graphics, width - logoAnimation.frameWidth >> 1, height - logoAnimation.frameHeight >> 1);
            } else if (scene == 6) {
                drawBackground(graphics, "");

                // The sound animation slides in from the right over 16 frames: slideX starts at
                // width plus half the room to the right of the centred frame and falls linearly to
                // 0. With width 240 and a 100 px frame, startX is 70 and slideX starts at 325.
                int startX = width - (volumeAnimation.frameWidths[0] * volumeAnimation.frameScales[0] >> 8) >> 1;
                int slide = 16 - frameCounter;
                if (slide < 0) {
                    slide = 0;
                }
                int slideX = slide * (width + (width - startX) / 2) >> 4;
                int halfHeight = height / 2;
                volumeAnimation.draw(graphics, slideX + startX, halfHeight - (volumeAnimation.frameHeights[0] * volumeAnimation.frameScales[0] >> 8) >> 1, 0, 0, 0);
                textPanel.draw(graphics);
            } else if (scene != 45 && scene != 44) {
                if (scene != 8 && scene != 9 && scene != 14) {
                    if (scene == 42) {
                        // Level map
                        int barY = height - levelBarHeight;
                        Animation.fillGradient(graphics, 0, 0, width, barY, 0x28116B, 0x22114B, true);
                        graphics.setClip(0, 0, width, height);
                        if (mainImage != null) {
                            graphics.drawImage(mainImage, width - mainImage.getWidth() >> 1, 0, 20);
                        }
                        drawLevelBar(graphics, 0, barY);
                        barY += 5;
                        int iconX = -1;
                        int iconY = -1;
                        int stage = stageIndex;
                        String s = strings[50 + worldIndex] + " ";
                        String label;
                        // World index 5 is labelled with the number 4, and the others with index +
                        // 1.
                        if (worldIndex == 5) {
                            label = s + (worldIndex - 1) + "-";
                        } else {
                            label = s + (worldIndex + 1) + "-";
                        }
                        // The gate stage (7 in worlds 0 to 4, 8 in world 5) shows a gate icon
                        // after the label instead of a stage number.
                        if ((stageIndex != 7 || worldIndex == 5) && (stageIndex != 8 || worldIndex != 5)) {
                            label = label + (stage + 1);
                        }
                        int labelWidth = textWidth(label, 1, true);
                        if (stageIndex == 7 && worldIndex != 5 || stageIndex == 8 && worldIndex == 5) {
                            labelWidth += gateIcons.getWidth() / 6;
                            iconX = (width + labelWidth >> 1) + 1 - gateIcons.getWidth() / 6;
                            iconY = barY + (boldFontHeight - gateIcons.getHeight() >> 1) + 2;
                        }
                        drawText(graphics, label, width - labelWidth >> 1, barY, 1, 0, 0, 0);

                        // Nodes sit one tenth of the width apart. The bar grows to 8 steps over 8
                        // frames; the part up to the current stage is filled yellow and the rest
                        // white.
                        int step = width / 10;
                        int py = height - (levelBarHeight - 6 >> 1) - 2;
                        int frames = frameCounter;
                        if (frames > 8) {
                            frames = 8;
                        }
                        int barWidth = (step << 3) * frames >> 3;
                        int doneWidth = step * stage;
                        graphics.setClip(step, py, doneWidth, 6);
                        Animation.fillGradient(graphics, step, py, doneWidth, 6, 0xFFFF00, 0x7F7F00, true);
                        graphics.setClip(step + doneWidth, py, barWidth - doneWidth, 6);
                        Animation.fillGradient(graphics, step + doneWidth, py, barWidth - doneWidth, 6, 0xFFFFFF, 0x7F7F7F, true);
                        graphics.setClip(0, 0, width, height);
                        graphics.setColor(0);
                        graphics.drawRect(step, py, barWidth, 6);
                        // frames becomes the node count, up to 9; nodes up to the current stage
                        // are bright, and later ones dark.
                        frames++;
                        py--;
                        int markerX = doneWidth + step - 1 + (8 - markerIcon.getWidth() >> 1);
                        int markerY = py + (8 - markerIcon.getWidth() >> 1);
                        int nodeX = step - 1;
                        for (int i = 0; i < frames; i++) {
                            graphics.setClip(nodeX, py, 8, 8);
                            Animation.fillGradient(graphics, nodeX, py, 8, 8, i <= stage ? 0xFFFFFF : 0x909090, i <= stage ? 0x606060 : 0x202020, true);
                            graphics.setClip(0, 0, width, height);
                            graphics.setColor(0);
                            graphics.drawRect(nodeX, py, 8, 8);
                            nodeX += step;
                        }
                        if (frames > 8 && (worldIndex != 5 && stageIndex != 8 || worldIndex == 5)) {
                            // nodeX ends one step past the last node, so going back two steps
                            // picks node 7 and one step node 8, the gate stage of each world.
                            int gateX = nodeX - (step << (worldIndex == 5 ? 0 : 1));
                            int gateWidth = gateIcons.getWidth() / 6;
                            int dx = gateX + (8 - gateWidth >> 1);
                            int dy = py + (8 - gateIcons.getHeight() >> 1);
                            graphics.setClip(dx, dy, gateWidth, gateIcons.getHeight());
                            graphics.drawImage(gateIcons, dx - worldIndex * gateWidth, dy, 20);
                        }
                        if (iconX != -1) {
                            int gateWidth = gateIcons.getWidth() / 6;
                            graphics.setClip(iconX, iconY, gateWidth, gateIcons.getHeight());
                            graphics.drawImage(gateIcons, iconX - worldIndex * gateWidth, iconY, 20);
                        }
                        graphics.setClip(0, 0, width, height);
                        // Worlds 0 to 4 get an arrow on node 8, after the gate.
                        if (frames > 8 && worldIndex != 5) {
                            int lastX = nodeX - step;
                            int arrowX = lastX + (8 - gateArrowIcon.getWidth() >> 1);
                            graphics.drawImage(gateArrowIcon, arrowX, py + ((8 - gateArrowIcon.getHeight()) * 5 >> 3), 20);
                        }
                        // The marker is drawn on the current stage's node once that node has
                        // appeared.
                        if (frames > stage) {
                            graphics.drawImage(markerIcon, markerX, markerY, 20);
                        }
                    } else if (scene != 13 && (scene < 46 || scene > 53)) {
                        if (scene == 21) {
                            drawBackground(graphics, "");
                            drawHighScores(graphics, 0);
                        } else if (scene == 29) {
                            drawBackground(graphics, strings[87]);
                            int length = getEnteredName(0).length();
                            String s = "";
                            for (int i = 0; i < length; i++) {
                                s += "W";
                            }
                            // Name slots are centred as if every letter were a W, matching
                            // drawNameEntry's fixed cells.
                            drawNameEntry(graphics, 0, width - textWidth(s, nameSpacing, nameBold) >> 1, height >> 1);
                            // The left key label appears only once the name is complete.
                            leftLabel = nameComplete ? strings[3] : "";
                        } else if (scene == 66) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, width, height);
                            graphics.drawImage(headerImage, width - headerImage.getWidth() >> 1, textPanel.getExtent(true) - headerImage.getHeight() >> 1, 20);
                            textPanel.draw(graphics);
                        } else if (scene == 30 || scene == 67) {
                            drawBackground(graphics, "");
                            textPanel.draw(graphics);
                        }
                    } else {
                        // The title is strings[16] for scene 13 and strings[156 + scene - 46] for
                        // the topics.
                        drawBackground(graphics, strings[scene == 13 ? 16 : 156 + (scene - 46)]);
                        textPanel.draw(graphics);
                    }
                } else {
                    // Menu screens
                    Animation.fillGradient(graphics, 0, 0, width, height, 0x28116B, 0x22114B, true);
                    // Menu screens draw a gradient, rain when it is on, and the header picture at
                    // the top.
                    if (super.records[25] == 0) {
                        drawRain(graphics);
                    }
                    graphics.drawImage(mainImage, width - mainImage.getWidth() >> 1, 0, 20);

                    // The panel appears after the 50-frame intro. Until then render adds 2 to
                    // frameCounter each frame, so together with update's increment the intro takes
                    // about 17 frames.
                    if (frameCounter > 50) {
                        graphics.setClip(0, 0, width, height);
                        // Panel titles: strings[15] for the topics, strings[10] for the options,
                        // and for the main menu strings[173] in demo mode and strings[145]
                        // otherwise.
                        String str = strings[scene == 14 ? 15 : scene == 9 ? 10 : demoMode ? 173 : 145];
                        int panelY = menuY - (str != null ? boldFontHeight + 6 : 3);
                        int panelHeight = menuHeight + (str != null ? boldFontHeight + 9 : 6);

                        Animation.fillGradient(graphics, 0, panelY, width, panelHeight, 0x101148, 0x224436, true);
                        graphics.setColor(0xffffff);
                        graphics.fillRect(0, panelY, width, 1);
                        graphics.fillRect(0, panelY + panelHeight, width, 1);

                        drawMenu(graphics);
                        if (str != null) {
                            drawText(graphics, str, 0, panelY + 2, 1, 0, 1, width - textWidth(str, 1, true));
                        }
                    } else {
                        frameCounter += 2;
                    }
                }
            } else {
                // Slide between the main menu and the level map
                int df = scene == 45 ? 10 - frameCounter : frameCounter;
                if (df < 0) {
                    df = 0;
                }
                // df goes from 0 to levelBarHeight over 10 frames for scene 44 and back for scene
                // 45. The menu picture moves up in proportion to its height as the level bar rises
                // from the bottom. With levelBarHeight 100 at frame 5, df is 50, so the bar's top
                // is 50 px above the bottom.
                df = df * levelBarHeight / 10;

                Animation.fillGradient(graphics, 0, 0, width, height, 0x28116B, 0x22114B, true);
                if (super.records[25] == 0) {
                    drawRain(graphics);
                }
                graphics.drawImage(mainImage, width - mainImage.getWidth() >> 1, -df * mainImage.getHeight() / levelBarHeight, 20);

                drawLevelBar(graphics, 0, height - df);
            }
        } else {
            drawBackground(graphics, "");
            engine.drawHud(graphics);
            // Over the game the title is strings[6] for the pause list and strings[15] for the
            // topic list.
            drawText(graphics, strings[scene == 19 ? 6 : 15], titleX, titleY, 1, 0, 0, 0, 0);
            drawMenu(graphics);
        }
        if (scene == 1 || scene == 31) {
            // Loading progress blocks
            int blockSize;
            // Progress blocks are as wide as the BOX image, which is a vertical strip of block
            // frames; without it, plain 5 px squares are filled.
            if (mainImage != null) {
                blockSize = mainImage.getWidth();
            } else {
                blockSize = 5;
            }
            int rowY;
            // Startup draws on black, with the header centred above the row at the bottom; the
            // game loader draws over the background with the row centred.
            if (scene == 1) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, width, height);

                rowY = height - blockSize - 1;
                graphics.drawImage(headerImage, width - headerImage.getWidth() >> 1, rowY - headerImage.getHeight() >> 1, 20);
            } else {
                drawBackground(graphics, "");
                rowY = height - blockSize >> 1;
            }
            if (loadStep < 12) {
                int dz = -1;
                if (loadStep == 11) {
                    dz = frameCounter - 6;
                    if (dz < 0) {
                        dz = 0;
                    }
                }
                // k of the row's perRow blocks are drawn. With width 240 and 16 px blocks, perRow
                // is 15, and step 3 shows 15 * 4 / 12 = 5.
                int perRow = width / blockSize;
                int k = perRow * (loadStep + 1) / 12;
                int xp = width - perRow * blockSize >> 1;
                int frame = 0;
                graphics.setClip(0, rowY, width, blockSize);
                // On earlier steps blockIndex starts at 12, above dz (-1), so every block draws
                // normally. On step 11 it starts at 0, and block i explodes once frameCounter
                // passes 6 + i, showing explosion frames 1 to 5 and then nothing.
                int blockIndex = 12;
                if (loadStep == 11) {
                    blockIndex = 0;
                }
                for (int x = xp; x < width; x += blockSize) {
                    if (dz <= blockIndex) {
                        if (mainImage != null) {
                            graphics.drawImage(mainImage, x, rowY - frame * blockSize, 20);
                        } else {
                            graphics.fillRect(x, rowY, blockSize, blockSize);
                        }
                    } else {
                        int ef = frameCounter - 6 - blockIndex;
                        if (ef < 6) {
                            graphics.drawImage(explosionImage, x, rowY - ef * blockSize, 20);
                        }
                    }
                    if (--k <= 0) {
                        break;
                    }
                    // Adding 2 modulo 5 gives neighbouring blocks different frames: 0, 2, 4, 1, 3,
                    // 0 and so on.
                    frame += 2;
                    if (frame >= 5) {
                        frame -= 5;
                    }
                    blockIndex++;
                }
            }
        }
        if (showSoftKeys) {
            if (drawSoftBar) {
                graphics.setClip(0, 0, width, height);
                int barY = height - softBarHeight;
                Animation.fillGradient(graphics, 0, barY, width, softBarHeight, 0x101148, 0x224436, true);
                graphics.setColor(0xffffff);
                graphics.fillRect(0, barY, width, 1);
            }
            // Outside the game-related scenes the labels are centred in the bar. Over the game
            // they sit on the bottom line, with the in-game right label 2 px lower.
            if (scene != 11 && scene != 19 && scene != 34 && (scene != 30 || dialogBackScene != 19) && (scene != 14 || menuContext != 11)) {
                int yp = height - softBarHeight + ((softBarHeight - smallFontHeight) >> 1);
                if (centerLabel == "") {
                    if (leftLabel != "") {
                        drawText(graphics, leftLabel, 4, yp, 1, 16, 0, 0);
                    }
                    if (rightLabel != "") {
                        // x of -4 plus rectLen, width minus the text width, right-aligns the label
                        // 4 px from the edge.
                        drawText(graphics, rightLabel, -4, yp, 1, 16, 2, width - textWidth(rightLabel, 1, false));
                    }
                } else {
                    drawText(graphics, centerLabel, width - textWidth(centerLabel, 1, false) >> 1, yp, 1, 16, 0, 0);
                }
            } else {
                int yp = height - smallFontHeight - 1;
                if (centerLabel != "") {
                    drawText(graphics, centerLabel, width - textWidth(centerLabel, 1, false) >> 1, yp, 1, 16, 0, 0);
                    // A centre label is the last thing drawn, so render ends here.
                    return;
                }
                if (leftLabel != "") {
                    drawText(graphics, leftLabel, 4, yp, 1, 16, 0, 0);
                }
                if (rightLabel != "") {
                    drawText(graphics, rightLabel, width - 4 - textWidth(rightLabel, 1, false), yp + (scene == 11 ? 2 : 0), 1, 16, 0, 0);
                }
            }
        }
    }

    /**
     * Lays out a menu: layout 0 is a one-item selector with arrows at both sides, and any other
     * layout a vertical list. Font, letter spacing, line gap and centred alignment are fixed here.
     * The horizontal scroll of wide items restarts.
     */
    private void setupMenu(int x, int y, int w, int h, String[] items, int unused1, int unused2, int unused3, int unused4,
            int unused5, int selected, int unused6, int layout) {
        menuLayout = layout;
        menuX = x;
        menuY = y;
        menuWidth = w;
        menuHeight = h;
        letterSpacing = 1;
        itemFont = 0;
        selectedFont = 0;
        lineGap = 2;
        menuItems = items;
        itemAlign = 1;
        itemX = null;
        itemWidths = null;
        if (menuLayout == 0) {
            // horizontal selector with arrows on both sides
            menuX += textWidth("< ", letterSpacing, itemFont <= 4);
            menuWidth = menuWidth - textWidth("< ", letterSpacing, itemFont <= 4) - textWidth(" >", letterSpacing, itemFont <= 4);
        }
        itemHeight = boldFontHeight;
        itemSpacing = itemHeight + lineGap;
        textWidth("W", letterSpacing, itemFont <= 4);
        scrollStep = scrollSpeed;
        scrollOffset = 0;
        scrollDelay = 0;
        selectedItem = selected;
        visibleItems = 0;
        firstVisibleItem = 0;
        itemX = new int[menuItems.length];
        itemWidths = new int[menuItems.length];
        // visibleItems counts the rows after the first: with h 100, itemHeight 12 and gap 2 it is
        // 88 / 14 = 6. It is capped at the item count, and when exactly one item would be left
        // over all are shown, so 7 items show all 7.
        visibleItems = menuHeight - itemHeight;
        visibleItems /= itemSpacing;
        visibleItems = visibleItems >= menuItems.length ? menuItems.length : visibleItems;
        if (visibleItems + 1 == menuItems.length) {
            visibleItems = menuItems.length;
        }
        // The visible rows are centred vertically, and layout 0 centres its single row.
        itemsY = menuY + (menuHeight - visibleItems * itemSpacing + lineGap >> 1);
        if (menuLayout == 0) {
            itemsY = menuY + (menuHeight - itemSpacing >> 1);
        }
        for (int i = 0; i < menuItems.length; i++) {
            String s = menuItems[i];
            int dotsWidth = textWidth("...", letterSpacing, itemFont <= 4);
            itemWidths[i] = textWidth(s, letterSpacing, true);
            // Items at least as wide as the menu are positioned by their clipped form plus "...",
            // which is how drawMenu draws unselected wide items.
            if (itemWidths[i] >= menuWidth) {
                s = clipText(s, 0, letterSpacing, itemFont, menuWidth - dotsWidth) + "...";
            }
            if (itemAlign == 1) {
                itemX[i] = menuX + (menuWidth - textWidth(s, letterSpacing, true) >> 1);
            } else if (itemAlign == 2) {
                itemX[i] = menuX + menuWidth - textWidth(s, letterSpacing, true);
            } else {
                itemX[i] = menuX;
            }
        }
        // An out-of-range selection falls back to 0. A selection past the first screen becomes the
        // first visible row, pulled back so the window stays full.
        if (selectedItem >= menuItems.length) {
            selectedItem = 0;
        }
        if (selectedItem >= visibleItems) {
            firstVisibleItem = selectedItem;
            if (firstVisibleItem + visibleItems >= menuItems.length) {
                firstVisibleItem = menuItems.length - visibleItems;
            }
        }
    }

    /**
     * Replaces one label and recomputes its width and position as setupMenu does, for rows whose
     * text changes in place.
     */
    private void setMenuItem(int index, String s) {
        if (index > menuItems.length) {
            return;
        }
        menuItems[index] = s;
        int dotsWidth = textWidth("...", letterSpacing, itemFont <= 4);
        itemWidths[index] = textWidth(s, letterSpacing, itemFont < 8);
        if (itemWidths[index] >= menuWidth) {
            s = clipText(s, 0, letterSpacing, itemFont, menuWidth - dotsWidth) + "...";
        }
        if (itemAlign == 1) {
            itemX[index] = menuX + (menuWidth - textWidth(s, letterSpacing, itemFont < 8) >> 1);
            return;
        }
        if (itemAlign == 2) {
            itemX[index] = menuX + menuWidth - textWidth(s, letterSpacing, itemFont < 8);
            return;
        }
        itemX[index] = menuX;
    }

    /**
     * Layout 0 moves with left and right and wraps at both ends. The list layout moves with up and
     * down, scrolling the window by one row when the selection leaves it. It wraps from the top to
     * the last page and from the bottom to the first. Each move restarts the horizontal scroll.
     */
    private void updateMenuSelection() {
        if (menuLayout == 0) {
            if (keyRight | keyLeft) {
                selectedItem += keyLeft ? -1 : 1;
                scrollDelay = 0;
                scrollOffset = 0;
                scrollStep = scrollSpeed;
                if (selectedItem >= menuItems.length) {
                    selectedItem = 0;
                }
                if (selectedItem < 0) {
                    selectedItem = menuItems.length - 1;
                }
                handleInput();
            }
        } else {
            boolean up = keyUp;
            if (up | keyDown) {
                handleInput();
                selectedItem += up ? -1 : 1;
                scrollDelay = 0;
                scrollOffset = 0;
                scrollStep = scrollSpeed;
                if (selectedItem < firstVisibleItem) {
                    firstVisibleItem--;
                }
                if (selectedItem - firstVisibleItem >= visibleItems) {
                    firstVisibleItem++;
                }
                if (selectedItem < 0) {
                    selectedItem = menuItems.length - 1;
                    firstVisibleItem = menuItems.length - visibleItems;
                }
                if (selectedItem < firstVisibleItem) {
                    selectedItem = firstVisibleItem;
                }
                if (selectedItem >= menuItems.length) {
                    selectedItem = 0;
                    firstVisibleItem = 0;
                }
                if (selectedItem >= firstVisibleItem + visibleItems) {
                    selectedItem = firstVisibleItem + visibleItems - 1;
                }
            }
        }
        // scroll a selected item that is wider than the menu
        if (itemWidths[selectedItem] > menuWidth && scrollDelay++ > scrollPause) {
            // A selected item 130 px wide in a 100 px menu starts moving after 12 frames at 2 px
            // per frame until its offset passes -31, then turns and waits again.
            scrollOffset -= scrollStep;
            if (scrollStep > 0 && scrollOffset < -(itemWidths[selectedItem] - menuWidth + 1) || scrollStep < 0 && scrollOffset > 0) {
                scrollStep = -scrollStep;
                scrollDelay = 0;
            }
        }
    }

    /**
     * In layout 0 only the selected item is drawn, with blinking arrows at both sides. The list
     * layout draws the visible window: the selected row blinks, and "{" above or "}" below blink
     * when rows are hidden there.
     */
    private void drawMenu(Graphics graphics) {
        if (menuLayout == 0) {
            String s = menuItems[selectedItem];
            int offset = 0;
            int y = itemsY;
            // A wide selected item is drawn scrolled, and clipOffset gives the x of its first kept
            // character.
            if (itemWidths[selectedItem] > menuWidth) {
                offset = clipOffset(s, scrollOffset, letterSpacing, itemFont);
                s = clipText(s, scrollOffset, letterSpacing, itemFont, menuWidth - 1);
            }
            drawText(graphics, s, itemX[selectedItem] + offset, y, letterSpacing, selectedFont, 0, 0);
            if (menuItems.length > 1) {
                if ((frameCounter & 7) > 3) {
                    drawText(graphics, "<", menuX - textWidth("< ", letterSpacing, itemFont <= 4), itemsY, 0, itemFont, 0, 0);
                }
                if ((frameCounter & 7) > 3) {
                    drawText(graphics, ">", menuX + menuWidth + textWidth(" ", letterSpacing, itemFont <= 4), itemsY, 0, itemFont, 0, 0);
                }
            }
        } else {
            for (int i = 0; i < visibleItems; i++) {
                int index = firstVisibleItem + i;
                int y = itemsY + i * itemSpacing;
                String s = menuItems[index];
                int offset = 0;
                if (itemWidths[index] > menuWidth) {
                    if (index == selectedItem) {
                        offset = clipOffset(s, scrollOffset, letterSpacing, itemFont);
                        s = clipText(menuItems[index], scrollOffset, letterSpacing, itemFont, menuWidth - 1);
                    } else {
                        s = clipText(s, 0, letterSpacing, itemFont, menuWidth - textWidth("...", letterSpacing, itemFont <= 4)) + "...";
                    }
                }
                if (index == selectedItem) {
                    // The selected row is drawn only 4 of every 8 frames.
                    if ((frameCounter & 7) > 3) {
                        drawText(graphics, s, itemX[index] + offset, y, letterSpacing, selectedFont, 0, 0, 0);
                    }
                } else {
                    drawText(graphics, s, itemX[index], y, letterSpacing, itemFont, 0, 0, 0);
                }
            }
            if (firstVisibleItem > 0 && (frameCounter & 7) > 3) {
                drawText(graphics, "{", menuX + (menuWidth - textWidth("{", 0, false) >> 1), itemsY - smallFontHeight, 0, 8, 0, 0, 0);
            }
            if (firstVisibleItem + visibleItems < menuItems.length && (frameCounter & 7) > 3) {
                drawText(graphics, "}", menuX + (menuWidth - textWidth("{", 0, false) >> 1), itemsY + visibleItems * itemSpacing - lineGap + 1, 0, 8, 0, 0, 0);
            }
        }
    }

    /**
     * Finds the first of the 16 slots holding id and stores its index in menuSelection, or 0 when
     * none matches.
     */
    private void selectMenuItem(int id) {
        for (int i = 0; i < menuIds.length; i++) {
            if (menuIds[i] == id) {
                menuSelection = i;
                return;
            }
        }
        menuSelection = 0;
    }

    /**
     * Typewriter form of drawText: each call draws one more leading character than the previous
     * call, starting from none, and advances typewriterPos. On the call where typewriterPos
     * reaches the length it resets to 0 and returns true, and an empty string returns true at
     * once. typewriterPos is one shared count, so a call with a different string continues from
     * it. Align 3 only clamps a negative spacing to 0.
     */
    public final boolean drawTextTyped(Graphics graphics, String s, int x, int y, int spacing, int fontType, int align, int rectLen, int unused) {
        Image fontImage = smallFontImage;
        byte fontHeight = smallFontHeight;
        byte[] widthTable = smallFontWidths;
        short[] offsetsY = smallFontOffsets;
        int length;
        if ((length = s.length()) <= 0) {
            return true;
        }
        if (fontType > 4) {
            if (fontType == 12 || fontType == 20) {
                fontImage = smallFontAltImage;
            }
        } else {
            fontHeight = boldFontHeight;
            widthTable = boldFontWidths;
            offsetsY = boldFontOffsetsY;
            fontImage = boldFontImage;
        }
        int step = spacing << 12;
        if (align == 3 && length > 1 && step < 0) {
            step = 0;
        }
        int cx = x << 12;
        // Small glyphs share one clip across the screen on this row, and bold glyphs get a clip
        // per cell.
        if (fontType > 4) {
            graphics.setClip(0, y, width, fontHeight);
        }
        int count;
        if ((count = typewriterPos) >= s.length()) {
            count = s.length() - 1;
        }
        for (int i = 0; i < count; i++) {
            int currChar = s.charAt(i) & 0xff;
            if (fontType <= 4) {
                graphics.setClip(cx >> 12, y, boldFontCellWidth, boldFontHeight);
                graphics.drawImage(fontImage, (cx >> 12) - boldFontOffsetsX[currChar], y - offsetsY[currChar], 20);
            } else {
                graphics.drawImage(fontImage, cx >> 12, y - offsetsY[currChar], 20);
            }
            cx += (widthTable[currChar] << 12) + step;
        }
        typewriterPos++;
        if (typewriterPos >= length) {
            typewriterPos = 0;
            return true;
        }
        return false;
    }

    /**
     * Lines come in pairs: an even entry is the editable text and the next odd entry its mask,
     * with one mask character per slot. cursorPositions holds one cursor per pair, starting at 0.
     * Font, spacing and entry rules are fixed here.
     */
    private void setupNameEntry(String[] lines, int font, int unused1, int unused2, boolean unused3) {
        nameFont = 16;
        nameSpacing = 1;
        minNameLength = 1;
        strictEntry = true;
        nameBold = false;
        nameBuffers = new StringBuffer[lines.length];
        cursorPositions = new int[lines.length >> 1];
        for (int i = 0; i < lines.length; i++) {
            nameBuffers[i] = new StringBuffer(lines[i]);
            cursorPositions[i >> 1] = 0;
        }
    }

    /**
     * Edits pair 0. Mask 'd' slots take digits, 'c' slots capital letters, and 'l' slots capitals
     * then digits, with '_' as a blank. Up steps forward and down backward through the set,
     * reaching a blank past the end when blanks are allowed. Returns true when the first editable
     * slot is filled, since minNameLength is 1.
     */
    private boolean updateNameEntry(int index) {
        StringBuffer mask = nameBuffers[1];
        StringBuffer text = nameBuffers[0];
        int cursor = cursorPositions[0];
        boolean allowBlank = true;
        if (strictEntry) {
            // a blank is allowed only if the next editable slot is still blank
            for (int i = cursor + 1; i < mask.length(); i++) {
                char ch = mask.charAt(i);
                for (int k = 0; k < editableSlotTypes.length(); k++) {
                    if (ch == editableSlotTypes.charAt(k)) {
                        allowBlank = text.charAt(i) == '_';
                        i = mask.length();
                        break;
                    }
                }
            }
        }
        if (keyUp || keyDown) {
            char type = mask.charAt(cursor);
            char c1 = text.charAt(cursor);
            if (keyUp) {
                if (type == 'd') {
                    if (c1 == '_') {
                        c1 = '0';
                    } else if (++c1 > '9') {
                        if (!allowBlank) {
                            c1 = '0';
                        } else {
                            c1 = '_';
                        }
                    }
                } else if (type == 'c') {
                    if (c1 == '_') {
                        c1 = 'A';
                    } else if (++c1 > 'Z') {
                        if (!allowBlank) {
                            c1 = 'A';
                        } else {
                            c1 = '_';
                        }
                    }
                } else if (type == 'l') {
                    // For an 'l' slot going up: blank gives A, Z gives 0, and past 9 comes a
                    // blank, or A when a blank is not allowed.
                    if (c1 == '_') {
                        c1 = 'A';
                    } else if (c1 >= 'A' && c1 <= 'Z') {
                        if (++c1 > 'Z') {
                            c1 = '0';
                        }
                    } else if (++c1 > '9') {
                        if (!allowBlank) {
                            c1 = 'A';
                        } else {
                            c1 = '_';
                        }
                    }
                }
            } else if (type == 'd') {
                if (c1 == '_') {
                    c1 = '9';
                } else if (--c1 < '0') {
                    if (!allowBlank) {
                        c1 = '9';
                    } else {
                        c1 = '_';
                    }
                }
            } else if (type == 'c') {
                if (c1 == '_') {
                    c1 = 'Z';
                } else if (--c1 < 'A') {
                    if (!allowBlank) {
                        c1 = 'Z';
                    } else {
                        c1 = '_';
                    }
                }
            } else if (type == 'l') {
                if (c1 == '_') {
                    c1 = '9';
                } else if (c1 >= 'A' && c1 <= 'Z') {
                    if (--c1 < 'A') {
                        if (!allowBlank) {
                            c1 = '9';
                        } else {
                            c1 = '_';
                        }
                    }
                } else if (--c1 < '0') {
                    c1 = 'Z';
                }
            }
            text.setCharAt(cursor, c1);
            keyDown = false;
            keyUp = false;
        }
        // Left moves to the nearest editable slot before the cursor and stays put at the first
        // one.
        if (keyLeft) {
            keyLeft = false;
            int i = cursorPositions[0];
            while (--i >= 0) {
                char ch = mask.charAt(i);
                for (int k = 0; k < editableSlotTypes.length(); k++) {
                    if (ch == editableSlotTypes.charAt(k)) {
                        cursorPositions[0] = i;
                        i = 0;
                        break;
                    }
                }
                if (i <= 0) {
                    break;
                }
            }
        }
        // Right moves to the next editable slot, but in strict mode only when the current slot is
        // not blank.
        if (keyRight) {
            keyRight = false;
            int i = cursorPositions[0];
            do {
                i++;
                if (i >= mask.length()) {
                    break;
                }
                char ch = mask.charAt(i);
                for (int k = 0; k < editableSlotTypes.length(); k++) {
                    if (ch == editableSlotTypes.charAt(k)) {
                        if (!strictEntry || text.charAt(cursorPositions[0]) != '_') {
                            cursorPositions[0] = i;
                        }
                        i = mask.length();
                        break;
                    }
                }
            } while (i < mask.length());
        }
        int filled = 0;
        for (int i = 0; i < mask.length(); i++) {
            char ch = mask.charAt(i);
            for (int k = 0; k < editableSlotTypes.length(); k++) {
                if (ch == editableSlotTypes.charAt(k)) {
                    if (text.charAt(i) == '_') {
                        return false;
                    }
                    filled++;
                    if (filled >= minNameLength) {
                        return true;
                    }
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Returns the text of the pair up to and including its first blank, so "AB_C_" gives "AB_",
     * and text without a blank is returned whole. Callers turn that blank into a space, so the
     * stored name is "AB ".
     */
    private String getEnteredName(int index) {
        String s = nameBuffers[index << 1].toString();
        String result = "";
        boolean open = true;
        for (int i = 0; i < s.length(); i++) {
            char ch;
            if ((ch = s.charAt(i)) != '_' || open) {
                if (!open) {
                    break;
                }
                if (ch == '_') {
                    open = false;
                }
                result = result + ch;
            }
        }
        return result;
    }

    /**
     * Draws the entered name in fixed cells, each one W wide plus 1 px, with every letter centred
     * in its cell. The letter under the cursor blinks, shown 4 of every 8 frames, with "{" above
     * it and "}" below.
     */
    private void drawNameEntry(Graphics graphics, int index, int x, int y) {
        String s = replaceMarker(getEnteredName(0), "_", " ");
        int length = s.length();
        for (int i = 0; i < length; i++) {
            String letter = "" + s.charAt(i);
            int cellWidth = textWidth("W", 0, nameBold) + 1;
            int letterWidth = textWidth(letter, 0, nameBold);
            if (i != cursorPositions[0] || (frameCounter & 7) < 4) {
                drawText(graphics, letter, x + (cellWidth - letterWidth >> 1), y, 0, nameFont, 0, 0);
            }
            if (cursorPositions[0] == i) {
                String arrow = "{";
                int arrowX = x + (cellWidth - textWidth(arrow, 0, nameBold) >> 1);
                drawText(graphics, arrow, arrowX, y - smallFontHeight, 0, nameFont, 0, 0);
                drawText(graphics, "}", arrowX, y + smallFontHeight, 0, nameFont, 0, 0);
            }
            x += cellWidth + nameSpacing;
        }
    }

    private boolean soundOn;
    /**
     * Mirrors records[3]; music plays only when this is 1 and soundOn is set.
     */
    private int soundMode;
    /**
     * Index into musicTracks of the playing track, or -1 when none plays.
     */
    private int currentMusic;
    private MidiPlayer[] musicTracks;
    private SpriteAnimation logoAnimation;
    private boolean logoShown;
    /**
     * Scene that scene 7 builds after its short delay.
     */
    private int pendingScene;
    /**
     * When set, the next setScene shows scene 7 first and clears this flag.
     */
    private boolean transitionPending;
    private Image smallFontImage;
    private Image smallFontAltImage;
    private byte[] smallFontWidths;
    public byte smallFontHeight;
    /**
     * Y offset of each character's glyph in the small font image, 8000 for the space.
     */
    private short[] smallFontOffsets;
    private Image boldFontImage;
    private byte[] boldFontWidths;
    private short[] boldFontOffsetsY;
    public byte boldFontHeight;
    /**
     * X offset of the column holding each bold glyph.
     */
    private short[] boldFontOffsetsX;
    private byte boldFontCellWidth;
    private String[] strings;
    private DataReader stringData;
    private Image mainImage;
    private Image explosionImage;
    private Image overlayImage;
    private Image headerImage;
    private Image gateIcons;
    private Image gateArrowIcon;
    private Image markerIcon;
    public Image[] gameImages;
    /**
     * Scroll position of the high-score list; wrapText also resets it.
     */
    private int listOffset;
    /**
     * Frames since the scene started, incremented in update; several scenes assign it to skip or
     * loop their animations.
     */
    public int frameCounter;
    /**
     * Current step of the staged loaders; scene 33 reuses it as a frame count.
     */
    private int loadStep;
    private int softBarHeight;
    private int levelBarHeight;
    private int marginX;
    private String leftLabel;
    private String rightLabel;
    private String centerLabel;
    private boolean showSoftKeys;
    private int newScoreRank;
    private boolean scrollToRank;
    /**
     * Action id for each menu row, read by the update branch of the scene holding the menu;
     * openInfoScreen also fills it with image slot numbers.
     */
    public int[] menuIds;
    /**
     * Holds an action id until selectMenuItem runs, then the row index that setupMenu selects.
     */
    private int menuSelection;
    private int previousScene;
    /**
     * Scene the game returns to after a finished level; mode 42 also selects records 11 to 15 and
     * 21, while other modes use 16 to 20 and 22.
     */
    private int gameMode;
    /**
     * 8 when the info screens were opened from the main menu, 11 when from the pause menu.
     */
    private int menuContext;
    /**
     * Where scene 35 goes after recording a score; resetProgress also checks it to decide whether
     * the saved level is kept.
     */
    private int returnScene;
    private TextPanel textPanel;
    private int savedLeftKey;
    private int savedRightKey;
    private int savedCenterKey;
    private boolean savedSoftBar;
    private int dialogConfirmScene;
    private int dialogBackScene;
    private boolean dialogUsesTransition;
    private boolean nameComplete;
    private boolean drawSoftBar;
    private GeisterSphere engine;
    private int lastScore;
    private String playerName;
    /**
     * Index of the current story text, shown as strings[107 + storyStep].
     */
    private int storyStep;
    private Image[] storyImages;
    /**
     * 0 or 1 at the story's choice step.
     */
    private int storyChoice;
    /**
     * Rain drop state, with y values in 1/256 px; null arrays mean no rain.
     */
    private int[] rainX;
    private int[] rainY;
    private int[] rainSpeed;
    private int[] rainLength;
    private Image creditsImage;
    private Animation volumeAnimation;
    private int flickerValue;
    private int flickerTimer;
    private int flashTimer;
    private int flashDirection;
    private int titleX;
    private int titleY;
    private int stageIndex;
    private int worldIndex;
    /**
     * Engine state from saveState, saved into records[30 + i]: entry 0 is the level and entry 1
     * the score. Entries 59 to 66 are saved after each lost life, the rest only by a full save.
     */
    private int[] gameState;
    /**
     * Five task counters, each full at 75.
     */
    public int[] taskCounters;
    private int[] previousTaskCounters;
    private int lives;
    private int vehicleType;
    private boolean demoMode;
    private MIDlet midlet;
    private boolean sceneChanged;
    // Menu
    private int menuLayout;
    private int menuX;
    private int menuY;
    private int menuWidth;
    private int menuHeight;
    private int visibleItems;
    private int selectedItem;
    private int firstVisibleItem;
    private int itemsY;
    private int itemSpacing;
    private int letterSpacing;
    private int selectedFont;
    private int itemFont;
    private int lineGap;
    private int itemAlign;
    private int itemHeight;
    private int[] itemWidths;
    private int[] itemX;
    private String[] menuItems;
    private int scrollDelay;
    private int scrollStep;
    private int scrollOffset;
    /**
     * Pixels per frame that a wide selected item or title scrolls, and the frames it waits at each
     * end.
     */
    private int scrollSpeed = 2;
    private int scrollPause = 12;
    /**
     * Count of characters the typewriter drawing has reached.
     */
    public int typewriterPos;
    // Name entry
    private String editableSlotTypes = "dcl";
    /**
     * Text and mask buffers in pairs; see setupNameEntry.
     */
    private StringBuffer[] nameBuffers;
    private int nameSpacing;
    private int nameFont;
    private boolean nameBold;
    /**
     * Cursor slot for each text and mask pair.
     */
    private int[] cursorPositions;
    /**
     * Filled editable slots, counted from the first, needed before a name is complete.
     */
    private int minNameLength;
    private boolean strictEntry;
}
