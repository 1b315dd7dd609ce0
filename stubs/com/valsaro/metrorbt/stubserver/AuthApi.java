// Part of the stand-in for the app's REST server: its auth API (sign-in, subscription, account).
package com.valsaro.metrorbt.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sign-in and the subscription's life: carriers, PIN request and check, number checks, subscribe,
 * the waiting list, service info, the account, unsubscribe, downgrade, reservations, resuming a
 * suspension and linked other accounts. Paths under /restapi/auth, /restapi/legacy and the
 * account part of /restapi/user.
 */
final class AuthApi extends ApiBase {
    AuthApi(State st, Views views) {
        super(st, views);
    }

    @Override
    void register(Map<String, Handler> routes) {
        routes.put("GET /auth/carriers", this::carriers);
        routes.put("POST /auth/requestPIN", this::requestPin);
        routes.put("POST /auth/verifyPIN", this::verifyPin);
        routes.put("POST /auth/checkMSISDN", this::checkMsisdn);
        routes.put("GET /auth/checkNetworkUserInfo", this::checkNetworkUserInfo);
        routes.put("POST /auth/getNetworkUserInfo", this::getNetworkUserInfo);
        routes.put("POST /auth/precheckMSISDN", this::precheckMsisdn);
        routes.put("POST /auth/subscribe", this::subscribe);
        routes.put("POST /auth/registerAwaiter", this::registerAwaiter);
        routes.put("GET /auth/requestPayload", this::requestPayload);
        routes.put("GET /auth/verifyGiabSubscription", this::verifyGiabSubscription);
        routes.put("POST /legacy/requestToken", this::requestToken);
        routes.put("GET /user/serviceinfo", this::serviceInfo);
        routes.put("GET /user/account", r -> views.account(auth(r)));
        routes.put("POST /user/account", this::updateAccount);
        routes.put("GET /user/unsubscribe", this::unsubscribe);
        routes.put("GET /user/downgrade", this::downgrade);
        routes.put("GET /user/changePaidSubscribe", this::changePaidSubscribe);
        routes.put("POST /user/setDowngradingReservation", this::setDowngradingReservation);
        routes.put("POST /user/setUnsubscribingReservation", r -> reserveUnsubscription(auth(r), r.bool("unsubscribingReserved", false)));
        routes.put("GET /user/resumeTrialSuspended", this::resumeTrialSuspended);
        routes.put("GET /user/resumeApplePassSuspended", this::resumeApplePassSuspended);
        routes.put("POST /user/setMrcConsented", this::setMrcConsented);
        routes.put("POST /user/account/deleteOtherAccount", this::otherAccount);
        routes.put("GET /user/sendWebAppUrlToMe", this::sendWebAppUrlToMe);
    }

    // ---- carriers and PINs ----

    private JsonElement carriers(Req r) {
        String region = r.str("region"), cc = r.str("cc");
        JsonArray out = new JsonArray();
        for (JsonObject c : cat.carriers.values()) {
            if (region != null && !region.isEmpty() && !region.equalsIgnoreCase(Json.str(c, "region"))) continue;
            if ((region == null || region.isEmpty()) && cc != null && !cc.isEmpty() && !cc.equalsIgnoreCase(Json.str(c, "cc2"))) continue;
            out.add(cat.carrier(c));
        }
        return out;
    }

    private JsonObject carrierOrFail(String carrierId) throws ApiError {
        JsonObject c = cat.carriers.get(carrierId);
        if (c == null) throw ApiError.invalid("carrierId", carrierId);
        if (!Json.bool(c, "onService", false)) throw new ApiError("CARRIER_NOT_SUPPORTED", Json.str(c, "name") + " is not supported yet");
        return c;
    }

