package com.valsaro.metrorbt.stubserver;


/** Test-only controls for the store, library, purchase and account jobs. */
public final class ServerControlStore {
    private ServerControlStore() {
    }

    /** Preview plays the app has reported for a product, background music or recording. */
    public static int previewPlayCountOf(StubServer server, String id) {
        State st = server.state;
        synchronized (st) {
            return st.playCount(id);
        }
    }

    /** The ids of the tones the account owns. */
    public static java.util.List<String> myToneIdsOf(StubServer server, String msisdn) {
        State st = server.state;
        synchronized (st) {
            java.util.List<String> ids = new java.util.ArrayList<>();
            for (State.MyTone t : st.account(msisdn).myTones) ids.add(t.toneId);
            return ids;
        }
    }

    /** Gives the account a catalog tone bought earlier, with that many days left (0: never expires). */
    public static void addTone(StubServer server, String msisdn, String toneId, int daysLeft) {
        State st = server.state;
        synchronized (st) {
            State.Account a = st.account(msisdn);
            st.grantTone(a, toneId, st.now());
            State.MyTone t = a.myTone(toneId);
            a.myTones.set(a.myTones.indexOf(t), new State.MyTone(toneId, t.toneType, t.purchaseTime, daysLeft == 0 ? 0 : st.now() + daysLeft * State.DAY));
        }
    }

    /** Days until the account's tone expires. */
    public static long daysLeftOf(StubServer server, String msisdn, String toneId) {
        State st = server.state;
        synchronized (st) {
            return (st.account(msisdn).myTone(toneId).expirationTime - st.now()) / State.DAY;
        }
    }

    /** A recording the account made earlier, as the upload leaves it; returns its id. */
    public static String addRecording(StubServer server, String msisdn, String title) {
        State st = server.state;
        synchronized (st) {
            State.Account a = st.account(msisdn);
            String id = st.nextId("ugc-");
            a.ugcs.put(id, new State.Ugc(id, title, "take.wav", "audio/wav", new byte[44], st.now()));
            a.myTones.add(new State.MyTone(id, "UGC", st.now(), 0));
            a.statuses.add(new State.StatusEntry(id, 30));
            return id;
        }
    }

    /** Tones the account bought with credits earlier, one hour apart, oldest first, as the purchase records them. */
    public static void addPurchases(StubServer server, String msisdn, String... productIds) {
        State st = server.state;
        synchronized (st) {
            State.Account a = st.account(msisdn);
            long when = st.now() - productIds.length * State.HOUR;
            for (String id : productIds) {
                com.google.gson.JsonObject p = st.catalog.products.get(id), product = new com.google.gson.JsonObject();
                product.addProperty("id", id);
                product.addProperty("title", Json.str(p, "title", ""));
                product.addProperty("artist", Json.str(p, "artist", ""));
                st.grantTone(a, id, when);
                a.history.add(new State.History(st.nextId("ph-"), when += State.HOUR, Json.str(p, "toneType"), 0, Json.integer(p, "creditAmount", 0), "", false, product));
            }
        }
    }

    /** The in-app purchase payload the server last gave the number, or null. */
    public static String payloadOf(StubServer server, String msisdn) {
        State st = server.state;
        synchronized (st) {
            return st.payloads.get(msisdn);
        }
    }

    /** Marks an unsubscription and a downgrade as reserved for the next billing date, as the account's reservation calls leave them. */
    public static void reserve(StubServer server, String msisdn, boolean unsubscribing, boolean downgrading) {
        State st = server.state;
        synchronized (st) {
            State.Account a = st.account(msisdn);
            a.unsubscribingReserved = unsubscribing;
            if (unsubscribing) a.status = "WAITING_UNSUBSCRIPTION";
            a.downgradingReserved = downgrading;
        }
    }

    /** Whether an unsubscription, and a downgrade, are reserved. */
    public static java.util.List<Boolean> reservationsOf(StubServer server, String msisdn) {
        State st = server.state;
        synchronized (st) {
            State.Account a = st.account(msisdn);
            return java.util.List.of(a.unsubscribingReserved, a.downgradingReserved);
        }
    }

    public static String billingPlanOf(StubServer server, String msisdn) {
        State st = server.state;
        synchronized (st) {
            return st.account(msisdn).planId;
        }
    }
}
