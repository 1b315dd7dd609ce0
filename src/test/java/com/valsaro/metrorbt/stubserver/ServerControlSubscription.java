package com.valsaro.metrorbt.stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Test-only controls for the sign-up jobs: subscriber types (legacy CallerTunes, migration EULA), the waiting list, the legacy pages. */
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

    /** The waiting list's entries (e-mail address, carrier name...), in the order they joined. */
    public static List<JsonObject> waitingListOf(StubServer server) {
        synchronized (server.state) {
            return new ArrayList<>(server.state.awaiters);
        }
    }

    /** The greeting the legacy pages hold for the number, or null. */
    public static byte[] legacyGreetingOf(StubServer server, String msisdn) {
        synchronized (server.state) {
            return server.legacyPages.greetings.get(Json.digits(msisdn));
        }
    }
}
