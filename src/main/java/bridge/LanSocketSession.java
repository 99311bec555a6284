/*
 * One WebSocket to a LAN host over pinned TLS. connect opens the socket to the address's /ws path
 * with the token as a bearer header and checks the upgrade answer; readLoop hands each text message
 * to the emitter until the socket ends; send writes one masked frame on the session's own thread.
 */
package bridge;

import lan.LanChannel;

import support.LanSocketEmitter;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * send refuses while socket is null, so connect must have created the socket first; close may come
 * from any thread and stops both readLoop, through the closed flag and the closed socket, and
 * later sends.
 */
public final class LanSocketSession implements LanChannel {
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    /**
     * Caps both one frame's length and the assembled message at 8 MiB, 8,388,608 bytes.
     */
    private static final int MAX_MESSAGE = 8 * 1024 * 1024;

    public final LanSocketEmitter emitter;
    /**
     * A single thread that readLoop uses to answer pings, so reading never waits on a write.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public volatile Socket socket;
    public volatile boolean closed;
    private final SecureRandom random = new SecureRandom();

    public LanSocketSession(LanSocketEmitter emitter) {
        this.emitter = emitter;
    }

    public void connect(SSLContext tls, URL url, String token) throws IOException {
        SSLSocket s = (SSLSocket) tls.getSocketFactory().createSocket();
        // Stored before connecting so that a close from another thread can close a socket that is
        // still connecting or handshaking.
        socket = s;
        // Connect waits up to 3 s; the 5 s read timeout covers the TLS handshake and the upgrade
        // reply, and is cleared at the end of connect.
        s.connect(new InetSocketAddress(url.getHost(), url.getPort()), 3000);
        s.setSoTimeout(5000);
        s.startHandshake();
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        String key = Base64.getEncoder().encodeToString(nonce);
        String request = "GET /ws HTTP/1.1\r\nHost: " + url.getHost() + ":" + url.getPort()
                + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: " + key
                + "\r\nSec-WebSocket-Version: 13\r\nAuthorization: Bearer " + token + "\r\n\r\n";
        OutputStream out = s.getOutputStream();
        out.write(request.getBytes(StandardCharsets.US_ASCII));
        out.flush();
        InputStream in = s.getInputStream();
        // Headers are read one byte at a time so that no byte after the blank line is taken from
        // the socket stream, whose next bytes are the first frames.
        String status = readLine(in);
        if (!status.startsWith("HTTP/1.1 101")) throw new IOException("Upgrade refused: " + status);
        String accept = null;
        // An empty line ends the headers; a repeated Sec-WebSocket-Accept keeps its last value,
        // and a missing one leaves accept null so the check below fails.
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Accept")) {
                accept = line.substring(colon + 1).trim();
            }
        }
        try {
            // The server must answer with the Base64 of SHA-1 over the sent key followed by the
            // protocol's fixed suffix in GUID.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest((key + GUID).getBytes(StandardCharsets.US_ASCII));
            if (!Base64.getEncoder().encodeToString(digest).equals(accept)) throw new IOException("Bad upgrade answer");
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        s.setSoTimeout(0);
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') line.append((char) c);
            // Carriage returns are dropped, a line over 8192 characters is refused, and end of
            // stream before a newline is an error rather than a short line.
            if (line.length() > 8192) throw new IOException("Header too long");
        }
        if (c == -1) throw new IOException("Connection closed");
        return line.toString();
    }

    /** Reads frames until a close frame, the end of the stream or an error. */
    public void readLoop(InputStream input) throws IOException {
        DataInputStream in = new DataInputStream(input);
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (!closed) {
            int head = in.read();
            if (head == -1) return;
            // The low four bits of the first byte are the opcode and its top bit marks the final
            // fragment; the second byte holds the mask bit and a 7-bit length.
            int opcode = head & 0x0f;
            int second = in.readUnsignedByte();
            long length = second & 0x7f;
            // Length 126 means a 16-bit length follows and 127 a 64-bit one, where a set top bit
            // reads negative and is refused below; for example, a second byte of 0x7E followed by
            // 0x01 0x2C gives 300.
            if (length == 126) length = in.readUnsignedShort();
            else if (length == 127) length = in.readLong();
            if (length < 0 || length > MAX_MESSAGE) throw new IOException("Frame too large");
            byte[] mask = null;
            if ((second & 0x80) != 0) {
                mask = new byte[4];
                in.readFully(mask);
            }
            byte[] payload = new byte[(int) length];
            in.readFully(payload);
            if (mask != null) for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
            // A close frame ends the loop without a reply; a ping is answered with a pong of the
            // same payload on the executor, with errors dropped; pongs are skipped.
            if (opcode == 8) return;
            if (opcode == 9) {
                executor.execute(() -> { try { send(10, payload); } catch (IOException ignored) { } });
                continue;
            }
            if (opcode == 10) continue;
            // Control frames never reach this point, so they may arrive between fragments without
            // joining the message; other frames are appended, and the text is emitted as UTF-8
            // once a final frame arrives.
            message.write(payload);
            if (message.size() > MAX_MESSAGE) throw new IOException("Message too large");
            if ((head & 0x80) != 0) {
                emitter.message(message.toString("UTF-8"));
                message.reset();
            }
        }
    }

    @Override
    public synchronized void send(int type, byte[] payload) throws IOException {
        Socket s = socket;
        if (closed || s == null) throw new IOException("closed");
        ByteArrayOutputStream frame = new ByteArrayOutputStream(payload.length + 14);
        frame.write(0x80 | type);
        if (payload.length < 126) {
            // Client frames always set the mask bit. For example, 300 bytes are written as 0xFE,
            // 0x01, 0x2C, since ByteArrayOutputStream.write keeps only the low 8 bits of each int.
            frame.write(0x80 | payload.length);
        } else if (payload.length < 65536) {
            frame.write(0x80 | 126);
            frame.write(payload.length >>> 8);
            frame.write(payload.length);
        } else {
            frame.write(0x80 | 127);
            for (int shift = 56; shift >= 0; shift -= 8) frame.write((int) ((long) payload.length >>> shift));
        }
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        frame.write(mask);
        for (int i = 0; i < payload.length; i++) frame.write(payload[i] ^ mask[i % 4]);
        OutputStream out = s.getOutputStream();
        out.write(frame.toByteArray());
        out.flush();
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        Socket s = socket;
        if (s != null) {
            // The close frame is final, masked and empty; failures here and in closing the socket
            // are ignored, so the executor is still shut down and the emitter still finished.
            try { send0Close(s); } catch (Exception ignored) { }
            try { s.close(); } catch (IOException ignored) { }
        }
        executor.shutdown();
        emitter.finish();
    }

    private void send0Close(Socket s) throws IOException {
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        OutputStream out = s.getOutputStream();
        out.write(new byte[] { (byte) 0x88, (byte) 0x80, mask[0], mask[1], mask[2], mask[3] });
        out.flush();
    }
}
