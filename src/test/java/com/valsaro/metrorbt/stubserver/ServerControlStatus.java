package com.valsaro.metrorbt.stubserver;

import java.util.ArrayList;
import java.util.List;

/** Test-only views of an account's statuses for the status and drive jobs. */
public final class ServerControlStatus {
    private ServerControlStatus() {
    }

    /** The account's active status as "toneId type minutes", or null when none is on. */
    public static String activeStatusOf(StubServer server, String msisdn) {
        State st = server.state;
        synchronized (st) {
            State.Account a = st.account(msisdn);
            st.settle(a);
            return a.active == null ? null : a.active.toneId + " " + a.active.type + " " + a.active.duration;
        }
    }

    /** Whether a person (by number, or OTHERS for everybody else) hears the account's statuses of that type. */
    public static boolean hearsStatus(StubServer server, String msisdn, String person, String statusType) {
        State st = server.state;
        synchronized (st) {
            State.Account a = st.account(msisdn);
            return State.OTHERS.equals(person) ? a.othersStatusPlay.get(statusType) : a.slots.get(Json.digits(person)).statusPlay.get(statusType);
        }
    }

    /** The account's recurring statuses as "toneId daysOfWeek startTime-endTime". */
    public static List<String> recurringOf(StubServer server, String msisdn) {
        State st = server.state;
        synchronized (st) {
            List<String> out = new ArrayList<>();
            for (State.Recurring r : st.account(msisdn).recurring) out.add(r.toneId + " " + r.daysOfWeek + " " + r.startTime + "-" + r.endTime);
            return out;
        }
    }

    /** The account's statuses in their order, favourites marked with a star. */
    public static List<String> statusOrderOf(StubServer server, String msisdn) {
        State st = server.state;
        synchronized (st) {
            List<String> out = new ArrayList<>();
            for (State.StatusEntry e : st.account(msisdn).statuses) out.add(e.toneId + (e.favorite ? "*" : ""));
            return out;
        }
    }

    public static String timezoneOf(StubServer server, String msisdn) {
        State st = server.state;
        synchronized (st) {
            return st.account(msisdn).timezoneId;
        }
    }

}