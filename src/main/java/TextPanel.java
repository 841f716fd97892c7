import javax.microedition.lcdui.Graphics;

/**
 * Wraps a block of text into lines and shows it in one of three modes: manual scroll, auto scroll,
 * or line-by-line typewriter reveal. draw() and update() are driven by the caller once per frame.
 */
public final class TextPanel {


    /* ------------ Fields ------------ */

    private GameScreen engine;
    private String[] lines;
    private int[] lineX, lineWidths;
    private int originX, top, width, height;
    private int fontSize, fontId, align;
    public boolean finished;
    private int revealedLines, pageOffset;

    /**
     * forward stays true until auto scroll has passed the last line. updating makes draw() and
     * update() return early while layout() rebuilds the arrays.
     */
    private boolean forward, updating, initialized;
    private int tickCounter;
    /**
     * scrollOffset is a sub-line pixel shift kept within one lineHeight; stepSize is the pixels
     * moved per tick.
     */
    private int scrollOffset, stepSize;
    private int lineHeight, gap, textHeight;
    // Visible text area metrics
    private int visibleLines, firstLine, firstY;
    // Display mode: 0 manual scroll, 1 auto scroll, 3 typewriter reveal
    private int mode;

    public TextPanel(GameScreen engine) {
        this.engine = engine;
        initialized = false;
    }

    public final void setText(
            String text, int x, int y, int w, int h,
            int fontSize, int fontId, int align, int mode) {
        this.mode = mode;

        initialized = true;
        forward = true;

        // Line gap depends on the scene
        gap = (engine.scene == 43 || engine.scene == 66) ? 1 : 8;

        originX = x;
        top = y;
        width = w;
        height = h;
        this.fontSize = fontSize;
        // Font and alignment are always 1; the fontId and align arguments are not used
        this.fontId = 1;
        this.align = 1;

        layout(text);

    }

