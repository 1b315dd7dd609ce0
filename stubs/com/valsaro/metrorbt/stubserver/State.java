// Part of the stand-in for the app's REST server: everything it remembers, in memory.
package com.valsaro.metrorbt.stubserver;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Everything the server remembers, in memory: accounts (with their people slots, groups, default
 * tone, statuses, my tones, uploads, credits, purchases, holidays, events and trace log), access
 * tokens, PINs, the waiting list, preview play counts, and the billing switch. Callers hold the
 * State's monitor for every request (see StubServer), so nothing here locks by itself.
 */
final class State {
    static final long MINUTE = 60_000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR, MONTH = 30 * DAY;
    static final String[] STATUS_TYPES = {"Manual", "Drive", "Location", "Calendar", "Recurring"};
    static final String OTHERS = "OTHERS";

    // ---- model ----

    static final class Account {
        final String id, msisdn;
        String carrierId;
        /** SubscriptionStatus server text: WAITING_SUBSCRIPTION, SUBSCRIBED, SUSPENDED, TRIAL_SUSPENDED, WAITING_UNSUBSCRIPTION, UNSUBSCRIBED. */
        String status = "WAITING_SUBSCRIPTION";
        String planId, serviceBillingType;
        int mrcCredit, purchasedCredit, bonusCredit, slotCountFromInvitation;
        boolean hadTrial, unsubscribingReserved, downgradingReserved, mrcConsented, eulaConsent, introGreetingEnabled;
        boolean deviceNotiEnabled = true;
        final long registerTime;
        long lastPlanUpdate, nextBilling, trialEnd, unsubscribedAt;
        String deviceType, deviceNotiId, timezoneId, lang = "en", legacyToken;
        String authKey;
        long authKeyExpiry;
        /** The token of the Google in-app purchase the account's plan was last bought with. */
        String giabPurchaseToken;
        /** A subscriber of the carrier's older CallerTunes service who may upgrade (test control only). */
        boolean legacyCallerTunes;
        /** The service the account was moved from, e.g. "LISTEN" (test control only). */
        String migrationSource;
        final Map<String, JsonObject> otherAccounts = new LinkedHashMap<>();
        // people profile (the slot for everybody else)
        final List<String> defaultToneIds = new ArrayList<>(), defaultStatusToneIds = new ArrayList<>(), defaultUgcToneIds = new ArrayList<>();
        boolean shuffle, shuffleStatus, shuffleUgc, othersAutoHoliday = true;
        final Map<String, Boolean> othersStatusPlay = allStatusTypes(true);
        final LinkedHashMap<String, Slot> slots = new LinkedHashMap<>();
        final LinkedHashMap<String, Group> groups = new LinkedHashMap<>();
        final List<MyTone> myTones = new ArrayList<>();
        final Map<String, Ugc> ugcs = new LinkedHashMap<>();
        final List<StatusEntry> statuses = new ArrayList<>();
        final List<Recurring> recurring = new ArrayList<>();
        Active active;
        final Map<String, Boolean> holidayEnabled = new HashMap<>();
        final Map<String, EventChoice> events = new HashMap<>();
        final List<History> history = new ArrayList<>();
        final List<String> traceLog = new ArrayList<>();
        final Set<String> invited = new LinkedHashSet<>();
        final Map<String, String> letThemPickRequests = new LinkedHashMap<>();

        Account(String id, String msisdn, String carrierId, long now) {
            this.id = id;
            this.msisdn = msisdn;
            this.carrierId = carrierId;
            this.registerTime = now;
        }

        boolean isActive() {
            return "SUBSCRIBED".equals(status) || "WAITING_UNSUBSCRIPTION".equals(status);
        }

        int totalCredit() {
            return mrcCredit + purchasedCredit + bonusCredit;
        }

        /** Takes credits, bonus first, then the monthly ones, then bought ones. */
        void spend(int amount) {
            int fromBonus = Math.min(bonusCredit, amount);
            bonusCredit -= fromBonus;
            amount -= fromBonus;
            int fromMrc = Math.min(mrcCredit, amount);
            mrcCredit -= fromMrc;
            purchasedCredit -= amount - fromMrc;
        }

