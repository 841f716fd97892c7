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
        assertEquals("halfway", 0x808080, pixel(image, 0, 5));
        assertEquals(0xf0e0d0, pixel(image, 2, 10));

        Animation.fillGradient(image.getGraphics(), 0, 0, 5, 11, 0x000000, 0x0000ff, false);
        assertEquals(0x000000, pixel(image, 0, 10));
        assertEquals(0x0000ff, pixel(image, 4, 0));
    }

    @Test
    public void aFramesPartsLandWhereTheirRecordsSayScaledByTheFrame() {
        int[] rgb = new int[8 * 4];
        for (int i = 0; i < rgb.length; i++) {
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

        animation.frameScales[1] = 512;
        animation.draw(g, 1, 1, 1, 0, 0);
        assertEquals(0x0000ff, pixel(target, 21, 25));
    }
}
