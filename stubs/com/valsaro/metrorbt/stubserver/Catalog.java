// Part of the stand-in for the app's REST server: the catalog it starts from (stubs/catalog.json).
package com.valsaro.metrorbt.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The read-only catalog the server starts from (stubs/catalog.json): carriers, categories, tone
 * and status products, billing plans, credit products, notices, banners, holidays, avatars,
 * background music and special events. It also renders each item with the JSON field names the
 * app's serializers read (SerializerBase / ServerDataSerializer), turning the catalog's relative
 * media paths into absolute URLs on this server.
 */
final class Catalog {
    final JsonObject root;
    final Map<String, JsonObject> carriers = new LinkedHashMap<>();
    final Map<String, JsonObject> products = new LinkedHashMap<>();
    final Map<String, JsonObject> categories = new LinkedHashMap<>();
    final Map<String, String> parentCategory = new LinkedHashMap<>();
    final Map<String, JsonObject> plans = new LinkedHashMap<>();
    final Map<String, JsonObject> creditProducts = new LinkedHashMap<>();
    final Map<String, JsonObject> holidays = new LinkedHashMap<>();
    final Map<String, JsonObject> events = new LinkedHashMap<>();
    /** Every relative media path the catalog mentions; the server serves a placeholder for each. */
    final Set<String> mediaPaths = new LinkedHashSet<>();
    final String traditionalToneId;
    private volatile String baseUrl = "";

    private Catalog(JsonObject root) {
        this.root = root;
        for (JsonElement e : Json.arr(root, "carriers")) put(carriers, e);
        for (JsonElement e : Json.arr(root, "products")) put(products, e);
        for (JsonElement e : Json.arr(root, "billingPlans")) put(plans, e);
        for (JsonElement e : Json.arr(root, "creditProducts")) put(creditProducts, e);
        for (JsonElement e : Json.arr(root, "holidays")) put(holidays, e);
        for (JsonElement e : Json.arr(root, "specialEvents")) events.put(Json.str(e.getAsJsonObject(), "eventType"), e.getAsJsonObject());
        for (JsonElement e : Json.arr(root, "categories")) indexCategory(e.getAsJsonObject(), null);
        traditionalToneId = Json.str(traditionalTone(), "id");
        collectMedia(root);
        for (JsonObject p : products.values()) {
            for (String c : Json.strings(p, "categoryIds")) {
                if (!categories.containsKey(c)) throw new IllegalStateException("product " + Json.str(p, "id") + ": unknown category " + c);
            }
        }
    }

    /** Loads the given file, or the first stubs/catalog.json found from the working directory upwards, or the class path. */
    static Catalog load(Path file) throws IOException {
        if (file != null) return new Catalog(Json.read(Files.newBufferedReader(file, StandardCharsets.UTF_8)));
        return new Catalog(Json.loadDataFile("catalog.json"));
    }

    private static void put(Map<String, JsonObject> map, JsonElement e) {
        JsonObject o = e.getAsJsonObject();
        map.put(Json.str(o, "id"), o);
    }

    private void indexCategory(JsonObject c, String parent) {
        String id = Json.str(c, "id");
        categories.put(id, c);
        if (parent != null) parentCategory.put(id, parent);
        for (JsonElement sub : Json.arr(c, "subCategoryList")) indexCategory(sub.getAsJsonObject(), id);
    }

