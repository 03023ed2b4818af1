/*
 * Encrypts 8-byte blocks with a 16-round Feistel-style network keyed from 8 key bytes. The first
 * instance builds four static lookup tables that every instance then shares. setKey expands the
 * key into three 20-bit values per round, and encrypt passes each block's two 32-bit halves
 * through roundFunction. setKey must run before encrypt; otherwise every round key stays zero.
 */
package unnamed;

public final class BlockCipher {
   private int[][] roundKeys;
   private static int[][] sboxTables;
   private static boolean tablesBuilt = false;
   private static final int[][] multiplierTable = new int[][]{{333, 313, 505, 369}, {379, 375, 319, 391}, {361, 445, 451, 397}, {397, 425, 395, 505}};
   private static final int[][] xorTable = new int[][]{{131, 133, 155, 205}, {204, 167, 173, 65}, {75, 46, 212, 51}, {234, 203, 46, 4}};
   private static final int[] bitPositionTable = new int[]{1, 128, 1024, 8192, 524288, 2097152, 16777216, 1073741824, 8, 32, 256, 16384, 65536, 8388608, 67108864, 536870912, 4, 16, 512, 32768, 131072, 4194304, 134217728, 268435456, 2, 64, 2048, 4096, 262144, 1048576, 33554432, Integer.MIN_VALUE};
   private static final int[] byteOrderTable = new int[]{0, 1, 2, 3, 2, 1, 3, 0, 1, 3, 2, 0, 3, 1, 0, 2};
   private int roundCount;
   private int blockGroups;

   /**
    * Multiplies in GF(2^8) by shift and add. Every multiplierTable value lies in 256..511, so the
    * XOR with poly clears the overflow bit and keeps a below 256. Example: gfMultiply(128, 2, 333)
    * shifts 128 to 256, reduces it to 77, and returns 77.
    */
   private static int gfMultiply(int a, int b, int poly) {
      int result = 0;

      while(b != 0) {
         if ((b & 1) != 0) {
            result ^= a;
         }

         a <<= 1;
         b >>>= 1;
         if (a >= 256) {
            a ^= poly;
         }
      }

      return result;
   }

   // Computes value^7 over GF(2^8) reduced by the given polynomial.
   private int gfPow(int value, int poly) {
      if (value == 0) {
         return 0;
      } else {
         int cube;
         return gfMultiply(value, gfMultiply(cube = gfMultiply(value, gfMultiply(value, value, poly), poly), cube, poly), poly);
      }
   }

   /**
    * Moves bit i of value to the bit set in bitPositionTable[i]; that table holds each of the 32
    * single-bit values once, so the result is a bit permutation. Example: 5 (bits 0 and 2) becomes
    * 1 | 1024 = 1025.
    */
   private static int spreadBits(int value) {
      int result = 0;

      for(int bit = 0; value != 0; value >>>= 1) {
         if ((value & 1) != 0) {
            result |= bitPositionTable[bit];
         }

         ++bit;
      }

      return result;
   }

   private void buildTables() {
      sboxTables = new int[4][1024];

      int spread;
      // A 10-bit index splits into an 8-bit value from bits 1-8 and a column 0-3 from bits 0 and
      // 9; index 513 gives value 0 and column 3. Table k shifts its byte left by 24, 16, 8 or 0
      // before permuting, so the four tables fill disjoint bits.
      for(int index = 0; index < 1024; ++index) {
         int value = index >>> 1 & 255;
         int column = index & 1 | (index & 512) >>> 8;
         spread = this.gfPow(xorTable[0][column] ^ value, multiplierTable[0][column]) << 24;
         sboxTables[0][index] = spreadBits(spread);
         spread = this.gfPow(xorTable[1][column] ^ value, multiplierTable[1][column]) << 16;
         sboxTables[1][index] = spreadBits(spread);
         spread = this.gfPow(xorTable[2][column] ^ value, multiplierTable[2][column]) << 8;
         sboxTables[2][index] = spreadBits(spread);
         spread = this.gfPow(xorTable[3][column] ^ value, multiplierTable[3][column]);
         sboxTables[3][index] = spreadBits(spread);
      }

   }

   public BlockCipher(int keyLength) {
      if (!tablesBuilt) {
         this.buildTables();
         tablesBuilt = true;
      }

      this.blockGroups = 1;
      this.roundCount = 16;
      this.roundKeys = new int[this.roundCount][3];
   }

