package com.zenraren.aps.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the monitoring station's alarm receiver (a server this machine lacks). It listens
 * on 127.0.0.1 and reads the packets of helper/tcp (little-endian int32 PacketId ordinal, int32
 * size, then the text): AUTH is answered AUTH_SUCCESS when its text is the password given here,
 * AUTH_FAILED otherwise; NORMAL is recorded with the time it came and answered ACK.
 */
public class StationReceiver {
    private static final int NORMAL = 0, ACK = 1, AUTH = 3, AUTH_FAILED = 4, AUTH_SUCCESS = 5;

    /** An alarm text as the station received it. */
    public static class Alarm {
        public final String text;
        public final long receivedAt;

        Alarm(String text, long receivedAt) {
            this.text = text;
            this.receivedAt = receivedAt;
        }
    }

    private final String password;
    private final ServerSocket server;
    private final List<Alarm> alarms = new ArrayList<>();

    /** Listens on the given port (0 takes a free one). */
    public StationReceiver(String password, int port) throws IOException {
        this.password = password;
        server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public synchronized List<Alarm> getAlarms() {
        return new ArrayList<>(alarms);
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] header = new byte[8];
            while (true) {
                in.readFully(header);
                ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int id = buffer.getInt();
                byte[] data = new byte[buffer.getInt()];
                in.readFully(data);
                String text = new String(data, StandardCharsets.UTF_8);
                if (id == AUTH) {
                    out.write(packet(password.equals(text) ? AUTH_SUCCESS : AUTH_FAILED));
                } else if (id == NORMAL) {
                    synchronized (this) {
                        alarms.add(new Alarm(text, System.currentTimeMillis()));
                    }
                    out.write(packet(ACK));
                }
                out.flush();
            }
        } catch (IOException e) {
            // the app closed the connection
        }
    }

    private static byte[] packet(int id) {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(id).putInt(0).array();
    }
}
