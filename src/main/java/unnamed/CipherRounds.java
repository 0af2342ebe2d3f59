package unnamed;

public final class CipherRounds {

    /** TEA-style decryption of a two-char block in 16 rounds, keyed by a, b, c and d. */
    public static void decipher(char[] v, char a, char b, char c, char d) {
        char y = v[0];
        char z = v[1];
        char limit = (char) 58224;
        char delta = (char) 40503;
        // The loop stops when sum wraps back to zero. Since 16 × 40503 mod 65536 is 58224, it runs
        // exactly 16 rounds.
        for (char sum = limit; sum != 0; sum = (char) (sum - delta)) {
            // The arithmetic is done in int, and each char cast keeps the low 16 bits. The z half
            // is undone before y, the reverse of how they were mixed.
            z = (char) (z - (((y + sum) ^ ((y * 16) + c)) ^ ((y >>> 5) + d)));
            y = (char) (y - (((z + sum) ^ ((z * 16) + a)) ^ ((z >>> 5) + b)));
        }
        v[0] = y;
        v[1] = z;
    }
}