    /** Makes a PIN for the number; it is printed in the server log (no SMS is sent). */
    private JsonElement requestPin(Req r) throws ApiError {
        checkAppBuild(r);
        String msisdn = msisdn(r, "msisdn");
        String carrierId = r.req("carrierId");
        carrierOrFail(carrierId);
        long now = st.now();
        State.PinRecord rec = st.pins.computeIfAbsent(msisdn, State.PinRecord::new);
        if (rec.lockedUntil > now) throw new ApiError("PIN_VERIFICATION_LOCKED", "too many wrong PINs; try again later");
        rec.requestTimes.removeIf(t -> t <= now - State.HOUR);
        if (rec.requestTimes.size() >= cat.rule("maxPinRequestsPerHour", 5)) {
            throw new ApiError("PIN_REQUEST_LOCKED", "too many PIN requests; try again later");
        }
        rec.requestTimes.add(now);
        rec.pin = st.randomPin();
        rec.carrierId = carrierId;
        rec.issuedAt = now;
        rec.failedAttempts = 0;
        StubServer.log("PIN for " + msisdn + ": " + rec.pin);
        JsonObject o = new JsonObject();
        o.addProperty("msisdn", msisdn);
        o.addProperty("pinLength", rec.pin.length());
        o.addProperty("validSeconds", cat.rule("pinValiditySeconds", 300));
        return o;
    }

    private JsonElement verifyPin(Req r) throws ApiError {
        checkAppBuild(r);
        String msisdn = msisdn(r, "msisdn");
        String pin = r.req("pin");
        long now = st.now();
        State.PinRecord rec = st.pins.get(msisdn);
        if (rec == null) throw new ApiError("INVALID_PIN", "no PIN was requested for this number");
        if (rec.lockedUntil > now) throw new ApiError("PIN_VERIFICATION_LOCKED", "too many wrong PINs; try again later");
        if (rec.pin == null || now > rec.issuedAt + cat.rule("pinValiditySeconds", 300) * 1000L) {
            rec.pin = null;
            throw new ApiError("PIN_EXPIRED", "the PIN has expired; request a new one");
        }
        if (!rec.pin.equals(pin.trim())) {
            rec.failedAttempts++;
            int max = cat.rule("maxPinAttempts", 3);
            if (rec.failedAttempts >= max) {
                rec.pin = null;
                rec.lockedUntil = now + cat.rule("pinLockSeconds", 900) * 1000L;
                throw new ApiError("PIN_VERIFICATION_LOCKED", "too many wrong PINs; locked for a while");
            }
            throw new ApiError("INVALID_PIN", "wrong PIN, " + (max - rec.failedAttempts) + " tries left");
        }
        rec.pin = null; // used up
        rec.failedAttempts = 0;
        State.Account a = st.account(msisdn);
        if (a == null) a = st.createAccount(msisdn, rec.carrierId);
        else if (!a.isActive()) a.carrierId = rec.carrierId;
        st.settle(a);
        device(a, r);
        return signInResult(a, r.bool("includeServiceInfo", false));
    }

    private void device(State.Account a, Req r) {
        if (r.str("deviceNotiId") != null && !r.str("deviceNotiId").isEmpty()) a.deviceNotiId = r.str("deviceNotiId");
        if (r.str("deviceType") != null && !r.str("deviceType").isEmpty()) a.deviceType = r.str("deviceType");
    }

    /** Whether the account has been a subscriber and is still attached (suspended ones included). */
    private static boolean isMember(State.Account a) {
        return a.isActive() || "SUSPENDED".equals(a.status) || "TRIAL_SUSPENDED".equals(a.status);
    }

    /**
     * What a successful sign-in returns (JSONResultParser): a member gets alreadySubscriber=true
     * and the service info; anybody else gets a subscription auth key, the billing plans and the
     * trial they would get, so the app moves on to its subscription screen.
     */
    private JsonObject signInResult(State.Account a, boolean includeServiceInfo) {
        JsonObject carrier = cat.carriers.get(a.carrierId);
        JsonObject res = new JsonObject();
        res.addProperty("accessToken", st.issueToken(a));
        res.addProperty("userBillingType", Json.str(carrier, "userBillingType", "METROPCS"));
        res.addProperty("carrierBillingSupported", Json.bool(carrier, "carrierBillingSupported", true));
        JsonObject detected = new JsonObject();
        detected.addProperty("msisdn", a.msisdn);
        if (carrier != null) detected.add("carrier", cat.carrier(carrier));
        res.add("detectedData", detected);
        if (isMember(a)) {
            res.addProperty("alreadySubscriber", true);
            res.addProperty("rbtSubscriber", true);
            res.addProperty("upgradable", false);
            if (includeServiceInfo) res.add("serviceInfo", views.serviceInfo(a, true, true, true));
            return res;
        }
        a.authKey = st.randomHex(12);
        a.authKeyExpiry = st.now() + cat.rule("subscriptionAuthKeyValiditySeconds", 1800) * 1000L;
        res.addProperty("alreadySubscriber", false);
        // a legacy CallerTunes subscriber has ring-back tones already and may upgrade
        res.addProperty("rbtSubscriber", a.legacyCallerTunes);
        res.addProperty("upgradable", a.legacyCallerTunes);
        res.addProperty("subscriptionAuthKey", a.authKey);
        JsonArray plans = new JsonArray();
        JsonObject standard = null;
        for (JsonObject p : StoreApi.plansFor(cat, Json.str(carrier, "region", "US"), null, null)) {
            plans.add(cat.plan(p, null));
            if (standard == null && "STANDARD".equals(Json.str(p, "billingPlanType"))) standard = p;
        }
        res.add("billingPlanList", plans);
        if (a.unsubscribedAt > 0) res.addProperty("unsubscriptionDate", Json.iso(a.unsubscribedAt));
        if (!a.hadTrial && standard != null && Json.integer(standard, "trialDays", 0) > 0) {
            res.addProperty("trialEndDate", Json.iso(st.now() + Json.integer(standard, "trialDays", 0) * State.DAY));
        }
        return res;
    }