   /**
    * Fills eight consecutive round keys. Each key takes 15 steps, and each step appends the low
    * bit of all four key words to part step % 3, which gives every part 20 bits. Each word rotates
    * right within 16 bits with the taken bit inverted at bit 15. The changed words carry over to
    * the next round and the next call, so call order matters.
    */
   private void expandRoundKey(int[] keyWords, int firstRound, int orderOffset) {
      for(int round = 0; round < 8; ++round) {
         int start = byteOrderTable[orderOffset + round];
         int[] roundKey = this.roundKeys[firstRound + round];

         for(int part = 0; part < 3; ++part) {
            // Bits are shifted in on top of the old value, so without zeroing, leftovers above bit
            // 19 would push the table indices in roundFunction past 1023.
            this.roundKeys[firstRound + round][part] = 0;
         }

         for(int step = 0; step < 15; ++step) {
            int part = step % 3;

            for(int word = 0; word < 4; ++word) {
               int current = keyWords[start + word & 3];
               int bit = current & 1;
               roundKey[part] = roundKey[part] << 1 | bit;
               keyWords[start + word & 3] = current >>> 1 | (bit ^ 1) << 15;
            }
         }
      }

   }

   /**
    * Key bytes are read as big-endian 16-bit words stored in reverse order. With blockGroups at 1,
    * either branch reads bytes 0-7, so a shorter key throws ArrayIndexOutOfBoundsException.
    */
   public final void setKey(byte[] key) {
      int[] keyWords = new int[4];
      int group;
      if (this.roundCount == 8) {
         for(group = 0; group < 4; ++group) {
            keyWords[3 - group] = (key[group << 1] & 255) << 8 | key[(group << 1) + 1] & 255;
         }

         this.expandRoundKey(keyWords, 0, 0);
      } else {
         for(group = 0; group < this.blockGroups; ++group) {
            for(int word = 0; word < 4; ++word) {
               keyWords[3 - word] = (key[(group << 3) + (word << 1)] & 255) << 8 | key[(group << 3) + (word << 1) + 1] & 255;
            }

            this.expandRoundKey(keyWords, group << 3, 0);
            this.expandRoundKey(keyWords, this.roundCount - 8 - (group << 3), 8);
         }
      }

   }

   private static int roundFunction(int half, int[] roundKey) {
      // rotated and shifted each spread 16 bits of half over 20 bits and reuse two bits at the
      // seam: shifted takes bits 0-9 then 8-17, and rotated takes bits 16-25 then 24-31, 0 and 1.
      int rotated = half >>> 16 & 1023 | (half >>> 14 | half << 18) & 1047552;
      int shifted = half & 1023 | half << 2 & 1047552;
      // Wherever roundKey[2] has a bit set, that bit is exchanged between rotated and shifted
      // before the other two key parts are XORed in.
      int swapMask = roundKey[2] & (rotated ^ shifted);
      int right = swapMask ^ shifted;
      int left = swapMask ^ rotated;
      left ^= roundKey[0];
      right ^= roundKey[1];
      return sboxTables[0][left >>> 10] | sboxTables[1][left & 1023] | sboxTables[2][right >>> 10] | sboxTables[3][right & 1023];
   }

   public final void encrypt(byte[] source, byte[] destination) {
      if (source.length != destination.length) {
         throw new RuntimeException("Source and destination buffers must be the same size for decoding");
      } else if (source.length % 8 != 0) {
         throw new RuntimeException("Source and destination buffers must be a multiple of a block");
      } else {
         for(int offset = 0; offset < source.length; offset += 8) {
            int left = 0;
            int right = 0;

            int i;
            for(i = 0; i < 4; ++i) {
               left |= (source[offset + i] & 255) << 24 - (i << 3);
               right |= (source[offset + i + 4] & 255) << 24 - (i << 3);
            }

            for(i = 0; i < this.roundCount; i += 2) {
               left ^= roundFunction(right, this.roundKeys[i]);
               right ^= roundFunction(left, this.roundKeys[i + 1]);
            }

            // The halves go out big-endian with right first, so the last round's halves appear
            // exchanged in the output.
            for(i = 0; i < 4; ++i) {
               destination[offset + 3 - i] = (byte)right;
               destination[offset + 7 - i] = (byte)left;
               right >>>= 8;
               left >>>= 8;
            }
         }

      }
   }
}
