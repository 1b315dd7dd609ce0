package com.valsaro.metrorbt.stubserver;


/** Test-only reads of the account state the settings and auto-holiday screens change. */
public final class ServerControlOtherScreens {
    private ServerControlOtherScreens() {
    }

    public static boolean pushEnabledOf(StubServer server, String msisdn) {
        State st = server.state;
        synchronized (st) {
            return st.account(msisdn).deviceNotiEnabled;
        }
    }

    public static boolean introGreetingEnabledOf(StubServer server, String msisdn) {
        State st = server.state;
        synchronized (st) {
            return st.account(msisdn).introGreetingEnabled;
        }
    }

    /** Whether the holiday (catalog id) plays its tone for the account. */
    public static boolean holidayEnabledOf(StubServer server, String msisdn, String holidayId) {
        State st = server.state;
        synchronized (st) {
            return st.account(msisdn).holidayEnabled.getOrDefault(holidayId, true);
        }
    }

    /** Whether a person (by number, or OTHERS for everybody else) hears the holiday tones. */
    public static boolean hearsHolidaysOf(StubServer server, String msisdn, String person) {
        State st = server.state;
        synchronized (st) {
            State.Account a = st.account(msisdn);
            return State.OTHERS.equals(person) ? a.othersAutoHoliday : a.slots.get(Json.digits(person)).autoHoliday;
        }
    }
}
