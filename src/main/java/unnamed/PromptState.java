/*
 * Stores prompt bookkeeping in the preferences that SdkUtils.getPreferences returns: a one-way
 * flag, a prompted value with a start time and a duration, and a saved string. The key names are
 * built at class load by decodeString. shouldPrompt can return true only when the stored prompted
 * value is true and isExpired finds the start time plus the duration not yet passed. markPrompted
 * and clearPrompted write or reset all three prompt values together.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public final class PromptState {
    /**
     * Set once in the static initializer. The duration key is decoded anew on each use in
     * markPrompted, clearPrompted and isExpired.
     */
    private static final String flagKey;
    private static final String promptKey;
    private static final String timeKey;
    private static String stringKey;
    /**
     * Subtracted from every decoded char, so it must be set before any key is decoded.
     */
    private static int seed;
    // Counters stepped by every method; their parity selects branches
    private static int counter;

    private static int state;

    public static final Boolean shouldPrompt(Context c) {
        boolean prompted = false;

        int entryStep = counter + 89;
        state = entryStep % 128;
        int entryParity = entryStep % 2;
        // Parity chooses the default for an absent prompted key, so a missing key reads as false
        // or true depending on the counter.
        if ((entryParity != 0
                ? com.gallemex.sdk.utils.SdkUtils.getPreferences(c).getBoolean(promptKey, false)
                : com.gallemex.sdk.utils.SdkUtils.getPreferences(c).getBoolean(promptKey, true)) && !isExpired(c)) {
            int innerStep = state + 125;
            counter = innerStep % 128;
            // Even inside the branch, the result depends on innerStep being even.
            prompted = innerStep % 2 == 0;
            int exitStep = counter + 61;
            state = exitStep % 128;
            int exitParity = exitStep % 2;
        }
        return prompted;
    }

    static final void markPrompted(Context c, long thresh) {
        int entryStep = counter + 123;
        state = entryStep % 128;
        int entryParity = entryStep % 2;
        SharedPreferences.Editor editor = com.gallemex.sdk.utils.SdkUtils.getPreferences(c).edit();
        editor.putBoolean(promptKey, true);
        // Saves the current time as the start and thresh as the duration; isExpired later adds the
        // two.
        editor.putLong(timeKey, System.currentTimeMillis());
        editor.putLong(decodeString(18, 237, 12, false, "").intern(), thresh);
        // commit writes synchronously before the method returns.
        editor.commit();
        int exitStep = counter + 3;
        state = exitStep % 128;
        int exitParity = exitStep % 2;
    }

    static final void clearPrompted(Context c) {
        int entryStep = state + 109;
        counter = entryStep % 128;
        int entryParity = entryStep % 2;
        SharedPreferences.Editor editor = com.gallemex.sdk.utils.SdkUtils.getPreferences(c).edit();
        editor.putBoolean(promptKey, false);
        editor.putLong(timeKey, 0L);
        // With the start time and duration both zero, isExpired sums to 0 and reports expired.
        editor.putLong(decodeString(18, 237, 12, false, "").intern(), 0L);
        editor.commit();
        int exitStep = counter + 71;
        state = exitStep % 128;
        int exitParity = exitStep % 2;
    }

    public static final Boolean isFlagSet(Context c) {
        int entryStep = counter + 123;
        state = entryStep % 128;
        int entryParity = entryStep % 2;
        // An absent flag reads as false until setFlag writes true, and no method here sets it
        // back.
        Boolean flag = com.gallemex.sdk.utils.SdkUtils.getPreferences(c).getBoolean(flagKey, false);
        int exitStep = counter + 105;
        state = exitStep % 128;
        int exitParity = exitStep % 2;
        return flag;
    }

    public static final void setFlag(Context c) {
        int entryStep = counter + 121;
        state = entryStep % 128;
        int entryParity = entryStep % 2;
        SharedPreferences.Editor editor = com.gallemex.sdk.utils.SdkUtils.getPreferences(c).edit();
        editor.putBoolean(flagKey, true);
        editor.commit();
    }

    public static final void saveString(Context c, String str) {
        int entryStep = state + 81;
        counter = entryStep % 128;
        if ((entryStep % 2 != 0 ? '3' : 'C') != 'C') {
            SharedPreferences.Editor editor = com.gallemex.sdk.utils.SdkUtils.getPreferences(c).edit();
            editor.putString(stringKey, str);
            editor.commit();
            int length = ((Object[]) null).length;
        } else {
            SharedPreferences.Editor editor = com.gallemex.sdk.utils.SdkUtils.getPreferences(c).edit();
            editor.putString(stringKey, str);
            editor.commit();
        }
        int exitStep = state + 3;
        counter = exitStep % 128;
        if (exitStep % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

    public static final String getSavedString(Context c) {
        int entryStep = counter + 97;
        state = entryStep % 128;
        int entryParity = entryStep % 2;
        // Returns null when saveString has never stored a value.
        String string = com.gallemex.sdk.utils.SdkUtils.getPreferences(c).getString(stringKey, null);
        int exitStep = counter + 49;
        state = exitStep % 128;
        int exitParity = exitStep % 2;
        return string;
    }

    // The stored duration defaults to 14 days
    static boolean isExpired(Context c) {
        // For example, a start of 1,000,000 with no stored duration gives 1,000,000 +
        // 1,209,600,000 = 1,210,600,000.
        long expiresAt = com.gallemex.sdk.utils.SdkUtils.getPreferences(c).getLong(timeKey, 0L)
                + com.gallemex.sdk.utils.SdkUtils.getPreferences(c).getLong(decodeString(18, 237, 12, false, "").intern(), 1209600000L);
        // Uses a strict comparison, so at exactly expiresAt the prompt is not yet expired.
        if ((expiresAt < System.currentTimeMillis() ? 'b' : 'P') != 'P') {
            int expiredStep = state + 67;
            counter = expiredStep % 128;
            int expiredParity = expiredStep % 2;
            return true;
        }
        int activeStep = state + 41;
        counter = activeStep % 128;
        if ((activeStep % 2 == 0 ? 'Q' : 'M') != 'Q') {
            int length = ((Object[]) null).length;
            return false;
        }
        return false;
    }

    static {
        // initSeed runs before any decodeString call, because each decoded char subtracts seed.
        state = 1;
        initSeed();
        decodeString(9, 230, 4, false, "").intern();
        flagKey = decodeString(6, 232, 1, false, "").intern();
        promptKey = decodeString(9, 235, 7, true, "").intern();
        timeKey = decodeString(9, 238, 6, true, "").intern();
        stringKey = decodeString(7, 235, 1, true, "").intern();
        int initStep = counter + 73;
        state = initStep % 128;
        int initParity = initStep % 2;
    }

    // Shifts each char by offset minus seed, rotates left by rotation and optionally reverses
    private static String decodeString(int length, int offset, int rotation, boolean reverse, String encoded) {
        char[] charArray;

        if (encoded != null) {
            charArray = encoded.toCharArray();
        } else {
            charArray = null;
        }
        // The loop reads charArray[i] for every i below length, so encoded must hold at least
        // length chars.
        char[] decoded = new char[length];
        for (int i = 0; i < length; i++) {
            decoded[i] = (char) (charArray[i] + offset);
            decoded[i] = (char) (decoded[i] - seed);
        }
        if ((rotation > 0 ? 'J' : 16) == 'J') {
            char[] copy = new char[length];
            System.arraycopy(decoded, 0, copy, 0, length);
            // Rotates left by rotation, which must not exceed length. For example, "abcde" with a
            // rotation of 2 becomes "cdeab".
            System.arraycopy(copy, 0, decoded, length - rotation, rotation);
            System.arraycopy(copy, rotation, decoded, 0, length - rotation);
            int rotateStep = state + 23;
            counter = rotateStep % 128;
            int rotateParity = rotateStep % 2;
        }
        if ((reverse ? '/' : 'M') != 'M') {
            int reverseStep = counter + 83;
            state = reverseStep % 128;
            int reverseParity = reverseStep % 2;
            // Reversal happens after rotation, so "cdeab" ends as "baedc".
            char[] reversed = new char[length];
            int i = 0;
            while ((i < length ? '\n' : 'X') != 'X') {
                reversed[i] = decoded[(length - i) - 1];
                i++;
            }
            decoded = reversed;
        }
        return new String(decoded);
    }

    static void initSeed() {
        seed = 130;
    }
}
