/*
 * Does symmetric AES in CBC mode with PKCS5 padding, in two layers. The byte methods run a Cipher
 * with the key and IV they are given. The String methods turn text into UTF-8, derive a 16-byte
 * key from the key string, call the byte methods, and carry the ciphertext as Base64. The String
 * encrypt and decrypt undo each other only when called with the same key string.
 */
package com.zenraren.aps.osm;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto
{
    private static final String aesEncryptionAlgorithm = "AES";
    private static final String characterEncoding = "UTF-8";
    private static final String cipherTransformation = "AES/CBC/PKCS5Padding";

    public static final String mcdiKey = "YOUR_KEY_HERE";

    public static byte[] decrypt(byte[] ciphertext, byte[] key, byte [] iv)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException {

        Cipher cipher = Cipher.getInstance(cipherTransformation);
        SecretKeySpec key_spec = new SecretKeySpec(key, aesEncryptionAlgorithm);
        IvParameterSpec iv_spec = new IvParameterSpec(iv);
        cipher.init(Cipher.DECRYPT_MODE, key_spec, iv_spec);
        // The ciphertext length must be a multiple of 16 bytes, otherwise doFinal throws
        // IllegalBlockSizeException.
        return cipher.doFinal(ciphertext);
    }

    //Static IV
    public static byte[] encrypt(byte[] plaintext, byte[] key, byte [] iv)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException {

        Cipher cipher = Cipher.getInstance(cipherTransformation);
        SecretKeySpec key_spec = new SecretKeySpec(key, aesEncryptionAlgorithm);

        IvParameterSpec iv_spec = new IvParameterSpec(iv);
        cipher.init(Cipher.ENCRYPT_MODE, key_spec, iv_spec);
        // Padding always adds 1 to 16 bytes, so a 5-byte plaintext becomes 16 bytes and a 16-byte
        // one becomes 32.
        return cipher.doFinal(plaintext);
    }

    //Truncates (or zero-pads) key to 16 bytes
    private static byte[] getKeyBytes(String key) throws UnsupportedEncodingException {
        byte[] finalKey = new byte [16];
        byte [] bytes = key.getBytes(characterEncoding);

        // Example: "abc" gives its 3 bytes followed by 13 zero bytes, and a 20-character ASCII key
        // keeps its first 16 bytes. Characters outside ASCII take more than one byte each, so
        // fewer of them fit.
        System.arraycopy(bytes, 0, finalKey, 0, Math.min(bytes.length, finalKey.length));

        return finalKey;
    }

    public static String encrypt(String plainText, String key)
            throws UnsupportedEncodingException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException
    {
        byte[] utf8 = plainText.getBytes(characterEncoding);
        byte[] keyBytes = getKeyBytes(key);
        // The same 16 key bytes also serve as the IV, so decrypt below must pass them the same way
        // to recover the text.
        byte[] encrypted = encrypt(utf8, keyBytes, keyBytes);

        // Base64.DEFAULT may insert line breaks into the output, which the DEFAULT decode below
        // accepts.
        return Base64.encodeToString( encrypted, Base64.DEFAULT);
    }

    public static String decrypt(String base64, String key)
            throws GeneralSecurityException, IOException
    {
        byte[] encrypted = Base64.decode( base64, Base64.DEFAULT);
        byte[] keyBytes = getKeyBytes(key);
        byte[] decrypted = decrypt(encrypted, keyBytes, keyBytes);

        return new String(decrypted, characterEncoding);
    }
}
