/*
 * Opens a WebSocket to a ws or wss URI and exchanges masked frames with it. connect() does the TCP
 * connect, a TLS handshake with host name checking for wss, and the HTTP upgrade with an optional
 * Authorization header, all on the caller's thread. It then starts a daemon reader thread that
 * owns the input stream until the connection ends. Sends from any thread share the output stream
 * under writeLock. socket, open and closing are guarded by the instance monitor or by volatile
 * access, so close() or abort() from another thread can cut a connect in progress. The reader
 * reports each complete text message, a server close or an unexpected failure, unless a local
 * close has begun.
 */
package com.cyrotor.secretary.speech;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Minimal RFC 6455 client over a plain or TLS socket. connect() does the HTTP upgrade on the
 * calling thread; afterwards one reader thread delivers text messages, answers pings and reports
 * the end of the connection. Every frame the client sends is masked. Once close() or abort() has
 * been called the listener hears nothing more.
 */
public final class RealtimeWebSocketClient {
    /**
     * Every callback runs on the reader thread, not on the thread that called connect().
     */
    public interface Listener {
        void onText(String text);

        /**
         * Gets the reason text from the server's close frame, or "" when the frame carries none.
         */
        void onClosed(String reason);

        /**
         * Gets the error that ended the reader loop, including an EOFException when the peer drops
         * the connection without a close frame.
         */
        void onFailure(Exception error);
    }

    /** The server answered the upgrade with another HTTP status than 101, or an invalid 101. */
    public static final class HandshakeException extends IOException {
        /**
         * -1 when the status line could not be parsed.
         */
        private final int statusCode;

        public HandshakeException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }

