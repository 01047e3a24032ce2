/**
 * A cursor over a record's bytes: ints are read and written big-endian, 4 bytes each, from the
 * offset given to load. length counts the bytes written since load, which is what saveDataRecord
 * stores.
 */
public final class DataWriter {
  public int length;
  private byte[] data;
  private int position;

  /**
   * length restarts at 0, so it counts only the bytes written after this load.
   */
  public final void load(byte[] data, int offset, int length) {
    this.data = data;
    this.position = offset;
    this.length = 0;
  }

  public final int readInt() {
    int value = 0;
    for (int i = 0; i < 4; ++i) {
      // The & 255 keeps a negative byte from sign-extending over the bits already gathered.
      value = value << 8 | this.data[this.position++] & 255;
    }
    return value;
  }

  public final void writeInt(int value) {
    for (int shift = 24; shift >= 0; shift -= 8) {
      this.data[this.position++] = (byte) (value >> shift);
    }
    this.length += 4;
  }
}
