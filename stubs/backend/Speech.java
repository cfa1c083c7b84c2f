/*
 * Part of the app's server stand-in (see SecretaryBackend): the realtime speech WebSocket at
 * /api/v1/speech/realtime. There is no recogniser here; this plain stand-in answers from what it
 * receives: "ready" on start, a partial per second of audio received, and on finish one final
 * segment and the completion, whose text tells how much audio arrived.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Upgrades one socket to a WebSocket and serves the speech protocol on it. run takes the path and
 * headers from the request head, answers 404 for another path or a missing key, and answers 401
 * unless the bearer token names a live session in the store; only then does it send the handshake
 * and read frames until the peer closes the socket or sends a close frame. Incoming frames are
 * unmasked; a ping gets a pong, binary and continuation frames count as audio, and text frames go
 * to the JSON control handler. Seconds of audio are bytes divided by two per sample at the start
 * message's rate, so at 16000 Hz, 32000 bytes make one second.
 */
final class Speech {
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private final Store store;
    private final Socket socket;
    private final String head;
    private OutputStream out;
    private long audioBytes;
    private int sampleRate = 16000;
    private long lastPartialSecond;

    Speech(Store store, Socket socket, String head) {
        this.store = store;
        this.socket = socket;
        this.head = head;
    }

    void run() throws IOException {
        out = socket.getOutputStream();
        String path = head.substring(head.indexOf(' ') + 1, head.indexOf(' ', head.indexOf(' ') + 1));
        String key = header("sec-websocket-key");
        String authorization = header("authorization");
        String token = authorization.regionMatches(true, 0, "Bearer ", 0, 7) ? authorization.substring(7).trim() : "";
        if (!path.startsWith("/api/v1/speech/realtime") || key.isEmpty()) {
            refuse(404, "Not Found");
            return;
        }
        synchronized (store) {
            if (token.isEmpty() || store.sessionByAccess(token) == null) {
                refuse(401, "Unauthorized");
                return;
            }
        }
        String accept;
        try {
            accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + GUID).getBytes(StandardCharsets.ISO_8859_1)));
        } catch (Exception error) {
            throw new IOException(error);
        }
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        while (true) {
            int first = in.read();
            if (first < 0) return;
            int opcode = first & 0x0F;
            int second = in.readUnsignedByte();
            long length = second & 0x7F;
            if (length == 126) length = in.readUnsignedShort();
            else if (length == 127) length = in.readLong();
            byte[] mask = new byte[4];
            if ((second & 0x80) != 0) in.readFully(mask);
            byte[] payload = new byte[(int) length];
            in.readFully(payload);
            for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i & 3];
            if (opcode == 0x8) {
                send(0x8, new byte[]{3, (byte) 0xE8});
                return;
            }
            if (opcode == 0x9) send(0xA, payload);
            else if (opcode == 0x2 || opcode == 0x0) audio(payload.length);
            else if (opcode == 0x1) text(new String(payload, StandardCharsets.UTF_8));
        }
    }

    private void text(String message) throws IOException {
        JSONObject event;
        try {
            event = new JSONObject(message);
        } catch (Exception unreadable) {
            event(Http.obj("type", "error", "code", "INVALID_MESSAGE", "message", "无法识别的语音控制消息"));
            return;
        }
        String type = Http.str(event, "type", "");
        if (type.equals("start")) {
            sampleRate = event.optInt("sampleRate", 16000);
            audioBytes = 0;
            lastPartialSecond = 0;
            event(Http.obj("type", "ready", "currency", "CNY", "ratePerSecond", "0.0002"));
        } else if (type.equals("finish")) {
            if (audioBytes <= 0) {
                event(Http.obj("type", "error", "code", "NO_AUDIO", "message", "没有收到声音", "audioBytes", 0));
                return;
            }
            String text = "语音 " + seconds() + " 秒";
            event(Http.obj("type", "final", "sequence", 0, "text", text));
            event(Http.obj("type", "complete", "outcome", "TRANSCRIBED", "text", text, "audioBytes", audioBytes));
        }
    }

    private void audio(int bytes) throws IOException {
        audioBytes += bytes;
        long second = audioBytes / Math.max(1, sampleRate * 2L);
        if (second > lastPartialSecond) {
            lastPartialSecond = second;
            event(Http.obj("type", "partial", "text", "正在听 " + second + " 秒"));
        }
    }

    private String seconds() {
        return String.format(Locale.ROOT, "%.1f", audioBytes / (double) Math.max(1, sampleRate * 2L));
    }

    private void event(JSONObject value) throws IOException {
        send(0x1, value.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void send(int opcode, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x80 | opcode);
        if (payload.length < 126) frame.write(payload.length);
        else if (payload.length <= 0xFFFF) {
            frame.write(126);
            frame.write(payload.length >> 8);
            frame.write(payload.length & 0xFF);
        } else {
            frame.write(127);
            for (int shift = 56; shift >= 0; shift -= 8) frame.write((int) ((long) payload.length >> shift) & 0xFF);
        }
        frame.write(payload);
        synchronized (this) {
            out.write(frame.toByteArray());
            out.flush();
        }
    }

    private void refuse(int status, String reason) throws IOException {
        out.write(("HTTP/1.1 " + status + " " + reason + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private String header(String name) {
        for (String line : head.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return "";
    }
}
