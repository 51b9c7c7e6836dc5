package net.renmevia.speech;

/*
 * Stand-in for the speech server that ErenAsrModule and SiriWaveView call (ErenAsrModule.serverUrl,
 * by default http://203.0.113.10), which can't be reached here. It runs on 127.0.0.1:
 * - POST /tools/ai/asr, a multipart form with SecretKey (the audio's length + 38) and audio (a PCM
 *   WAV), answers JSON {"responseData": text}. Its "recognition" reads the WAV header and answers
 *   the length of the speech in seconds ("1.25"), or null when there is none.
 * - POST /tools/ai/tts, a form with text, answers the speech as a 16 kHz mono 16-bit PCM WAV: a
 *   100 ms tone per character, its pitch taken from the character.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SpeechServer {
    private static final int RATE = 16000;
    private final HttpServer server;

    public SpeechServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tools/ai/asr", this::asr);
        server.createContext("/tools/ai/tts", this::tts);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void asr(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> parts = multipart(read(ex), type.substring(type.indexOf("boundary=") + 9));
        byte[] wav = parts.getOrDefault("audio", "").getBytes(StandardCharsets.ISO_8859_1);
        if (!("" + (wav.length + 38)).equals(parts.get("SecretKey"))) {
            send(ex, 403, "{\"responseData\":null}".getBytes());
            return;
        }
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        if (wav.length < 44 || !new String(wav, 0, 4).equals("RIFF") || !new String(wav, 8, 8).equals("WAVEfmt ")
                || b.getInt(4) != wav.length - 8 || b.getInt(40) != wav.length - 44) {
            send(ex, 400, "{\"responseData\":null}".getBytes());
            return;
        }
        int byteRate = b.getInt(28);
        int size = b.getInt(40);
        String text = size == 0 ? "null" : "\"" + String.format(Locale.ROOT, "%.2f", size / (double) byteRate) + "\"";
        send(ex, 200, ("{\"responseData\":" + text + "}").getBytes());
    }

    private void tts(HttpExchange ex) throws IOException {
        String form = new String(read(ex), StandardCharsets.UTF_8);
        String text = form.startsWith("text=") ? URLDecoder.decode(form.substring(5), "UTF-8") : "";
        if (text.isEmpty()) {
            send(ex, 400, new byte[0]);
            return;
        }
        int perChar = RATE / 10;
        ByteBuffer b = ByteBuffer.allocate(44 + text.length() * perChar * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(b.capacity() - 8).put("WAVEfmt ".getBytes()).putInt(16);
        b.putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(b.capacity() - 44);
        for (int i = 0; i < text.length(); i++) {
            double hz = 200 + text.charAt(i) % 64 * 10;
            for (int n = 0; n < perChar; n++) {
                b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * n / RATE)));
            }
        }
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        send(ex, 200, b.array());
    }

    /** The form's fields by name; values keep their bytes as ISO-8859-1 characters. */
    private static Map<String, String> multipart(byte[] body, String boundary) {
        Map<String, String> fields = new HashMap<>();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + boundary)) {
            int head = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (head < 0 || name < 0 || name > head) {
                continue;
            }
            fields.put(part.substring(name + 6, part.indexOf('"', name + 6)),
                    part.substring(head + 4, part.length() - 2));
        }
        return fields;
    }

    private static byte[] read(HttpExchange ex) throws IOException {
        return ex.getRequestBody().readAllBytes();
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
