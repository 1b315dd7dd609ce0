package com.valsaro.metrorbt.stubserver;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Test-only views of the calendar, recurring, location and settings status jobs' server state. */
public final class ServerControlStatus {
    private ServerControlStatus() {
    }

    /** The account's recurring statuses as "toneId daysOfWeek startTime-endTime". */
    public static List<String> recurringOf(StubServer server, String msisdn) {
        State st = state(server);
        synchronized (st) {
            List<String> out = new ArrayList<>();
            for (State.Recurring r : st.account(msisdn).recurring) out.add(r.toneId + " " + r.daysOfWeek + " " + r.startTime + "-" + r.endTime);
            return out;
        }
    }

    /** The active status as "type toneId", or null; brings the account up to the server's clock first. */
    public static String activeOf(StubServer server, String msisdn) {
        State st = state(server);
        synchronized (st) {
            State.Account a = st.account(msisdn);
            st.settle(a);
            return a.active == null ? null : a.active.type + " " + a.active.toneId;
        }
    }

    /** The account's statuses in their order, favourites marked with a star. */
    public static List<String> statusOrderOf(StubServer server, String msisdn) {
        State st = state(server);
        synchronized (st) {
            List<String> out = new ArrayList<>();
            for (State.StatusEntry e : st.account(msisdn).statuses) out.add(e.toneId + (e.favorite ? "*" : ""));
            return out;
        }
    }

    public static String timezoneOf(StubServer server, String msisdn) {
        State st = state(server);
        synchronized (st) {
            return st.account(msisdn).timezoneId;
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
