// Stand-in for the business-card OCR service (OAuth client-credentials token + business_card
// endpoint), which can't be had. It reads the card for real: the image's QR code, decoded with
// ZXing, is expected to carry a MECARD whose fields become the words_result.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.sun.net.httpserver.HttpExchange;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Issues a random token at the token path only when the grant type and both credentials match, and
 * remembers it in a concurrent set. The card path answers with results only for a remembered
 * token. Query and body parameters are merged, and a body key overrides a query key. A valid image
 * is flattened onto white and decoded by ZXing, and its MECARD fields fill the result keys in a
 * fixed order.
 */
public final class OcrServer extends LocalHttpServer {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String apiKey, secretKey;
    /**
     * Tokens are only ever added here and never removed, so a token stays valid until the server
     * stops, whatever expires_in says.
     */
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private OcrServer(int port, String apiKey, String secretKey) throws IOException {
        super(port);
        this.apiKey = apiKey;
        this.secretKey = secretKey;
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free port) accepting the given client credentials. */
    public static OcrServer start(int port, String apiKey, String secretKey) throws IOException {
        OcrServer ocr = new OcrServer(port, apiKey, secretKey);
        ocr.start();
        return ocr;
    }

    @Override
    void handle(HttpExchange ex) throws IOException {
        try (ex) {
            Map<String, String> p = new HashMap<>();
            try {
                p.putAll(parseForm(ex.getRequestURI().getRawQuery()));
                p.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } catch (IllegalArgumentException bad) {
                // keeps what was parsed; a broken body then counts as a missing image
            }
            switch (ex.getRequestURI().toString().replaceFirst("[?#].*", "").replaceAll("/{2,}", "/")) { // tolerate a host ending in '/'
                case "/oauth/2.0/token" -> token(ex, p);
                case "/rest/2.0/ocr/v1/business_card" -> send(ex, 200, businessCard(p));
                default -> send(ex, 404, error(3, "Unsupported openapi method"));
            }
        }
    }

    private void token(HttpExchange ex, Map<String, String> p) throws IOException {
        JsonObject o = new JsonObject();
        if ("client_credentials".equals(p.get("grant_type")) && apiKey.equals(p.get("client_id"))
                && secretKey.equals(p.get("client_secret"))) {
            byte[] raw = new byte[24];
            RANDOM.nextBytes(raw);
            String token = "24." + HexFormat.of().formatHex(raw) + ".2592000";
            tokens.add(token);
            o.addProperty("access_token", token);
            o.addProperty("expires_in", 2592000);
            send(ex, 200, o);
        } else {
            o.addProperty("error", "invalid_client");
            o.addProperty("error_description", "unknown client id");
            send(ex, 401, o);
        }
    }

    private JsonObject businessCard(Map<String, String> p) {
        String token = p.get("access_token");
        if (token == null || !tokens.contains(token)) return error(110, "Access token invalid or no longer valid");
        BufferedImage image = null;
        String b64 = p.get("image");
        if (b64 != null && !b64.isBlank()) {
            try {
                // Base64 never holds spaces: a '+' sent unencoded arrives as ' ' after form decoding.
                byte[] bytes = Base64.getMimeDecoder().decode(b64.replace(' ', '+'));
                image = ImageIO.read(new ByteArrayInputStream(bytes));
            } catch (IllegalArgumentException | IOException e) {
                // not Base64 or not an image: answered below as a format error
            }
        }
        if (image == null) return error(216201, "image format error");

        Map<String, List<String>> words = new HashMap<>();
        String text = readCode(image);
        if (text != null && text.regionMatches(true, 0, "MECARD:", 0, 7)) {
            for (String[] kv : mecardFields(text.substring(7))) {
                String key = switch (kv[0]) {
                    case "N" -> "NAME";
                    case "TEL" -> words.containsKey("MOBILE") ? "TEL" : "MOBILE"; // first TEL is the mobile
                    case "EMAIL", "TITLE", "URL" -> kv[0];
                    case "ORG" -> "COMPANY";
                    case "ADR" -> "ADDR";
                    default -> null;
                };
                if (key != null && !kv[1].isEmpty()) words.computeIfAbsent(key, k -> new ArrayList<>()).add(kv[1]);
            }
        }
        JsonObject result = new JsonObject();
        for (String key : List.of("NAME", "MOBILE", "TEL", "EMAIL", "COMPANY", "TITLE", "URL", "ADDR")) {
            if (!words.containsKey(key)) continue;
            JsonArray a = new JsonArray();
            words.get(key).forEach(a::add);
            result.add(key, a);
        }
        JsonObject o = new JsonObject();
        o.addProperty("log_id", ThreadLocalRandom.current().nextLong(1_000_000_000_000_000L, 9_000_000_000_000_000L));
        o.addProperty("words_result_num", result.size());
        o.add("words_result", result);
        return o;
    }

    /** The text of a QR (or other) code in the image, or null when none can be read. */
    static String readCode(BufferedImage src) {
        // Flattened onto white so transparent pixels don't read as black.
        BufferedImage img = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.drawImage(src, 0, 0, null);
        g.dispose();
        int[] px = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(img.getWidth(), img.getHeight(), px)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        try {
            return new MultiFormatReader().decode(bitmap, hints).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    /** MECARD body ("N:..;TEL:..;;") as (upper-cased key, unescaped value) pairs; a backslash escapes the next character. */
    static List<String[]> mecardFields(String body) {
        List<String[]> fields = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        String key = null;
        for (int i = 0; i <= body.length(); i++) {
            char c = i < body.length() ? body.charAt(i) : ';';
            if (c == '\\' && i + 1 < body.length()) {
                cur.append(body.charAt(++i));
            } else if (c == ':' && key == null) {
                key = cur.toString().trim().toUpperCase();
                cur.setLength(0);
            } else if (c == ';') {
                if (key != null) fields.add(new String[]{key, cur.toString().trim()});
                key = null;
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        return fields;
    }

    private static JsonObject error(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("error_code", code);
        o.addProperty("error_msg", msg);
        return o;
    }

    /** Usage: java server.OcrServer [port=8081] [apiKey=YOUR_API_KEY] [secretKey=YOUR_SECRET_KEY] */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        OcrServer ocr = start(port, args.length > 1 ? args[1] : "YOUR_API_KEY", args.length > 2 ? args[2] : "YOUR_SECRET_KEY");
        System.out.println("OcrServer listening on " + ocr.baseUrl());
    }
}
