/*
 * Encrypts and decrypts strings with triple DES in ECB mode with PKCS5 padding, carrying the
 * ciphertext as Base64 text. Both methods derive the key in the same way, as the MD5 digest of the
 * UTF-8 key string, so text only decrypts with the key that encrypted it.
 */
package com.zenraren.aps.helper.encryption;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * DESede/ECB/PKCS5Padding
 */
public class Encryption
{
    public static String EncryptString(String _Text, String key) throws Exception
    {
        // A null or empty input returns an empty result without using the cipher, and
        // DecryptString does the same.
        if(_Text==null || _Text.equals(""))
            return "";

        byte[] digestOfPassword = MessageDigest.getInstance("MD5").digest( key.getBytes ("utf-8"));
        // MD5 produces 16 bytes, so this copy keeps the whole digest, and that 16-byte value is
        // the DESede key.
        byte[] keyBytes = Arrays.copyOf(digestOfPassword, 16);

        SecretKey    desKey          = new SecretKeySpec(keyBytes, "DESede");
        Cipher       desCipher       = Cipher.getInstance( "DESede/ECB/PKCS5Padding" );

        desCipher.init(Cipher.ENCRYPT_MODE, desKey);
        byte[] myData = _Text.getBytes ("utf-8");
        // Flag 0 is Base64.DEFAULT, which wraps long output with line breaks. Decoding with the
        // same flag accepts them.
        byte[] secretText = Base64.encode(desCipher.doFinal(myData), 0);
        return new String(secretText);
    }
    public static String DecryptString(String _Text, String key) throws Exception
    {
        if(_Text==null || _Text.equals(""))
            return "";

        byte[] data = _Text.getBytes ("utf-8");
        byte[] text= Base64.decode(data,0);

        byte[] digestOfPassword = MessageDigest.getInstance("MD5").digest( key.getBytes ("utf-8"));
        byte[] keyBytes = Arrays.copyOf(digestOfPassword, 16);

        SecretKey    desKey          = new SecretKeySpec(keyBytes, "DESede");
        Cipher       desCipher       = Cipher.getInstance( "DESede/ECB/PKCS5Padding" );

        desCipher.init(Cipher.DECRYPT_MODE, desKey );

        // doFinal throws when the padding check fails, for example on a wrong key or damaged data,
        // and the exception reaches the caller.
        byte[] plainText = desCipher.doFinal(text);

        return new String(plainText, "UTF-8");
    }
}
