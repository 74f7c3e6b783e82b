package com.zenraren.aps.stubs;

import com.android.volley.toolbox.HurlStack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the name lookup of LocationIQ's hosts: a Robolectric shadow of Volley's
 * HurlStack.createConnection that sends requests for *.locationiq.com to LocationIqServer, as a
 * hosts entry would. Other hosts are opened as they are.
 */
@Implements(HurlStack.class)
public class ShadowHurlStack {
    static int locationIqPort;

    @Implementation
    protected HttpURLConnection createConnection(URL url) throws IOException {
        if (url.getHost().endsWith("locationiq.com")) {
            url = new URL("http", "127.0.0.1", locationIqPort, url.getFile());
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
        return connection;
    }
}
