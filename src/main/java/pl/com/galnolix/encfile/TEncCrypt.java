/*
 * Encrypts and decrypts single 8-byte blocks with DES over bit arrays: each call copies the block,
 * runs one or three 16-round passes through cryptBlock, then writes the 8 result bytes back. The
 * triple flag, on by default, and the two key schedules are per-instance state. loadKeyTriple must
 * run before encryptTriple or decryptTriple, since checkKeys rejects a schedule that is not ready.
 * cryptBlock and feistel are static and read only the constant tables, whose entries are 1-based
 * bit positions or S-box outputs.
 */
package pl.com.galnolix.encfile;

import pl.com.galnolix.crypto.DesKeySchedule;

/**
 * Szyfr DES bloków 8-bajtowych plików .ENC; w trybie potrójnym 3xDES z dwoma kluczami
 * (szyfrowanie: E(k1) D(k2) E(k1), deszyfrowanie odwrotnie).
 * Bit n bloku i klucza to bit (n % 8) bajtu n / 8, licząc od najmłodszego, tak jak
 * w harmonogramie kluczy DesKeySchedule.
 */
final class TEncCrypt {

    /**
     * Initial permutation: entry i is the 1-based input bit that becomes bit i; the first 32
     * entries feed the left half and the last 32 the right half.
     */
    private static final byte[] IP = {58, 50, 42, 34, 26, 18, 10, 2, 60, 52, 44, 36, 28, 20, 12, 4,
        62, 54, 46, 38, 30, 22, 14, 6, 64, 56, 48, 40, 32, 24, 16, 8,
        57, 49, 41, 33, 25, 17, 9, 1, 59, 51, 43, 35, 27, 19, 11, 3,
        61, 53, 45, 37, 29, 21, 13, 5, 63, 55, 47, 39, 31, 23, 15, 7};

    /**
     * Final permutation, applied to the halves joined right first; entries are 1-based like IP.
     */
    private static final byte[] FP = {40, 8, 48, 16, 56, 24, 64, 32, 39, 7, 47, 15, 55, 23, 63, 31,
        38, 6, 46, 14, 54, 22, 62, 30, 37, 5, 45, 13, 53, 21, 61, 29,
        36, 4, 44, 12, 52, 20, 60, 28, 35, 3, 43, 11, 51, 19, 59, 27,
        34, 2, 42, 10, 50, 18, 58, 26, 33, 1, 41, 9, 49, 17, 57, 25};

    /**
     * Expansion of the 32-bit right half to 48 bits; entries are 1-based, so some input bits
     * appear twice.
     */
    private static final byte[] E = {32, 1, 2, 3, 4, 5, 4, 5, 6, 7, 8, 9, 8, 9, 10, 11,
        12, 13, 12, 13, 14, 15, 16, 17, 16, 17, 18, 19, 20, 21, 20, 21,
        22, 23, 24, 25, 24, 25, 26, 27, 28, 29, 28, 29, 30, 31, 32, 1};

    /**
     * Permutation of the 32 S-box output bits, 1-based.
     */
    private static final byte[] P = {16, 7, 20, 21, 29, 12, 28, 17, 1, 15, 23, 26, 5, 18, 31, 10,
        2, 8, 24, 14, 32, 27, 3, 9, 19, 13, 30, 6, 22, 11, 4, 25};

