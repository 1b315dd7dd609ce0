package com.valsaro.metrorbt.stubserver;

import java.lang.reflect.Field;

/** Test-only controls for the store, library, purchase and account jobs. */
public final class ServerControlStore {
    private ServerControlStore() {
    }

    /** Makes the number a subscriber of the carrier on the standard plan holding exactly that many credits; returns a token. */
    public static String addSubscriber(StubServer server, String msisdn, String carrierId, int credits) {
        String token = server.addSubscriber(msisdn, carrierId, "101", 0);
        State st = state(server);
        synchronized (st) {
            State.Account a = st.account(msisdn);
            a.mrcCredit = credits;
            a.purchasedCredit = 0;
            a.bonusCredit = 0;
        }
        return token;
    }

    /** Preview plays the app has reported for a product, background music or recording. */
    public static int previewPlayCountOf(StubServer server, String id) {
        State st = state(server);
        synchronized (st) {
            return st.playCount(id);
        }
    }

    /** The ids of the tones the account owns. */
    public static java.util.List<String> myToneIdsOf(StubServer server, String msisdn) {
        State st = state(server);
        synchronized (st) {
            java.util.List<String> ids = new java.util.ArrayList<>();
            for (State.MyTone t : st.account(msisdn).myTones) ids.add(t.toneId);
            return ids;
        }
    }

    static State state(StubServer server) {
        try {
            Field f = StubServer.class.getDeclaredField("state");
            f.setAccessible(true);
            return (State) f.get(server);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
