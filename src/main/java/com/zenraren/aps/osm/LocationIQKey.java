/*
 * Fetches a map service key from a key server. The first five characters of the given key go out
 * in a JSON POST body, and the Base64 reply is decrypted with those same five characters as the
 * key. The first '|'-separated field is then stored in the general settings held by PanicService
 * and saved. The call returns at once, and every failure is only printed.
 */
package com.zenraren.aps.osm;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zenraren.aps.panic.service.PanicService;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationIQKey {
    //Link to get the key
    private static final String apiURL = "http://keyserver.example:12000/api/keys/locationiq";

    private RequestQueue requestQueue;

    public LocationIQKey (Context context) {
        requestQueue = Volley.newRequestQueue(context);
    }

    public void getLocationIQKey (String key) {

        // A key shorter than five characters throws StringIndexOutOfBoundsException here, before
        // any request is made.
        final String serial = key.substring(0, 5);

        final JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("serial", serial);
            jsonBody.put("dateFormat", "MM/dd/yyyy");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringRequest postRequest = new StringRequest(Request.Method.POST, apiURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Inside Crypto the five-character serial becomes its UTF-8 bytes
                            // followed by zero bytes, up to 16 bytes.
                            String encKey = Crypto.decrypt(response, serial);

                            // split takes a regex, so the bar is escaped. A reply of "A|B" yields
                            // "A", and a reply without a bar is kept whole.
                            String[] keySplit = encKey.split("\\|");
                            //The key is the first '|'-separated field
                            String locationIQKey = keySplit[0];

                            // PanicService's static settings model and view model must both be
                            // set; otherwise the exception is caught below and nothing is stored.
                            PanicService.generalSettingsModel.setLocationIQKey(locationIQKey);
                            PanicService.generalSettingsViewModel.addSettings(PanicService.generalSettingsModel);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }) {

            // Overriding both methods makes this StringRequest send the JSON object as its body
            // while still reading the reply as plain text.
            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                return jsonBody.toString().getBytes();
            }
        };

        requestQueue.add(postRequest);
    }
}
