// Stand-in for RxHttp (rxhttp.wrapper.param, by liujingxing), which no Maven registry serves:
// a form POST (application/x-www-form-urlencoded, UTF-8) sent with HttpURLConnection when the
// Observable from asClass is subscribed, its JSON body parsed with Gson.
package rxhttp.wrapper.param;

import com.google.gson.Gson;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RxHttpFormParam {

    private static final int TIMEOUT_MS = 10_000;
    private static final Gson GSON = new Gson();

    private final String url;
    private final List<String[]> fields = new ArrayList<>();

    RxHttpFormParam(String url) {
        this.url = url;
    }

    /** Adds a form field (order kept; a null value is sent as an empty string). */
    public RxHttpFormParam add(String key, Object value) {
        fields.add(new String[]{key, value == null ? "" : String.valueOf(value)});
        return this;
    }

    /** Cold Observable: each subscription POSTs on Schedulers.io() and emits the parsed body. */
    public <T> Observable<T> asClass(Class<T> type) {
        final String target = url;
        final List<String[]> snapshot = new ArrayList<>(fields);
        return Observable.fromCallable(() -> execute(RxHttp.resolve(target), snapshot, type))
                .subscribeOn(Schedulers.io());
    }

    private static <T> T execute(String target, List<String[]> fields, Class<T> type) throws IOException {
        StringBuilder form = new StringBuilder();
        for (String[] f : fields) {
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(f[0], "UTF-8")).append('=').append(URLEncoder.encode(f[1], "UTF-8"));
        }
        byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);

        // The request goes through HttpURLConnection in this stub, so no OkHttp client settings or
        // interceptors apply, whereas RxHttp itself sends through OkHttp.
        HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            int code = conn.getResponseCode();
            // A status outside 200–299 fails with a plain IOException here, while RxHttp itself
            // fails with its HttpStatusCodeException.
            if (code < 200 || code >= 300) {
                String detail = "";
                InputStream err = conn.getErrorStream();
                if (err != null) {
                    try (InputStream in = err) {
                        detail = readAll(in, charsetOf(conn));
                    } catch (IOException ignored) {
                    }
                }
                throw new IOException("HTTP " + code + " " + conn.getResponseMessage() + " for POST " + target
                        + (detail.isEmpty() ? "" : ": " + detail));
            }
            String text;
            try (InputStream in = conn.getInputStream()) {
                text = readAll(in, charsetOf(conn));
            }
            T result = GSON.fromJson(text, type);
            if (result == null) throw new IOException("Empty response body for POST " + target);
            return result;
        } finally {
            conn.disconnect();
        }
    }

    private static Charset charsetOf(HttpURLConnection conn) {
        String ct = conn.getContentType();
        if (ct != null) {
            for (String part : ct.split(";")) {
                String p = part.trim();
                if (p.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                    try {
                        return Charset.forName(p.substring(8).trim().replace("\"", ""));
                    } catch (RuntimeException ignored) {
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

    private static String readAll(InputStream in, Charset charset) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) buf.write(chunk, 0, n);
        return new String(buf.toByteArray(), charset);
    }
}
