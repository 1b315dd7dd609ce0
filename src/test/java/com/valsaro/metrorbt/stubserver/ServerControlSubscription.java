package com.valsaro.metrorbt.stubserver;


/** Test-only controls for the subscriber types of the sign-up jobs (legacy CallerTunes, migration EULA). */
public final class ServerControlSubscription {
    private ServerControlSubscription() {
    }

    /** Makes the number a legacy CallerTunes subscriber on MetroPCS who has not joined this service. */
    public static void addLegacyCallerTunesSubscriber(StubServer server, String msisdn) {
        State st = server.state;
        synchronized (st) {
            st.addLegacyCallerTunesSubscriber(msisdn, "1001");
        }
    }

    /** Marks the account as moved over from another service ("LISTEN"), with no EULA consent given yet. */
    public static void setMigrated(StubServer server, String msisdn, String migrationSource) {
        State st = server.state;
        synchronized (st) {
            st.setMigrated(msisdn, migrationSource);
        }
    }

    public static boolean eulaConsentOf(StubServer server, String msisdn) {
        State st = server.state;
        synchronized (st) {
            State.Account a = st.account(msisdn);
            return a != null && a.eulaConsent;
        }
    }

    /** The one-off token the server last gave the legacy web pages for the number, or null. */
    public static String legacyTokenOf(StubServer server, String msisdn) {
        State st = server.state;
        synchronized (st) {
            State.Account a = st.account(msisdn);
            return a == null ? null : a.legacyToken;
        }
    }
}
