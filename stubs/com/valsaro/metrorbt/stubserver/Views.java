// Part of the stand-in for the app's REST server: its state as the app reads it.
package com.valsaro.metrorbt.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Renders the state as the app reads it: the field names of SerializerBase/ServerDataSerializer
 * and ServiceInfoProcessor (userInfo.account, peopleProfile, statusProfile, myLibrary,
 * autoHoliday, groupList; genericInfo; storeInfo). Everything is computed from the current state.
 */
final class Views {
    private final State st;
    private final Catalog cat;

    Views(State st) {
        this.st = st;
        this.cat = st.catalog;
    }

    // ---- tones ----

    /** The tone fields of any tone id the account can use: the plain ring tone, a catalog product or one of its recordings. */
    JsonObject tone(State.Account a, String id) {
        if (id == null) return null;
        if (id.equals(cat.traditionalToneId)) return cat.traditionalToneJson();
        JsonObject p = cat.products.get(id);
        if (p != null) return cat.tone(p);
        State.Ugc u = a == null ? null : a.ugcs.get(id);
        return u == null ? null : ugcTone(u);
    }

    JsonObject ugcTone(State.Ugc u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("title", u.title);
        o.addProperty("artist", "");
        o.addProperty("label", "");
        o.addProperty("toneType", "UGC");
        o.addProperty("previewUrl", cat.url("media/ugc/" + u.id));
        o.addProperty("imageUrl", "");
        return o;
    }

    JsonArray tones(State.Account a, List<String> ids) {
        JsonArray arr = new JsonArray();
        for (String id : ids) {
            JsonObject t = tone(a, id);
            if (t != null) arr.add(t);
        }
        return arr;
    }

    JsonObject product(JsonObject p) {
        return cat.product(p, st.playCount(Json.str(p, "id")));
    }

    JsonArray products(List<JsonObject> ps) {
        JsonArray arr = new JsonArray();
        for (JsonObject p : ps) arr.add(product(p));
        return arr;
    }

