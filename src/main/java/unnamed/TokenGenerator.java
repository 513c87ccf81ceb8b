/*
 * Makes one random 32-character lowercase hex token per instance. The constructor fills 16 words
 * from SecureRandom, runs them once through salsaCore, and turns the first four output words into
 * hex. getToken then returns that same string on every call. Callers needing a fresh token create
 * a new instance.
 */
package unnamed;

import java.security.SecureRandom;

final class TokenGenerator {
    private String mToken = null;

    /**
     * Uses an unsigned right shift for the wrapped-around high bits, so sign bits do not smear.
     * Only called with 7, 9, 13 and 18.
     */
    private static int roateleft(int value, int bits) {
        return (value >>> 32 - bits) | (value << bits);
    }

    // Salsa20 core: ten double rounds over the 16-word state, then added to the input
    private static int[] salsaCore(int[] input) {
        int i;
        int[] x = new int[16];
        int[] output = new int[16];
        for (i = 0; i < 16; ++i) {
            x[i] = input[i];
        }
        // Each pass first mixes the columns (the first sixteen updates) and then the rows (the
        // next sixteen). Int additions wrap modulo 2^32.
        for (i = 20; i > 0; i -= 2) {
            x[4] ^= roateleft(x[0] + x[12], 7);
            x[8] ^= roateleft(x[4] + x[0], 9);
            x[12] ^= roateleft(x[8] + x[4], 13);
            x[0] ^= roateleft(x[12] + x[8], 18);
            x[9] ^= roateleft(x[5] + x[1], 7);
            x[13] ^= roateleft(x[9] + x[5], 9);
            x[1] ^= roateleft(x[13] + x[9], 13);
            x[5] ^= roateleft(x[1] + x[13], 18);
            x[14] ^= roateleft(x[10] + x[6], 7);
            x[2] ^= roateleft(x[14] + x[10], 9);
            x[6] ^= roateleft(x[2] + x[14], 13);
            x[10] ^= roateleft(x[6] + x[2], 18);
            x[3] ^= roateleft(x[15] + x[11], 7);
            x[7] ^= roateleft(x[3] + x[15], 9);
            x[11] ^= roateleft(x[7] + x[3], 13);
            x[15] ^= roateleft(x[11] + x[7], 18);
            x[1] ^= roateleft(x[0] + x[3], 7);
            x[2] ^= roateleft(x[1] + x[0], 9);
            x[3] ^= roateleft(x[2] + x[1], 13);
            x[0] ^= roateleft(x[3] + x[2], 18);
            x[6] ^= roateleft(x[5] + x[4], 7);
            x[7] ^= roateleft(x[6] + x[5], 9);
            x[4] ^= roateleft(x[7] + x[6], 13);
            x[5] ^= roateleft(x[4] + x[7], 18);
            x[11] ^= roateleft(x[10] + x[9], 7);
            x[8] ^= roateleft(x[11] + x[10], 9);
            x[9] ^= roateleft(x[8] + x[11], 13);
            x[10] ^= roateleft(x[9] + x[8], 18);
            x[12] ^= roateleft(x[15] + x[14], 7);
            x[13] ^= roateleft(x[12] + x[15], 9);
            x[14] ^= roateleft(x[13] + x[12], 13);
            x[15] ^= roateleft(x[14] + x[13], 18);
        }
        // Adding the input back word by word, with wrap-around, keeps the result from being
        // reversible by simply running the rounds backwards.
        for (i = 0; i < 16; ++i) {
            output[i] = x[i] + input[i];
        }
        return output;
    }

    /**
     * Each word yields eight hex digits, high nibble first. Masking with 0xF makes the arithmetic
     * shift safe for negative words.
     */
    private static String toHexString(int[] input) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < input.length; ++i) {
            sb.append("0123456789abcdef".charAt(input[i] >> 28 & 0xF));
            sb.append("0123456789abcdef".charAt(input[i] >> 24 & 0xF));
            sb.append("0123456789abcdef".charAt(input[i] >> 20 & 0xF));
            sb.append("0123456789abcdef".charAt(input[i] >> 16 & 0xF));
            sb.append("0123456789abcdef".charAt(input[i] >> 12 & 0xF));
            sb.append("0123456789abcdef".charAt(input[i] >> 8 & 0xF));
            sb.append("0123456789abcdef".charAt(input[i] >> 4 & 0xF));
            sb.append("0123456789abcdef".charAt(input[i] & 0xF));
        }
        // Keeps 32 digits, which is the first four of the sixteen words, or 128 bits.
        return sb.substring(0, 32);
    }

    public TokenGenerator() {
        int[] shuffle;
        int[] input = new int[16];
        // 16 random words from a cryptographic source
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < 16; ++i) {
            input[i] = random.nextInt();
        }
        shuffle = salsaCore(input);
        this.mToken = TokenGenerator.toHexString(shuffle);
    }

    public final String getToken() {
        return this.mToken;
    }
}
