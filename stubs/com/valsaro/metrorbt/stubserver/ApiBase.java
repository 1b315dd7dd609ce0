// Part of the stand-in for the app's REST server: what its auth, user and store API areas share.
package com.valsaro.metrorbt.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** What the three API areas share: the state, the views, and the checks every area makes. */
abstract class ApiBase {
    /** One endpoint: takes the parsed request, returns the "result" value or throws the refusal. */
    interface Handler {
        JsonElement handle(Req r) throws ApiError;
    }

    final State st;
    final Catalog cat;
    final Views views;

    ApiBase(State st, Views views) {
        this.st = st;
        this.cat = st.catalog;
        this.views = views;
    }

    /** Adds this area's endpoints, keyed "METHOD /area/path" (the part after /restapi). */
    abstract void register(Map<String, Handler> routes);

    State.Account auth(Req r) throws ApiError {
        return st.byToken(r.str("accessToken"));
    }

    /** Slots, groups, statuses and recordings need a live subscription. */
    static void requireActive(State.Account a) throws ApiError {
        if (!a.isActive()) {
            throw new ApiError("INVALID_SUBSCRIPTION_STATUS", "subscription status " + a.status + " does not allow this");
        }
    }

    /** Builds older than the catalog's minimumAppBuild are told to update. */
    void checkAppBuild(Req r) throws ApiError {
        if (r.integer("appBuild", Integer.MAX_VALUE) < Json.integer(cat.root, "minimumAppBuild", 0)) {
            throw new ApiError("INVALID_APP_VERSION", "this app build is no longer supported");
        }
    }

    /** A phone number of 10 to 15 digits, or INVALID_MSISDN. */
    static String msisdn(Req r, String name) throws ApiError {
        String digits = Json.digits(r.req(name));
        if (digits.length() < 10 || digits.length() > 15) throw new ApiError("INVALID_MSISDN", "not a phone number: " + r.str(name));
        return digits;
    }

    /**
     * Every charge goes to the billing side, and the billing side answers unpaid unless a test
     * switched it to paid through StubServer's package-private API.
     */
    void charge(String what, double amount, String currency) throws ApiError {
        if (!st.billingPaid) {
            throw new ApiError("INSUFFICIENT_DEPOSIT", "BillingError",
                    "charge of " + currency + amount + " for " + what + " declined: unpaid", "UNPAID");
        }
        StubServer.log("billing: charged " + currency + amount + " for " + what);
    }

    /**
     * A purchase made through Google in-app billing, which took the money: the purchase carries a
     * token and the payload the server gave the number for it (requestPayload, good once); the
     * account keeps the token.
     */
    void takeGooglePurchase(Req r, State.Account a) throws ApiError {
        String token = r.req("giabPurchaseToken");
        if (!r.req("giabPayload").equals(st.payloads.remove(a.msisdn))) {
            throw new ApiError("INVALID_BILLING_TOKEN", "the purchase's payload was not given to " + a.msisdn);
        }
        a.giabPurchaseToken = token;
        StubServer.log("billing: Google purchase " + token + " taken");
    }

    /** Parses form values like holidaySet={"key":"h-1","on":true}. */
    static List<JsonObject> objects(Req r, String name) throws ApiError {
        List<JsonObject> out = new ArrayList<>();
        for (String v : r.list(name)) out.add(Json.parseObject(name, v));
        return out;
    }

    static String statusType(Req r) throws ApiError {
        String type = r.str("statusType");
        if (type == null || type.isEmpty()) return "Manual";
        for (String t : State.STATUS_TYPES) if (t.equals(type)) return t;
        throw ApiError.invalid("statusType", type);
    }

    /**
     * Tone ids the account may assign: the plain ring tone, a tone it owns (not expired) or one
     * of its recordings; anything else is MYTONE_NOT_FOUND.
     */
    void checkOwned(State.Account a, List<String> ids) throws ApiError {
        for (String id : ids) {
            if (id.equals(cat.traditionalToneId) || a.myTone(id) != null || a.ugcs.containsKey(id)) continue;
            throw new ApiError("MYTONE_NOT_FOUND", "tone " + id + " is not in the account's tones");
        }
    }

    static JsonObject keyed(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof Number) o.addProperty(key, (Number) value);
        else if (value instanceof Boolean) o.addProperty(key, (Boolean) value);
        else o.addProperty(key, String.valueOf(value));
        return o;
    }
}