        public int statusCode() {
            return statusCode;
        }
    }

    /**
     * Constant the protocol appends to the client key before hashing in acceptKey.
     */
    private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    /**
     * Read timeout for the TLS and upgrade reads only; it is lifted after a valid 101.
     */
    private static final int HANDSHAKE_TIMEOUT_MS = 10_000;
    /** Longest message accepted from the server; speech events are a few hundred bytes. */
    private static final int MAX_MESSAGE_BYTES = 1 << 20;
    private static final int OP_CONTINUATION = 0x0;
    private static final int OP_TEXT = 0x1;
    private static final int OP_BINARY = 0x2;
    private static final int OP_CLOSE = 0x8;
    private static final int OP_PING = 0x9;
    private static final int OP_PONG = 0xA;

    private final URI uri;
    private final String authorization;
    private final Listener listener;
    private final SecureRandom random = new SecureRandom();
    private final Object writeLock = new Object();
    /**
     * Written under the instance lock so that close() and abort() close whichever socket is
     * current, the plain one or the TLS layer on top of it.
     */
    private Socket socket;
    /**
     * Set in connect(); writeFrame checks it for null, so a frame written before the upgrade
     * stream exists fails with IOException.
     */
    private OutputStream output;
    /**
     * True only between a successful upgrade and the first closeSocket().
     */
    private volatile boolean open;
    /** Set by close() or abort(): no further callbacks, and connect() gives up. */
    private volatile boolean closing;
    /**
     * Guarded by writeLock; keeps the close frame to a single send, whether close() or the
     * reader's echo of a server close comes first.
     */
    private boolean closeSent;

    public RealtimeWebSocketClient(URI uri, String authorization, Listener listener) {
        // authorization may be null or blank, in which case no Authorization header is sent.
        if (uri == null || listener == null) throw new IllegalArgumentException("WebSocket target is required");
        // The scheme is lower-cased first, so WSS is accepted like wss.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("ws") && !scheme.equals("wss")) throw new IllegalArgumentException("WebSocket URI must be ws or wss");
        this.uri = uri;
        this.authorization = authorization;
        this.listener = listener;
    }

    public void connect() throws IOException {
        boolean secure = "wss".equalsIgnoreCase(uri.getScheme());
        String host = uri.getHost();
        // URI.getPort() gives -1 when no port is written, so 443 or 80 is then chosen by scheme.
        int port = uri.getPort() > 0 ? uri.getPort() : secure ? 443 : 80;
        Socket raw = new Socket();
        // Publishing the socket before the blocking connect lets a concurrent close() or abort()
        // close it and so end the connect.
        synchronized (this) {
            if (closing) throw new IOException("WebSocket was closed before connecting");
            socket = raw;
        }
        // The connect has its own 10 s limit; the read timeout set next covers the TLS and upgrade
        // reads.
        raw.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
        raw.setTcpNoDelay(true);
        raw.setSoTimeout(HANDSHAKE_TIMEOUT_MS);
        Socket connected = raw;
        if (secure) {
            // autoClose is true, so closing the TLS socket also closes raw.
            SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(raw, host, port, true);
            // The certificate must name the host, as it must for HTTPS.
            SSLParameters parameters = tls.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            tls.setSSLParameters(parameters);
            // closing is checked again because close() may have run since the first check; socket
            // then points at the TLS layer so closeSocket tears down the session.
            synchronized (this) {
                if (closing) {
                    tls.close();
                    throw new IOException("WebSocket was closed while connecting");
                }
                socket = tls;
            }
            tls.startHandshake();
            connected = tls;
        }
        // The upgrade parser and the reader thread share this one buffered stream, so frame bytes
        // that arrive right behind the 101 response stay in the buffer and are not lost.
        InputStream input = new BufferedInputStream(connected.getInputStream());
        output = connected.getOutputStream();
        // Sixteen random bytes make the key, a 24-character Base64 string whose hash the server
        // must send back.
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        String key = Base64.encodeToString(nonce, Base64.NO_WRAP);
        // The raw path and query keep their percent-encoding; an empty path becomes /.
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        if (uri.getRawQuery() != null) path += "?" + uri.getRawQuery();
        // Host carries a port only when it differs from the scheme's default: wss on 8443 sends
        // host:8443, wss on 443 sends the host alone.
        boolean defaultPort = uri.getPort() <= 0 || port == (secure ? 443 : 80);
        StringBuilder request = new StringBuilder()
                .append("GET ").append(path).append(" HTTP/1.1\r\n")
                .append("Host: ").append(host).append(defaultPort ? "" : ":" + port).append("\r\n")
                .append("Upgrade: websocket\r\n")
                .append("Connection: Upgrade\r\n")
                .append("Sec-WebSocket-Key: ").append(key).append("\r\n")
                .append("Sec-WebSocket-Version: 13\r\n");
        if (authorization != null && !authorization.isBlank()) {
            request.append("Authorization: ").append(authorization).append("\r\n");
        }
        request.append("\r\n");
        synchronized (writeLock) {
            output.write(request.toString().getBytes(StandardCharsets.UTF_8));
            output.flush();
        }
        String status = readLine(input);
        // Split into at most three parts, so "HTTP/1.1 101 Switching Protocols" gives code 101; a
        // line not starting with HTTP/ or with a non-numeric code gives -1.
        String[] parts = status.split(" ", 3);
        int code;
        try {
            code = parts.length >= 2 && parts[0].startsWith("HTTP/") ? Integer.parseInt(parts[1]) : -1;
        } catch (NumberFormatException error) {
            code = -1;
        }
        String upgrade = "";
        String connection = "";
        String accept = "";
        // All headers up to the empty line are read before the status is judged. A repeated header
        // keeps its last value, and a line with no name before its colon is skipped.
        for (String line = readLine(input); !line.isEmpty(); line = readLine(input)) {
            int colon = line.indexOf(':');
            if (colon <= 0) continue;
            String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(colon + 1).trim();
            if (name.equals("upgrade")) upgrade = value;
            else if (name.equals("connection")) connection = value;
            else if (name.equals("sec-websocket-accept")) accept = value;
        }
        // Any other status, such as 401 for a rejected authorization, surfaces as
        // HandshakeException carrying that code.
        if (code != 101) throw new HandshakeException(code, "WebSocket upgrade refused: " + status);
        // Connection may list several tokens, so it only has to contain upgrade. The accept value
        // must equal the hash of the exact key sent.
        if (!upgrade.equalsIgnoreCase("websocket")
                || !connection.toLowerCase(Locale.ROOT).contains("upgrade")
                || !accept.equals(acceptKey(key))) {
            throw new HandshakeException(code, "WebSocket upgrade answer is invalid");
        }
        // With no read timeout, the reader blocks until a frame arrives or the socket is closed.
        connected.setSoTimeout(0);
        // A close() during the handshake makes this throw, so open stays false and no reader is
        // started.
        synchronized (this) {
            if (closing) throw new IOException("WebSocket was closed while connecting");
            open = true;
        }
        // A daemon thread, so a reader blocked on the socket does not keep the JVM alive.
        Thread reader = new Thread(() -> read(input), "realtime-speech-socket");
        reader.setDaemon(true);
        reader.start();
    }

    public boolean isOpen() {
        // Checks both flags, so a client whose close() has begun reports false before its reader
        // has finished.
        return open && !closing;
    }

    public void sendText(String text) throws IOException {
        // The text goes out in UTF-8 as a single unfragmented frame, whatever its size.
        byte[] payload = text.getBytes(StandardCharsets.UTF_8);
        send(OP_TEXT, payload, payload.length);
    }

    /**
     * Only the first length bytes of data are sent; a length outside 0..data.length makes
     * writeFrame throw IllegalArgumentException.
     */
    public void sendBinary(byte[] data, int length) throws IOException {
        send(OP_BINARY, data, length);
    }

    /** Sends a normal close (1000) if the connection is open, then ends it without waiting. */
    public void close() {
        boolean wasOpen;
        // Reading and setting the flags under one lock means only the first close() on an open
        // connection sends the close frame; later calls only close the socket again.
        synchronized (this) {
            wasOpen = open && !closing;
            closing = true;
        }
        try {
            if (wasOpen) sendClose(1000);
        } catch (IOException ignored) {
            // The socket is dropped below either way.
        }
        // Does not wait for the server's reply. The reader then ends on the closed socket and
        // stays silent because closing is set.
        closeSocket();
    }

    /** Drops the connection at once, without a close handshake. */
    public void abort() {
        // The volatile write alone stops callbacks; closeSocket takes the lock itself to read
        // socket.
        closing = true;
        closeSocket();
    }

    private void send(int opcode, byte[] payload, int length) throws IOException {
        // Also fails after close() or abort(), not only before connect().
        if (!isOpen()) throw new IOException("WebSocket is not open");
        writeFrame(opcode, payload, length);
    }

    private void sendClose(int code) throws IOException {
        synchronized (writeLock) {
            // The flag is set before the write, so a failed close frame is not sent again.
            if (closeSent) return;
            closeSent = true;
        }
        // The code is written big-endian in two bytes, so 1000 becomes 0x03 0xE8; no reason text
        // is sent.
        writeFrame(OP_CLOSE, new byte[]{(byte) (code >> 8), (byte) code}, 2);
    }

    /** One unfragmented frame: FIN set, payload masked with a fresh random key. */
    private void writeFrame(int opcode, byte[] payload, int length) throws IOException {
        if (length < 0 || length > payload.length) throw new IllegalArgumentException("frame length is invalid");
        // The header size follows the length: under 126 it fits in 7 bits, up to 65535 it takes
        // marker 126 plus 2 bytes, and above that marker 127 plus 8 bytes. For example, 300 bytes
        // give a 4-byte header, 4 mask bytes and the payload.
        int header = length < 126 ? 2 : length <= 0xFFFF ? 4 : 10;
        byte[] frame = new byte[header + 4 + length];
        // 0x80 is the FIN bit; the opcode fills the low four bits.
        frame[0] = (byte) (0x80 | opcode);
        if (length < 126) {
            // 0x80 in the second byte is the mask bit, which every client frame must carry.
            frame[1] = (byte) (0x80 | length);
        } else if (length <= 0xFFFF) {
            frame[1] = (byte) (0x80 | 126);
            frame[2] = (byte) (length >> 8);
            frame[3] = (byte) length;
        } else {
            frame[1] = (byte) (0x80 | 127);
            // Writes the length as 8 bytes, most significant first; the top four are always zero
            // because length is an int.
            for (int i = 0; i < 8; i++) frame[2 + i] = (byte) ((long) length >>> (56 - 8 * i));
        }
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        System.arraycopy(mask, 0, frame, header, 4);
        // i & 3 cycles through the four mask bytes.
        for (int i = 0; i < length; i++) frame[header + 4 + i] = (byte) (payload[i] ^ mask[i & 3]);
        // Masking happens outside the lock and only the write and flush are serialized, so whole
        // frames from different threads never interleave.
        synchronized (writeLock) {
            if (output == null) throw new IOException("WebSocket is not connected");
            output.write(frame);
            output.flush();
        }
    }

    private void read(InputStream input) {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int messageOpcode = -1;
        try {
            while (true) {
                // End of stream before a frame starts is an unclean end, reported through
                // onFailure unless a local close has begun.
                int first = input.read();
                if (first < 0) throw new EOFException("WebSocket connection ended without close");
                int second = readByte(input);
                boolean fin = (first & 0x80) != 0;
                int opcode = first & 0x0F;
                // A server must never mask its frames (RFC 6455 5.1).
                if ((second & 0x80) != 0) throw new IOException("WebSocket server frame is masked");
                long length = second & 0x7F;
                if (length == 126) {
                    // Java evaluates operands left to right, so the high byte is read first.
                    length = (readByte(input) << 8) | readByte(input);
                } else if (length == 127) {
                    length = 0;
                    // A 64-bit length with its top bit set turns negative here and is rejected by
                    // the check below.
                    for (int i = 0; i < 8; i++) length = (length << 8) | readByte(input);
                }
                // The cap is checked before the payload buffer is allocated, so a 2 MiB frame
                // fails at once.
                if (length < 0 || length > MAX_MESSAGE_BYTES) throw new IOException("WebSocket frame is too large");
                byte[] payload = readFully(input, (int) length);
                if (opcode == OP_CLOSE) {
                    // An empty close payload counts as 1000; a payload of 0x03 0xE9 reads as 1001.
                    int code = payload.length >= 2 ? ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF) : 1000;
                    String reason = payload.length > 2
                            ? new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8) : "";
                    try {
                        // 1005 and 1006 are only for reporting and may not be sent in a frame, so
                        // they are answered with 1000; any other code is echoed.
                        sendClose(code == 1005 || code == 1006 ? 1000 : code);
                    } catch (IOException ignored) {
                        // The peer may already be gone; the connection ends either way.
                    }
                    // finish() runs before onClosed, so the listener already sees isOpen() as
                    // false.
                    finish();
                    if (!closing) listener.onClosed(reason);
                    return;
                } else if (opcode == OP_PING) {
                    // The pong echoes the ping's payload. Control frames leave message untouched,
                    // so a ping arriving between fragments keeps the partial message.
                    if (!closing) writeFrame(OP_PONG, payload, payload.length);
                } else if (opcode == OP_PONG) {
                    // Unsolicited pongs need no answer.
                } else if (opcode == OP_TEXT || opcode == OP_BINARY || opcode == OP_CONTINUATION) {
                    // A new text or binary frame starts a new message and drops any unfinished
                    // one.
                    if (opcode != OP_CONTINUATION) {
                        message.reset();
                        messageOpcode = opcode;
                    } else if (messageOpcode < 0) {
                        throw new IOException("WebSocket continuation without a message");
                    }
                    // The same 1 MiB cap applies to the sum of all fragments of a message.
                    if (message.size() + payload.length > MAX_MESSAGE_BYTES) throw new IOException("WebSocket message is too large");
                    message.write(payload, 0, payload.length);
                    if (fin) {
                        // Only text carries speech events; binary messages are not expected and are
                        // skipped.
                        if (messageOpcode == OP_TEXT && !closing) {
                            listener.onText(new String(message.toByteArray(), StandardCharsets.UTF_8));
                        }
                        message.reset();
                        // -1 means no message is in progress, so a stray continuation frame fails.
                        messageOpcode = -1;
                    }
                } else {
                    // Any other opcode ends the connection as a failure.
                    throw new IOException("WebSocket opcode is unknown: " + opcode);
                }
            }
        } catch (Exception error) {
            // closing is read before finish(), so an error caused by a local close or abort stays
            // silent while any other error is reported.
            boolean expected = closing;
            finish();
            if (!expected) listener.onFailure(error);
        }
    }

    /**
     * Called by the reader when it stops; it sends no close frame of its own.
     */
    private void finish() {
        open = false;
        closeSocket();
    }

    private void closeSocket() {
        Socket current;
        synchronized (this) {
            // Clears open even when no socket exists yet, for example on abort() before connect().
            open = false;
            current = socket;
        }
        // socket is still null when close() or abort() runs before connect() has created one.
        if (current == null) return;
        try {
            current.close();
        } catch (IOException ignored) {
            // Nothing is left to release.
        }
    }

    private static String acceptKey(String key) {
        try {
            // The accept value is the Base64 of the SHA-1 digest of the key followed by
            // ACCEPT_GUID, hashed as ASCII bytes.
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest((key + ACCEPT_GUID).getBytes(StandardCharsets.US_ASCII));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException error) {
            // Every Java platform must provide SHA-1, so this is not expected to happen.
            throw new IllegalStateException(error);
        }
    }

    /** One header line without its CRLF; a line longer than 8 KiB fails. */
    private static String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while (true) {
            int next = readByte(input);
            if (next == '\n') break;
            // The size is checked before each write, so a line can reach 8193 bytes before the
            // next byte fails.
            if (line.size() > 8192) throw new IOException("WebSocket upgrade header is too long");
            line.write(next);
        }
        byte[] bytes = line.toByteArray();
        // A bare LF line end is accepted; only a trailing CR is stripped.
        int length = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
        // ISO-8859-1 maps each byte to one char, so no header byte can fail to decode.
        return new String(bytes, 0, length, StandardCharsets.ISO_8859_1);
    }

    private static int readByte(InputStream input) throws IOException {
        int value = input.read();
        // Turns end of stream into EOFException, so callers can use the result directly as a byte.
        if (value < 0) throw new EOFException("WebSocket connection ended");
        return value;
    }

    private static byte[] readFully(InputStream input, int length) throws IOException {
        byte[] result = new byte[length];
        int offset = 0;
        while (offset < length) {
            // read may return fewer bytes than asked for, so the loop repeats until the frame is
            // complete.
            int read = input.read(result, offset, length - offset);
            if (read < 0) throw new EOFException("WebSocket connection ended inside a frame");
            offset += read;
        }
        return result;
    }
}
