/*
 * Wraps a DataInputStream so that callers can read typed values without handling exceptions. Each
 * read catches any failure, sets ended and returns a default: false, 0 or an empty string. These
 * defaults look like real data, so callers must check ended after reading. Nothing here clears
 * ended once it is set.
 */
import java.io.DataInputStream;

/**
 * <p>
 * Reads bytes, short ints, booleans and UTF strings from a data stream,
 * setting {@code ended} when a read fails.
 * </p>
 */
public final class DataReader {

    public boolean ended;

    private DataInputStream stream;

    public DataReader(final DataInputStream dis) {
        stream = dis;
    }

    public final void close() {
        try {
            stream.close();
        } catch (final Exception e) {
        }
        // With the stream set to null, any later read throws a NullPointerException, which the
        // catch blocks turn into ended being set.
        stream = null;
    }

    public final void skipBytes(final int numBytes) {
        try {
            // Reads the bytes it skips, so a short skip cannot go unnoticed; the end sets ended.
            stream.readFully(new byte[numBytes]);

        } catch (final Exception e) {
            ended = true;
        }
    }

    public final boolean readBool() {
        try {
            return stream.readBoolean();
        } catch (final Exception e) {
            ended = true;
            return false;
        }
    }

    public final byte readByte() {
        try {
            return stream.readByte();
        } catch (final Exception e) {
            ended = true;
            return 0;
        }
    }

    public final int readUByte() {
        try {
            // Gives 0 to 255, so a 0 can mean either a real zero byte or a failed read.
            return stream.readUnsignedByte();
        } catch (final Exception e) {
            ended = true;
            return 0;
        }
    }

    public final short readShort() {
        try {
            return stream.readShort();
        } catch (final Exception e) {
            ended = true;
            return 0;
        }
    }

    public final int readUShort() {
        try {
            // Gives 0 to 65535; as with readUByte, a 0 is ambiguous unless ended is checked.
            return stream.readUnsignedShort();
        } catch (final Exception e) {
            ended = true;
            return 0;
        }
    }

    private void readFully(final byte[] data, final int offset, final int len) {
        try {
            stream.readFully(data, offset, len);
        } catch (final Exception e) {
            ended = true;
        }
    }

    public final void readBytes(final byte[] data) {
        // If the read fails partway, the start of data may already be filled and the rest keeps
        // its earlier contents.
        readFully(data, 0, data.length);
    }

    public final String readUtf() {
        try {
            return stream.readUTF();
        } catch (final Exception e) {
            ended = true;
            return "";
        }
    }
}
