/*
 * Packs 352 stereo PCM frames into one ALAC frame whose samples are stored verbatim. Bits are
 * written most-significant first into a zeroed buffer.
 */
package com.tallano.appleconnect.ap;

/** Builds an uncompressed 16-bit stereo ALAC frame from 352 PCM samples. */
final class AlacFrame {
  private final byte[] data;
  private int position;

  private AlacFrame(int length) {
    data = new byte[length];
  }

  /**
   * Only ORs in set bits, so it relies on the fresh zeroed array and on each bit position being
   * written once.
   */
  private void bits(int value, int count) {
    for (int i = count - 1; i >= 0; i--) {
      if (((value >>> i) & 1) != 0) data[position >>> 3] |=
          (byte) (1 << (7 - (position & 7)));
      position++;
    }
  }

  static byte[] stereo16(byte[] pcm, int offset, int frames) {
    if (frames != 352 || offset < 0 || offset > pcm.length - frames * 4) {
      throw new IllegalArgumentException("Invalid ALAC PCM frame");
    }
    // The frame needs 11290 bits: 23 header bits, 704 samples of 16 bits and a 3-bit end tag. The
    // size formula gives 1412 bytes, enough to hold them.
    AlacFrame out = new AlacFrame((32 + frames * 32 + 1) / 8);
    out.bits(1, 3);
    out.bits(0, 4);
    out.bits(0, 12);
    out.bits(0, 1);
    out.bits(0, 2);
    out.bits(1, 1);
    // Builds each sample high byte first from two consecutive input bytes, covering 1408 bytes
    // from offset.
    for (int i = offset; i < offset + frames * 4; i += 2) {
      out.bits(((pcm[i] & 0xff) << 8) | (pcm[i + 1] & 0xff), 16);
    }
    out.bits(7, 3);
    return out.data;
  }
}
