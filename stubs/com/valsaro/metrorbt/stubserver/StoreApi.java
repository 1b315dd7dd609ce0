// Part of the stand-in for the app's REST server: its store and e-commerce API.
package com.valsaro.metrorbt.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The store (/restapi/store: categories, product lists, search, billing plans, notices, preview
 * play counts) and e-commerce (/restapi/ecommerce: buying tones with credits, buying credits,
 * plan upgrades, purchase history, invitations). Buying a tone with credits the account holds is
 * done here; everything that takes money is a charge and goes to the billing side.
 */
final class StoreApi extends ApiBase {
    StoreApi(State st, Views views) {
        super(st, views);
    }

    @Override
    void register(Map<String, Handler> routes) {
        routes.put("GET /store/generic", r -> views.genericInfo());
        routes.put("GET /store/category", this::category);
        routes.put("GET /store/category/products", this::categoryProducts);
        routes.put("GET /store/category/category-products", this::categoryProducts);
        routes.put("GET /store/search", this::search);
        routes.put("POST /store/searchByMusicMeta", this::searchByMusicMeta);
        routes.put("GET /store/product", this::product);
        routes.put("GET /store/notices", this::notices);
        routes.put("GET /store/billingPlanList", this::billingPlanList);
        routes.put("GET /store/getCampaignBillingPlan", this::campaignBillingPlan);
        routes.put("GET /store/getOriginalDefaultBillingPlan", this::defaultBillingPlan);
        routes.put("POST /store/addPreviewPlayCount", this::addPreviewPlayCount);
        routes.put("POST /ecommerce/purchase", this::purchase);
        routes.put("POST /ecommerce/upgradeBillingPlan", this::upgradeBillingPlan);
        routes.put("POST /ecommerce/verifyPurchasedMrcBillingPlan", this::verifyPurchasedMrcBillingPlan);
        routes.put("POST /ecommerce/verifyPurchasedCredit", this::verifyPurchasedCredit);
        routes.put("GET /ecommerce/history", this::history);
        routes.put("POST /ecommerce/inviteFriend", this::inviteFriend);
    }

    // ---- catalog browsing ----

    private static String productType(Req r) throws ApiError {
        String type = r.req("productType");
        if (!List.of("MUSIC", "STATUS", "JUKEBOX", "UGC").contains(type)) throw ApiError.invalid("productType", type);
        return type;
    }

    /** A category of the product type (its root when no id is given), with its sub-categories. */
    private JsonElement category(Req r) throws ApiError {
        String type = productType(r);
        String id = r.str("categoryId");
        JsonObject c = id == null || id.isEmpty() ? cat.rootCategory(type) : cat.categories.get(id);
        if (c == null || !sameFamily(type, cat.productTypeOf(Json.str(c, "id")))) {
            throw new ApiError("CATEGORY_NOT_FOUND", "no " + type + " category " + (id == null ? "" : id));
        }
        return cat.category(c);
    }

    /** JUKEBOX products live in the music categories. */
    private static boolean sameFamily(String a, String b) {
        return family(a).equals(family(b));
    }

    /** Products of a category (sub-categories included), or the TOP / NEW lists; limit 0 means all. */
    private JsonElement categoryProducts(Req r) throws ApiError {
        String type = productType(r);
        String id = r.req("categoryId");
        List<JsonObject> items;
        if (id.equals("TOP") || id.equals("NEW")) {
            items = views.ranked(type, id);
        } else {
            if (!cat.categories.containsKey(id) || !sameFamily(type, cat.productTypeOf(id))) throw new ApiError("CATEGORY_NOT_FOUND", "no " + type + " category " + id);
            items = cat.productsIn(id);
        }
        sort(items, r);
        return productPage(items, r);
    }

