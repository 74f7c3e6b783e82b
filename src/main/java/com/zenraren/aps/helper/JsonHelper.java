package com.zenraren.aps.helper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads typed values from a settings JSON. A missing or mistyped key throws an unchecked
 * exception, which the callers' own try blocks catch.
 */
public class JsonHelper {

    private JSONObject jsonObject;

    public JsonHelper(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public String getString(String key) {
        try {
            return jsonObject.getString(key);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public int getInt(String key) {
        try {
            return jsonObject.getInt(key);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public long getLong(String key) {
        try {
            return jsonObject.getLong(key);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public double getDouble(String key) {
        try {
            return jsonObject.getDouble(key);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public boolean getBoolean(String key) {
        try {
            return jsonObject.getBoolean(key);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns the fallback when the key is missing or not a boolean.
     */
    public boolean getBoolean(String key, boolean fallback) {
        return jsonObject.optBoolean(key, fallback);
    }
}