        MyTone myTone(String toneId) {
            for (MyTone t : myTones) if (t.toneId.equals(toneId)) return t;
            return null;
        }

        StatusEntry statusEntry(String toneId) {
            for (StatusEntry s : statuses) if (s.toneId.equals(toneId)) return s;
            return null;
        }
    }

    static final class Slot {
        final String msisdn;
        String name, avatarId, specialDay, specialToneType, specialToneId;
        List<String> toneIds = new ArrayList<>(), statusToneIds = new ArrayList<>(), ugcToneIds = new ArrayList<>();
        boolean shuffle, shuffleStatus, shuffleUgc, specialOn, letThemPickOn, letThemKnowOn, autoHoliday = true;
        long letThemPickDate, letThemPickRequestDate;
        final Map<String, Boolean> statusPlay = allStatusTypes(true);

        Slot(String msisdn) {
            this.msisdn = msisdn;
        }
    }

    static final class Group {
        final String id;
        String name = "";
        final LinkedHashMap<String, String> callers = new LinkedHashMap<>();
        List<String> toneIds = new ArrayList<>(), statusToneIds = new ArrayList<>(), ugcToneIds = new ArrayList<>();
        boolean shuffle, shuffleStatus, shuffleUgc, autoHoliday = true;
        final Map<String, Boolean> statusPlay = allStatusTypes(true);

        Group(String id) {
            this.id = id;
        }
    }

    /** A tone the account owns: toneType MUSIC, STATUS, JUKEBOX or UGC; expiration 0 means never. */
    static final class MyTone {
        final String toneId, toneType;
        final long purchaseTime, expirationTime;

        MyTone(String toneId, String toneType, long purchaseTime, long expirationTime) {
            this.toneId = toneId;
            this.toneType = toneType;
            this.purchaseTime = purchaseTime;
            this.expirationTime = expirationTime;
        }
    }

    /** An uploaded recording (UGC tone) or a studio take. */
    static final class Ugc {
        final String id, title, fileName, contentType;
        final byte[] data;
        final long createdAt;

        Ugc(String id, String title, String fileName, String contentType, byte[] data, long createdAt) {
            this.id = id;
            this.title = title;
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
            this.createdAt = createdAt;
        }
    }

    static final class StatusEntry {
        final String toneId;
        int duration;
        boolean favorite;

        StatusEntry(String toneId, int duration) {
            this.toneId = toneId;
            this.duration = duration;
        }
    }

    static final class Recurring {
        final String id;
        String toneId, daysOfWeek, startTime, endTime;
        /** When the window it last switched on in began (a status turned off by hand stays off until its next window). */
        long playedWindow;

        Recurring(String id) {
            this.id = id;
        }
    }

    static final class Active {
        final String toneId, type;
        final long activatedAt;
        final int duration;

        Active(String toneId, String type, long activatedAt, int duration) {
            this.toneId = toneId;
            this.type = type;
            this.activatedAt = activatedAt;
            this.duration = duration;
        }
    }

    static final class History {
        final String id, productType, currency;
        final long time;
        final double chargedPrice;
        final int chargedCredit;
        final boolean purchasedCredit;
        final JsonObject product;

        History(String id, long time, String productType, double chargedPrice, int chargedCredit, String currency, boolean purchasedCredit, JsonObject product) {
            this.id = id;
            this.time = time;
            this.productType = productType;
            this.chargedPrice = chargedPrice;
            this.chargedCredit = chargedCredit;
            this.currency = currency;
            this.purchasedCredit = purchasedCredit;
            this.product = product;
        }
    }

    static final class EventChoice {
        String itemId;
        boolean toneEnabled, statusEnabled;
    }

    static final class PinRecord {
        final String msisdn;
        String carrierId, pin;
        long issuedAt, lockedUntil;
        int failedAttempts;
        final List<Long> requestTimes = new ArrayList<>();

        PinRecord(String msisdn) {
            this.msisdn = msisdn;
        }
    }

