/*
 * Runs one alarm delivery over a non-blocking socket. It connects, sends an AUTH_ALARM_ID packet
 * carrying the password, waits for AUTH_SUCCESS_ALARM_ID, sends the stored packet, then waits for
 * ACK_ALARM_ID. The public stage field tracks this from SENDPASSWORD through SENDALARM to
 * FINISHED, or becomes UNRESOLVED when the host cannot be resolved, so a caller can read the
 * outcome after run returns. The single selector key switches between write and read interest as
 * each step completes.
 */
package com.zenraren.aps.helper.tcp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.Iterator;

public class TCPClient implements Runnable {

    private String remoteAddress;
    private int port;
    private ASoIPPacket packet;
    private String password;
    private Selector selector;
    public Stage stage;

    public enum Stage {
        SENDPASSWORD,
        SENDALARM,
        FINISHED,
        UNRESOLVED
    }

    public TCPClient(ASoIPPacket packet, String remoteAddress, int port, String password) {
        this.packet = packet;
        this.remoteAddress = remoteAddress;
        this.port = port;
        this.password = password;
        this.stage = Stage.SENDPASSWORD;
    }

    @Override
    public void run() {
        try {
            this.selector = Selector.open();
            SocketChannel serverChannel = SocketChannel.open();
            serverChannel.configureBlocking(false);
            serverChannel.register(selector, SelectionKey.OP_CONNECT);
            serverChannel.connect(new InetSocketAddress(this.remoteAddress, this.port));
            while (!Thread.interrupted()) {
                selector.select(10000); //10 second timeout
                Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
                // No ready key within 10 seconds ends the run as a timeout; the finally block
                // still closes everything.
                if (!keys.hasNext()) {
                    serverChannel.close();
                    return;
                }
                while (keys.hasNext()) {
                    SelectionKey key = keys.next();
                    keys.remove();
                    if (!key.isValid()) {
                        continue;
                    }
                    if (key.isConnectable()) {
                        connect(key);
                    }
                    if (key.isWritable()) {
                        write(key);
                    }
                    if (key.isReadable()) {
                        read(key);
                    }
                }
                if (this.stage == Stage.FINISHED) {
                    // Interrupting itself makes the loop condition false, and Thread.interrupted
                    // also clears the flag again.
                    Thread.currentThread().interrupt();
                }
            }
        } catch (IOException e) {
            // On an I/O error the stage stays where it was, so it is not FINISHED; the thread
            // waits 10 seconds before closing.
            try {
                Thread.sleep(10000); //10 seconds
            } catch (Exception ex) { }
        } catch (UnresolvedAddressException e) {
            e.printStackTrace();
            this.stage = Stage.UNRESOLVED;
            try {
                Thread.sleep(10000); //10 seconds
            } catch (Exception ex) { }
        }
        finally {
            close();
        }
    }

    private void close() {
        try {
            // The channel goes with the selector, also when an error ended the run.
            for (SelectionKey key : this.selector.keys()) {
                key.channel().close();
            }
            this.selector.close();
        } catch (IOException e) {  }
    }

    private void read(SelectionKey key) throws IOException {
        SocketChannel serverChannel = (SocketChannel)key.channel();
        // A single read of up to 1000 bytes is taken as the whole reply.
        ByteBuffer readBuf = ByteBuffer
                .allocate(1000)
                .order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) readBuf).clear();
        int length;
        try {
            length = serverChannel.read(readBuf);
        } catch (IOException e) {
            key.cancel();
            serverChannel.close();
            return;
        }
        // A result of -1 means the server closed its side.
        if (length == -1) {
            serverChannel.close();
            key.cancel();
            return;
        }
        ((Buffer) readBuf).flip();
        // The copy only advances the position; getPacket reads by absolute index and from the
        // backing array, so it still sees the whole reply.
        byte buff[] = new byte[1024];
        readBuf.get(buff, 0, length);
        ASoIPPacket response = ASoIPPacket.getPacket(readBuf, 0);
        // Any other reply, such as AUTH_FAILED_ALARM_ID, leaves read interest set, so unless more
        // data arrives the run ends at the next 10-second timeout with the stage unchanged.
        if (response.packetId == PacketId.AUTH_SUCCESS_ALARM_ID) {
            this.stage = Stage.SENDALARM;
            key.interestOps(SelectionKey.OP_WRITE);
        } else if (response.packetId == PacketId.ACK_ALARM_ID) {
            this.stage = Stage.FINISHED;
            serverChannel.close();
        }
    }

    private void write(SelectionKey key) throws IOException {
        SocketChannel serverChannel = (SocketChannel)key.channel();
        // After either packet is written, interest turns to read to await the server's answer;
        // other stages change nothing.
        switch (this.stage) {
            case SENDPASSWORD: {
                ASoIPPacket passwordPacket = new ASoIPPacket(PacketId.AUTH_ALARM_ID, this.password);
                serverChannel.write(ByteBuffer.wrap(passwordPacket.getBytes()));
                break;
            }
            case SENDALARM: {
                serverChannel.write(ByteBuffer.wrap(this.packet.getBytes()));
                break;
            }
            default:
                //Noop
                return;
        }
        key.interestOps(SelectionKey.OP_READ);
    }

    private void connect(SelectionKey key) throws IOException  {
        SocketChannel serverChannel = (SocketChannel)key.channel();
        if (serverChannel.isConnectionPending()) {
            serverChannel.finishConnect();
        }
        serverChannel.configureBlocking(false);
        // Registering again on the same selector updates the existing key's interest to write,
        // which starts the password step.
        serverChannel.register(this.selector, SelectionKey.OP_WRITE);
    }
}
