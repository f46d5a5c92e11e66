/*
 * Computes an Adler-32 checksum incrementally over byte ranges, and gives it as a long or as four
 * big-endian bytes.
 */
package JaldaTix;

public class Adler32Checksum implements ChecksumCalculator
{
  int MODULUS = 65521;
  int s1 = 1;
  int s2 = 0;

  public void update(byte[] data, int off, int len) {
    for (int i = off; i < off + len; i++) {
      // The mask keeps each byte in 0..255, so negative Java bytes add correctly.
      this.s1 = ((this.s1 + (data[i] & 0xFF)) % this.MODULUS);
      this.s2 = ((this.s2 + this.s1) % this.MODULUS);
    }
  }

  public long getValue() {
    return ((long) this.s2 << 16) + this.s1;
  }

  public byte[] getBytes() {
    long v = getValue();
    byte[] result = new byte[4];
    for (int i = 0; i < 4; i++)
      result[i] = ((byte)(int)(v >> 24 - 8 * i & 255L));
    return result;
  }
}