    private void sort(List<JsonObject> items, Req r) throws ApiError {
        String sorting = r.str("sorting");
        if (sorting == null || sorting.isEmpty()) return;
        Comparator<JsonObject> order;
        switch (sorting.toUpperCase(Locale.ROOT)) {
            case "TITLE": order = Comparator.comparing(p -> Json.str(p, "title", "").toLowerCase(Locale.ROOT)); break;
            case "ARTIST": order = Comparator.comparing(p -> Json.str(p, "artist", "").toLowerCase(Locale.ROOT)); break;
            case "NEW": case "RELEASE_DATE": order = Comparator.comparingLong(Catalog::releaseMillis); break;
            case "TOP": case "POPULARITY": order = Comparator.comparingInt(p -> st.popularity(Json.str(p, "id"))); break;
            case "PRICE": case "CREDIT": order = Comparator.comparingInt(p -> Json.integer(p, "creditAmount", 0)); break;
            default: throw ApiError.invalid("sorting", sorting);
        }
        items.sort(r.bool("ascending", true) ? order : order.reversed());
    }

    private JsonObject productPage(List<JsonObject> items, Req r) throws ApiError {
        JsonObject o = new JsonObject();
        List<JsonObject> page = Catalog.page(items, r.integer("offset", 0), r.integer("limit", 0));
        o.add("toneProductList", views.products(page));
        o.addProperty("totalCount", items.size());
        if (!page.isEmpty()) o.addProperty("imageUrl", cat.url(Json.str(page.get(0), "imageUrl")));
        return o;
    }

