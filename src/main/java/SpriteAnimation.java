/*
 * Finds a named animation in packed sprite data through the engine's name and offset tables and
 * plays it frame by frame. The constructor reads the sequence header and per-frame records into
 * parallel arrays. advance counts down the current frame's hold time, moves to the next frame with
 * a nonzero hold, and computes a clamped draw position. draw then seeks the shared reader to that
 * frame's region list and copies each region of image to the screen. Because loadSequence and draw
 * both move reader.pos, the region data is parsed again on every draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame animation read from packed sprite data.
 */
public final class SpriteAnimation {

    protected SpriteAnimation(
        GameEngine engineRef,
        DataReader data, String name,
        int x, int y, int w, int h, int anchor
    ) {
        engine = engineRef;
        reader = data;
        originX = x;
        originY = y;
        frameWidth = w;
        frameHeight = h;
        this.anchor = anchor;

        looping = loaded = false;
        maxFrames = 0;
        // 64 entries cover every group id that draw extracts with (>>10) & 63; all groups start
        // visible.
        enabled = new boolean[64];
        for (int i = 0; i < 64; i++) {
            enabled[i] = true;
        }

        // With bounds of -1000, the clamp in advance only acts far off screen. For example, width
        // 240 and frameWidth 50 give a right limit of 1190.
        minX = minY = -1000;
        rightMargin = bottomMargin = -1000;

        loadSequence(name);
    }

    private void loadSequence(String name) {

        int index;
        for (index = 0; index < engine.spriteCount
                && name.compareTo(engine.spriteNames[index]) != 0; index++) {
        }

        // An unknown name returns here without reading anything, so the frame arrays stay unset.
        if (index == engine.spriteCount) {
            return;
        }

        sequence = engine.spriteOffsets[index];
        frameIndex = 0;
        started = false;
        holdTicks = 0;
        reader.pos = sequence;

        // Layout: two shorts for the base position, a byte frame count, then per frame a hold
        // byte, four shorts, an unsigned flags byte and, for flags other than 0 and 255, a short
        // length followed by that many bytes of region data.
        baseX = reader.readShort();
        baseY = reader.readShort();

        frameCount = reader.readByte();
        // maxFrames starts at 0, so the first load always allocates the arrays; they are only
        // replaced by larger ones.
        if (frameCount > maxFrames) {
            maxFrames = frameCount;
            frameStart = new int[frameCount];
            holdTicksArr = new int[frameCount];
            dxs = new int[frameCount];
            dys = new int[frameCount];
            regionX = new int[frameCount];
            regionY = new int[frameCount];
            frameFlagsArr = new int[frameCount];
        }

        int lastOffset = 0, lastFlags = 0;

        for (int i = 0; i < frameCount; i++) {
            holdTicksArr[i] = reader.readByte();
            dxs[i] = reader.readShort();
            dys[i] = reader.readShort();
            regionX[i] = reader.readShort();
            regionY[i] = reader.readShort();
            frameFlagsArr[i] = reader.readUnsignedByte();

            // 255 reuses the region data of the previous frame
            if (i == 0 || frameFlagsArr[i] != 255) {
                // Points past the two-byte length field, where the region groups begin. With flags
                // 0, draw reads no groups, so the offset is not used.
                lastOffset = reader.pos + 2;
                lastFlags = frameFlagsArr[i];
            }
            if (frameFlagsArr[i] != 255 && frameFlagsArr[i] != 0) {
                short length = reader.readShort();
                reader.skip(length);
            }
            // A frame flagged 255 takes the previous frame's offset and flags, so draw walks that
            // frame's regions instead.
            frameStart[i] = lastOffset;
            frameFlagsArr[i] = lastFlags;
        }

        // started is false here, so advance only positions frame 0 without counting down.
        advance();

    }

    /**
     * The back argument is ignored; forward is always set true, so the animation always restarts
     * from the first frame with a nonzero hold time.
     */
    public final void reset(boolean back) {
        forward = true;
        holdTicks = 0;        
        if (forward) {
            frameIndex = 0;
            curX = regionX[0];
            curY = regionY[0];

            // Skips frames whose hold is 0. If every hold is 0, frameIndex reaches frameCount and
            // holdTicks stays 0.
            while (holdTicksArr[frameIndex] == 0) {
                frameIndex++;
                if (frameIndex >= frameCount) break;
            }

            if (frameIndex < frameCount) {
                holdTicks = holdTicksArr[frameIndex];
            }
        } else {
            frameIndex = frameCount - 1;
            curX = regionX[frameIndex];
            curY = regionY[frameIndex];

            while (holdTicksArr[frameIndex] == 0) {
                frameIndex--;
                if (frameIndex < 0) break;
            }

            if (frameIndex > 0) {
                holdTicks = holdTicksArr[frameIndex];
            }
        }

        // With started false, advance only recomputes the draw position. Setting started
        // afterwards lets the next call begin counting down.
        started = false;
        advance();
        started = true;
    }

