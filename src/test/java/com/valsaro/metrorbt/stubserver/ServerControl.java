package com.valsaro.metrorbt.stubserver;

/** Reaches the stand-in server's test-only controls from tests in other packages. */
public final class ServerControl {
    private ServerControl() {
    }

    /** Makes (or turns) the number into a subscriber of the carrier on the billing plan holding exactly that many credits; returns an access token for it. */
    public static String addSubscriber(StubServer server, String msisdn, String carrierId, String billingPlanId, int credits) {
        State st = server.state;
        synchronized (st) {
            State.Account a = st.account(msisdn);
            if (a == null) a = st.createAccount(Json.digits(msisdn), carrierId);
            a.carrierId = carrierId;
            a.hadTrial = true; // no trial: the subscription is paid from the start
            st.subscribe(a, st.catalog.plans.get(billingPlanId));
            a.mrcCredit = credits;
            a.purchasedCredit = 0;
            a.bonusCredit = 0;
            return st.issueToken(a);
        }
    }

    public static void setBillingPaid(StubServer server, boolean paid) {
        server.setBillingPaid(paid);
    }

    public static void setSubscriptionStatus(StubServer server, String msisdn, String status, String billing) {
        server.setSubscriptionStatus(msisdn, status, billing);
    }

    public static int creditsOf(StubServer server, String msisdn) {
        return server.creditsOf(msisdn);
    }

    public static String subscriptionStatusOf(StubServer server, String msisdn) {
        return server.subscriptionStatusOf(msisdn);
    }

    public static java.util.List<String> traceLogOf(StubServer server, String msisdn) {
        return server.traceLogOf(msisdn);
    }

    public static java.util.List<String> sentMessages(StubServer server) {
        return server.sentMessages();
    }

    public static void advanceClock(StubServer server, long millis) {
        server.advanceClock(millis);
    }

    /** The token of the Google in-app purchase the account's plan was last bought with, or null. */
    public static String giabPurchaseTokenOf(StubServer server, String msisdn) {
        State st = server.state;
        synchronized (st) {
            return st.account(msisdn).giabPurchaseToken;
        }
    }
}
