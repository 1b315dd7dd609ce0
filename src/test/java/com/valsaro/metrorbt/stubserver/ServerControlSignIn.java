package com.valsaro.metrorbt.stubserver;

import java.lang.reflect.Field;

/** Test-only controls of the sign-in jobs: the carrier's network as the stand-in plays it (A3), an account's carrier (A5). */
public final class ServerControlSignIn {
    private ServerControlSignIn() {
    }

    /** The phone's mobile data connection carries this number on this carrier's network. */
    public static void setMobileDataLine(StubServer server, String msisdn, String carrierId) {
        State st = state(server);
        synchronized (st) {
            st.mobileDataMsisdn = msisdn;
            st.mobileDataCarrierId = carrierId;
        }
    }

    /** The carrier the server keeps for the number's account, or null without an account. */
    public static String carrierOf(StubServer server, String msisdn) {
        State st = state(server);
        synchronized (st) {
            State.Account a = st.account(msisdn);
            return a == null ? null : a.carrierId;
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