    /** The SIM's number is trusted only for members on the matching network; everybody else is sent to the PIN check. */
    private JsonElement checkMsisdn(Req r) throws ApiError {
        checkAppBuild(r);
        String msisdn = msisdn(r, "msisdn");
        String mccmnc = r.req("mccmnc");
        State.Account a = st.account(msisdn);
        if (a != null) st.settle(a);
        JsonObject carrier = a == null ? null : cat.carriers.get(a.carrierId);
        if (a == null || !isMember(a) || !Json.strings(carrier, "mccmnc").contains(mccmnc)) {
            throw new ApiError("USER_AUTHENTICATION_FAILED", "this number has to be verified with a PIN");
        }
        device(a, r);
        return signInResult(a, r.bool("includeServiceInfo", false));
    }

    /**
     * The number the carrier's network says the request came over, 3DES-encrypted (ECB, PKCS5)
     * with the MD5 of the app's seed + "LISTENSERVICE" stretched to 24 bytes, in Base64, with the
     * network's carrier; with no mobile data line nothing is detected.
     */
    private JsonElement checkNetworkUserInfo(Req r) throws ApiError {
        String seed = r.req("seed");
        JsonObject o = new JsonObject();
        o.addProperty("detected", st.mobileDataMsisdn != null);
        if (st.mobileDataMsisdn == null) return o;
        o.addProperty("encryptMsisdn", encryptForSeed(st.mobileDataMsisdn, seed));
        JsonArray carrierIds = new JsonArray();
        carrierIds.add(st.mobileDataCarrierId);
        o.add("carrierIdList", carrierIds);
        return o;
    }

