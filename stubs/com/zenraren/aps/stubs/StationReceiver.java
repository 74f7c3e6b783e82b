package com.zenraren.aps.stubs;

import com.zenraren.aps.helper.tcp.PacketId;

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
                PacketId id = PacketId.values()[buffer.getInt()];
                byte[] data = new byte[buffer.getInt()];
                in.readFully(data);
                String text = new String(data, StandardCharsets.UTF_8);
                if (id == PacketId.AUTH_ALARM_ID) {
                    out.write(packet(password.equals(text) ? PacketId.AUTH_SUCCESS_ALARM_ID : PacketId.AUTH_FAILED_ALARM_ID));
                } else if (id == PacketId.NORMAL_ALARM_ID) {
                    synchronized (this) {
                        alarms.add(new Alarm(text, System.currentTimeMillis()));
                    }
                    out.write(packet(PacketId.ACK_ALARM_ID));
                }
                out.flush();
            }
        } catch (IOException e) {
            // the app closed the connection
        }
    }

    private static byte[] packet(PacketId id) {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(id.ordinal()).putInt(0).array();
    }
}
