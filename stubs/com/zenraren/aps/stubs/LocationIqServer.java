package com.zenraren.aps.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for LocationIQ's search API (a server this machine lacks): a small HTTP server on
 * 127.0.0.1 that searches the places of stubs/locationiq-places.json for the query text (quotes
 * and case ignored) and answers at most `limit` matches as the JSON array LocationIQ gives (lat,
 * lon, display_name, boundingbox as south, north, west, east), or an empty array.
 * ShadowHurlStack sends the requests for *.locationiq.com to it.
 */
public class LocationIqServer {
    private final ServerSocket server;
    private final JSONArray places;

    public LocationIqServer() throws Exception {
        places = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/locationiq-places.json")), StandardCharsets.UTF_8));
        server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        ShadowHurlStack.locationIqPort = server.getLocalPort();
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    serve(socket);
                } catch (IOException e) {
                    // closed, or the client went away
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String target = in.readLine().split(" ")[1];
        while (!in.readLine().isEmpty()) {
            // headers
        }
        String query = "";
        int limit = 10;
        for (String parameter : target.substring(target.indexOf('?') + 1).split("&")) {
            String[] pair = parameter.split("=", 2);
            String value = pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "";
            if (pair[0].equals("q")) {
                query = value.replace("\"", "").trim().toLowerCase();
            } else if (pair[0].equals("limit")) {
                limit = Integer.parseInt(value);
            }
        }
        JSONArray matches = new JSONArray();
        for (int i = 0; i < places.length() && matches.length() < limit; i++) {
            JSONObject place = places.optJSONObject(i);
            if (!query.isEmpty() && place.optString("display_name").toLowerCase().contains(query)) {
                matches.put(place);
            }
        }
        byte[] body = matches.toString().getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }
}
