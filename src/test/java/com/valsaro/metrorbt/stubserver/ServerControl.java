package com.valsaro.metrorbt.stubserver;

/** Reaches the stand-in server's test-only controls from tests in other packages. */
public final class ServerControl {
    private ServerControl() {
    }

    public static String addSubscriber(StubServer server, String msisdn, int credits) {
        return server.addSubscriber(msisdn, "1001", "101", credits);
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
