package com.valsaro.metrorbt.stubserver;

import java.lang.reflect.Field;

/** Test-only reads of the account state the settings and auto-holiday screens change. */
public final class ServerControlOtherScreens {
    private ServerControlOtherScreens() {
    }

    public static boolean pushEnabledOf(StubServer server, String msisdn) {
        State st = state(server);
        synchronized (st) {
            return st.account(msisdn).deviceNotiEnabled;
        }
    }

    public static boolean introGreetingEnabledOf(StubServer server, String msisdn) {
        State st = state(server);
        synchronized (st) {
            return st.account(msisdn).introGreetingEnabled;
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
