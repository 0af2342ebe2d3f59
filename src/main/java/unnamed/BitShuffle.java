package unnamed;

public final class BitShuffle {

    public static char[] permute(long mask, char[] input) {
        char[] output = new char[input.length];
        int l = 0;
        int r = 4;
        for (int i = 0; i < input.length; i++) {
            // Chars whose mask bit is set fill slots 0–3, and the rest fill from slot 4 on. Once
            // the right side is full, the remaining chars go left.
            if (((((mask >>> i) & 1) == 1) && (l < 4)) || (r >= output.length)) {
                output[l] = input[i];
                l++;
            } else {
                output[r] = input[i];
                r++;
            }
        }
        return output;
    }
}