    static Map<String, Boolean> allStatusTypes(boolean on) {
        Map<String, Boolean> m = new LinkedHashMap<>();
        for (String t : STATUS_TYPES) m.put(t, on);
        return m;
    }

    // ---- the server's memory ----

    final Catalog catalog;
    private final SecureRandom random = new SecureRandom();
    private long clockOffset;
    private int sequence = 1000;
    /** Test-only switch (StubServer's package-private API): whether charges go through. */
    boolean billingPaid;
    /** The number the phone's mobile data connection carries and that network's carrier, as the carrier's network tells the server (test control only; null: none). */
    String mobileDataMsisdn, mobileDataCarrierId;
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, PinRecord> pins = new HashMap<>();
    final Map<String, Integer> previewPlayCounts = new HashMap<>();
    final Map<String, Integer> purchaseCounts = new HashMap<>();
    final List<JsonObject> awaiters = new ArrayList<>();
    final Map<String, String> payloads = new HashMap<>();
    final Map<String, Ugc> tempUploads = new HashMap<>();
    final List<String> sentMessages = new ArrayList<>();

    State(Catalog catalog) {
        this.catalog = catalog;
    }

    long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    void advanceClock(long millis) {
        clockOffset += millis;
    }

    String nextId(String prefix) {
        return prefix + (++sequence);
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    String randomPin() {
        return String.format("%04d", random.nextInt(10_000));
    }

    Account account(String msisdn) {
        return accounts.get(Json.digits(msisdn));
    }

    Account createAccount(String msisdn, String carrierId) {
        Account a = new Account(nextId("acc-"), msisdn, carrierId, now());
        a.defaultToneIds.add(catalog.traditionalToneId);
        accounts.put(msisdn, a);
        return a;
    }

    /** Test control: a number known as a legacy CallerTunes subscriber, not yet on this service. */
    Account addLegacyCallerTunesSubscriber(String msisdn, String carrierId) {
        Account a = account(msisdn);
        if (a == null) a = createAccount(Json.digits(msisdn), carrierId);
        a.legacyCallerTunes = true;
        return a;
    }

    /** Test control: marks the account as moved over from another service, with no EULA consent yet. */
    void setMigrated(String msisdn, String migrationSource) {
        Account a = account(msisdn);
        if (a == null) throw new IllegalArgumentException("no account " + msisdn);
        a.migrationSource = migrationSource;
        a.eulaConsent = false;
    }

    String issueToken(Account a) {
        String token = randomHex(16);
        tokens.put(token, a.msisdn);
        return token;
    }

    void revokeTokens(Account a) {
        tokens.values().removeIf(a.msisdn::equals);
    }

    /** The account of an access token; a missing or unknown token is INVALID_TOKEN. */
    Account byToken(String token) throws ApiError {
        if (token == null || token.isEmpty()) throw new ApiError("INVALID_TOKEN", "ClientError", "access token missing", "accessToken");
        String msisdn = tokens.get(token);
        Account a = msisdn == null ? null : accounts.get(msisdn);
        if (a != null) settle(a); // may end the subscription, which revokes the token
        if (a == null || !tokens.containsKey(token)) throw new ApiError("INVALID_TOKEN", "ClientError", "unknown or revoked access token", "accessToken");
        return a;
    }

    JsonObject plan(Account a) {
        return a.planId == null ? null : catalog.plans.get(a.planId);
    }

    int maxSlotCount(Account a) {
        JsonObject plan = plan(a);
        return plan == null ? 0 : Json.integer(plan, "slotCount", 0) + a.slotCountFromInvitation;
    }

    /**
     * Brings an account up to the current time: a timed status runs out, expired tones leave the
     * library, and on the billing date the trial ends, a reserved downgrade or unsubscription
     * takes effect, or the month renews. Each renewal is a charge: with billing unpaid the
     * account is suspended (TRIAL_SUSPENDED after a trial).
     */
    void settle(Account a) {
        long now = now();
        if (a.active != null && a.active.duration > 0 && now >= a.active.activatedAt + a.active.duration * MINUTE) a.active = null;
        playRecurring(a, now);
        a.myTones.removeIf(t -> t.expirationTime > 0 && t.expirationTime <= now);
        while (a.isActive() && a.nextBilling > 0 && a.nextBilling <= now) {
            long due = a.nextBilling;
            if (a.unsubscribingReserved) {
                unsubscribe(a, due);
                return;
            }
            if (a.downgradingReserved) {
                downgradeToFreemium(a, due);
                continue;
            }
            JsonObject plan = plan(a);
            double price = Json.dbl(plan, "price", 0);
            boolean trialEnding = a.trialEnd > 0 && a.trialEnd <= due;
            if (price > 0 && !billingPaid) {
                a.status = trialEnding ? "TRIAL_SUSPENDED" : "SUSPENDED";
                a.nextBilling = 0;
                return;
            }
            if (price > 0) recordCharge(a, due, "MRC", price, Json.str(plan, "currency", ""), planProduct(plan));
            if (trialEnding) a.trialEnd = 0;
            a.mrcCredit = Json.integer(plan, "creditAmount", 0);
            a.nextBilling = due + MONTH;
        }
    }

    /**
     * A recurring status plays through its window (days "SMTWTFS", "HHmm" start and end, an end at
     * or before the start running past midnight) in the account's time zone: it goes on when no
     * other status is on, and off when its window is over.
     */
    void playRecurring(Account a, long now) {
        java.util.Calendar c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone(a.timezoneId == null ? "UTC" : a.timezoneId));
        c.setTimeInMillis(now);
        int minute = c.get(java.util.Calendar.HOUR_OF_DAY) * 60 + c.get(java.util.Calendar.MINUTE);
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        long midnight = c.getTimeInMillis();
        int day = c.get(java.util.Calendar.DAY_OF_WEEK) - 1;
        Recurring due = null;
        long windowStart = 0;
        for (Recurring r : a.recurring) {
            int start = hhmm(r.startTime), end = hhmm(r.endTime);
            boolean pastMidnight = end <= start && minute < end;
            int startDay = pastMidnight ? (day + 6) % 7 : day;
            boolean inWindow = pastMidnight || (minute >= start && (end <= start || minute < end));
            if (inWindow && r.daysOfWeek.charAt(startDay) == '1') {
                due = r;
                windowStart = midnight + (pastMidnight ? start - 24 * 60 : start) * MINUTE;
                break;
            }
        }
        if (a.active != null && "Recurring".equals(a.active.type) && (due == null || !due.toneId.equals(a.active.toneId))) a.active = null;
        if (a.active == null && due != null && due.playedWindow != windowStart) {
            due.playedWindow = windowStart;
            a.active = new Active(due.toneId, "Recurring", now, 0);
        }
    }

