package com.valsaro.metrorbt.stubserver;


/** Test-only controls for the background jobs (widgets, call popup, legacy web store). */
public final class ServerControlBackground {
    private ServerControlBackground() {
    }

    /** Gives the subscriber a person (a people slot) who hears the tone. */
    public static void addPerson(StubServer server, String msisdn, String callerNumber, String name, String toneId) {
        State st = server.state;
        synchronized (st) {
            State.Slot slot = new State.Slot(Json.digits(callerNumber));
            slot.name = name;
            slot.toneIds.add(toneId);
            st.account(msisdn).slots.put(slot.msisdn, slot);
        }
    }

    /** The greeting the legacy pages hold for the number, or null. */
    public static byte[] legacyGreetingOf(StubServer server, String msisdn) {
        synchronized (server.state) {
            return server.legacyPages.greetings.get(Json.digits(msisdn));
        }
    }
}
