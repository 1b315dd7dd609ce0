package com.valsaro.metrorbt.stubserver;

import java.lang.reflect.Field;

/** Test-only controls for the store, library, purchase and account jobs. */
public final class ServerControlStore {
    private ServerControlStore() {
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
