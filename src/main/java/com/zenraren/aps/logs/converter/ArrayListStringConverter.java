/*
 * Turns an ArrayList of strings into Gson JSON text and back.
 */
package com.zenraren.aps.logs.converter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ArrayListStringConverter {

    public static ArrayList<String> fromString(String value) {
        // The TypeToken subclass keeps the generic element type that erasure would drop, so Gson
        // knows the elements are strings.
        Type listType = new TypeToken<ArrayList<String>>() {}.getType();
        return new Gson().fromJson(value, listType);
    }

    public static String fromArrayList(ArrayList<String> list) {
        return new Gson().toJson(list);
    }
}
