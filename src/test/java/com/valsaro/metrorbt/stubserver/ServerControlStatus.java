package com.valsaro.metrorbt.stubserver;

import java.lang.reflect.Field;

/** Test-only views of an account's statuses for the status and drive jobs. */
public final class ServerControlStatus {
    private ServerControlStatus() {
    }

    /** The account's active status as "toneId type minutes", or null when none is on. */
    public static String activeStatusOf(StubServer server, String msisdn) {
        State st = state(server);
        synchronized (st) {
            State.Account a = st.account(msisdn);
            st.settle(a);
            return a.active == null ? null : a.active.toneId + " " + a.active.type + " " + a.active.duration;
        }
    }

    private static State state(StubServer server) {
        try {
            Field f = StubServer.class.getDeclaredField("state");
            f.setAccessible(true);
            return (State) f.get(server);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