    /**
     * Eight substitution boxes of 64 entries each, laid out as 4 rows of 16; feistel reads entry
     * row * 16 + col.
     */
    private static final byte[][] S = {
        {14, 4, 13, 1, 2, 15, 11, 8, 3, 10, 6, 12, 5, 9, 0, 7,
            0, 15, 7, 4, 14, 2, 13, 1, 10, 6, 12, 11, 9, 5, 3, 8,
            4, 1, 14, 8, 13, 6, 2, 11, 15, 12, 9, 7, 3, 10, 5, 0,
            15, 12, 8, 2, 4, 9, 1, 7, 5, 11, 3, 14, 10, 0, 6, 13},
        {15, 1, 8, 14, 6, 11, 3, 4, 9, 7, 2, 13, 12, 0, 5, 10,
            3, 13, 4, 7, 15, 2, 8, 14, 12, 0, 1, 10, 6, 9, 11, 5,
            0, 14, 7, 11, 10, 4, 13, 1, 5, 8, 12, 6, 9, 3, 2, 15,
            13, 8, 10, 1, 3, 15, 4, 2, 11, 6, 7, 12, 0, 5, 14, 9},
        {10, 0, 9, 14, 6, 3, 15, 5, 1, 13, 12, 7, 11, 4, 2, 8,
            13, 7, 0, 9, 3, 4, 6, 10, 2, 8, 5, 14, 12, 11, 15, 1,
            13, 6, 4, 9, 8, 15, 3, 0, 11, 1, 2, 12, 5, 10, 14, 7,
            1, 10, 13, 0, 6, 9, 8, 7, 4, 15, 14, 3, 11, 5, 2, 12},
        {7, 13, 14, 3, 0, 6, 9, 10, 1, 2, 8, 5, 11, 12, 4, 15,
            13, 8, 11, 5, 6, 15, 0, 3, 4, 7, 2, 12, 1, 10, 14, 9,
            10, 6, 9, 0, 12, 11, 7, 13, 15, 1, 3, 14, 5, 2, 8, 4,
            3, 15, 0, 6, 10, 1, 13, 8, 9, 4, 5, 11, 12, 7, 2, 14},
        {2, 12, 4, 1, 7, 10, 11, 6, 8, 5, 3, 15, 13, 0, 14, 9,
            14, 11, 2, 12, 4, 7, 13, 1, 5, 0, 15, 10, 3, 9, 8, 6,
            4, 2, 1, 11, 10, 13, 7, 8, 15, 9, 12, 5, 6, 3, 0, 14,
            11, 8, 12, 7, 1, 14, 2, 13, 6, 15, 0, 9, 10, 4, 5, 3},
        {12, 1, 10, 15, 9, 2, 6, 8, 0, 13, 3, 4, 14, 7, 5, 11,
            10, 15, 4, 2, 7, 12, 9, 5, 6, 1, 13, 14, 0, 11, 3, 8,
            9, 14, 15, 5, 2, 8, 12, 3, 7, 0, 4, 10, 1, 13, 11, 6,
            4, 3, 2, 12, 9, 5, 15, 10, 11, 14, 1, 7, 6, 0, 8, 13},
        {4, 11, 2, 14, 15, 0, 8, 13, 3, 12, 9, 7, 5, 10, 6, 1,
            13, 0, 11, 7, 4, 9, 1, 10, 14, 3, 5, 12, 2, 15, 8, 6,
            1, 4, 11, 13, 12, 3, 7, 14, 10, 15, 6, 8, 0, 5, 9, 2,
            6, 11, 13, 8, 1, 4, 10, 7, 9, 5, 0, 15, 14, 2, 3, 12},
        {13, 2, 8, 4, 6, 15, 11, 1, 10, 9, 3, 14, 5, 0, 12, 7,
            1, 15, 13, 8, 10, 3, 7, 4, 12, 5, 6, 11, 0, 14, 9, 2,
            7, 11, 4, 1, 9, 12, 14, 2, 0, 6, 10, 13, 15, 3, 5, 8,
            2, 1, 14, 7, 4, 10, 8, 13, 15, 12, 9, 0, 3, 5, 6, 11}};

    /**
     * When true, both directions run three passes and need both keys; when false only key1 is
     * used.
     */
    private boolean triple = true;
    /**
     * Round keys for the outer passes, and for the only pass in single mode.
     */
    private final DesKeySchedule key1 = new DesKeySchedule();
    /**
     * Round keys for the middle pass, used only in triple mode.
     */
    private final DesKeySchedule key2 = new DesKeySchedule();

    void tripleEnable() {
        triple = true;
    }

    void tripleDisable() {
        triple = false;
    }

    /**
     * Ładuje klucze (po 8 bajtów); drugi służy tylko w trybie potrójnym.
     */
    void loadKeyTriple(byte[] k1, byte[] k2) {
        // Each schedule's keysReady flag is what checkKeys later tests.
        key1.generateSubKeys(k1);
        key2.generateSubKeys(k2);
    }

    /**
     * Szyfruje blok 8 bajtów; wynik trafia do output, a gdy output == null - do block.
     */
    void encryptTriple(byte[] block, byte[] output) throws EEncCryptException {
        // Fails before block is touched when a needed key schedule is missing, so the caller's
        // data stays unchanged.
        checkKeys();
        // Work on a copy so that block keeps its input until the final copy, which also lets
        // output be the same array as block.
        byte[] data = block.clone();
        cryptBlock(data, key1.subKeys, false);
        if (triple) {
            cryptBlock(data, key2.subKeys, true);
            cryptBlock(data, key1.subKeys, false);
        }
        // Only the first 8 bytes are written, so output must hold at least 8.
        System.arraycopy(data, 0, output == null ? block : output, 0, 8);
    }