    /**
     * Example with holds [2,0,3]: after reset, call one leaves holdTicks at 1, and call two skips
     * frame 1 and lands on frame 2 with 3 ticks. Call five runs past the end and returns false,
     * leaving frameIndex on 2.
     */
    public final boolean advance() {

        boolean alive = true;

        if (started) {
            holdTicks--;
            if (holdTicks <= 0) {

                if (forward) {
                    frameIndex++;

                    if (frameIndex < frameCount) {
                        while (holdTicksArr[frameIndex] == 0) {
                            frameIndex++;
                            if (frameIndex >= frameCount) break;
                        }
                    }

                    if (frameIndex >= frameCount) {
                        alive = false;
                        frameIndex = frameCount - 1;
                    } else {
                        holdTicks = holdTicksArr[frameIndex];
                    }
                } else {
                    frameIndex--;
                    if (frameIndex > 0) {
                        while (holdTicksArr[frameIndex] == 0) {
                            frameIndex--;
                            if (frameIndex < 0) break;
                        }
                    }

                    if (frameIndex < 0) {
                        alive = false;
                        frameIndex = 0;
                    } else {
                        holdTicks = holdTicksArr[frameIndex];
                    }
                }
            }
        }

        // Base position, anchored to the right or bottom edge when flagged
        drawX = originX;
        // The bits above the low two must equal exactly 8 to measure from the right edge. With
        // width 240, originX 10 and frameWidth 50, drawX becomes 180.
        if ((anchor & 0xfc) == 8) {
            drawX = engine.width - originX - frameWidth;
        }
        drawY = originY;
        if ((anchor & 3) == 2) {
            drawY = engine.height - originY - frameHeight;
        }

        drawX += dxs[frameIndex];
        drawY += dys[frameIndex];

        // The right limit is width minus frameWidth minus rightMargin. Only one bound can apply
        // per axis.
        if (drawX < minX) {
            drawX = minX;
        } else {
            int limit = engine.width - frameWidth - rightMargin;
            if (drawX > limit) {
                drawX = limit;
            }
        }

        if (drawY < minY) {
            drawY = minY;
        } else {
            int limit = engine.height - frameHeight - bottomMargin;
            if (drawY > limit) {
                drawY = limit;
            }
        }

        return alive;
    }


    public final void draw(Graphics g, int x, int y) {
        x += drawX;
        y += drawY;

        // The reader is shared, so draw must seek to the frame's region data each time.
        reader.pos = frameStart[frameIndex];

        int regFlags = frameFlagsArr[frameIndex];

        int regionCount = 0;

        g.setClip(0, 0, engine.width, engine.height);

        int i, j;
        // Bit 7 selects compact regions and the low seven bits count groups. Each group starts
        // with a short holding the group id in bits 10 to 15 and the region count in the low 10
        // bits. For example, 0x0C05 means group 3 with 5 regions.
        if ((regFlags & 128) != 0) {
            // Compact regions (byte fields, 6 bytes each)
            int groupCount = regFlags & 127;
            while (groupCount-- > 0) {

                j = ((i = reader.readShort()) >> 10) & 63;
                regionCount = i & 1023;

                if (enabled[j]) {
                    for (; regionCount-- > 0;) {
                        // Java evaluates arguments left to right, so the six bytes are read as
                        // source x, y, width and height, then destination x and y. 20 is TOP|LEFT.
                        g.drawRegion(image,
                                reader.readByte(),
                                reader.readByte(),
                                reader.readByte(),
                                reader.readByte(),
                                0,
                                reader.readByte() + x,
                                reader.readByte() + y,
                                20);
                    }
                } else {
                    // Skipping a disabled group's bytes keeps the reader aligned on the next group
                    // header.
                    reader.skip(6 * regionCount);
                }
            }
        } else {
            // Extended regions (16-bit fields, 12 bytes each)
            int groupCount = regFlags;
            while (groupCount-- > 0) {

                j = ((i = reader.readShort()) >> 10) & 63;
                regionCount = i & 1023;

                if (enabled[j]) {
                    for (; regionCount-- > 0;) {
                        short srcX = reader.readShort();
                        short srcY = reader.readShort();
                        short srcW = reader.readShort();
                        short srcH = reader.readShort();
                        int dstX = reader.readShort() + x;
                        int dstY = reader.readShort() + y;

                        g.drawRegion(image,
                                srcX, srcY, srcW, srcH,
                                0,
                                dstX,
                                dstY,
                                20);
                    }
                } else {
                    reader.skip(12 * regionCount);
                }
            }
        }
    }

    /**
     * Not set by the constructor; draw passes it to drawRegion, so it must be assigned first.
     */
    public Image image;

    private GameEngine engine;
    private DataReader reader;
    private int originX, originY;
    int frameWidth, frameHeight;
    private int anchor;

    private boolean loaded, looping;
    boolean started, forward;
    private int sequence;
    int frameCount;
    public int baseX, baseY;
    // Clamp bounds: minimum x and y, right and bottom margins
    private int minX, rightMargin, bottomMargin, minY, maxFrames;

    private boolean[] enabled;
    int frameIndex;

    private int[] dxs, dys, frameFlagsArr;
    int[] regionX, regionY;
    private int[] frameStart;
    int[] holdTicksArr;

    int holdTicks, curX, curY;
    private int drawX, drawY;

}
