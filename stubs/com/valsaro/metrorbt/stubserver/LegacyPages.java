// Stand-in for the legacy CallerTunes web pages the app's BrowserActivity shows (/legacy/home_wifi, /legacy/home_refresh)
// and their greeting upload (/legacy/record_upload, used by GreeterRecorderActivity3).
package com.valsaro.metrorbt.stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Plain HTML pages for a legacy CallerTunes subscriber. The home page is opened with the one-off
 * token from /legacy/requestToken and keeps it in a session cookie, which the refresh page (loaded
 * after a recording, without a token) reads. The pages hold the app's deep links
 * (tmo-callertunes://prelisten, recorder and upgrade) for the music in the catalog and the
 * subscriber's greeting. An uploaded greeting (multipart: msisdn and file) is kept per number.
 */
final class LegacyPages {
    private static final String SESSION_COOKIE = "legacySession";
    private static final String SCHEME = "tmo-callertunes://";

    private final State st;
    /** Recorded greetings by the subscriber's number. */
    final Map<String, byte[]> greetings = new HashMap<>();

    LegacyPages(State st) {
        this.st = st;
    }

    /** Answers one request under /legacy/; the status and body are sent by the caller. */
    Answer handle(HttpExchange ex, String method, String path) throws IOException {
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        Req r = new Req(method, path, ex.getRequestURI().getRawQuery(), ex.getRequestHeaders().getFirst("Content-Type"), body);
        synchronized (st) {
            if ("GET".equals(method) && (path.equals("/legacy/home_wifi") || path.equals("/legacy/home_refresh"))) {
                String token = path.endsWith("home_wifi") ? r.str("token") : cookie(ex);
                State.Account a = byLegacyToken(token);
                if (a == null) return new Answer(403, "text/html", page("<p>Your session has ended. Open CallerTunes again.</p>"));
                ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/legacy");
                return new Answer(200, "text/html", home(a));
            }
            if ("POST".equals(method) && path.equals("/legacy/record_upload")) {
                String msisdn = Json.digits(r.str("msisdn") == null ? "" : r.str("msisdn"));
                Req.Upload file = r.files.get("file");
                if (st.account(msisdn) == null || file == null || file.data.length == 0) {
                    return new Answer(400, "text/plain", "a greeting needs a known msisdn and a file");
                }
                greetings.put(msisdn, file.data);
                StubServer.log("legacy: greeting of " + file.data.length + " bytes saved for " + msisdn);
                return new Answer(200, "text/plain", "saved");
            }
            if ("GET".equals(method) && path.startsWith("/legacy/greeting/")) {
                byte[] data = greetings.get(path.substring("/legacy/greeting/".length()).replace(".amr", ""));
                return data == null ? new Answer(404, "text/plain", "no greeting") : new Answer(200, "audio/amr", data);
            }
        }
        return new Answer(404, "text/plain", "no such page: " + path);
    }

    private State.Account byLegacyToken(String token) {
        if (token == null || token.isEmpty()) return null;
        for (State.Account a : st.accounts.values()) {
            if (token.equals(a.legacyToken)) return a;
        }
        return null;
    }

    private static String cookie(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header == null) return null;
        for (String part : header.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(SESSION_COOKIE)) return kv[1];
        }
        return null;
    }

    private String home(State.Account a) {
        StringBuilder html = new StringBuilder("<h1>CallerTunes</h1><p>").append(escape(a.msisdn)).append("</p><h2>Shop</h2><ul>");
        for (JsonObject p : st.catalog.products.values()) {
            if (!"MUSIC".equals(Json.str(p, "toneType"))) continue;
            String title = Json.str(p, "title", "");
            html.append("<li><a href=\"").append(escape(link("prelisten", "url", st.catalog.url(Json.str(p, "previewUrl")), "title", title)))
                    .append("\">").append(escape(title + " - " + Json.str(p, "artist", ""))).append("</a></li>");
        }
        html.append("</ul><h2>My greeting</h2><ul>");
        if (greetings.containsKey(a.msisdn)) {
            html.append("<li><a href=\"").append(escape(link("prelisten", "url", st.catalog.url("legacy/greeting/" + a.msisdn + ".amr"), "title", "My greeting")))
                    .append("\">My greeting</a></li>");
        }
        html.append("<li><a href=\"").append(escape(link("recorder", "msisdn", a.msisdn))).append("\">Record a greeting</a></li></ul>");
        html.append("<p><a href=\"").append(escape(link("upgrade", "msisdn", a.msisdn))).append("\">Upgrade</a></p>");
        return page(html.toString());
    }

    private static String link(String host, String... params) {
        StringBuilder s = new StringBuilder(SCHEME).append(host);
        for (int i = 0; i < params.length; i += 2) {
            s.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        return s.toString();
    }

    private static String page(String content) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>CallerTunes</title></head><body>" + content + "</body></html>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A status, a content type and a body. */
    static final class Answer {
        final int status;
        final String contentType;
        final byte[] body;

        Answer(int status, String contentType, String body) {
            this(status, contentType + (contentType.startsWith("text/") ? ";charset=UTF-8" : ""), body.getBytes(StandardCharsets.UTF_8));
        }

        Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }
}
