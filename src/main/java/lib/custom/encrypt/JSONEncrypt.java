package lib.custom.encrypt;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts JSON text for the registration server: AES/CBC with a key of size bytes taken from
 * SHA-256 of the shared key and the per-message random key, the IV from MD5 of the random key,
 * and Base64 text on the wire.
 */
public class JSONEncrypt {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String _key;
    private final int _size;

    public JSONEncrypt(String key, int size) {
        _key = key;
        _size = size;
    }

    public static String getRandomKey(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(KEY_CHARS.charAt(RANDOM.nextInt(KEY_CHARS.length())));
        }
        return sb.toString();
    }

    public String encodeJSON(String json, String randomKey) {
        try {
            byte[] data = cipher(Cipher.ENCRYPT_MODE, randomKey).doFinal(json.getBytes(UTF8));
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Gives "" for data that was not encrypted with this key and randomKey.
     */
    public String decodeJSON(String data, String randomKey) {
        try {
            byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
            return new String(cipher(Cipher.DECRYPT_MODE, randomKey).doFinal(bytes), UTF8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            e.printStackTrace();
            return "";
        }
    }

    private Cipher cipher(int mode, String randomKey) throws GeneralSecurityException {
        byte[] key = MessageDigest.getInstance("SHA-256").digest((_key + randomKey).getBytes(UTF8));
        byte[] iv = MessageDigest.getInstance("MD5").digest(randomKey.getBytes(UTF8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key, _size), "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
