// Stand-in for RxHttp (rxhttp.wrapper.param, by liujingxing), which no Maven registry serves:
// builds form POST requests; relative urls are joined to the domain set with setDomain.
package rxhttp.wrapper.param;

public class RxHttp {

    private static volatile String domain;

    RxHttp() {
    }

    /** Base URL that relative request urls are joined to (e.g. "https://host/app/"). */
    public static void setDomain(String baseUrl) {
        domain = baseUrl;
    }

    /** A form POST to {@code url}, formatted with String.format when args are given. */
    public static RxHttpFormParam postForm(String url, Object... formatArgs) {
        String u = formatArgs == null || formatArgs.length == 0 ? url : String.format(url, formatArgs);
        return new RxHttpFormParam(u);
    }

    /** Absolute http(s) urls as they are; anything else joined to the domain with one '/'. */
    static String resolve(String url) {
        String lower = url.toLowerCase(java.util.Locale.ROOT);
        if (lower.startsWith("http://") || lower.startsWith("https://")) return url;
        String base = domain;
        if (base == null || base.isEmpty()) return url; // fails later as a malformed URL
        boolean baseSlash = base.endsWith("/");
        boolean urlSlash = url.startsWith("/");
        if (baseSlash && urlSlash) return base + url.substring(1);
        if (baseSlash || urlSlash) return base + url;
        return base + "/" + url;
    }
}