    private static int hhmm(String time) {
        String t = time.replace(":", "");
        return Integer.parseInt(t.substring(0, 2)) * 60 + Integer.parseInt(t.substring(2));
    }

    void unsubscribe(Account a, long when) {
        a.status = "UNSUBSCRIBED";
        a.unsubscribedAt = when;
        a.unsubscribingReserved = false;
        a.downgradingReserved = false;
        a.nextBilling = 0;
        a.trialEnd = 0;
        a.mrcCredit = 0;
        a.bonusCredit = 0;
        a.active = null;
        revokeTokens(a);
    }

    void downgradeToFreemium(Account a, long when) {
        for (JsonObject p : catalog.plans.values()) {
            if ("FREEMIUM".equals(Json.str(p, "billingPlanType")) && Json.str(p, "campaignType") == null) {
                a.planId = Json.str(p, "id");
                a.serviceBillingType = Json.str(p, "serviceBillingType", "FREEMIUM");
                break;
            }
        }
        a.downgradingReserved = false;
        a.mrcCredit = 0;
        a.trialEnd = 0;
        a.lastPlanUpdate = when;
        a.nextBilling = 0;
        a.status = "SUBSCRIBED";
    }

    /** Makes the account a subscriber of the plan (the charge, if any, has already gone through). */
    void subscribe(Account a, JsonObject plan) {
        long now = now();
        boolean returning = a.hadTrial;
        a.status = "SUBSCRIBED";
        a.planId = Json.str(plan, "id");
        a.serviceBillingType = Json.str(plan, "serviceBillingType", "CarrierMRC");
        a.mrcCredit = Json.integer(plan, "creditAmount", 0);
        a.bonusCredit = Json.integer(plan, "signupMusicCount", 0);
        a.lastPlanUpdate = now;
        a.unsubscribedAt = 0;
        a.authKey = null;
        int trialDays = Json.integer(plan, "trialDays", 0);
        if (!returning && trialDays > 0) {
            a.hadTrial = true;
            a.trialEnd = now + trialDays * DAY;
            a.nextBilling = a.trialEnd;
        } else {
            a.trialEnd = 0;
            a.nextBilling = now + MONTH;
            double price = Json.dbl(plan, "price", 0);
            if (price > 0) recordCharge(a, now, "MRC", price, Json.str(plan, "currency", ""), planProduct(plan));
        }
        for (String id : Json.strings(plan, "freeProductIds")) grantTone(a, id, now);
        // statuses that cost nothing come with every subscription
        for (JsonObject p : catalog.products.values()) {
            if (Catalog.isStatusType(Json.str(p, "toneType")) && Json.integer(p, "creditAmount", 0) == 0) grantTone(a, Json.str(p, "id"), now);
        }
        // a friend who invited this number gets one more slot
        for (Account inviter : accounts.values()) {
            if (inviter != a && inviter.invited.remove(a.msisdn)) inviter.slotCountFromInvitation++;
        }
    }

