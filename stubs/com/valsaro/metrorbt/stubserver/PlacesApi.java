// Stand-in for Google's Places and Geocoding web services (maps.googleapis.com).
package com.valsaro.metrorbt.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for Google's Places and Geocoding web services (maps.googleapis.com), as far as the
 * location status map (LocationMapActivity) calls them: place autocomplete, place details and
 * reverse geocoding, under /maps/api/place/autocomplete/json, /maps/api/place/details/json and
 * /maps/api/geocode/json. It answers from the places in stubs/places.json, in those services'
 * JSON shapes: a search finds the places whose name and address hold every word of the input
 * (within the country a components=country:xx filter names), details give a place's address and
 * coordinates by the reference the search handed out, and a point gets the address of the
 * nearest place. A request without a key is denied, as the real services do. StubServer serves
 * it beside the REST stand-in; the app reaches it through its MAPS_SERVER_ADDR preference.
 */
final class PlacesApi {
    private final Map<String, JsonObject> places = new LinkedHashMap<>();

    PlacesApi() throws IOException {
        for (JsonElement e : Json.arr(Json.loadDataFile("places.json"), "places")) {
            JsonObject p = e.getAsJsonObject();
            places.put(Json.str(p, "id"), p);
        }
    }

    /** The JSON answer for a path under /maps/api with its query parameters, or null for an unknown path. */
    JsonObject answer(String path, String rawQuery) {
        Map<String, String> q = query(rawQuery);
        JsonObject o = new JsonObject();
        if (path.endsWith("/place/autocomplete/json") || path.endsWith("/place/details/json") || path.endsWith("/geocode/json")) {
            if (q.getOrDefault("key", "").isEmpty()) {
                o.addProperty("status", "REQUEST_DENIED");
                o.addProperty("error_message", "This API project is not authorized to use this API: no key.");
                return o;
            }
        }
        if (path.endsWith("/place/autocomplete/json")) {
            JsonArray predictions = new JsonArray();
            for (JsonObject p : search(q.getOrDefault("input", ""), q.get("components"))) {
                JsonObject prediction = new JsonObject();
                prediction.addProperty("description", Json.str(p, "name") + ", " + Json.str(p, "address"));
                prediction.addProperty("reference", Json.str(p, "id"));
                prediction.addProperty("place_id", Json.str(p, "id"));
                predictions.add(prediction);
            }
            o.add("predictions", predictions);
            o.addProperty("status", predictions.size() == 0 ? "ZERO_RESULTS" : "OK");
        } else if (path.endsWith("/place/details/json")) {
            JsonObject p = places.get(q.getOrDefault("reference", q.getOrDefault("placeid", "")));
            if (p == null) {
                o.addProperty("status", "NOT_FOUND");
                return o;
            }
            JsonObject result = new JsonObject();
            result.addProperty("name", Json.str(p, "name"));
            result.addProperty("formatted_address", Json.str(p, "address"));
            result.add("geometry", geometry(p));
            o.add("result", result);
            o.addProperty("status", "OK");
        } else if (path.endsWith("/geocode/json")) {
            String[] latlng = q.getOrDefault("latlng", "").split(",");
            JsonArray results = new JsonArray();
            if (latlng.length == 2) {
                JsonObject nearest = nearest(Double.parseDouble(latlng[0].trim()), Double.parseDouble(latlng[1].trim()));
                if (nearest != null) {
                    JsonObject result = new JsonObject();
                    result.addProperty("formatted_address", Json.str(nearest, "address"));
                    result.add("geometry", geometry(nearest));
                    results.add(result);
                }
            } else {
                o.addProperty("status", "INVALID_REQUEST");
                return o;
            }
            o.add("results", results);
            o.addProperty("status", results.size() == 0 ? "ZERO_RESULTS" : "OK");
        } else {
            return null;
        }
        return o;
    }

    private List<JsonObject> search(String input, String components) {
        String country = components != null && components.startsWith("country:") ? components.substring(8).toLowerCase(Locale.US) : null;
        List<JsonObject> found = new ArrayList<>();
        String[] words = input.toLowerCase(Locale.US).trim().split("[\\s,]+");
        if (input.trim().isEmpty()) return found;
        for (JsonObject p : places.values()) {
            if (country != null && !country.equals(Json.str(p, "country"))) continue;
            String text = (Json.str(p, "name") + " " + Json.str(p, "address")).toLowerCase(Locale.US);
            boolean all = true;
            for (String w : words) all &= text.contains(w);
            if (all) found.add(p);
        }
        return found;
    }

    /** The nearest place within 50 km (equirectangular distance, enough at that range). */
    private JsonObject nearest(double lat, double lng) {
        JsonObject best = null;
        double bestKm = 50;
        for (JsonObject p : places.values()) {
            double dLat = Math.toRadians(Json.dbl(p, "lat", 0) - lat);
            double dLng = Math.toRadians(Json.dbl(p, "lng", 0) - lng) * Math.cos(Math.toRadians(lat));
            double km = 6371 * Math.sqrt(dLat * dLat + dLng * dLng);
            if (km <= bestKm) {
                bestKm = km;
                best = p;
            }
        }
        return best;
    }

    private static JsonObject geometry(JsonObject p) {
        JsonObject location = new JsonObject();
        location.addProperty("lat", Json.dbl(p, "lat", 0));
        location.addProperty("lng", Json.dbl(p, "lng", 0));
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        return geometry;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return q;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