    private static String encryptForSeed(String text, String seed) {
        try {
            byte[] digest = java.security.MessageDigest.getInstance("MD5").digest((seed + "LISTENSERVICE").getBytes(StandardCharsets.UTF_8));
            byte[] key = Arrays.copyOf(digest, 24);
            System.arraycopy(digest, 0, key, 16, 8);
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs in the number the app sends, or else the one the mobile data line carries. */
    private JsonElement getNetworkUserInfo(Req r) throws ApiError {
        checkAppBuild(r);
        String raw = r.str("msisdn");
        boolean fromLine = raw == null || raw.isEmpty();
        if (fromLine && st.mobileDataMsisdn == null) return JsonNull.INSTANCE; // nothing detected: the app goes on to the number check
        String msisdn = fromLine ? st.mobileDataMsisdn : msisdn(r, "msisdn");
        State.Account a = st.account(msisdn);
        if (a != null) st.settle(a);
        List<String> carrierIds = fromLine ? List.of(st.mobileDataCarrierId) : r.list("carrierIdList");
        if (a == null || !isMember(a) || (!carrierIds.isEmpty() && !carrierIds.contains(a.carrierId))) {
            throw new ApiError("USER_AUTHENTICATION_FAILED", "this number has to be verified with a PIN");
        }
        device(a, r);
        return signInResult(a, r.bool("includeServiceInfo", false));
    }

    /** The pending subscription auth key of a PIN-verified number. */
    private JsonElement precheckMsisdn(Req r) throws ApiError {
        checkAppBuild(r);
        String msisdn = msisdn(r, "msisdn");
        String carrierId = r.req("carrierId");
        carrierOrFail(carrierId);
        State.Account a = st.account(msisdn);
        if (a != null && a.isActive()) throw new ApiError("ALREADY_SUBSCRIBER", "this number already subscribes");
        if (a == null || a.authKey == null || a.authKeyExpiry < st.now() || !carrierId.equals(a.carrierId)) {
            throw new ApiError("USER_AUTHENTICATION_FAILED", "verify the number with a PIN first");
        }
        return new JsonPrimitive(a.authKey);
    }

    /** Joining is a charge (it fails while the billing side answers unpaid), or a Google in-app purchase the app made. */
    private JsonElement subscribe(Req r) throws ApiError {
        checkAppBuild(r);
        String msisdn = msisdn(r, "msisdn");
        String key = r.req("subscriptionAuthKey");
        String planId = r.req("billingPlanId");
        State.Account a = st.account(msisdn);
        if (a != null) st.settle(a);
        if (a != null && isMember(a)) throw new ApiError("ALREADY_SUBSCRIBER", "this number already subscribes");
        if (a == null || a.authKey == null || !a.authKey.equals(key)) throw new ApiError("INVALID_SUBSCRIPTION_AUTH_KEY", "unknown subscription auth key");
        if (a.authKeyExpiry < st.now()) throw new ApiError("SUBSCRIPTION_AUTH_KEY_EXPIRED", "the subscription auth key has expired; verify the number again");
        JsonObject carrier = carrierOrFail(a.carrierId);
        JsonObject plan = cat.plans.get(planId);
        if (plan == null || "FREEMIUM".equals(Json.str(plan, "billingPlanType"))
                || !Json.str(carrier, "region", "US").equalsIgnoreCase(Json.str(plan, "region", "US"))) {
            throw new ApiError("INVALID_PRODUCT", "no billing plan " + planId + " to join");
        }
        String campaignProduct = r.str("campaignMusicProductId");
        if (campaignProduct != null && !campaignProduct.isEmpty() && !cat.products.containsKey(campaignProduct)) {
            throw new ApiError("INVALID_PRODUCT", "unknown product " + campaignProduct);
        }
        if (r.str("giabPurchaseToken") != null) takeGooglePurchase(r, a);
        else charge("subscription to plan " + planId, Json.dbl(plan, "price", 0), Json.str(plan, "currency", ""));
        st.subscribe(a, plan);
        if (campaignProduct != null && !campaignProduct.isEmpty()) st.grantTone(a, campaignProduct, st.now());
        device(a, r);
        return signInResult(a, true);
    }

    private JsonElement registerAwaiter(Req r) throws ApiError {
        String email = r.req("email");
        String cc2 = r.req("cc2"), carrierId = r.req("carrierId"), carrierName = r.req("carrierName"), region = r.req("region");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw ApiError.invalid("email", email);
        JsonObject known = cat.carriers.get(carrierId);
        if (known != null && Json.bool(known, "onService", false)) {
            throw new ApiError("OPERATION_NOT_ALLOWED", carrierName + " is already supported; sign in instead");
        }
        int position = 0;
        for (JsonObject w : st.awaiters) {
            if (carrierId.equals(Json.str(w, "carrierId"))) position++;
            if (email.equalsIgnoreCase(Json.str(w, "email")) && carrierId.equals(Json.str(w, "carrierId"))) return w;
        }
        JsonObject w = new JsonObject();
        w.addProperty("email", email);
        w.addProperty("cc2", cc2);
        w.addProperty("carrierId", carrierId);
        w.addProperty("carrierName", carrierName);
        w.addProperty("region", region);
        w.addProperty("position", position + 1);
        w.addProperty("registerTime", Json.iso(st.now()));
        st.awaiters.add(w);
        StubServer.log("waiting list: " + email + " for " + carrierName);
        return w;
    }

    private JsonElement requestPayload(Req r) throws ApiError {
        String type = r.req("payloadType");
        if (!type.equals("GOOGLE_IAS") && !type.equals("GOOGLE_IAP")) throw ApiError.invalid("payloadType", type);
        String msisdn = msisdn(r, "msisdn");
        String payload = type + "-" + msisdn + "-" + st.randomHex(8);
        st.payloads.put(msisdn, payload);
        return new JsonPrimitive(payload);
    }

    /** Checking a Google Play subscription is a billing question too: unpaid unless a test says otherwise. */
    private JsonElement verifyGiabSubscription(Req r) throws ApiError {
        State.Account a = auth(r);
        JsonObject plan = st.plan(a);
        charge("Google Play subscription check", Json.dbl(plan, "price", 0), Json.str(plan, "currency", "$"));
        return views.account(a);
    }

    /** A one-off token for the legacy web pages, for a number the server knows. */
    private JsonElement requestToken(Req r) throws ApiError {
        String msisdn = msisdn(r, "msisdn");
        State.Account a = st.account(msisdn);
        if (a == null) throw new ApiError("INVALID_MSISDN", "unknown number " + msisdn);
        a.legacyToken = st.randomHex(12);
        return new JsonPrimitive(a.legacyToken);
    }

    private JsonElement serviceInfo(Req r) throws ApiError {
        State.Account a = auth(r);
        checkAppBuild(r);
        return views.serviceInfo(a, r.bool("includeGenericInfo", true), r.bool("includeSpecialStoreInfo", true), r.bool("includeUserInfo", true));
    }

    // ---- the account ----

    private JsonElement updateAccount(Req r) throws ApiError {
        State.Account a = auth(r);
        Boolean unsubscribing = r.optBool("unsubscribingReserved");
        Boolean noti = r.optBool("deviceNotiEnabled"), greeting = r.optBool("introGreetingEnabled"), eula = r.optBool("eulaConsent");
        String tz = r.str("defaultTimezoneId");
        if (tz != null && !tz.isEmpty() && !java.util.Arrays.asList(java.util.TimeZone.getAvailableIDs()).contains(tz)) throw ApiError.invalid("defaultTimezoneId", tz);
        if (unsubscribing != null && unsubscribing != a.unsubscribingReserved) reserveUnsubscription(a, unsubscribing);
        device(a, r);
        if (noti != null) a.deviceNotiEnabled = noti;
        if (greeting != null) a.introGreetingEnabled = greeting;
        if (eula != null) a.eulaConsent = eula;
        if (tz != null && !tz.isEmpty()) a.timezoneId = tz;
        return views.account(a);
    }

    private JsonElement unsubscribe(Req r) throws ApiError {
        State.Account a = auth(r);
        if (!isMember(a)) throw new ApiError("OPERATION_NOT_ALLOWED", "not subscribed");
        JsonObject before = views.account(a);
        st.unsubscribe(a, st.now());
        StubServer.log("unsubscribed " + a.msisdn);
        before.addProperty("subscriptionStatus", a.status);
        before.addProperty("unsubscriptionDate", Json.iso(a.unsubscribedAt));
        return before;
    }

    private JsonElement downgrade(Req r) throws ApiError {
        State.Account a = auth(r);
        if (!isMember(a)) throw new ApiError("OPERATION_NOT_ALLOWED", "not subscribed");
        if ("FREEMIUM".equals(Json.str(st.plan(a), "billingPlanType"))) throw new ApiError("OPERATION_NOT_ALLOWED", "already on the free plan");
        st.downgradeToFreemium(a, st.now());
        return views.account(a);
    }

    private JsonElement setDowngradingReservation(Req r) throws ApiError {
        State.Account a = auth(r);
        boolean reserve = r.bool("downgradingReserved", false);
        if (!a.isActive()) throw new ApiError("OPERATION_NOT_ALLOWED", "not subscribed");
        if (reserve && "FREEMIUM".equals(Json.str(st.plan(a), "billingPlanType"))) throw new ApiError("OPERATION_NOT_ALLOWED", "already on the free plan");
        a.downgradingReserved = reserve;
        if (reserve && a.nextBilling == 0) a.nextBilling = st.now() + State.MONTH;
        return views.account(a);
    }

    /** Reserving ends the subscription at the next billing date (status WAITING_UNSUBSCRIPTION until then). */
    private JsonElement reserveUnsubscription(State.Account a, boolean reserve) throws ApiError {
        if (!a.isActive()) throw new ApiError("OPERATION_NOT_ALLOWED", "not subscribed");
        a.unsubscribingReserved = reserve;
        a.status = reserve ? "WAITING_UNSUBSCRIPTION" : "SUBSCRIBED";
        if (reserve && a.nextBilling == 0) a.nextBilling = st.now() + State.MONTH;
        return views.account(a);
    }

    /** Ending the trial early starts paying now: a charge. */
    private JsonElement changePaidSubscribe(Req r) throws ApiError {
        State.Account a = auth(r);
        if (!a.isActive() || a.trialEnd <= st.now()) throw new ApiError("OPERATION_NOT_ALLOWED", "not in a trial");
        JsonObject plan = st.plan(a);
        charge("paid subscription to plan " + a.planId, Json.dbl(plan, "price", 0), Json.str(plan, "currency", ""));
        long now = st.now();
        st.recordCharge(a, now, "MRC", Json.dbl(plan, "price", 0), Json.str(plan, "currency", ""), State.planProduct(plan));
        a.trialEnd = 0;
        a.nextBilling = now + State.MONTH;
        a.mrcCredit = Json.integer(plan, "creditAmount", 0);
        return views.account(a);
    }

    private JsonElement resumeTrialSuspended(Req r) throws ApiError {
        State.Account a = auth(r);
        if (!"TRIAL_SUSPENDED".equals(a.status)) throw new ApiError("OPERATION_NOT_ALLOWED", "the subscription is not suspended after a trial");
        return resume(a, Json.str(st.plan(a), "serviceBillingType", "CarrierMRC"));
    }

    private JsonElement resumeApplePassSuspended(Req r) throws ApiError {
        State.Account a = auth(r);
        if (!"SUSPENDED".equals(a.status)) throw new ApiError("OPERATION_NOT_ALLOWED", "the subscription is not suspended");
        return resume(a, "CarrierMRC");
    }

    /** Resuming pays the month that is due: a charge. */
    private JsonElement resume(State.Account a, String serviceBillingType) throws ApiError {
        JsonObject plan = st.plan(a);
        if (plan == null) throw new ApiError("OPERATION_NOT_ALLOWED", "no plan to resume");
        charge("resuming plan " + a.planId, Json.dbl(plan, "price", 0), Json.str(plan, "currency", ""));
        long now = st.now();
        st.recordCharge(a, now, "MRC", Json.dbl(plan, "price", 0), Json.str(plan, "currency", ""), State.planProduct(plan));
        a.status = "SUBSCRIBED";
        a.serviceBillingType = serviceBillingType;
        a.trialEnd = 0;
        a.nextBilling = now + State.MONTH;
        a.mrcCredit = Json.integer(plan, "creditAmount", 0);
        a.lastPlanUpdate = now;
        return views.account(a);
    }

    private JsonElement setMrcConsented(Req r) throws ApiError {
        State.Account a = auth(r);
        a.mrcConsented = r.bool("mrcConsented", false);
        return views.account(a);
    }

    /** One path for both: "setOtherAccount" links an account of that type, "otherAccountType" unlinks one. */
    private JsonElement otherAccount(Req r) throws ApiError {
        State.Account a = auth(r);
        String setType = r.str("setOtherAccount");
        if (setType != null && !setType.isEmpty()) {
            JsonObject o = new JsonObject();
            o.addProperty("otherAccountType", setType);
            String id = r.str("otherAccountId"), token = r.str("otherAccountToken");
            JsonObject old = a.otherAccounts.get(setType);
            o.addProperty("otherAccountId", id != null && !id.isEmpty() ? id : Json.str(old, "otherAccountId", ""));
            o.addProperty("linked", (token != null && !token.isEmpty()) || Json.bool(old, "linked", false));
            o.addProperty("otherAccountPostingEnabled", r.bool("otherAccountPostingEnabled", false));
            a.otherAccounts.put(setType, o);
        } else {
            String type = r.req("otherAccountType");
            if (a.otherAccounts.remove(type) == null) throw ApiError.invalid("otherAccountType", type);
        }
        return views.account(a);
    }

    /** Texts the web app's address to the account's own number (the "SMS" goes to the server log). */
    private JsonElement sendWebAppUrlToMe(Req r) throws ApiError {
        State.Account a = auth(r);
        String text = "Open " + cat.url("web") + " to manage your tones";
        st.sentMessages.add(a.msisdn + ": " + text);
        StubServer.log("SMS to " + a.msisdn + ": " + text);
        JsonObject o = new JsonObject();
        o.addProperty("msisdn", a.msisdn);
        o.addProperty("sent", true);
        return o;
    }
}
