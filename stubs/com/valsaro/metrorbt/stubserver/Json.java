// Part of the stand-in for the app's REST server: its JSON helpers.
package com.valsaro.metrorbt.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Small Gson helpers shared by the catalog, the state and the API classes. */
final class Json {
    private Json() {
    }

    /** The date pattern every date field of the app's serializer is read with. */
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static long parseIso(String text) {
        try {
            return new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(text).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad date in catalog: " + text, e);
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static String str(JsonObject o, String key, String def) {
        String v = str(o, key);
        return v == null ? def : v;
    }

    static int integer(JsonObject o, String key, int def) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsInt();
    }

    static double dbl(JsonObject o, String key, double def) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsDouble();
    }

    static boolean bool(JsonObject o, String key, boolean def) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsBoolean();
    }

    static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : arr(o, key)) out.add(e.getAsString());
        return out;
    }

    static JsonArray array(Collection<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    static JsonArray stringArray(Collection<String> items) {
        JsonArray a = new JsonArray();
        for (String s : items) a.add(s);
        return a;
    }

    /** Parses one JSON object sent as a form value, e.g. callerSet={"msisdn":"..","name":".."}. */
    static JsonObject parseObject(String name, String text) throws ApiError {
        try {
            JsonElement e = JsonParser.parseString(text);
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (RuntimeException ignored) {
            // reported below
        }
        throw ApiError.invalid(name, text);
    }

    /** stubs/NAME, the first found from the working directory upwards, or NAME on the class path. */
    static JsonObject loadDataFile(String name) throws IOException {
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path candidate = dir.resolve("stubs").resolve(name);
            if (Files.isRegularFile(candidate)) return read(Files.newBufferedReader(candidate, StandardCharsets.UTF_8));
        }
        InputStream in = Json.class.getResourceAsStream("/" + name);
        if (in == null) throw new IOException(name + " not found (looked for stubs/" + name + " and on the class path)");
        return read(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /** The JSON object the reader holds; the reader is closed. */
    static JsonObject read(Reader reader) throws IOException {
        try (Reader r = reader) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    /** The digits of a phone number, as the app itself sends them. */
    static String digits(String msisdn) {
        return msisdn == null ? "" : msisdn.replaceAll("\\D", "");
    }
}
