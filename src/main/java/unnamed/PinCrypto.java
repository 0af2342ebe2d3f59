package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.gallemex.sdk.utils.SdkUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the PIN typed in SessionActivity so that only the encrypted form leaves it, and
 * decrypts it where the session types it in. The AES key is made once per app (setup) and kept
 * in the SDK's preferences.
 */
public final class PinCrypto {

    private static final String KEY = "pin_key";
    private static final int IV_LENGTH = 12;

    public static void setup(Context c) {
        SharedPreferences prefs = SdkUtils.getPreferences(c);
        if (prefs.getString(KEY, null) != null) return;
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            prefs.edit().putString(KEY, Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP)).apply();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Base64 of the random IV followed by the AES-GCM cipher text. */
    public static String encryptPin(String pin, Context c) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(c), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(pin.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decrypt(String encrypted, Context c) {
        try {
            byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(c), new GCMParameterSpec(128, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static SecretKey key(Context c) {
        setup(c);
        return new SecretKeySpec(Base64.decode(SdkUtils.getPreferences(c).getString(KEY, null), Base64.NO_WRAP), "AES");
    }
}
