/**
 * Reads bytes, big-endian shorts and unsigned bytes from a loaded resource, from pos onwards.
 */
public final class DataReader {

    public DataReader(byte[] bytes) {
        data = bytes;
        length = bytes.length;
        pos = 0;
    }

    public final byte readByte() {
        return data[pos++];
    }

    public final int readUnsignedByte() {
        return data[pos++] & 0xff;
    }

    public final short readShort() {
        int high = data[pos++] & 0xff;
        return (short) ((high << 8) | (data[pos++] & 0xff));
    }

    public final void skip(int count) {
        pos += count;
    }

    public byte[] data;
    public int pos;
    public int length;

}
