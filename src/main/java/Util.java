/**
 * Provides a small pseudo-random generator, CRC-32, and PNG byte helpers: tint rewrites the
 * palette of existing PNG data in place, and encode builds a new uncompressed PNG from ARGB
 * pixels. The static block seeds the generator and fills crcTable, which crc reads. writeCrc
 * computes a chunk CRC and appends it, and both tint and encode call it after writing chunk bytes.
 */
public abstract class Util implements Constants {
   public static int seed;
   // PNG signature, IHDR chunk start and IEND chunk
   private static final byte[] template = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
   public static int[] crcTable = new int[256];

   public static int next() {
      // Multiplies seed by 125 modulo 2796203; a seed of 0 would stay 0 and return -1 from then
      // on, and results range from -1 up to 2796201.
      return Math.abs(seed = seed * 125 % 2796203) - 1;
   }

   public static int next(int limit) {
      // Uses the remainder, so the result is -1 when next() returns -1, otherwise 0 to limit-1.
      return next() % limit;
   }

   // blends the PLTE palette of PNG data towards an RGB color and fixes the chunk CRC
   public static void tint(byte[] imgData, int color, int strength) {
      byte[] PLTE = new byte[] {'P', 'L', 'T', 'E'};
      int idx = 0;
      int plteIdx = 0;
      int len = imgData.length;
      int[] c = new int[3];

      int chunkLen;
      // c holds red, green and blue: ci 0 takes bits 16 to 23 and ci 2 bits 0 to 7.
      for(int ci = 3; --ci >= 0; c[ci] = color >> (2 - ci << 3) & 255) {
         ;
      }

      while(idx < len) {
         // Matches P, L, T, E in a row; on leaving the loop idx points just past the E.
         if (imgData[idx++] == PLTE[plteIdx]) {
            plteIdx++;
         } else {
            plteIdx = 0;
         }

         if (plteIdx >= 4) {
            break;
         }
      }

      if (idx < len) {
         // The length field is the 4 big-endian bytes before the type; only its two low bytes are
         // read, enough for any palette of up to 768 bytes.
         chunkLen = (imgData[idx - 5] & 255) + ((imgData[idx - 6] & 255) << 8);
         idx--;
         // base is the start of the chunk type, since the CRC covers type and data.
         int base = idx - 3;
         int ci = 0;

         while(--chunkLen >= 0) {
            idx++;
            int v = imgData[idx] & 255;
            int target = c[ci++ % 3];
            if (v < target) {
               // Moves each component by strength/256 of its distance to the target from either
               // side; e.g. target 0, strength 128 turns 200 into 100.
               v += (target - v) * strength >> 8;
            } else {
               v = target + ((v - target) * (256 - strength) >> 8);
            }

            imgData[idx] = (byte)v;
         }

         idx++;
         // idx is now one past the palette data, where the 4-byte CRC is overwritten.
         writeCrc(imgData, base, idx);
      }

   }

   static {
      // reseed until the generator gives a non-negative value, then build the CRC-32 table
      while(true) {
         seed = (int)System.currentTimeMillis();
         if (next() >= 0) {
            int i = 256;

            while(true) {
               --i;
               if (i < 0) {
                  break;
               }

               int c = i;

               int k = 8;
               while(--k >= 0) {
                  // -306674912 is 0xEDB88320, the reflected CRC-32 polynomial used by PNG.
                  c = ((c & 1) != 0 ? -306674912 : 0) ^ c >>> 1;
               }

               crcTable[i] = c;
            }
            break;
         }
      }
   }

