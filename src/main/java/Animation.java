import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Part animation: each frame is a list of part records that draw regions of one image. The owner
 * fills the frame tables from the data file; draw() reads a frame's parts from reader.
 */
public final class Animation {

    public Animation(GameEngine owner) {
        this.owner = owner;
    }

    /**
     * Draws frame's parts with the frame's top left at (x, y). Part offsets are scaled by the
     * frame's scale (256 is one); the regions themselves are drawn at their own size. Part types
     * 1 and 2 carry no image region and are stepped over.
     */
    public final void draw(Graphics g, int x, int y, int frame, int unused1, int unused2) {
        reader.pos = frameOffsets[frame];
        int parts = reader.readUnsignedByte();
        reader.skip(4);
        int scale = frameScales[frame];
        for (int part = 0; part < parts; part++) {
            int type = reader.readUnsignedByte();
            if (type == 1) {
                reader.skip(12);
                if (reader.readByte() > 1) {
                    reader.skip(4);
                }
            } else if (type == 2) {
                reader.skip(16);
                if (reader.readByte() == 1) {
                    reader.skip(4);
                }
            } else {
                int srcX = reader.readShort();
                int srcY = reader.readShort();
                int w = reader.readShort();
                int h = reader.readShort();
                int dstX = x + (reader.readShort() * scale >> 8);
                int dstY = y + (reader.readShort() * scale >> 8);
                g.drawRegion(image, srcX, srcY, w, h, 0, dstX, dstY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Fills the rectangle in bands of one pixel whose colour steps evenly from fromColour (top, or
     * left when not vertical) to toColour (bottom, or right).
     */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int fromColour, int toColour, boolean vertical) {
        int steps = vertical ? h : w;
        for (int i = 0; i < steps; i++) {
            int colour = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int from = (fromColour >> shift) & 0xff;
                int to = (toColour >> shift) & 0xff;
                int channel = steps > 1 ? from + (to - from) * i / (steps - 1) : from;
                colour |= channel << shift;
            }
            g.setColor(colour);
            if (vertical) {
                g.fillRect(x, y + i, w, 1);
            } else {
                g.fillRect(x + i, y, 1, h);
            }
        }
    }

    /* ------------ Fields ------------ */

    public GameEngine owner;
    public Image image;
    public DataReader reader;
    public int[] frameOffsets;
    public int[] frameWidths;
    public int[] frameHeights;
    public int[] frameScales;
    public int[] frameSpeeds;

}
