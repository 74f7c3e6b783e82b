/*
 * Converts between stored ciphertext and EncryptionField values through Encryption with a fixed
 * key. On any exception it prints the stack trace and falls back to the unconverted value.
 */
package com.zenraren.aps.helper.encryption;

public class EncryptionConverter
{
    public static EncryptionField toDecrypted(String value)
    {
        try
        {
            String plainText = Encryption.DecryptString(value, "ENCRYPTION_KEY_PLACEHOLDER");
            return new EncryptionField(plainText);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Input that is not valid ciphertext, such as plain text, is wrapped unchanged.
        return new EncryptionField(value);
    }

    public static String toEncrypted(EncryptionField fieldValue)
    {
        try
        {
            return Encryption.EncryptString(fieldValue.getValue(), "ENCRYPTION_KEY_PLACEHOLDER");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return fieldValue.getValue();
    }
}
