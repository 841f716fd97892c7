import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The canvas base: the frame loop, key flags, saved records and score tables, and resource
 * loading. The game itself supplies the scenes through the abstract methods.
 */
public abstract class GameEngine extends Canvas implements Runnable {

    public abstract void setMidlet(MIDlet midlet);

    public abstract void begin();

    public abstract void update();

    public abstract void render(Graphics graphics);

    public abstract void onResume();

    public abstract void onInterrupt();

    /**
     * Called by the MIDlet from its constructor and again from the first startApp. The saved
     * records are read only once.
     */
    public final void attach(MIDlet owner) {
        midlet = owner;
        setMidlet(owner);
        version = owner.getAppProperty("MIDlet-Version");
        if (!recordsLoaded) {
            recordsLoaded = true;
            loadRecords();
        }
    }

    /**
     * The first call goes full screen, reads the screen size, starts the game and its frame
     * thread. Later calls come back from a pause.
     */
    public final void show(boolean first) {
        if (first) {
            setFullScreenMode(true);
        }
        Display.getDisplay(midlet).setCurrent(this);
        if (first) {
            width = getWidth();
            height = getHeight();
            started = true;
            begin();
            new Thread(this).start();
        } else {
            onResume();
        }
    }

    public void run() {
        while (!exitRequested) {
            long frameStart = System.currentTimeMillis();
            update();
            repaint();
            serviceRepaints();
            long rest = FRAME_MILLIS - (System.currentTimeMillis() - frameStart);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        if (paintEnabled) {
            render(g);
        }
    }

    protected void hideNotify() {
        onInterrupt();
    }

    /**
     * The host does not call destroyApp after notifyDestroyed, so it is called here first to
     * release the music and resources.
     */
    public final void exitApp() {
        exitRequested = true;
        ((start) midlet).destroyApp(true);
        midlet.notifyDestroyed();
    }

    protected void keyPressed(int keyCode) {
        setKey(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        setKey(keyCode, false);
    }

    /**
     * Soft keys and the digit, star and pound keys by their codes; everything else by its game
     * action, so that 2, 4, 6 and 8 steer like the arrows.
     */
    private void setKey(int keyCode, boolean down) {
        switch (keyCode) {
            case -6:
                softLeft = down;
                return;
            case -7:
                softRight = down;
                return;
            case '0':
                keyNum0 = down;
                break;
            case '1':
                keyNum1 = down;
                break;
            case '3':
                keyNum3 = down;
                break;
            case '5':
                keyNum5 = down;
                break;
            case '7':
                keyNum7 = down;
                break;
            case '9':
                keyNum9 = down;
                break;
            case '*':
                keyStar = down;
                break;
            case '#':
                keyPound = down;
                break;
            default:
                break;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        if (action == UP) {
            keyUp = down;
        } else if (action == DOWN) {
            keyDown = down;
        } else if (action == LEFT) {
            keyLeft = down;
        } else if (action == RIGHT) {
            keyRight = down;
        } else if (action == FIRE) {
            keyFire = down;
        }
    }

    public final void handleInput() {
        keyLeft = keyRight = keyUp = keyDown = keyFire = false;
        keyNum0 = keyNum1 = keyNum3 = keyNum5 = keyNum7 = keyNum9 = false;
        keyStar = keyPound = softLeft = softRight = false;
    }

    /**
     * Records and score tables are kept together in the first record of one store.
     */
    public final void saveRecords() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < records.length; i++) {
                out.writeInt(records[i]);
            }
            for (int t = 0; t < SCORE_TABLES; t++) {
                for (int rank = 0; rank < SCORE_ROWS; rank++) {
                    out.writeInt(scores[t][rank]);
                    out.writeUTF(scoreNames[t][rank]);
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private void loadRecords() {
        resetScores(-1);
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < records.length; i++) {
                    records[i] = in.readInt();
                }
                for (int t = 0; t < SCORE_TABLES; t++) {
                    for (int rank = 0; rank < SCORE_ROWS; rank++) {
                        scores[t][rank] = in.readInt();
                        scoreNames[t][rank] = in.readUTF();
                    }
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Clears one table, or every table for -1.
     */
    public final void resetScores(int table) {
        for (int t = 0; t < SCORE_TABLES; t++) {
            if (table == -1 || table == t) {
                for (int rank = 0; rank < SCORE_ROWS; rank++) {
                    scores[t][rank] = 0;
                    scoreNames[t][rank] = "";
                }
            }
        }
    }

    /**
     * Inserts the score below every score that is equal or higher and returns its rank, or -1
     * when it is lower than all six.
     */
    public final int addScore(int score, String name, int table) {
        for (int rank = 0; rank < SCORE_ROWS; rank++) {
            if (score > scores[table][rank]) {
                for (int i = SCORE_ROWS - 1; i > rank; i--) {
                    scores[table][i] = scores[table][i - 1];
                    scoreNames[table][i] = scoreNames[table][i - 1];
                }
                scores[table][rank] = score;
                scoreNames[table][rank] = name;
                return rank;
            }
        }
        return -1;
    }

    public final int getScore(int rank, int table) {
        return scores[table][rank];
    }

    public final String getScoreName(int rank, int table) {
        return scoreNames[table][rank];
    }

    /**
     * Images are kept by name, so a later call for the same name is served from memory.
     */
    public final Image loadImage(String name) {
        Image image = (Image) resources.get(name);
        if (image == null) {
            try {
                image = Image.createImage("/" + name + ".png");
                resources.put(name, image);
            } catch (Exception e) {
            }
        }
        return image;
    }

    public final DataReader loadData(String name) {
        try {
            InputStream in = getClass().getResourceAsStream("/" + name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            in.close();
            return new DataReader(bytes.toByteArray());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Loads a paletted PNG with the colours of its PLTE chunk replaced by the RGB bytes of the data
     * file palette, read from offset on.
     */
    public final Image loadPalettedImage(String image, String palette, int offset, Object unused) {
        byte[] png = loadData(image + ".png").data;
        byte[] colours = loadData(palette).data;
        // Chunks follow the 8-byte signature: length, type, data, CRC.
        int pos = 8;
        while (pos + 8 <= png.length) {
            int length = ((png[pos] & 0xff) << 24) | ((png[pos + 1] & 0xff) << 16) | ((png[pos + 2] & 0xff) << 8) | (png[pos + 3] & 0xff);
            if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
                for (int i = 0; i < length && offset + i < colours.length; i++) {
                    png[pos + 8 + i] = colours[offset + i];
                }
                int crc = crc32(png, pos + 4, length + 4);
                int at = pos + 8 + length;
                png[at] = (byte) (crc >>> 24);
                png[at + 1] = (byte) (crc >>> 16);
                png[at + 2] = (byte) (crc >>> 8);
                png[at + 3] = (byte) crc;
                break;
            }
            pos += length + 12;
        }
        return Image.createImage(png, 0, png.length);
    }

    private static int crc32(byte[] bytes, int start, int count) {
        int crc = 0xffffffff;
        for (int i = start; i < start + count; i++) {
            crc ^= bytes[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xedb88320 : crc >>> 1;
            }
        }
        return ~crc;
    }

    public final DataReader loadMidi(String id) {
        return loadData(id);
    }

    public final MidiPlayer loadSound(String id) {
        return new MidiPlayer(this, id);
    }

    /**
     * The data file starts with its sequence table: a count, then for each sequence its name
     * (length byte and characters) and the offset of its data.
     */
    public final SpriteAnimation loadAnimation(String name, int x, int y, int w, int h, int anchor) {
        DataReader reader = loadData(name);
        spriteCount = reader.readUnsignedByte();
        spriteNames = new String[spriteCount];
        spriteOffsets = new int[spriteCount];
        for (int i = 0; i < spriteCount; i++) {
            byte[] chars = new byte[reader.readUnsignedByte()];
            for (int c = 0; c < chars.length; c++) {
                chars[c] = reader.readByte();
            }
            spriteNames[i] = new String(chars);
            spriteOffsets[i] = reader.readShort() & 0xffff;
        }
        return new SpriteAnimation(this, reader, name, x, y, w, h, anchor);
    }

    public final int random(int n) {
        return randomSource.nextInt(n);
    }

    /* ------------ Fields ------------ */

    private static final int FRAME_MILLIS = 60;
    private static final String STORE_NAME = "records";
    private static final int SCORE_TABLES = 1;
    private static final int SCORE_ROWS = 6;

    // Saved state; GameScreen's comments give the layout, 30 to 96 hold the gameState entries.
    public int[] records = new int[100];
    private int[][] scores = new int[SCORE_TABLES][SCORE_ROWS];
    private String[][] scoreNames = new String[SCORE_TABLES][SCORE_ROWS];
    private boolean recordsLoaded;

    public int scene;
    public int width;
    public int height;
    public String version;
    public boolean paintEnabled;

    public boolean keyLeft, keyRight, keyUp, keyDown, keyFire;
    public boolean keyNum0, keyNum1, keyNum3, keyNum5, keyNum7, keyNum9, keyStar, keyPound;
    public boolean softLeft, softRight;

    public boolean started;
    public boolean exitRequested;
    public MidiPlayer currentMidi;
    public Hashtable resources = new Hashtable();

    // Sequence table of the last animation file loaded
    public int spriteCount;
    public String[] spriteNames;
    public int[] spriteOffsets;

    private MIDlet midlet;
    private Random randomSource = new Random();

}
