package com.zenraren.aps.helper.encryption;

/**
 * Holds the plain text of a field that EncryptionConverter stores encrypted. setValue changes the
 * holder in place, so every model sharing it sees the new value.
 */
public class EncryptionField
{
    private String value;

    public EncryptionField(String value)
    {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