    /** Products of one tone type, most popular first (TOP) or newest first (NEW). */
    List<JsonObject> ranked(String toneType, String which) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : cat.products.values()) if (toneType.equals(Json.str(p, "toneType"))) out.add(p);
        if ("NEW".equals(which)) out.sort(Comparator.comparingLong(p -> -Catalog.releaseMillis(p)));
        else out.sort(Comparator.comparingInt(p -> -st.popularity(Json.str(p, "id"))));
        return out;
    }

    // ---- account ----

    JsonObject account(State.Account a) {
        JsonObject o = new JsonObject();
        JsonObject carrier = cat.carriers.get(a.carrierId);
        o.addProperty("id", a.id);
        o.addProperty("msisdn", a.msisdn);
        if (carrier != null) o.add("carrier", cat.carrier(carrier));
        o.addProperty("subscriptionStatus", a.status);
        o.addProperty("userBillingType", Json.str(carrier, "userBillingType", "METROPCS"));
        o.addProperty("carrierBillingSupported", Json.bool(carrier, "carrierBillingSupported", true));
        JsonObject plan = st.plan(a);
        if (plan != null) {
            o.addProperty("billingPlanType", Json.str(plan, "billingPlanType"));
            o.addProperty("billingPlanId", Json.str(plan, "id"));
            o.addProperty("billingPlanCurrency", Json.str(plan, "currency", ""));
            o.addProperty("billingPlanPrice", Json.dbl(plan, "price", 0));
            o.addProperty("freeOfCharge", Json.dbl(plan, "price", 0) == 0);
        }
        if (a.serviceBillingType != null) o.addProperty("serviceBillingType", a.serviceBillingType);
        o.addProperty("remainingCredit", a.totalCredit());
        o.addProperty("remainingBonusCredit", a.bonusCredit);
        o.addProperty("remainingMrcCredit", a.mrcCredit);
        o.addProperty("remainingPurchasedCredit", a.purchasedCredit);
        o.addProperty("maxSlotCount", st.maxSlotCount(a));
        o.addProperty("slotCountFromInvitation", a.slotCountFromInvitation);
        o.addProperty("deviceNotiEnabled", a.deviceNotiEnabled);
        o.addProperty("pushNotificationEnabled", a.deviceNotiEnabled);
        if (a.deviceType != null) o.addProperty("deviceType", a.deviceType);
        if (a.deviceNotiId != null) o.addProperty("deviceNotiId", a.deviceNotiId);
        o.addProperty("unsubscribingReserved", a.unsubscribingReserved);
        o.addProperty("downgradingReserved", a.downgradingReserved);
        o.addProperty("mrcConsented", a.mrcConsented);
        o.addProperty("registerTime", Json.iso(a.registerTime));
        if (a.lastPlanUpdate > 0) o.addProperty("lastBillingPlanUpdateTime", Json.iso(a.lastPlanUpdate));
        if (a.nextBilling > 0) o.addProperty("nextScheduledBillingTime", Json.iso(a.nextBilling));
        if (a.trialEnd > 0) o.addProperty("trialEndDate", Json.iso(a.trialEnd));
        o.addProperty("lang", a.lang);
        o.addProperty("introGreetingEnabled", a.introGreetingEnabled);
        if (a.timezoneId != null) o.addProperty("defaultTimezoneId", a.timezoneId);
        o.addProperty("eulaConsent", a.eulaConsent);
        if (a.migrationSource != null) o.addProperty("migrationSource", a.migrationSource);
        JsonArray others = new JsonArray();
        a.otherAccounts.values().forEach(others::add);
        o.add("otherAccountList", others);
        return o;
    }

    // ---- people profile: the slot for others, and one slot per person ----

    private static void statusPlayFlags(JsonObject o, Map<String, Boolean> play) {
        o.addProperty("statusPlayEnabled", play.get("Manual"));
        o.addProperty("driveStatusPlayEnabled", play.get("Drive"));
        o.addProperty("locationStatusPlayEnabled", play.get("Location"));
        o.addProperty("calendarStatusPlayEnabled", play.get("Calendar"));
        o.addProperty("recurringStatusPlayEnabled", play.get("Recurring"));
    }

    JsonObject slot(State.Account a, State.Slot s) {
        JsonObject o = new JsonObject();
        o.addProperty("msisdn", s.msisdn);
        o.addProperty("name", s.name == null ? "" : s.name);
        JsonObject first = s.toneIds.isEmpty() ? null : tone(a, s.toneIds.get(0));
        o.add("tone", first != null ? first : cat.traditionalToneJson());
        o.add("toneList", tones(a, s.toneIds));
        o.add("statusToneList", tones(a, s.statusToneIds));
        o.add("ugcToneList", tones(a, s.ugcToneIds));
        if (s.avatarId != null && cat.avatar(s.avatarId) != null) o.add("avatarImage", cat.avatar(s.avatarId));
        o.addProperty("autoHolidayEnabled", s.autoHoliday);
        statusPlayFlags(o, s.statusPlay);
        o.addProperty("specialOn", s.specialOn);
        if (s.specialDay != null) o.addProperty("specialDay", s.specialDay);
        JsonObject special = tone(a, s.specialToneId);
        if (special != null) o.add("specialTone", special);
        o.addProperty("letThemPickOn", s.letThemPickOn);
        o.addProperty("letThemKnowOn", s.letThemKnowOn);
        if (s.letThemPickDate > 0) o.addProperty("letThemPickDate", Json.iso(s.letThemPickDate));
        if (s.letThemPickRequestDate > 0) o.addProperty("letThemPickRequestDate", Json.iso(s.letThemPickRequestDate));
        o.addProperty("shuffleActivated", s.shuffle);
        o.addProperty("shuffleStatusToneActivated", s.shuffleStatus);
        o.addProperty("shuffleUgcToneActivated", s.shuffleUgc);
        return o;
    }

    JsonObject peopleProfile(State.Account a) {
        JsonObject o = new JsonObject();
        JsonArray people = new JsonArray();
        for (State.Slot s : a.slots.values()) people.add(slot(a, s));
        o.add("peopleList", people);
        JsonObject first = a.defaultToneIds.isEmpty() ? null : tone(a, a.defaultToneIds.get(0));
        o.add("defaultTone", first != null ? first : cat.traditionalToneJson());
        o.add("defaultToneList", tones(a, a.defaultToneIds));
        o.add("statusToneList", tones(a, a.defaultStatusToneIds));
        o.add("ugcToneList", tones(a, a.defaultUgcToneIds));
        o.addProperty("shuffleActivated", a.shuffle);
        o.addProperty("shuffleStatusToneActivated", a.shuffleStatus);
        o.addProperty("shuffleUgcToneActivated", a.shuffleUgc);
        statusPlayFlags(o, a.othersStatusPlay);
        o.addProperty("autoHolidayEnabled", a.othersAutoHoliday);
        o.addProperty("maxSlotCount", st.maxSlotCount(a));
        return o;
    }

    JsonObject group(State.Account a, State.Group g) {
        JsonObject o = new JsonObject();
        o.addProperty("groupId", g.id);
        o.addProperty("name", g.name);
        JsonObject first = g.toneIds.isEmpty() ? null : tone(a, g.toneIds.get(0));
        o.add("groupTone", first != null ? first : cat.traditionalToneJson());
        o.add("groupToneList", tones(a, g.toneIds));
        o.add("statusToneList", tones(a, g.statusToneIds));
        o.add("ugcToneList", tones(a, g.ugcToneIds));
        JsonArray callers = new JsonArray();
        g.callers.forEach((msisdn, name) -> {
            JsonObject c = new JsonObject();
            c.addProperty("msisdn", msisdn);
            c.addProperty("name", name);
            callers.add(c);
        });
        o.add("callers", callers);
        o.addProperty("shuffleActivated", g.shuffle);
        o.addProperty("shuffleStatusToneActivated", g.shuffleStatus);
        o.addProperty("shuffleUgcToneActivated", g.shuffleUgc);
        o.addProperty("autoHolidayEnabled", g.autoHoliday);
        statusPlayFlags(o, g.statusPlay);
        return o;
    }

    JsonArray groupList(State.Account a) {
        JsonArray arr = new JsonArray();
        for (State.Group g : a.groups.values()) arr.add(group(a, g));
        return arr;
    }

    // ---- statuses ----

    JsonObject status(State.Account a, State.StatusEntry e) {
        JsonObject o = tone(a, e.toneId);
        if (o == null) return null;
        o.addProperty("duration", e.duration);
        o.addProperty("favorite", e.favorite);
        return o;
    }

    JsonObject recurring(State.Account a, State.Recurring r) {
        JsonObject o = tone(a, r.toneId);
        if (o == null) return null;
        if (!"UGC".equals(Json.str(o, "toneType")) && !"MUSIC".equals(Json.str(o, "toneType"))) o.addProperty("toneType", "STATUS");
        o.addProperty("recurringStatusId", r.id);
        o.addProperty("daysOfWeek", r.daysOfWeek);
        o.addProperty("startTime", r.startTime);
        o.addProperty("endTime", r.endTime);
        return o;
    }

    JsonObject statusProfile(State.Account a) {
        JsonObject o = new JsonObject();
        JsonArray list = new JsonArray();
        for (State.StatusEntry e : a.statuses) {
            JsonObject s = status(a, e);
            if (s != null) list.add(s);
        }
        o.add("statusList", list);
        JsonArray rec = new JsonArray();
        for (State.Recurring r : a.recurring) {
            JsonObject s = recurring(a, r);
            if (s != null) rec.add(s);
        }
        o.add("recurringStatusList", rec);
        o.addProperty("activated", a.active != null);
        if (a.active != null) {
            o.addProperty("activeStatusId", a.active.toneId);
            o.addProperty("activatedTime", Json.iso(a.active.activatedAt));
            o.addProperty("activeStatusType", a.active.type);
            o.addProperty("duration", a.active.duration);
        }
        JsonArray options = new JsonArray();
        for (State.Slot s : a.slots.values()) options.add(option(s.msisdn, s.name, s.statusPlay.get("Manual")));
        options.add(option(State.OTHERS, State.OTHERS, a.othersStatusPlay.get("Manual")));
        o.add("peopleStatusOptionList", options);
        return o;
    }

    private static JsonObject option(String msisdn, String name, boolean enabled) {
        JsonObject o = new JsonObject();
        o.addProperty("msisdn", msisdn);
        o.addProperty("name", name == null ? "" : name);
        o.addProperty("enabled", enabled);
        return o;
    }

    // ---- my tones ----

    JsonObject purchased(State.Account a, State.MyTone t) {
        JsonObject o = tone(a, t.toneId);
        if (o == null) return null;
        o.addProperty("purchaseTime", Json.iso(t.purchaseTime));
        if (t.expirationTime > 0) o.addProperty("expirationTime", Json.iso(t.expirationTime));
        return o;
    }

    JsonArray purchasedOfType(State.Account a, String toneType) {
        JsonArray arr = new JsonArray();
        for (State.MyTone t : a.myTones) {
            if (!t.toneType.equals(toneType)) continue;
            JsonObject o = purchased(a, t);
            if (o != null) arr.add(o);
        }
        return arr;
    }

    JsonObject myLibrary(State.Account a) {
        JsonObject o = new JsonObject();
        o.add("musicMyToneList", purchasedOfType(a, "MUSIC"));
        o.add("statusMyToneList", purchasedOfType(a, "STATUS"));
        o.add("ugcMyToneList", purchasedOfType(a, "UGC"));
        o.add("jukeboxMyToneList", purchasedOfType(a, "JUKEBOX"));
        return o;
    }

    // ---- holidays, events, history ----

    JsonObject autoHoliday(State.Account a) {
        JsonObject o = new JsonObject();
        long now = st.now();
        List<JsonObject> hs = new ArrayList<>();
        for (JsonObject h : cat.holidays.values()) hs.add(cat.holiday(h, a.holidayEnabled.getOrDefault(Json.str(h, "id"), true), now));
        hs.sort(Comparator.comparingLong(h -> Json.parseIso(Json.str(h, "startDate"))));
        o.add("holidayList", Catalog.toArray(hs));
        JsonArray options = new JsonArray();
        for (State.Slot s : a.slots.values()) options.add(option(s.msisdn, s.name, s.autoHoliday));
        options.add(option(State.OTHERS, State.OTHERS, a.othersAutoHoliday));
        o.add("peopleHolidayOptionList", options);
        JsonArray groups = new JsonArray();
        for (State.Group g : a.groups.values()) {
            JsonObject go = new JsonObject();
            go.addProperty("groupId", g.id);
            go.addProperty("name", g.name);
            go.addProperty("enabled", g.autoHoliday);
            groups.add(go);
        }
        o.add("groupHolidayOptionList", groups);
        return o;
    }

    JsonObject specialEvent(State.Account a, JsonObject event) {
        String type = Json.str(event, "eventType");
        State.EventChoice choice = a.events.get(type);
        JsonObject o = new JsonObject();
        o.addProperty("eventType", type);
        o.addProperty("name", Json.str(event, "name", ""));
        if (choice != null && choice.itemId != null) o.addProperty("eventItemId", choice.itemId);
        o.addProperty("toneEnabled", choice != null && choice.toneEnabled);
        o.addProperty("statusEnabled", choice != null && choice.statusEnabled);
        o.addProperty("eventEndDate", Json.str(event, "eventEndDate"));
        JsonArray items = new JsonArray();
        for (var e : Json.arr(event, "eventItemList")) {
            JsonObject item = e.getAsJsonObject();
            JsonObject io = new JsonObject();
            io.addProperty("id", Json.str(item, "id"));
            io.addProperty("name", Json.str(item, "name", ""));
            JsonObject p = cat.products.get(Json.str(item, "productId"));
            if (p != null) io.add("toneProduct", product(p));
            io.addProperty("statusProductUsable", Json.bool(item, "statusProductUsable", false));
            items.add(io);
        }
        o.add("eventItemList", items);
        return o;
    }

    JsonObject history(State.History h) {
        JsonObject o = new JsonObject();
        o.addProperty("id", h.id);
        o.addProperty("purchaseTime", Json.iso(h.time));
        o.addProperty("chargedPrice", h.chargedPrice);
        o.addProperty("chargedCreditCount", h.chargedCredit);
        o.addProperty("productType", h.productType);
        o.addProperty("currency", h.currency);
        o.addProperty("isPurchasedCredit", h.purchasedCredit);
        o.add("product", h.product);
        return o;
    }

    // ---- service info ----

    JsonObject genericInfo() {
        JsonObject o = new JsonObject();
        o.addProperty("traditionalToneId", cat.traditionalToneId);
        o.add("creditProductList", cat.creditProductList());
        o.add("peopleAvatarImageList", cat.avatarList());
        o.add("studioBackgroundMusicList", cat.backgroundMusicList());
        return o;
    }

    JsonObject storeInfo() {
        JsonObject o = new JsonObject();
        List<JsonObject> top = Catalog.page(ranked("MUSIC", "TOP"), 0, 10);
        JsonObject topMusic = new JsonObject();
        topMusic.addProperty("imageUrl", top.isEmpty() ? "" : cat.url(Json.str(top.get(0), "imageUrl")));
        topMusic.add("toneProductList", products(top));
        o.add("topMusicProducts", topMusic);
        JsonObject newMusic = new JsonObject();
        newMusic.add("toneProductList", products(Catalog.page(ranked("MUSIC", "NEW"), 0, 10)));
        o.add("newMusicProducts", newMusic);
        List<JsonObject> free = new ArrayList<>();
        for (JsonObject p : cat.products.values()) {
            if (Catalog.isStatusType(Json.str(p, "toneType")) && Json.integer(p, "creditAmount", 0) == 0) free.add(p);
        }
        JsonObject freeStatus = new JsonObject();
        freeStatus.add("toneProductList", products(free));
        o.add("freeStatusProducts", freeStatus);
        JsonObject music = cat.rootCategory("MUSIC"), status = cat.rootCategory("STATUS");
        if (music != null) o.add("musicCategory", cat.category(music));
        if (status != null) o.add("statusCategory", cat.category(status));
        o.add("musicBannerList", cat.bannerList(st::playCount));
        return o;
    }

    JsonObject userInfo(State.Account a) {
        JsonObject o = new JsonObject();
        o.add("account", account(a));
        o.add("peopleProfile", peopleProfile(a));
        o.add("statusProfile", statusProfile(a));
        o.add("myLibrary", myLibrary(a));
        o.add("autoHoliday", autoHoliday(a));
        o.add("groupList", groupList(a));
        return o;
    }

    JsonObject serviceInfo(State.Account a, boolean generic, boolean store, boolean user) {
        JsonObject o = new JsonObject();
        o.addProperty("timestamp", Json.iso(st.now()));
        o.add("latestAppVersion", cat.root.getAsJsonObject("latestAppVersion").deepCopy());
        if (generic) o.add("genericInfo", genericInfo());
        if (store) o.add("storeInfo", storeInfo());
        if (user && a != null) o.add("userInfo", userInfo(a));
        return o;
    }
}