   // encodes pixels as an uncompressed PNG (stored deflate blocks)
   public static byte[] encode(int[] pixels, int imgWidth, boolean hasAlpha) {
      int ri = 0;
      // imgWidth must be positive; pixels beyond the last full row are not written.
      int imgHeight = pixels.length / imgWidth;
      int bpp = hasAlpha ? 4 : 3;
      // A stored deflate block holds at most 65535 bytes, so each carries whole rows; e.g. width
      // 128 with alpha has 513-byte rows, giving 127 rows per block and 2 blocks for 128 rows.
      int maxRows = 0xffff / (imgWidth * bpp + 1);
      int chunks = (imgHeight - 1) / maxRows + 1;
      // Each block adds 5 header bytes, and 6 more are the 2-byte zlib header and 4-byte Adler-32;
      // a height of 0 still yields one empty final block.
      int dataLen = imgHeight * (imgWidth * bpp + 1) + chunks * 5 + 6;
      // 57 fixed bytes: 8 signature, 25 for the IHDR chunk, 12 for IDAT length, type and CRC, and
      // 12 for IEND.
      byte[] out = new byte[57 + dataLen];
      System.arraycopy(template, 0, out, 0, 16);
      out[16] = (byte)(imgWidth >> 24);
      out[17] = (byte)(imgWidth >> 16);
      out[18] = (byte)(imgWidth >> 8);
      out[19] = (byte)imgWidth;
      out[20] = (byte)(imgHeight >> 24);
      out[21] = (byte)(imgHeight >> 16);
      out[22] = (byte)(imgHeight >> 8);
      out[23] = (byte)imgHeight;
      // Bit depth 8, colour type 6 (RGBA) or 2 (RGB), then zero compression, filter and interlace
      // methods.
      out[24] = 8;
      out[25] = (byte)(hasAlpha ? 6 : 2);
      out[26] = 0;
      out[27] = 0;
      out[28] = 0;

      // The CRC covers the IHDR type and data at offsets 12 to 28 and is written at 29, leaving
      // pos at 33.
      int pos = writeCrc(out, 12, 29);
      out[pos++] = (byte)(dataLen >> 24);
      out[pos++] = (byte)(dataLen >> 16);
      out[pos++] = (byte)(dataLen >> 8);
      out[pos++] = (byte)dataLen;
      int idatStart = pos;
      out[pos++] = 73;
      out[pos++] = 68;
      out[pos++] = 65;
      out[pos++] = 84;
      // zlib header 0x78 0x01.
      out[pos++] = 120;
      out[pos++] = 1;

      int adlerA = 1;
      int adlerB = 0;

      while(--chunks >= 0) {
         // Only the last block sets the final-block bit; block type 0 means stored.
         out[pos++] = (byte)(chunks == 0 ? 1 : 0);
         int rows = imgHeight > maxRows ? maxRows : imgHeight;
         int blockLen = rows * (imgWidth * bpp + 1);
         imgHeight -= rows;
         out[pos++] = (byte)blockLen;
         out[pos++] = (byte)(blockLen >> 8);
         out[pos++] = (byte)(~blockLen);
         out[pos++] = (byte)(~blockLen >> 8);

         while(--rows >= 0) {
            // filter type byte, left as 0
            pos++;
            for(int x = imgWidth; --x >= 0; ) {
               int pixel = pixels[ri++];
               // ARGB ints are written as R, G, B, then A when alpha is requested.
               out[pos++] = (byte)(pixel >> 16);
               out[pos++] = (byte)(pixel >> 8);
               out[pos++] = (byte)pixel;
               if (hasAlpha) {
                  out[pos++] = (byte)(pixel >> 24);
               }
            }
         }

         // Adler-32 over the block just written
         while(blockLen > 0) {
            // back shrinks from blockLen to 1, so the block's bytes are summed first to last.
            int back = blockLen--;
            adlerA = (adlerA + (out[pos - back] & 255)) % 65521;
            adlerB = (adlerB + adlerA) % 65521;
         }
      }

      // Adler-32 is stored big-endian with the B sum first.
      out[pos++] = (byte)(adlerB >> 8);
      out[pos++] = (byte)adlerB;
      out[pos++] = (byte)(adlerA >> 8);
      out[pos++] = (byte)adlerA;
      int end = writeCrc(out, idatStart, pos);
      // Appends the 12-byte IEND chunk from the end of template.
      System.arraycopy(template, 16, out, end, 12);
      return out;
   }

   private static int crc(byte[] data, int offset, int length) {
      // Starts at all ones and inverts at the end, as CRC-32 requires.
      int value = -1;

      int remaining;
      do {
         remaining = length;
         length--;
         if (remaining <= 0) {
            return ~value;
         }

         value = crcTable[(value ^ data[offset++]) & 255] ^ value >>> 8;
      } while(true);
   }

   private static int writeCrc(byte[] data, int start, int end) {
      int value = crc(data, start, end - start);
      // Writes the CRC big-endian right after the covered bytes and returns the index past it.
      data[end++] = (byte)(value >> 24);
      data[end++] = (byte)(value >> 16);
      data[end++] = (byte)(value >> 8);
      data[end++] = (byte)value;
      return end;
   }
}