    private void collectMedia(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                JsonElement v = entry.getValue();
                if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() && v.getAsString().startsWith("media/")) mediaPaths.add(v.getAsString());
                else collectMedia(v);
            }
        } else if (e.isJsonArray()) {
            for (JsonElement v : e.getAsJsonArray()) collectMedia(v);
        }
    }

    void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** A catalog media path made absolute on this server ("media/x.png" becomes "http://127.0.0.1:port/media/x.png"). */
    String url(String relative) {
        if (relative == null || relative.isEmpty()) return "";
        if (relative.startsWith("http://") || relative.startsWith("https://")) return relative;
        return baseUrl + "/" + relative;
    }

    int rule(String name, int def) {
        return Json.integer(root.getAsJsonObject("rules"), name, def);
    }

    /** Whether a status starts among an account's favourites (the manual status list shows those). */
    boolean isFavoriteStatus(String productId) {
        return Json.strings(root.getAsJsonObject("rules"), "favoriteStatusIds").contains(productId);
    }

    JsonObject traditionalTone() {
        return root.getAsJsonObject("traditionalTone");
    }

    /** Top-level category of a product type ("MUSIC" or "STATUS"; JUKEBOX lives under MUSIC). */
    JsonObject rootCategory(String productType) {
        String type = "JUKEBOX".equals(productType) ? "MUSIC" : productType;
        for (JsonElement e : Json.arr(root, "categories")) {
            if (type.equals(Json.str(e.getAsJsonObject(), "productType"))) return e.getAsJsonObject();
        }
        return null;
    }

    /** Product type a category belongs to, found from its top-level ancestor. */
    String productTypeOf(String categoryId) {
        String id = categoryId;
        while (parentCategory.containsKey(id)) id = parentCategory.get(id);
        return Json.str(categories.get(id), "productType");
    }

    /** Products filed under the category or any of its sub-categories, in catalog order. */
    List<JsonObject> productsIn(String categoryId) {
        Set<String> ids = new LinkedHashSet<>();
        collectCategoryIds(categories.get(categoryId), ids);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : products.values()) {
            for (String c : Json.strings(p, "categoryIds")) {
                if (ids.contains(c)) {
                    out.add(p);
                    break;
                }
            }
        }
        return out;
    }

    private static void collectCategoryIds(JsonObject c, Set<String> into) {
        if (c == null) return;
        into.add(Json.str(c, "id"));
        for (JsonElement sub : Json.arr(c, "subCategoryList")) collectCategoryIds(sub.getAsJsonObject(), into);
    }

    static boolean isStatusType(String toneType) {
        return "STATUS".equals(toneType);
    }

    static long releaseMillis(JsonObject product) {
        String d = Json.str(product, "releaseDate");
        return d == null ? 0 : LocalDate.parse(d).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    // ---- rendering, with the field names the app's serializers read ----

    /** The tone fields of readRbt: id, title, artist, label, toneType, previewUrl, imageUrl (+ toneMetaList). */
    JsonObject tone(JsonObject product) {
        JsonObject o = new JsonObject();
        o.addProperty("id", Json.str(product, "id"));
        o.addProperty("title", Json.str(product, "title", ""));
        o.addProperty("artist", Json.str(product, "artist", ""));
        o.addProperty("label", Json.str(product, "label", ""));
        o.addProperty("toneType", Json.str(product, "toneType"));
        o.addProperty("previewUrl", url(Json.str(product, "previewUrl")));
        o.addProperty("imageUrl", url(Json.str(product, "imageUrl")));
        List<String> contained = Json.strings(product, "containedProductIds");
        if (!contained.isEmpty()) {
            JsonArray list = new JsonArray();
            for (String id : contained) if (products.containsKey(id)) list.add(tone(products.get(id)));
            o.add("toneMetaList", list);
        }
        return o;
    }

    /** The plain "Ring Ring Ring" tone every account starts with; toneType SYSTEM. */
    JsonObject traditionalToneJson() {
        JsonObject t = traditionalTone();
        JsonObject o = new JsonObject();
        o.addProperty("id", traditionalToneId);
        o.addProperty("title", Json.str(t, "title", ""));
        o.addProperty("artist", "");
        o.addProperty("label", "");
        o.addProperty("toneType", "SYSTEM");
        o.addProperty("previewUrl", url(Json.str(t, "previewUrl")));
        o.addProperty("imageUrl", url(Json.str(t, "imageUrl")));
        return o;
    }

    /** readRbtProduct: the tone fields plus genre, creditAmount, usagePeriod and canPurchase. */
    JsonObject product(JsonObject p, int previewPlayCount) {
        JsonObject o = tone(p);
        o.addProperty("genre", Json.str(p, "genre", ""));
        o.addProperty("creditAmount", Json.integer(p, "creditAmount", 0));
        o.addProperty("usagePeriod", Json.integer(p, "usagePeriod", 0));
        o.addProperty("canPurchase", Json.bool(p, "canPurchase", true));
        o.addProperty("releaseDate", Json.str(p, "releaseDate", ""));
        o.addProperty("previewPlayCount", previewPlayCount);
        return o;
    }

    /** readCategory: id, name, leaf and, for non-leaf categories, subCategoryList. */
    JsonObject category(JsonObject c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", Json.str(c, "id"));
        o.addProperty("name", Json.str(c, "name", ""));
        JsonArray subs = Json.arr(c, "subCategoryList");
        o.addProperty("leaf", subs.size() == 0);
        o.addProperty("productType", productTypeOf(Json.str(c, "id")));
        if (subs.size() > 0) {
            JsonArray list = new JsonArray();
            for (JsonElement s : subs) list.add(category(s.getAsJsonObject()));
            o.add("subCategoryList", list);
        }
        return o;
    }

    /** readCarrier. */
    JsonObject carrier(JsonObject c) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "name", "cc2", "region", "nationalNumberRange"}) o.addProperty(k, Json.str(c, k, ""));
        o.addProperty("onService", Json.bool(c, "onService", false));
        o.addProperty("introGreetingServiceReady", Json.bool(c, "introGreetingServiceReady", false));
        String greeting = Json.str(c, "introGreetingPreviewUrl");
        if (greeting != null) o.addProperty("introGreetingPreviewUrl", url(greeting));
        return o;
    }

    /** readBillingPlan; a campaign plan carries campaignMeta with the search method and the matched product. */
    JsonObject plan(JsonObject p, JsonObject musicSearchProduct) {
        JsonObject o = new JsonObject();
        o.addProperty("id", Json.str(p, "id"));
        o.addProperty("billingPlanType", Json.str(p, "billingPlanType"));
        o.addProperty("serviceBillingType", Json.str(p, "serviceBillingType", ""));
        o.addProperty("creditAmount", Json.integer(p, "creditAmount", 0));
        o.addProperty("slotCount", Json.integer(p, "slotCount", 0));
        o.addProperty("currency", Json.str(p, "currency", ""));
        o.addProperty("price", Json.dbl(p, "price", 0));
        o.addProperty("trialDays", Json.integer(p, "trialDays", 0));
        o.addProperty("signupMusicCount", Json.integer(p, "signupMusicCount", 0));
        List<String> free = Json.strings(p, "freeProductIds");
        if (!free.isEmpty()) {
            JsonArray list = new JsonArray();
            for (String id : free) if (products.containsKey(id)) list.add(product(products.get(id), 0));
            o.add("freeProductList", list);
        }
        if (Json.str(p, "campaignType") != null) {
            o.addProperty("campaignType", Json.str(p, "campaignType"));
            o.addProperty("campaignTitle", Json.str(p, "campaignTitle", ""));
            o.addProperty("campaignContent", Json.str(p, "campaignContent", ""));
            JsonObject meta = new JsonObject();
            meta.addProperty("musicSearchMethod", Json.str(p, "musicSearchMethod", ""));
            if (musicSearchProduct != null) meta.add("musicSearchProduct", musicSearchProduct);
            o.add("campaignMeta", meta);
        }
        if (Json.str(p, "giabProductId") != null) o.addProperty("giabProductId", Json.str(p, "giabProductId"));
        return o;
    }

    /** readCreditProduct. */
    JsonObject creditProduct(JsonObject c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", Json.str(c, "id"));
        o.addProperty("name", Json.str(c, "name", ""));
        o.addProperty("description", Json.str(c, "description", ""));
        o.addProperty("creditAmount", Json.integer(c, "creditAmount", 0));
        o.addProperty("currency", Json.str(c, "currency", ""));
        o.addProperty("price", Json.dbl(c, "price", 0));
        o.addProperty("giabProductId", Json.str(c, "giabProductId", ""));
        return o;
    }

    JsonArray creditProductList() {
        JsonArray a = new JsonArray();
        for (JsonObject c : creditProducts.values()) a.add(creditProduct(c));
        return a;
    }

    JsonArray avatarList() {
        JsonArray a = new JsonArray();
        for (JsonElement e : Json.arr(root, "avatars")) {
            JsonObject o = new JsonObject();
            o.addProperty("id", Json.str(e.getAsJsonObject(), "id"));
            o.addProperty("url", url(Json.str(e.getAsJsonObject(), "url")));
            a.add(o);
        }
        return a;
    }

    JsonObject avatar(String id) {
        for (JsonElement e : avatarList()) if (id.equals(Json.str(e.getAsJsonObject(), "id"))) return e.getAsJsonObject();
        return null;
    }

    JsonArray backgroundMusicList() {
        JsonArray a = new JsonArray();
        for (JsonElement e : Json.arr(root, "backgroundMusic")) {
            JsonObject b = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            for (String k : new String[]{"id", "title", "artist", "vCode", "toneStatus"}) o.addProperty(k, Json.str(b, k, ""));
            o.addProperty("imageUrl", url(Json.str(b, "imageUrl")));
            o.addProperty("previewUrl", url(Json.str(b, "previewUrl")));
            a.add(o);
        }
        return a;
    }

    /** readNotice, newest first. */
    List<JsonObject> notices() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : Json.arr(root, "notices")) out.add(e.getAsJsonObject().deepCopy());
        out.sort((a, b) -> Long.compare(Json.parseIso(Json.str(b, "registerTime")), Json.parseIso(Json.str(a, "registerTime"))));
        return out;
    }

    /** readBanner: id, imageUrl and the product it advertises. */
    JsonArray bannerList(java.util.function.ToIntFunction<String> playCount) {
        JsonArray a = new JsonArray();
        for (JsonElement e : Json.arr(root, "banners")) {
            JsonObject b = e.getAsJsonObject();
            JsonObject p = products.get(Json.str(b, "productId"));
            if (p == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", Json.str(b, "id"));
            o.addProperty("imageUrl", url(Json.str(b, "imageUrl")));
            o.add("toneProduct", product(p, playCount.applyAsInt(Json.str(p, "id"))));
            a.add(o);
        }
        return a;
    }

    /** Start of the holiday's next occurrence (today counts while it lasts). */
    long holidayStart(JsonObject h, long now) {
        LocalDate today = Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC).toLocalDate();
        int days = Math.max(1, Json.integer(h, "days", 1));
        LocalDate start = LocalDate.of(today.getYear(), Json.integer(h, "month", 1), Json.integer(h, "day", 1));
        if (start.plusDays(days).isBefore(today) || start.plusDays(days).isEqual(today)) start = start.plusYears(1);
        return start.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    /** readHoliday: id, name, description, enabled, startDate, endDate and the toneMeta it plays. */
    JsonObject holiday(JsonObject h, boolean enabled, long now) {
        JsonObject o = new JsonObject();
        o.addProperty("id", Json.str(h, "id"));
        o.addProperty("name", Json.str(h, "name", ""));
        o.addProperty("description", Json.str(h, "description", ""));
        o.addProperty("enabled", enabled);
        long start = holidayStart(h, now);
        o.addProperty("startDate", Json.iso(start));
        o.addProperty("endDate", Json.iso(start + Math.max(1, Json.integer(h, "days", 1)) * 86_400_000L - 1));
        JsonObject p = products.get(Json.str(h, "toneProductId"));
        o.add("toneMeta", p != null ? tone(p) : traditionalToneJson());
        return o;
    }

    static <T> List<T> page(List<T> all, int offset, int limit) {
        int from = Math.min(Math.max(0, offset), all.size());
        int to = limit <= 0 ? all.size() : Math.min(all.size(), from + limit);
        return new ArrayList<>(all.subList(from, to));
    }

    static JsonArray toArray(Collection<JsonObject> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }
}
