/*
 * Expands an 8-byte key into 16 round subkeys of 48 bits each, stored six bytes per round in
 * subKeys. generateSubKeys first selects 56 key bits into two 28-bit halves. It then rotates both
 * halves left once or twice per round, as keyShifts says, and after each round picks 48 bits with
 * compressionTable, where entries 1 to 28 read r0 and 29 to 56 read r1. keysReady is set only when
 * all rounds are done.
 */
package pl.com.galnolix.crypto;

public final class DesKeySchedule {

    private static final byte[] initialPermutation = new byte[]{57, 49, 41, 33,
        25, 17, 9, 1, 58, 50, 42, 34, 26, 18, 10, 2, 59, 51, 43, 35, 27, 19,
        11, 3, 60, 52, 44, 36, 63, 55, 47, 39, 31, 23, 15, 7, 62, 54, 46, 38,
        30, 22, 14, 6, 61, 53, 45, 37, 29, 21, 13, 5, 28, 20, 12, 4};

    private static final byte[] compressionTable = new byte[]{14, 17, 11, 24,
        1, 5, 3, 28, 15, 6, 21, 10, 23, 19, 12, 4, 26, 8, 16, 7, 27, 20, 13,
        2, 41, 52, 31, 37, 47, 55, 30, 40, 51, 45, 33, 48, 44, 49, 39, 56, 34,
        53, 46, 42, 50, 36, 29, 32};

    private static final byte[] keyShifts = new byte[]{1, 1, 2, 2, 2, 2, 2, 2,
        1, 2, 2, 2, 2, 2, 2, 1};

    public byte[][] subKeys = new byte[16][6];
    public boolean keysReady = false;

    private byte bitMask(int bitIndex) {
        return (byte) (1 << bitIndex);
    }

    private int toUnsigned(byte b) {
        return b & 0xFF;
    }

    public void generateSubKeys(byte[] key) {
        byte[] t1 = new byte[7];
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 6; j++) {
                subKeys[i][j] = 0;
            }
        }
        for (int i = 0; i < 7; i++) {
            t1[i] = 0;
        }
        // Table entries are 1-based bit positions, read LSB-first within each byte. For example,
        // entry 57 reads bit 0 of key[7], and output index 0 lands in bit 0 of t1[0].
        for (int i = 0; i < 56; i++) {
            if ((bitMask(((initialPermutation[i] - 1)) % 8) & key[(initialPermutation[i] - 1) / 8]) != 0) {
                t1[i / 8] |= bitMask(i % 8);
            }
        }
        // The low 28 bits of r0 are bits 0 to 27 of t1. r1 takes bits 28 to 55, which are the high
        // nibble of t1[3] followed by t1[4] to t1[6].
        long r0 = toUnsigned(t1[0]) + toUnsigned(t1[1]) * 256 + toUnsigned(t1[2]) * 65536 + toUnsigned(t1[3]) * 16777216;
        long r1 = (toUnsigned(t1[3]) >> 4) + toUnsigned(t1[4]) * 16
                + toUnsigned(t1[5]) * 4096 + toUnsigned(t1[6]) * 1048576;

        for (int i = 0; i < 16; i++) {
            r0 <<= 1;
            // After the shift, a set bit 28 means bit 27 overflowed. XOR with 0x10000001 clears it
            // and sets bit 0, which gives a 28-bit rotation: 0x08000000 becomes 0x00000001.
            if ((r0 & 0x10000000) != 0) {
                r0 = r0 ^ 0x10000001;
            }

            r1 <<= 1;
            if ((r1 & 0x10000000) != 0) {
                r1 = r1 ^ 0x10000001;
            }

            if (keyShifts[i] > 1) {
                r0 <<= 1;
                if ((r0 & 0x10000000) != 0) {
                    r0 = r0 ^ 0x10000001;
                }

                r1 <<= 1;
                if ((r1 & 0x10000000) != 0) {
                    r1 = r1 ^ 0x10000001;
                }
            }
            for (int j = 0; j < 48; j++) {
                if (compressionTable[j] <= 28) {
                    if (((1 << (compressionTable[j] - 1)) & r0) != 0) {
                        subKeys[i][j / 8] |= bitMask(j % 8);
                    }
                } else {
                    if (((1 << (compressionTable[j] - 29)) & r1) != 0) {
                        subKeys[i][j / 8] |= bitMask(j % 8);
                    }
                }
            }
        }
        keysReady = true; // key is now ready to use
    }
}
