/*
 * Checks drawing code by rendering into mutable offscreen images and reading single pixels back.
 * The game is started once through Emulator before any test, so every test shares that running
 * screen, and the sequence test registers its table on it before building a SpriteAnimation. A new
 * mutable image starts white, which is why untouched pixels are expected to read 0xffffff.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The gradient fills behind every screen, and the part frames of the sound screen's animation.
 */
public class AnimationTest {

    private static GameScreen screen;

    @BeforeClass
    public static void startTheHost() throws Exception {
        screen = Emulator.start();
    }

    /**
     * Reads one pixel through a one-element array; masking with 0xffffff drops the alpha byte so
     * plain RGB constants can be compared.
     */
    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void aGradientRunsFromTheFirstColourToTheLast() {
        Image image = Image.createImage(5, 11);
        Animation.fillGradient(image.getGraphics(), 0, 0, 5, 11, 0x102030, 0xf0e0d0, true);
        assertEquals(0x102030, pixel(image, 4, 0));
        // Row 5 is the middle of rows 0 to 10, and each channel is halfway there: 0x10 plus half
        // of 0xe0, 0x20 plus half of 0xc0 and 0x30 plus half of 0xa0 all give 0x80.
        assertEquals("halfway", 0x808080, pixel(image, 0, 5));
        assertEquals(0xf0e0d0, pixel(image, 2, 10));

        // With false the colour runs across columns instead of rows, so the first colour is at x 0
        // and the last at x 4 whatever the row.
        Animation.fillGradient(image.getGraphics(), 0, 0, 5, 11, 0x000000, 0x0000ff, false);
        assertEquals(0x000000, pixel(image, 0, 10));
        assertEquals(0x0000ff, pixel(image, 4, 0));
    }

    @Test
    public void aSequenceFrameFlagged255DrawsThePreviousFramesRegions() {
        // After the 6-byte table: base x, y, two frames. Frame 0 has one 16-bit region (2 x 2 from
        // 0, 0); frame 1 moves 3 to the right and carries flag 255 and no data.
        byte[] data = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2,
            1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 14, 0, 1, 0, 0, 0, 0, 0, 2, 0, 2, 0, 0, 0, 0,
            1, 0, 3, 0, 0, 0, 0, 0, 0, (byte) 255};
        screen.loadAnimation("VG", 0, 0, 2, 2, 0); // the sequence table: VG starts at byte 6
        SpriteAnimation sprite = new SpriteAnimation(screen, new DataReader(data), "VG", 0, 0, 2, 2, 0);
        sprite.image = Image.createImage(2, 2);
        Graphics red = sprite.image.getGraphics();
        red.setColor(0xff0000);
        red.fillRect(0, 0, 2, 2);
        sprite.reset(true);
        sprite.advance();
        assertEquals(1, sprite.frameIndex);

        Image target = Image.createImage(30, 30);
        sprite.draw(target.getGraphics(), 10, 10);
        // Drawn at 10, 10, the repeated 2 by 2 region lands 3 pixels to the right, at x 13 and 14,
        // so x 12 stays white.
        assertEquals(0xffffff, pixel(target, 12, 11));
        assertEquals(0xff0000, pixel(target, 14, 11));
    }

    @Test
    public void aFramesPartsLandWhereTheirRecordsSayScaledByTheFrame() {
        int[] rgb = new int[8 * 4];
        for (int i = 0; i < rgb.length; i++) {
            // The left half of the 8 by 4 image is red and the right half blue, so each pixel's
            // colour shows which source columns a part used.
            rgb[i] = i % 8 < 4 ? 0xff0000 : 0x0000ff;
        }
        Animation animation = new Animation(screen);
        animation.image = Image.createRGBImage(rgb, 8, 4, false);
        // Frame 1 starts at byte 5: two region parts around a type 1 part that draws nothing.
        animation.reader = new DataReader(new byte[] {0, 0, 0, 0, 0,
            3, 0, 20, 0, 20,
            0, 0, 0, 0, 0, 0, 4, 0, 4, 0, 2, 0, 3,
            1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0,
            0, 0, 4, 0, 0, 0, 4, 0, 4, 0, 10, 0, 12});
        animation.frameOffsets = new int[] {0, 5};
        animation.frameScales = new int[] {256, 256};

        Image target = Image.createImage(30, 30);
        Graphics g = target.getGraphics();
        animation.draw(g, 1, 1, 1, 0, 0);
        assertEquals(0xffffff, pixel(target, 2, 3));
        assertEquals(0xff0000, pixel(target, 3, 4));
        assertEquals(0xff0000, pixel(target, 6, 7));
        assertEquals(0x0000ff, pixel(target, 11, 13));
        assertEquals(0x0000ff, pixel(target, 14, 16));

        // Doubling the frame scale from 256 is expected to move the blue part further out, to 21,
        // 25.
        animation.frameScales[1] = 512;
        animation.draw(g, 1, 1, 1, 0, 0);
        assertEquals(0x0000ff, pixel(target, 21, 25));
    }
}