    /**
     * When setText() has not run yet, lines stays null and the first lines.length access throws, so
     * setText() must come before any direct call.
     */
    public final void layout(String txt) {

        // Modes 1 and 3 set this flag themselves once all text has been shown
        finished = (mode != 3 && mode != 1);

        updating = true;
        lines = null;
        lineX = null;
        lineWidths = null;
        if (initialized) {
            forward = true;
            scrollOffset = 0;
            lines = engine.wrapText(txt, width, fontSize, fontId);
            revealedLines = 0;
            engine.typewriterPos = 0;
            pageOffset = 0;
        }
        // Compute per-line X position based on alignment
        lineX = new int[lines.length];
        lineWidths = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            String ln = lines[i];
            // This measure result is discarded; only the calls below set widths and positions.
            engine.textWidth("...", fontId, fontSize <= 4);

            // Widths and positions use fontSize < 8 as the bold-font test, while draw() uses
            // fontSize <= 4 for the same call.
            lineWidths[i] = engine.textWidth(ln, fontId, fontSize < 8);
            if (align == 1) {
                // Center
                lineX[i] = originX + ((width - engine.textWidth(ln, fontId, fontSize < 8)) >> 1);
            } else if (align == 2) {
                // Right
                lineX[i] = originX + width - engine.textWidth(ln, fontId, fontSize < 8);
            } else {
                lineX[i] = originX;
            }
        }
        if (initialized) {
            textHeight = fontSize < 8
                    ? engine.boldFontHeight
                    : engine.smallFontHeight;
            lineHeight = textHeight + gap;

            // Total usable pixel height (subtract scroll arrows if applicable)
            int avail = height - ((engine.scene == 43 || engine.scene == 66)
                    ? 0
                    : textHeight << 1);
            visibleLines = avail / lineHeight;
            // The row count is capped at the number of lines and raised to 1 when the box is too
            // short for even one row.
            visibleLines = visibleLines >= lines.length
                    ? lines.length
                    : visibleLines == 0 ? 1 : visibleLines;

            // Three pixels per tick, so a lineHeight of 12 crosses a line in four ticks.
            stepSize = 3;

            // If exactly one line overflows, show all lines
            if (visibleLines + 1 == lines.length)
                visibleLines = lines.length;

            // Mode 1 starts with only the first line visible, in the bottom row
            firstLine = (mode == 1)
                    ? -visibleLines + 1
                    : 0;

            // The block of rows is centered vertically. Adding gap leaves out the spacing under
            // the last row; with height 100, 5 rows and lineHeight 18, firstY is top + 6.
            int usedH = visibleLines * lineHeight;
            firstY = top + ((height - usedH + gap) >> 1);
        }
        updating = false;
    }


    /**
     * With position true, returns the indicator or text y position, which moves higher by half a
     * text height when not every line fits; with position false, returns the height of the block.
     */
    public final int getExtent(boolean position) {
        if (position) {
            if (visibleLines < lines.length)
                return firstY - (textHeight >> 1);
            return firstY;
        } else if (visibleLines < lines.length)
            return visibleLines * (lineHeight + 2);
        return visibleLines * lineHeight - gap;
    }

    public final void update() {
        if (updating)
            return;

        switch (mode) {

            // ---- Mode 0: manual scroll with up/down arrow indicators ----
            case 0:
                if (engine.keyUp) {
                    scrollOffset -= stepSize;
                    // Reaching firstLine 0 steps once more so the clamp below stops the scroll
                    // exactly at the top with no offset left.
                    if (scrollOffset < -lineHeight || firstLine == 0) {
                        firstLine--;
                        scrollOffset = firstLine <= 0
                                ? 0 : scrollOffset % lineHeight;
                    }
                    if (firstLine < 0) {
                        firstLine = 0;
                        return;
                    }
                } else if (engine.keyDown) {
                    scrollOffset += stepSize;
                    // At the last page, firstLine is bumped and then clamped back so scrolling
                    // ends flush with the bottom.
                    if (scrollOffset > lineHeight
                            || firstLine + visibleLines == lines.length) {
                        firstLine++;
                        scrollOffset = firstLine + visibleLines >= lines.length
                                ? 0 : scrollOffset % lineHeight;
                    }
                    if (firstLine + visibleLines >= lines.length)
                        firstLine = lines.length - visibleLines;
                    firstLine = firstLine < 0 ? 0 : firstLine;
                }
                break;

            // ---- Mode 1: auto-scroll in a single direction ----
            case 1:
                // The counter starts at or below zero after a pause, so negative values hold the
                // text still; holding down skips the wait.
                if (tickCounter++ <= 0 && !engine.keyDown)
                    break;

                tickCounter = 0;
                if (forward) {
                    // Holding down doubles the speed by shifting the step left by one.
                    scrollOffset += stepSize << (engine.keyDown ? 1 : 0);
                    if (scrollOffset > lineHeight) {
                        firstLine++;
                        scrollOffset %= lineHeight;
                    }
                    // Once every line has scrolled out, finished is set true and the counter is
                    // set to -12 to pause.
                    if (firstLine > lines.length) {
                        firstLine = lines.length;
                        forward = false;
                        finished = true;
                        tickCounter = -12;
                        return;
                    }
                }
                break;

            // ---- Mode 3: typewriter reveal + manual scroll ----
            case 3:
                boolean skipped = false;

                if (engine.keyUp) {
                    if (--pageOffset < 0)
                        pageOffset = 0;
                } else if (engine.keyDown && pageOffset < revealedLines) {
                    // Paging down stops at the last full page and never goes past the lines
                    // revealed so far.
                    if (++pageOffset >= lines.length - visibleLines)
                        pageOffset = lines.length - visibleLines;
                } else if (engine.keyFire || engine.keyNum5
                        || engine.scene == 6
                        && (engine.softRight | engine.softLeft)) {
                    skipped = true;
                    // Skipping marks every line as revealed and jumps to the last page. A true
                    // skipped flag keeps finished from being set in this same tick.
                    pageOffset = revealedLines = lines.length;
                    pageOffset -= visibleLines;
                }

                // Keep firstLine synced with pageOffset
                if (lines.length <= visibleLines)
                    pageOffset = firstLine = 0;
                else
                    firstLine = pageOffset;

                // finished becomes true only after a normal reveal has finished, not right after
                // a skip.
                if (revealedLines >= lines.length && !skipped)
                    finished = true;
                break;
        }
    }

    public final void draw(Graphics g) {
        if (updating)
            return;

        int ly;
        // ---- Mode 0: scroll indicators (^ and v arrows) ----
        switch (mode) {
            case 0:
                // Arrows blink: they are drawn on 4 of every 8 animation ticks.
                if ((firstLine > 0 || scrollOffset > 0)
                        && ((engine.frameCounter & 7) > 3))
                    engine.drawText(g, "{",
                            originX + ((width - engine.textWidth("{", fontId, fontSize <= 4)) >> 1),
                            firstY - textHeight - 2,
                            0, fontSize, 0, 0, 0);

                if ((firstLine + visibleLines < lines.length || scrollOffset < 0)
                        && ((engine.frameCounter & 7) > 3))
                    engine.drawText(g, "}",
                            originX + ((width - engine.textWidth("{", fontId, fontSize <= 4)) >> 1),
                            firstY + visibleLines * lineHeight - gap + 2,
                            0, fontSize, 0, 0, 0);
                break;


            // ---- Mode 1: auto-scroll (no indicators) ----
            case 1:
                break;

            // ---- Mode 3: typewriter with indicators + progressive reveal ----
            case 3:
                ly = firstY;

                int end = visibleLines + pageOffset;
                // Only one unrevealed line is animated per frame. The loop breaks after it, so
                // later rows are not drawn until the reveal reaches them.
                for (int line = firstLine; line < end; line++) {
                    int x = originX;
                    if (align == 1) {
                        x += (width - engine.textWidth(lines[line], fontId, fontSize <= 4)) >> 1;
                    } else if (align == 2) {
                        x += width - engine.textWidth(lines[line], fontId, fontSize <= 4);
                    }

                    if (line < revealedLines) {
                        // Already fully revealed
                        engine.drawText(g, lines[line], x, ly,
                                fontId, fontSize, align, 0, 0);
                        ly += lineHeight;
                    } else {
                        // Currently animating this line
                        if (engine.drawTextTyped(g, lines[revealedLines], x, ly,
                                fontId, fontSize, align, 0, 1)) {
                            revealedLines++;
                            // When the reveal runs past the bottom row, the page moves down by one
                            // line, but never beyond the last full page.
                            if (revealedLines >= end && ++pageOffset >= lines.length - visibleLines) {
                                pageOffset = lines.length - visibleLines;
                            }
                        }
                        break;
                    }
                }

                // Render ^ and v indicators
                if (firstLine > 0 && (engine.frameCounter & 7) > 3)
                    engine.drawText(g, "{",
                            originX + ((width - engine.textWidth("{", fontId, fontSize <= 4)) >> 1),
                            firstY - textHeight,
                            0, fontSize, 0, 0, 0);

                if (firstLine + visibleLines < lines.length && (engine.frameCounter & 7) > 3)
                    engine.drawText(g, "}",
                            originX + ((width - engine.textWidth("{", fontId, fontSize <= 4)) >> 1),
                            firstY + visibleLines * lineHeight - gap,
                            0, fontSize, 0, 0, 0);
                return;

            default:
                return;
        }


        // ---- Shared line rendering for modes 0 and 1 ----
        int startLine = scrollOffset > 0 ? 1 : 0;
        int endLine = scrollOffset < 0
                ? visibleLines - 1 : visibleLines;

        int idx;
        for (int i = startLine; i < endLine; i++) {
            if ((idx = firstLine + i) < 0 || idx >= lines.length) {
                continue;
            }

            boolean drawText = true;
            ly = firstY + i * lineHeight - scrollOffset;

            // Special icon rendering for certain info pages (scenes 51-53)
            if (engine.scene >= 51 && engine.scene <= 53
                    && lines[idx] != ""
                    && (lines[idx].charAt(0) - 0xf0) >= 0
                    && (lines[idx].charAt(0) - 0xf0) < 14) {

                int code = lines[idx].charAt(0) - 0xf0;
                // Codes 6 and 10 take their base sprite from menuIds slot 14 and draw their own
                // image as an overlay.
                int imgSrc = engine.menuIds[code != 6 && code != 10 ? code : 14];
                int imgSub = engine.menuIds[code];

                if (engine.gameImages == null
                        || engine.gameImages[imgSrc] == null
                        || engine.gameImages[imgSrc].getWidth() == 0) {
                    continue;
                }

                int spriteW = engine.gameImages[imgSrc].getWidth();
                drawText = false;
                // The sprite is drawn only when it fits entirely inside the visible text rows,
                // with 2 pixels of slack.
                if (ly + spriteW < firstY + visibleLines * lineHeight + 2
                        && ly - gap >= firstY - 2) {

                    int ix = (engine.width - spriteW) >> 1;
                    ly -= gap;

                    g.setClip(ix, ly, spriteW, spriteW);

                    // Animated sprite (frame cycling)
                    g.drawImage(engine.gameImages[imgSrc],
                            ix, ly - ((engine.frameCounter >> 1)
                                    % (engine.gameImages[imgSrc].getHeight() / spriteW)) * spriteW,
                            20);

                    // Overlay icon centered on top
                    if (imgSub != imgSrc) {
                        int frameCount = 4;
                        // Overlay sheets have 4 frames, except image 24, which takes its frame
                        // count from its height divided by its width.
                        if (imgSub == 24)
                            frameCount = engine.gameImages[imgSub].getHeight()
                                    / engine.gameImages[imgSub].getWidth();

                        int subH = engine.gameImages[imgSub].getHeight() / frameCount;
                        ly += spriteW - subH >> 1;
                        g.setClip(ix, ly, spriteW, subH);
                        g.drawImage(engine.gameImages[imgSub],
                                ix + (spriteW - engine.gameImages[imgSub].getWidth() >> 1),
                                ly - (engine.frameCounter >> 1) % frameCount * subH,
                                20);
                    }
                }
            }

            if (drawText) {
                engine.drawText(g, lines[idx], lineX[idx], ly,
                        fontId, fontSize, 0, 0, 0);
            }
        }

    }
}