    /** Adds a catalog product to the account's tones (and status list) without charging. */
    void grantTone(Account a, String productId, long now) {
        JsonObject p = catalog.products.get(productId);
        if (p == null || a.myTone(productId) != null) return;
        int days = Json.integer(p, "usagePeriod", 0);
        String type = Json.str(p, "toneType");
        a.myTones.add(new MyTone(productId, type, now, days > 0 ? now + days * DAY : 0));
        if (Catalog.isStatusType(type) && a.statusEntry(productId) == null) {
            StatusEntry entry = new StatusEntry(productId, catalog.rule("defaultStatusDurationMinutes", 30));
            entry.favorite = catalog.isFavoriteStatus(productId);
            a.statuses.add(entry);
        }
    }

    void recordCharge(Account a, long when, String productType, double price, String currency, JsonObject product) {
        a.history.add(new History(nextId("ph-"), when, productType, price, 0, currency, "CREDIT".equals(productType), product));
    }

    static JsonObject planProduct(JsonObject plan) {
        JsonObject o = new JsonObject();
        o.addProperty("id", Json.str(plan, "id"));
        o.addProperty("title", Json.str(plan, "billingPlanType", "") + " plan");
        o.addProperty("artist", "");
        o.addProperty("imageUrl", "");
        return o;
    }

    int playCount(String productId) {
        return previewPlayCounts.getOrDefault(productId, 0);
    }

    /** Store ranking: previews count once, purchases ten times. */
    int popularity(String productId) {
        return playCount(productId) + 10 * purchaseCounts.getOrDefault(productId, 0);
    }

    /** Whether a tone id is used by the default tone, a slot, a group, a recurring or the active status. */
    boolean inUse(Account a, String toneId) {
        if (a.defaultToneIds.contains(toneId) || a.defaultStatusToneIds.contains(toneId) || a.defaultUgcToneIds.contains(toneId)) return true;
        for (Slot s : a.slots.values()) {
            if (s.toneIds.contains(toneId) || s.statusToneIds.contains(toneId) || s.ugcToneIds.contains(toneId) || toneId.equals(s.specialToneId)) return true;
        }
        for (Group g : a.groups.values()) {
            if (g.toneIds.contains(toneId) || g.statusToneIds.contains(toneId) || g.ugcToneIds.contains(toneId)) return true;
        }
        for (Recurring r : a.recurring) if (r.toneId.equals(toneId)) return true;
        return a.active != null && a.active.toneId.equals(toneId);
    }
}