    /** Case-insensitive match of every keyword word against title, artist, label and genre. */
    private JsonElement search(Req r) throws ApiError {
        String type = productType(r);
        String[] words = r.req("keyword").toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject p : cat.products.values()) {
            if (!sameFamily(type, Json.str(p, "toneType"))) continue;
            String text = String.join(" ", Json.str(p, "title", ""), Json.str(p, "artist", ""), Json.str(p, "label", ""), Json.str(p, "genre", "")).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words) all &= text.contains(w);
            if (all) found.add(p);
        }
        sort(found, r);
        return productPage(found, r);
    }

    private static String family(String toneType) {
        return "JUKEBOX".equals(toneType) ? "MUSIC" : toneType;
    }

    /** Music products whose title and artist match the sent {"title","artist"} pairs. */
    private JsonElement searchByMusicMeta(Req r) throws ApiError {
        auth(r);
        List<JsonObject> metas = objects(r, "musicMetaSet");
        LinkedHashMap<String, JsonObject> found = new LinkedHashMap<>();
        for (JsonObject meta : metas) {
            for (JsonObject p : matchTitleArtist(Json.str(meta, "title"), Json.str(meta, "artist"))) found.put(Json.str(p, "id"), p);
        }
        JsonObject o = new JsonObject();
        o.add("toneProductList", views.products(new ArrayList<>(found.values())));
        o.addProperty("totalCount", found.size());
        return o;
    }

    private List<JsonObject> matchTitleArtist(String title, String artist) {
        List<JsonObject> out = new ArrayList<>();
        String t = title == null ? "" : title.trim().toLowerCase(Locale.ROOT), a = artist == null ? "" : artist.trim().toLowerCase(Locale.ROOT);
        if (t.isEmpty() && a.isEmpty()) return out;
        for (JsonObject p : cat.products.values()) {
            if (!"MUSIC".equals(Json.str(p, "toneType"))) continue;
            if (Json.str(p, "title", "").toLowerCase(Locale.ROOT).contains(t) && Json.str(p, "artist", "").toLowerCase(Locale.ROOT).contains(a)) out.add(p);
        }
        return out;
    }

    private JsonObject catalogProduct(String type, String id) throws ApiError {
        JsonObject p = cat.products.get(id);
        if (p == null || !sameFamily(type, Json.str(p, "toneType"))) throw new ApiError("INVALID_PRODUCT", "no " + type + " product " + id);
        return p;
    }

    private JsonElement product(Req r) throws ApiError {
        return views.product(catalogProduct(productType(r), r.req("productId")));
    }

    private JsonElement notices(Req r) throws ApiError {
        List<JsonObject> all = cat.notices();
        JsonObject o = new JsonObject();
        o.add("noticeList", Catalog.toArray(Catalog.page(all, r.integer("offset", 0), r.integer("limit", 0))));
        o.addProperty("totalCount", all.size());
        return o;
    }

    // ---- billing plans ----

    /** Plans offered in a region: no campaign plans, and no free plan unless FREEMIUM is asked for. */
    static List<JsonObject> plansFor(Catalog cat, String region, String billingPlanType, String serviceBillingType) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : cat.plans.values()) {
            if (Json.str(p, "campaignType") != null) continue;
            if (region != null && !region.equalsIgnoreCase(Json.str(p, "region", ""))) continue;
            String type = Json.str(p, "billingPlanType");
            if (billingPlanType != null && !billingPlanType.isEmpty() ? !billingPlanType.equals(type) : "FREEMIUM".equals(type)) continue;
            if (serviceBillingType != null && !serviceBillingType.isEmpty() && !serviceBillingType.equals(Json.str(p, "serviceBillingType"))) continue;
            out.add(p);
        }
        return out;
    }

    private JsonElement billingPlanList(Req r) throws ApiError {
        JsonArray list = new JsonArray();
        for (JsonObject p : plansFor(cat, r.req("region"), r.str("billingPlanType"), r.str("serviceBillingType"))) list.add(cat.plan(p, null));
        // Unfiltered, the list also holds the free plan: a free account's upgrade offer looks its own plan up in it.
        if (r.str("billingPlanType") == null || r.str("billingPlanType").isEmpty()) {
            for (JsonObject p : plansFor(cat, r.req("region"), "FREEMIUM", r.str("serviceBillingType"))) list.add(cat.plan(p, null));
        }
        JsonObject o = new JsonObject();
        o.add("billingPlanList", list);
        return o;
    }

    /** A plan by id ("BillingPlanId") or by campaign code; a music-search campaign carries the song it found. */
    private JsonElement campaignBillingPlan(Req r) throws ApiError {
        String region = r.req("region"), keyType = r.req("campaignKeyType"), key = r.req("campaignKey");
        JsonObject plan = null;
        for (JsonObject p : cat.plans.values()) {
            if (!region.equalsIgnoreCase(Json.str(p, "region", ""))) continue;
            boolean match = "BillingPlanId".equals(keyType) ? key.equals(Json.str(p, "id"))
                    : keyType.equals(Json.str(p, "campaignKeyType")) && key.equalsIgnoreCase(Json.str(p, "campaignKey", ""));
            if (match) {
                plan = p;
                break;
            }
        }
        if (plan == null) throw new ApiError("INVALID_PRODUCT", "no billing plan for " + keyType + " " + key);
        JsonObject found = null;
        if (Json.str(plan, "musicSearchMethod") != null) {
            List<JsonObject> hits = matchTitleArtist(r.str("musicSearchTitle"), r.str("musicSearchArtist"));
            if (!hits.isEmpty()) found = views.product(hits.get(0));
        }
        return cat.plan(plan, found);
    }

    private JsonElement defaultBillingPlan(Req r) throws ApiError {
        String region = r.req("region"), type = r.str("billingPlanType");
        for (JsonObject p : plansFor(cat, region, type, null)) {
            if (type != null && !type.isEmpty() || Json.bool(p, "default", false)) return cat.plan(p, null);
        }
        throw new ApiError("INVALID_PRODUCT", "no default billing plan in " + region);
    }

    // ---- preview play counts ----

    private JsonElement addPreviewPlayCount(Req r) throws ApiError {
        List<JsonObject> sets = objects(r, "previewPlayCountSet");
        for (JsonObject o : sets) {
            String id = Json.str(o, "productId", "");
            if (!knownPreviewId(id)) throw new ApiError("INVALID_PRODUCT", "no product " + id);
            if (Json.integer(o, "playCount", 0) < 0) throw ApiError.invalid("playCount", String.valueOf(Json.integer(o, "playCount", 0)));
        }
        JsonArray totals = new JsonArray();
        for (JsonObject o : sets) {
            String id = Json.str(o, "productId");
            st.previewPlayCounts.merge(id, Json.integer(o, "playCount", 0), Integer::sum);
            JsonObject t = new JsonObject();
            t.addProperty("productId", id);
            t.addProperty("playCount", st.playCount(id));
            totals.add(t);
        }
        JsonObject o = new JsonObject();
        o.add("previewPlayCountList", totals);
        return o;
    }

    /** Besides catalog products the app previews background music and the accounts' recordings. */
    private boolean knownPreviewId(String id) {
        if (cat.products.containsKey(id)) return true;
        for (JsonElement e : cat.backgroundMusicList()) if (id.equals(Json.str(e.getAsJsonObject(), "id"))) return true;
        for (State.Account a : st.accounts.values()) if (a.ugcs.containsKey(id)) return true;
        return false;
    }

    // ---- buying ----

    /**
     * CREDIT buys credits: a charge. MUSIC, STATUS and JUKEBOX buy a tone with the credits the
     * account holds: the server's own work (deduct, add to my tones, record the purchase).
     */
    private JsonElement purchase(Req r) throws ApiError {
        State.Account a = auth(r);
        String type = r.req("productType"), id = r.req("productId");
        if ("CREDIT".equals(type)) return buyCredits(a, id);
        if (!List.of("MUSIC", "STATUS", "JUKEBOX").contains(type)) throw ApiError.invalid("productType", type);
        JsonObject p = cat.products.get(id);
        if (p == null || !type.equals(Json.str(p, "toneType")) || !Json.bool(p, "canPurchase", true)) {
            throw new ApiError("INVALID_PRODUCT", "product " + id + " cannot be bought as " + type);
        }
        State.MyTone mine = a.myTone(id);
        // A tone held for a usage period is renewed: bought again, it runs that period longer.
        if (mine != null && mine.expirationTime == 0) throw new ApiError("MYTONE_ALREADY_EXIST", "the tone is already in the account's tones");
        int owned = 0;
        for (State.MyTone t : a.myTones) if (t.toneType.equals(type)) owned++;
        if (mine == null && "MUSIC".equals(type) && owned >= cat.rule("musicLibraryMax", 200)) throw new ApiError("MUSIC_LIBRARY_MAX_REACHED", "the music library is full");
        if (mine == null && "JUKEBOX".equals(type) && owned >= cat.rule("jukeboxLibraryMax", 20)) throw new ApiError("JUKEBOX_LIBRARY_MAX_REACHED", "the jukebox library is full");
        int price = Json.integer(p, "creditAmount", 0);
        if (a.totalCredit() < price) {
            throw new ApiError("INSUFFICIENT_CREDIT", "needs " + price + " credits, the account has " + a.totalCredit());
        }
        long now = st.now();
        a.spend(price);
        if (mine != null) {
            long from = Math.max(now, mine.expirationTime);
            a.myTones.set(a.myTones.indexOf(mine), new State.MyTone(id, type, mine.purchaseTime, from + Json.integer(p, "usagePeriod", 0) * State.DAY));
        }
        st.grantTone(a, id, now);
        st.purchaseCounts.merge(id, 1, Integer::sum);
        JsonObject product = new JsonObject();
        product.addProperty("id", id);
        product.addProperty("title", Json.str(p, "title", ""));
        product.addProperty("artist", Json.str(p, "artist", ""));
        product.addProperty("imageUrl", cat.url(Json.str(p, "imageUrl")));
        a.history.add(new State.History(st.nextId("ph-"), now, type, 0, price, "", false, product));
        return views.account(a);
    }

    private JsonElement buyCredits(State.Account a, String creditProductId) throws ApiError {
        JsonObject c = cat.creditProducts.get(creditProductId);
        if (c == null) throw new ApiError("INVALID_PRODUCT", "no credit product " + creditProductId);
        if (a.trialEnd > st.now()) throw new ApiError("TRIAL_USER_NOT_ALLOWED", "credits cannot be bought during the trial");
        charge(Json.str(c, "name"), Json.dbl(c, "price", 0), Json.str(c, "currency", ""));
        a.purchasedCredit += Json.integer(c, "creditAmount", 0);
        JsonObject product = new JsonObject();
        product.addProperty("id", creditProductId);
        product.addProperty("name", Json.str(c, "name", ""));
        product.addProperty("creditAmount", String.valueOf(Json.integer(c, "creditAmount", 0)));
        product.addProperty("price", Json.dbl(c, "price", 0));
        st.recordCharge(a, st.now(), "CREDIT", Json.dbl(c, "price", 0), Json.str(c, "currency", ""), product);
        return views.account(a);
    }

    private JsonElement verifyPurchasedCredit(Req r) throws ApiError {
        State.Account a = auth(r);
        return buyCredits(a, r.req("productId"));
    }

    private JsonObject planToChangeTo(State.Account a, String type, String planId) throws ApiError {
        JsonObject plan = cat.plans.get(planId);
        if (plan == null || !type.equals(Json.str(plan, "billingPlanType")) || "FREEMIUM".equals(type)) {
            throw new ApiError("INVALID_PRODUCT", "no " + type + " billing plan " + planId);
        }
        if (planId.equals(a.planId)) throw new ApiError("OPERATION_NOT_ALLOWED", "already on plan " + planId);
        return plan;
    }

    /** A new plan starts a new paid month: a charge. */
    private JsonElement upgradeBillingPlan(Req r) throws ApiError {
        State.Account a = auth(r);
        String type = r.req("billingPlanType"), planId = r.req("billingPlanId");
        if (!a.isActive()) throw new ApiError("INVALID_SUBSCRIPTION_STATUS", "not subscribed");
        JsonObject plan = planToChangeTo(a, type, planId);
        charge("upgrade to plan " + planId, Json.dbl(plan, "price", 0), Json.str(plan, "currency", ""));
        changePlan(a, plan);
        return views.account(a);
    }

    private void changePlan(State.Account a, JsonObject plan) {
        long now = st.now();
        st.recordCharge(a, now, "MRC", Json.dbl(plan, "price", 0), Json.str(plan, "currency", ""), State.planProduct(plan));
        a.planId = Json.str(plan, "id");
        a.serviceBillingType = Json.str(plan, "serviceBillingType", "CarrierMRC");
        a.mrcCredit = Json.integer(plan, "creditAmount", 0);
        a.lastPlanUpdate = now;
        a.trialEnd = 0;
        a.downgradingReserved = false;
        a.nextBilling = now + State.MONTH;
        for (String id : Json.strings(plan, "freeProductIds")) st.grantTone(a, id, now);
    }

    /** A plan bought through Google in-app billing: once its purchase checks out the account joins or changes to that plan. */
    private JsonElement verifyPurchasedMrcBillingPlan(Req r) throws ApiError {
        State.Account a = auth(r);
        String type = r.req("billingPlanType"), planId = r.req("billingPlanId");
        JsonObject plan = planToChangeTo(a, type, planId);
        takeGooglePurchase(r, a);
        if (a.isActive()) changePlan(a, plan);
        else st.subscribe(a, plan);
        return views.account(a);
    }

    private JsonElement history(Req r) throws ApiError {
        State.Account a = auth(r);
        boolean monthly = r.bool("includeMonthlyCharge", true), credit = r.bool("includeCreditPurchase", true), status = r.bool("includeStatusPurchase", true);
        List<State.History> items = new ArrayList<>();
        for (int i = a.history.size() - 1; i >= 0; i--) {
            State.History h = a.history.get(i);
            if ("MRC".equals(h.productType) && !monthly || "CREDIT".equals(h.productType) && !credit || "STATUS".equals(h.productType) && !status) continue;
            items.add(h);
        }
        JsonArray list = new JsonArray();
        for (State.History h : Catalog.page(items, r.integer("offset", 0), r.integer("limit", 0))) list.add(views.history(h));
        JsonObject o = new JsonObject();
        o.add("purchaseHistoryList", list);
        o.addProperty("totalCount", items.size());
        return o;
    }

    /** Invites a friend by text; when the friend subscribes, the inviter gets one more people slot. */
    private JsonElement inviteFriend(Req r) throws ApiError {
        State.Account a = auth(r);
        String friend = Json.digits(r.req("friendMsisdn"));
        if (friend.length() < 10 || friend.length() > 15 || friend.equals(a.msisdn)) throw ApiError.invalid("friendMsisdn", r.str("friendMsisdn"));
        State.Account other = st.account(friend);
        if (other != null && other.isActive()) throw ApiError.invalid("friendMsisdn", friend + " already subscribes");
        a.invited.add(friend);
        String text = a.msisdn + " invites you to pick the tones your callers hear: " + cat.url("web/invite");
        st.sentMessages.add(friend + ": " + text);
        StubServer.log("SMS to " + friend + ": " + text);
        JsonObject o = new JsonObject();
        o.addProperty("invitedCount", a.invited.size());
        o.addProperty("slotCountFromInvitation", a.slotCountFromInvitation);
        return o;
    }
}
