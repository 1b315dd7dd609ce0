package com.valsaro.metrorbt.stubserver;

import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Test-only controls for the people jobs: tones an account owns, its slots, groups and default tone, holidays. */
public final class ServerControlPeople {
    private ServerControlPeople() {
    }

    /** Gives the account a catalog tone, as if bought. */
    public static void grantTone(StubServer server, String msisdn, String productId) {
        State st = server.state;
        synchronized (st) {
            st.grantTone(st.account(msisdn), productId, st.now());
        }
    }

    /** Gives the account a person's slot (as made on another phone), playing the given tones. */
    public static void addSlot(StubServer server, String msisdn, String number, String name, String... toneIds) {
        State st = server.state;
        synchronized (st) {
            State.Slot slot = new State.Slot(number);
            slot.name = name;
            slot.toneIds = new ArrayList<>(List.of(toneIds));
            st.account(msisdn).slots.put(number, slot);
        }
    }

    /** Gives the account a caller group with one tone, and callers as number, name, number, name... */
    public static void addGroup(StubServer server, String msisdn, String name, String toneId, String... callers) {
        State st = server.state;
        synchronized (st) {
            State.Group g = new State.Group(st.nextId("grp-"));
            g.name = name;
            g.toneIds.add(toneId);
            for (int i = 0; i < callers.length; i += 2) g.callers.put(callers[i], callers[i + 1]);
            st.account(msisdn).groups.put(g.id, g);
        }
    }

    /** The billing plan type the account is on, e.g. "FREEMIUM". */
    public static String planTypeOf(StubServer server, String msisdn) {
        State st = server.state;
        synchronized (st) {
            return st.plan(st.account(msisdn)).get("billingPlanType").getAsString();
        }
    }

    /** Each slot's number with its name and music tone ids, e.g. "2145550111 Ann [2000001]", in slot order. */
    public static List<String> slotsOf(StubServer server, String msisdn) {
        State st = server.state;
        synchronized (st) {
            List<String> slots = new ArrayList<>();
            for (State.Slot s : st.account(msisdn).slots.values()) {
                slots.add(s.msisdn + " " + s.name + " " + s.toneIds + (s.shuffle ? " shuffle" : "")
                        + (s.specialOn ? " special " + s.specialDay + " " + s.specialToneId : "")
                        + (s.avatarId != null ? " avatar " + s.avatarId : "") + (s.letThemKnowOn ? " let-them-know" : ""));
            }
            return slots;
        }
    }

    /** Each group's name, callers and music tone ids, e.g. "Family {2145550111=Ann} [2000001]". */
    public static List<String> groupsOf(StubServer server, String msisdn) {
        State st = server.state;
        synchronized (st) {
            List<String> groups = new ArrayList<>();
            for (State.Group g : st.account(msisdn).groups.values()) {
                groups.add(g.name + " " + new LinkedHashMap<>(g.callers) + " " + g.toneIds + (g.shuffle ? " shuffle" : ""));
            }
            return groups;
        }
    }

    /** The default tone ids (everybody else), with " shuffle" when shuffle is on. */
    public static String defaultTonesOf(StubServer server, String msisdn) {
        State st = server.state;
        synchronized (st) {
            State.Account a = st.account(msisdn);
            return a.defaultToneIds + (a.shuffle ? " shuffle" : "");
        }
    }

    /** Adds a one-day holiday for the server's today, playing the given tone. */
    public static void addHolidayToday(StubServer server, String id, String name, String toneProductId) {
        State st = server.state;
        synchronized (st) {
            LocalDate today = Instant.ofEpochMilli(st.now()).atZone(ZoneOffset.UTC).toLocalDate();
            JsonObject h = new JsonObject();
            h.addProperty("id", id);
            h.addProperty("name", name);
            h.addProperty("month", today.getMonthValue());
            h.addProperty("day", today.getDayOfMonth());
            h.addProperty("days", 1);
            h.addProperty("toneProductId", toneProductId);
            Map<String, JsonObject> holidays = st.catalog.holidays;
            holidays.put(id, h);
        }
    }
}
