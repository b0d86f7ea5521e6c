/*
 * Encrypts and decrypts byte arrays with a password using AES in CBC mode, and exchanges Base64
 * text. Decoded, that text is an 8-byte "Salted__" marker, an 8-byte random salt and the
 * ciphertext. Both directions turn the password and salt into a 32-byte key and a 16-byte IV
 * through deriveKeyMd5, which fills arrays the caller supplies by way of deriveKey. Any failure is
 * printed and returned as null rather than thrown.
 */
package app.device.net;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// AES-256-CBC encryption/decryption in the "Salted__" format with an MD5-based key derivation

public class AesCrypto
{
    static
    {
        "0123456789ABCDEF".toCharArray();
    }

    //------------------------------------------------------------------------------------------------
    private static byte[] randomBytes (int len)
    {
        Random r = new SecureRandom();
        byte[] new_key = new byte[len];
        r.nextBytes(new_key);
        return new_key;
    }

    //------------------------------------------------------------------------------------------------
    private static byte[] deriveKey (byte[] passwd, int key_size_bits, int iv_size_bits, byte[] salt, int count,
                                     String digestName, byte[] key, byte[] iv)
            throws NoSuchAlgorithmException
    {
        // Sizes are counted in 32-bit words. With a 256-bit key and a 128-bit IV, size_words is 8
        // + 4 = 12, so store holds 48 bytes.
        int keysize_words = key_size_bits / 32;
        int ivsize_words = iv_size_bits / 32;
        int size_words = keysize_words + ivsize_words;
        byte[] store = new byte[size_words * 4];
        MessageDigest digest = MessageDigest.getInstance(digestName);
        byte[] di = null;

        // Each round hashes the previous digest, the password and the salt. MD5 gives 16 bytes, so
        // i advances by 4 words and three rounds fill 48 bytes: D1 = MD5(passwd+salt), D2 =
        // MD5(D1+passwd+salt), D3 = MD5(D2+passwd+salt). The increment reads di only after the
        // body has set it.
        for (int i = 0; i < size_words; i += di.length / 4)
        {
            if (di != null)
                digest.update(di);
            digest.update(passwd);
            di = digest.digest(salt);
            digest.reset();
            // With count above 1, the digest is rehashed count - 1 more times; deriveKeyMd5 passes
            // 1, so this inner loop never runs for it.
            for (int j = 1; j < count; j++)
            {
                di = digest.digest(di);
                digest.reset();
            }
            // The min trims the last round, so a digest longer than the bytes still missing never
            // writes past the end of store.
            System.arraycopy(di, 0, store, i * 4, Math.min(di.length, (size_words - i) * 4));
        }

        // The key takes the first words and the IV the rest, so key and iv must be at least that
        // long; in the 12-word example key is D1+D2 and iv is D3. Callers use these filled arrays,
        // not the returned store.
        System.arraycopy(store, 0, key, 0, keysize_words * 4);
        System.arraycopy(store, keysize_words * 4, iv, 0, ivsize_words * 4);
        return store;
    }

    //------------------------------------------------------------------------------------------------
    private static byte[] deriveKeyMd5 (byte[] passwd, int key_size_bits, int iv_size_bits, byte[] salt, byte[] key, byte[] iv)
            throws NoSuchAlgorithmException
    {
        return deriveKey(passwd, key_size_bits, iv_size_bits, salt, 1, "MD5", key, iv);
    }

    //------------------------------------------------------------------------------------------------
    public static byte[] encrypt (byte[] src, String passwd)
    {
        try
        {
            byte[] key = new byte[256 / 8];
            byte[] iv = new byte[128 / 8];
            // A fresh salt on each call makes the same password and input encrypt to different
            // output.
            byte[] salt = randomBytes(8);
            byte[] passwd_bytes = passwd.getBytes(StandardCharsets.UTF_8);

            deriveKeyMd5(passwd_bytes, key.length * 8, iv.length * 8, salt, key, iv);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(src);

            // The output is marker + salt + ciphertext, and PKCS5 padding rounds the ciphertext up
            // to a multiple of 16. A 20-byte input therefore gives 8 + 8 + 32 = 48 bytes, which is
            // 64 Base64 characters.
            byte[] result = new byte[encrypted.length + salt.length + "Salted__".getBytes(StandardCharsets.UTF_8).length];
            System.arraycopy("Salted__".getBytes(StandardCharsets.UTF_8), 0, result, 0, "Salted__".getBytes(StandardCharsets.UTF_8).length);
            System.arraycopy(salt, 0, result, "Salted__".getBytes(StandardCharsets.UTF_8).length, salt.length);
            System.arraycopy(encrypted, 0, result, "Salted__".getBytes(StandardCharsets.UTF_8).length + salt.length, encrypted.length);

            // Base64.DEFAULT wraps long lines and adds a trailing newline; decrypt decodes with
            // the same flag.
            return Base64.encode(result, Base64.DEFAULT);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    //------------------------------------------------------------------------------------------------
    public static byte[] decrypt (byte[] src, String passwd)
    {
        try
        {
            byte[] decoded = Base64.decode(src, Base64.DEFAULT);
            // The first 8 bytes are skipped without checking the marker. A decoded input shorter
            // than 16 bytes makes the copy below throw, which ends in null.
            byte[] salt = Arrays.copyOfRange(decoded, 8, 16);
            byte[] encrypted = Arrays.copyOfRange(decoded, 16, decoded.length);

            byte[] key = new byte[256 / 8];
            byte[] iv = new byte[128 / 8];
            byte[] passwd_bytes = passwd.getBytes(StandardCharsets.UTF_8);

            deriveKeyMd5(passwd_bytes, key.length * 8, iv.length * 8, salt, key, iv);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));

            // If the padding check fails, for example after a wrong password, doFinal throws and
            // the method returns null.
            return cipher.doFinal(encrypted);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
}