    /**
     * Deszyfruje blok 8 bajtów; wynik trafia do output, a gdy output == null - do block.
     */
    void decryptTriple(byte[] block, byte[] output) throws EEncCryptException {
        checkKeys();
        byte[] data = block.clone();
        // Inverse order of encryptTriple: decrypt with key1, encrypt with key2, decrypt with key1;
        // in single mode just one decrypting pass with key1.
        cryptBlock(data, key1.subKeys, true);
        if (triple) {
            cryptBlock(data, key2.subKeys, false);
            cryptBlock(data, key1.subKeys, true);
        }
        System.arraycopy(data, 0, output == null ? block : output, 0, 8);
    }

    private void checkKeys() throws EEncCryptException {
        // key2 is checked only in triple mode, so a single-DES instance may leave it unloaded.
        if (!key1.keysReady || (triple && !key2.keysReady)) {
            throw new EEncCryptException("Nie załadowano klucza szyfrowania");
        }
    }

    /**
     * Jedno przejście DES (16 rund) w miejscu, podklucze w kolejności 0..15 przy szyfrowaniu
     * i 15..0 przy deszyfrowaniu.
     */
    static void cryptBlock(byte[] block, byte[][] subKeys, boolean decrypt) {
        // Unpack the 64 bits least significant first within each byte, e.g. index 10 is bit 2 of
        // byte 1.
        boolean[] in = new boolean[64];
        for (int i = 0; i < 64; ++i) {
            in[i] = bit(block, i);
        }
        boolean[] l = new boolean[32];
        boolean[] r = new boolean[32];
        // Apply IP while splitting: l gets the bits named by IP[0..31] and r those named by
        // IP[32..63], converted from 1-based.
        for (int i = 0; i < 32; ++i) {
            l[i] = in[IP[i] - 1];
            r[i] = in[IP[i + 32] - 1];
        }
        for (int round = 0; round < 16; ++round) {
            // Decryption runs the same network with the round keys taken in reverse, 15 down to 0.
            byte[] k = subKeys[decrypt ? 15 - round : round];
            boolean[] f = feistel(r, k);
            for (int i = 0; i < 32; ++i) {
                f[i] ^= l[i];
            }
            // Feistel step: new right = left XOR f(right, key), new left = old right; f is a fresh
            // array, so the swap needs no copying.
            l = r;
            r = f;
        }
        // The halves are joined right first to undo the swap left by the last round.
        boolean[] preOut = new boolean[64];
        System.arraycopy(r, 0, preOut, 0, 32);
        System.arraycopy(l, 0, preOut, 32, 32);
        // Clear the block first because the bits below are only ORed in and the block still holds
        // the input.
        for (int i = 0; i < 8; ++i) {
            block[i] = 0;
        }
        // Repack least significant bit first, mirroring the unpack loop.
        for (int i = 0; i < 64; ++i) {
            if (preOut[FP[i] - 1]) {
                block[i / 8] |= (byte) (1 << (i % 8));
            }
        }
    }

    /**
     * Computes f: expand r with E, XOR it with the 48 subkey bits read in the same LSB-first
     * order, pass each 6-bit group through its S-box, then permute the result with P.
     */
    private static boolean[] feistel(boolean[] r, byte[] subKey) {
        boolean[] x = new boolean[48];
        for (int i = 0; i < 48; ++i) {
            x[i] = r[E[i] - 1] ^ bit(subKey, i);
        }
        boolean[] s = new boolean[32];
        for (int box = 0; box < 8; ++box) {
            int b = box * 6;
            // The outer bits of the group pick the row and the middle four the column: bits
            // 1,0,1,1,0,1 give row 3, column 6, entry 54.
            int row = (x[b] ? 2 : 0) | (x[b + 5] ? 1 : 0);
            int col = (x[b + 1] ? 8 : 0) | (x[b + 2] ? 4 : 0) | (x[b + 3] ? 2 : 0) | (x[b + 4] ? 1 : 0);
            int v = S[box][row * 16 + col];
            for (int j = 0; j < 4; ++j) {
                // The 4-bit S-box value is written most significant bit first.
                s[box * 4 + j] = (v & (8 >> j)) != 0;
            }
        }
        boolean[] out = new boolean[32];
        for (int i = 0; i < 32; ++i) {
            out[i] = s[P[i] - 1];
        }
        return out;
    }

    /**
     * Bit n is bit n % 8 of byte n / 8; n = 10 tests mask 4 in byte 1.
     */
    private static boolean bit(byte[] data, int n) {
        return (data[n / 8] & (1 << (n % 8))) != 0;
    }
}
