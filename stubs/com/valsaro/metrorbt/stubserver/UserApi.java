// Part of the stand-in for the app's REST server: its user API.
package com.valsaro.metrorbt.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's set-up under /restapi/user: people slots and the default tone (people profile),
 * caller groups, statuses (manual, timed, recurring) and who hears them, auto holiday, special
 * events, my tones, recordings (UGC uploads), let-them-pick requests and the trace log.
 */
final class UserApi extends ApiBase {
    UserApi(State st, Views views) {
        super(st, views);
    }

    @Override
    void register(Map<String, Handler> routes) {
        routes.put("GET /user/people", r -> views.peopleProfile(auth(r)));
        routes.put("POST /user/people", this::updatePeopleProfile);
        routes.put("POST /user/people/createSlot", r -> saveSlot(r, true));
        routes.put("POST /user/people/updateSlot", r -> saveSlot(r, false));
        routes.put("POST /user/people/deleteSlot", this::deleteSlot);
        routes.put("POST /user/people/requestLetThemPick", this::requestLetThemPick);
        routes.put("GET /user/group", this::groups);
        routes.put("POST /user/group/createGroup", r -> saveGroup(r, true));
        routes.put("POST /user/group/updateGroup", r -> saveGroup(r, false));
        routes.put("POST /user/group/deleteGroup", this::deleteGroup);
        routes.put("GET /user/statuses", r -> views.statusProfile(auth(r)));
        routes.put("POST /user/statuses", this::updateStatusProfile);
        routes.put("POST /user/statuses/updateStatus", this::updateStatus);
        routes.put("POST /user/statuses/createRecurringStatus", r -> saveRecurring(r, true));
        routes.put("POST /user/statuses/updateRecurringStatus", r -> saveRecurring(r, false));
        routes.put("POST /user/statuses/deleteRecurringStatus", this::deleteRecurring);
        routes.put("GET /user/autoholiday", r -> views.autoHoliday(auth(r)));
        routes.put("POST /user/autoholiday", this::updateAutoHoliday);
        routes.put("GET /user/specialEvent", this::getSpecialEvent);
        routes.put("POST /user/specialEvent", this::setSpecialEvent);
        routes.put("GET /user/mytones", this::myTones);
        routes.put("POST /user/mytones/delete", this::deleteMyTone);
        routes.put("POST /user/uploadStudioTempUgcFile", this::uploadTemp);
        routes.put("POST /user/uploadStudioUgcRbt", r -> uploadUgc(r, r.str("title")));
        routes.put("POST /user/uploadUgcRbt", r -> uploadUgc(r, null));
        routes.put("GET /user/addEventTraceLog", this::addEventTraceLog);
    }

    // ---- people profile and slots ----

    /**
     * One call, three uses (as the app sends them): defaultToneType with one id sets a single
     * default tone; shuffleActivated=true alone turns shuffle on; id lists replace all three
     * default lists and their shuffle flags. peopleOrderSet reorders the slots.
     */
    private JsonElement updatePeopleProfile(Req r) throws ApiError {
        State.Account a = auth(r);
        requireActive(a);
        List<String> tones = r.list("defaultToneId"), statuses = r.list("statusToneId"), ugcs = r.list("ugcToneId");
        boolean shuffle = r.bool("shuffleActivated", false), shuffleStatus = r.bool("shuffleStatusToneActivated", false), shuffleUgc = r.bool("shuffleUgcToneActivated", false);
        checkOwned(a, tones);
        checkOwned(a, statuses);
        checkOwned(a, ugcs);
        List<String> order = new ArrayList<>();
        for (String m : r.list("peopleOrderSet")) {
            String msisdn = Json.digits(m);
            if (!a.slots.containsKey(msisdn)) throw ApiError.invalid("peopleOrderSet", m);
            order.add(msisdn);
        }
        String type = r.str("defaultToneType");
        if (type != null && !type.isEmpty()) {
            if (tones.isEmpty()) throw ApiError.missing("defaultToneId");
            replace(a.defaultToneIds, tones);
            a.shuffle = false;
        } else if (shuffle && tones.isEmpty() && statuses.isEmpty() && ugcs.isEmpty()) {
            a.shuffle = true;
        } else if (!tones.isEmpty() || !statuses.isEmpty() || !ugcs.isEmpty() || shuffle || shuffleStatus || shuffleUgc) {
            replace(a.defaultToneIds, tones);
            replace(a.defaultStatusToneIds, statuses);
            replace(a.defaultUgcToneIds, ugcs);
            a.shuffle = shuffle;
            a.shuffleStatus = shuffleStatus;
            a.shuffleUgc = shuffleUgc;
        }
        if (!order.isEmpty()) {
            LinkedHashMap<String, State.Slot> reordered = new LinkedHashMap<>();
            for (String m : order) reordered.put(m, a.slots.get(m));
            for (State.Slot s : a.slots.values()) reordered.putIfAbsent(s.msisdn, s);
            a.slots.clear();
            a.slots.putAll(reordered);
        }
        return views.peopleProfile(a);
    }

    private static void replace(List<String> target, List<String> values) {
        target.clear();
        target.addAll(values);
    }

    private JsonElement saveSlot(Req r, boolean create) throws ApiError {
        State.Account a = auth(r);
        requireActive(a);
        String msisdn = msisdn(r, "msisdn");
        State.Slot slot = a.slots.get(msisdn);
        if (create && slot != null) throw ApiError.invalid("msisdn", msisdn + " already has a slot");
        if (slot == null && a.slots.size() >= st.maxSlotCount(a)) {
            throw new ApiError("PEOPLE_MAX_REACHED", "all " + st.maxSlotCount(a) + " people slots are in use");
        }
        List<String> tones = r.list("toneId"), statuses = r.list("statusToneId"), ugcs = r.list("ugcToneId");
        checkOwned(a, tones);
        checkOwned(a, statuses);
        checkOwned(a, ugcs);
        String avatar = r.str("avatarImageId");
        if (avatar != null && !avatar.isEmpty() && !avatar.equals("DELETE_IT") && cat.avatar(avatar) == null) throw ApiError.invalid("avatarImageId", avatar);
        String specialDay = r.str("specialDay"), specialToneId = r.str("specialToneId");
        if (specialDay != null && !specialDay.isEmpty() && !specialDay.matches("(0[1-9]|1[0-2])-(0[1-9]|[12][0-9]|3[01])")) throw ApiError.invalid("specialDay", specialDay);
        if (specialToneId != null && !specialToneId.isEmpty()) checkOwned(a, List.of(specialToneId));
        boolean letThemPick = r.bool("letThemPickOn", false);

        if (slot == null) {
            slot = new State.Slot(msisdn);
            a.slots.put(msisdn, slot);
        }
        String name = r.str("name");
        if (name != null && !name.isEmpty()) slot.name = name;
        if ("DELETE_IT".equals(avatar)) slot.avatarId = null;
        else if (avatar != null && !avatar.isEmpty()) slot.avatarId = avatar;
        slot.toneIds = new ArrayList<>(tones);
        slot.statusToneIds = new ArrayList<>(statuses);
        slot.ugcToneIds = new ArrayList<>(ugcs);
        slot.shuffle = r.bool("shuffleActivated", false);
        slot.shuffleStatus = r.bool("shuffleStatusToneActivated", false);
        slot.shuffleUgc = r.bool("shuffleUgcToneActivated", false);
        slot.specialOn = r.bool("specialOn", false);
        if (specialDay != null && !specialDay.isEmpty()) slot.specialDay = specialDay;
        if (specialToneId != null && !specialToneId.isEmpty()) {
            slot.specialToneId = specialToneId;
            slot.specialToneType = r.str("specialToneType");
        }
        if (letThemPick && !slot.letThemPickOn) slot.letThemPickDate = st.now();
        slot.letThemPickOn = letThemPick;
        slot.letThemKnowOn = r.bool("letThemKnowOn", false);
        return views.slot(a, slot);
    }

    private JsonElement deleteSlot(Req r) throws ApiError {
        State.Account a = auth(r);
        requireActive(a);
        String msisdn = msisdn(r, "msisdn");
        if (a.slots.remove(msisdn) == null) throw ApiError.invalid("msisdn", msisdn + " has no slot");
        return views.peopleProfile(a);
    }

    /** Asks the person to pick a tone for this slot (the text goes to the log); the result is the request id. */
    private JsonElement requestLetThemPick(Req r) throws ApiError {
        State.Account a = auth(r);
        requireActive(a);
        String msisdn = msisdn(r, "msisdn");
        State.Slot slot = a.slots.get(msisdn);
        if (slot == null) throw ApiError.invalid("msisdn", msisdn + " has no slot");
        String commandId = st.nextId("ltp-");
        slot.letThemPickRequestDate = st.now();
        a.letThemPickRequests.put(commandId, msisdn);
        String text = a.msisdn + " asks you to pick the tone you hear when you call: " + cat.url("web/pick/" + commandId);
        st.sentMessages.add(msisdn + ": " + text);
        StubServer.log("SMS to " + msisdn + ": " + text);
        return new JsonPrimitive(commandId);
    }

    // ---- groups ----

    private JsonElement groups(Req r) throws ApiError {
        State.Account a = auth(r);
        JsonObject o = new JsonObject();
        o.add("groupList", views.groupList(a));
        return o;
    }

    private JsonElement saveGroup(Req r, boolean create) throws ApiError {
        State.Account a = auth(r);
        requireActive(a);
        State.Group g;
        if (create) {
            g = new State.Group(st.nextId("grp-"));
        } else {
            String id = r.req("groupId");
            g = a.groups.get(id);
            if (g == null) throw ApiError.invalid("groupId", id);
        }
        List<String> tones = r.list("toneId"), statuses = r.list("statusToneId"), ugcs = r.list("ugcToneId");
        checkOwned(a, tones);
        checkOwned(a, statuses);
        checkOwned(a, ugcs);
        LinkedHashMap<String, String> callers = new LinkedHashMap<>();
        for (JsonObject c : objects(r, "callerSet")) {
            String msisdn = Json.digits(Json.str(c, "msisdn"));
            if (msisdn.isEmpty()) throw ApiError.invalid("callerSet", c.toString());
            callers.put(msisdn, Json.str(c, "name", ""));
        }
        String name = r.str("name");
        if (name != null && !name.isEmpty()) g.name = name;
        else if (create) g.name = "Group " + (a.groups.size() + 1);
        g.callers.clear();
        g.callers.putAll(callers);
        g.toneIds = new ArrayList<>(tones);
        g.statusToneIds = new ArrayList<>(statuses);
        g.ugcToneIds = new ArrayList<>(ugcs);
        g.shuffle = r.bool("shuffleActivated", false);
        g.shuffleStatus = r.bool("shuffleStatusToneActivated", false);
        g.shuffleUgc = r.bool("shuffleUgcToneActivated", false);
        a.groups.put(g.id, g);
        return views.group(a, g);
    }

    private JsonElement deleteGroup(Req r) throws ApiError {
        State.Account a = auth(r);
        requireActive(a);
        String id = r.req("groupId");
        if (a.groups.remove(id) == null) throw ApiError.invalid("groupId", id);
        JsonObject o = new JsonObject();
        o.add("groupList", views.groupList(a));
        return o;
    }

    // ---- statuses ----

    /** Status order and favourites, who hears a status type (people, OTHERS, groups), and posting to a linked account. */
    private JsonElement updateStatusProfile(Req r) throws ApiError {
        State.Account a = auth(r);
        requireActive(a);
        String type = statusType(r);
        List<JsonObject> order = objects(r, "statusOrderSet"), people = objects(r, "peopleSet"), groups = objects(r, "groupSet");
        for (JsonObject o : order) {
            if (a.statusEntry(Json.str(o, "key", "")) == null) throw new ApiError("STATUS_NOT_FOUND", "no status " + Json.str(o, "key"));
        }
        checkPlayTo(a, people, groups);
        String otherType = r.str("otherAccountType");
        if (otherType != null && !otherType.isEmpty() && !a.otherAccounts.containsKey(otherType)) throw ApiError.invalid("otherAccountType", otherType);

        List<State.StatusEntry> reordered = new ArrayList<>();
        for (JsonObject o : order) {
            State.StatusEntry e = a.statusEntry(Json.str(o, "key"));
            e.favorite = Json.bool(o, "on", false);
            if (!reordered.contains(e)) reordered.add(e);
        }
        for (State.StatusEntry e : a.statuses) if (!reordered.contains(e)) reordered.add(e);
        a.statuses.clear();
        a.statuses.addAll(reordered);
        for (JsonObject o : people) {
            String key = Json.str(o, "key");
            boolean on = Json.bool(o, "on", false);
            if (State.OTHERS.equals(key)) a.othersStatusPlay.put(type, on);
            else a.slots.get(Json.digits(key)).statusPlay.put(type, on);
        }
        for (JsonObject o : groups) a.groups.get(Json.str(o, "key")).statusPlay.put(type, Json.bool(o, "on", false));
        if (otherType != null && !otherType.isEmpty()) {
            a.otherAccounts.get(otherType).addProperty("otherAccountPostingEnabled", r.bool("otherAccountPostingEnabled", false));
        }
        return views.statusProfile(a);
    }

    /** Keys of peopleSet are slot numbers or OTHERS, keys of groupSet group ids. */
    private static void checkPlayTo(State.Account a, List<JsonObject> people, List<JsonObject> groups) throws ApiError {
        for (JsonObject o : people) {
            String key = Json.str(o, "key", "");
            if (!State.OTHERS.equals(key) && !a.slots.containsKey(Json.digits(key))) throw ApiError.invalid("peopleSet", key);
        }
        for (JsonObject o : groups) {
            if (!a.groups.containsKey(Json.str(o, "key", ""))) throw ApiError.invalid("groupSet", Json.str(o, "key"));
        }
    }

    /** Turns a status on (for duration minutes, 0 = until turned off) or, with activate=false, updates it and turns it off if it is the active one. */
    private JsonElement updateStatus(Req r) throws ApiError {
        State.Account a = auth(r);
        requireActive(a);
        String id = r.req("statusProductId");
        boolean activate = r.bool("activate", false);
        int duration = r.integer("duration", cat.rule("defaultStatusDurationMinutes", 30));
        if (duration < 0) throw ApiError.invalid("duration", String.valueOf(duration));
        String type = statusType(r);
        State.StatusEntry e = a.statusEntry(id);
        if (e == null) throw new ApiError("STATUS_NOT_FOUND", "no status " + id + " in the account's statuses");
        e.duration = duration;
        if (activate) a.active = new State.Active(id, type, st.now(), duration);
        else if (a.active != null && a.active.toneId.equals(id)) a.active = null;
        return views.statusProfile(a);
    }

    private JsonElement saveRecurring(Req r, boolean create) throws ApiError {
        State.Account a = auth(r);
        requireActive(a);
        State.Recurring rec;
        if (create) {
            rec = new State.Recurring(st.nextId("rs-"));
        } else {
            rec = recurring(a, r.req("recurringStatusId"));
        }
        String toneId = r.req("statusProductId"), days = r.req("daysOfWeek"), start = r.req("startTime"), end = r.req("endTime");
        if (a.statusEntry(toneId) == null) throw new ApiError("STATUS_NOT_FOUND", "no status " + toneId + " in the account's statuses");
        if (!days.matches("[01]{7}") || !days.contains("1")) throw ApiError.invalid("daysOfWeek", days);
        int s = minutes("startTime", start), e = minutes("endTime", end);
        for (State.Recurring other : a.recurring) {
            if (other == rec) continue;
            if (sharesDay(days, other.daysOfWeek) && overlaps(s, e, minutes("startTime", other.startTime), minutes("endTime", other.endTime))) {
                throw new ApiError("RECURRING_STATUS_DUPLICATED", "overlaps recurring status " + other.id);
            }
        }
        rec.toneId = toneId;
        rec.daysOfWeek = days;
        rec.startTime = start;
        rec.endTime = end;
        if (create) a.recurring.add(rec);
        return views.recurring(a, rec);
    }

    private JsonElement deleteRecurring(Req r) throws ApiError {
        State.Account a = auth(r);
        requireActive(a);
        State.Recurring rec = recurring(a, r.req("recurringStatusId"));
        a.recurring.remove(rec);
        if (a.active != null && "Recurring".equals(a.active.type) && a.active.toneId.equals(rec.toneId)) a.active = null;
        return views.statusProfile(a);
    }

    private static State.Recurring recurring(State.Account a, String id) throws ApiError {
        for (State.Recurring rec : a.recurring) if (rec.id.equals(id)) return rec;
        throw new ApiError("STATUS_NOT_FOUND", "no recurring status " + id);
    }

    /** "HHmm" (or "HH:mm") to minutes of the day. */
    private static int minutes(String name, String hhmm) throws ApiError {
        String t = hhmm.replace(":", "");
        if (!t.matches("\\d{4}")) throw ApiError.invalid(name, hhmm);
        int h = Integer.parseInt(t.substring(0, 2)), m = Integer.parseInt(t.substring(2));
        if (h > 23 || m > 59) throw ApiError.invalid(name, hhmm);
        return h * 60 + m;
    }

    private static boolean sharesDay(String a, String b) {
        for (int i = 0; i < 7; i++) if (a.charAt(i) == '1' && b.charAt(i) == '1') return true;
        return false;
    }

    /** Whether two daily time ranges overlap; an end at or before the start runs past midnight. */
    private static boolean overlaps(int s1, int e1, int s2, int e2) {
        boolean[] first = range(s1, e1), second = range(s2, e2);
        for (int m = 0; m < first.length; m++) if (first[m] && second[m]) return true;
        return false;
    }

    private static boolean[] range(int start, int end) {
        boolean[] used = new boolean[24 * 60];
        int m = start;
        do {
            used[m] = true;
            m = (m + 1) % used.length;
        } while (m != end);
        return used;
    }

    // ---- auto holiday and special events ----

    private JsonElement updateAutoHoliday(Req r) throws ApiError {
        State.Account a = auth(r);
        requireActive(a);
        List<JsonObject> holidays = objects(r, "holidaySet"), people = objects(r, "peopleSet"), groups = objects(r, "groupSet");
        for (JsonObject o : holidays) {
            if (!cat.holidays.containsKey(Json.str(o, "key", ""))) throw ApiError.invalid("holidaySet", Json.str(o, "key"));
        }
        checkPlayTo(a, people, groups);
        for (JsonObject o : holidays) a.holidayEnabled.put(Json.str(o, "key"), Json.bool(o, "on", false));
        for (JsonObject o : people) {
            String key = Json.str(o, "key");
            boolean on = Json.bool(o, "on", false);
            if (State.OTHERS.equals(key)) a.othersAutoHoliday = on;
            else a.slots.get(Json.digits(key)).autoHoliday = on;
        }
        for (JsonObject o : groups) a.groups.get(Json.str(o, "key")).autoHoliday = Json.bool(o, "on", false);
        return views.autoHoliday(a);
    }

    private JsonObject event(String type) throws ApiError {
        JsonObject e = cat.events.get(type);
        if (e == null) throw ApiError.invalid("eventType", type);
        return e;
    }

    private JsonElement getSpecialEvent(Req r) throws ApiError {
        State.Account a = auth(r);
        return views.specialEvent(a, event(r.req("eventType")));
    }

    /** Picks an item of the event (e.g. a team) and whether its tone and status play. */
    private JsonElement setSpecialEvent(Req r) throws ApiError {
        State.Account a = auth(r);
        String type = r.str("eventType") != null && !r.str("eventType").isEmpty() ? r.str("eventType") : r.req("eventItemType");
        JsonObject event = event(type);
        if (Json.parseIso(Json.str(event, "eventEndDate")) < st.now()) throw new ApiError("OPERATION_NOT_ALLOWED", "the event is over");
        String itemId = r.str("eventItemId");
        boolean tone = r.bool("eventToneEnabled", false), status = r.bool("eventStatusEnabled", false);
        JsonObject item = null;
        if (itemId != null && !itemId.isEmpty()) {
            for (JsonElement e : Json.arr(event, "eventItemList")) {
                if (itemId.equals(Json.str(e.getAsJsonObject(), "id"))) item = e.getAsJsonObject();
            }
            if (item == null) throw new ApiError("INVALID_PRODUCT", "no item " + itemId + " in event " + type);
            if (status && !Json.bool(item, "statusProductUsable", false)) throw ApiError.invalid("eventStatusEnabled", "true");
        } else if (tone || status) {
            throw ApiError.missing("eventItemId");
        }
        State.EventChoice choice = a.events.computeIfAbsent(type, k -> new State.EventChoice());
        choice.itemId = item == null ? null : itemId;
        choice.toneEnabled = tone;
        choice.statusEnabled = status;
        return views.specialEvent(a, event);
    }

    // ---- my tones and recordings ----

    private JsonElement myTones(Req r) throws ApiError {
        State.Account a = auth(r);
        String productType = r.req("productType");
        List<String> types = new ArrayList<>(r.list("toneTypeList"));
        if (types.isEmpty()) types.add(productType);
        for (String t : types) {
            if (!List.of("MUSIC", "STATUS", "UGC", "JUKEBOX").contains(t)) throw ApiError.invalid("toneTypeList", t);
        }
        List<State.MyTone> mine = new ArrayList<>();
        for (State.MyTone t : a.myTones) if (types.contains(t.toneType)) mine.add(t);
        String sorting = r.str("sorting");
        Comparator<State.MyTone> order = "TITLE".equalsIgnoreCase(sorting)
                ? Comparator.comparing(t -> Json.str(views.tone(a, t.toneId), "title", "").toLowerCase())
                : Comparator.comparingLong(t -> t.purchaseTime);
        mine.sort(r.bool("ascending", true) ? order : order.reversed());
        JsonArray list = new JsonArray();
        for (State.MyTone t : Catalog.page(mine, r.integer("offset", 0), r.integer("limit", 0))) {
            JsonObject o = views.purchased(a, t);
            if (o != null) list.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("myToneList", list);
        o.addProperty("totalCount", mine.size());
        return o;
    }

    private JsonElement deleteMyTone(Req r) throws ApiError {
        State.Account a = auth(r);
        String toneType = r.req("toneType"), toneId = r.req("toneId");
        State.MyTone t = a.myTone(toneId);
        if (t == null || !t.toneType.equals(toneType)) throw new ApiError("MYTONE_NOT_FOUND", "no " + toneType + " tone " + toneId + " in the account's tones");
        if (st.inUse(a, toneId)) throw new ApiError("CONTENT_IS_USE", "tone " + toneId + " is still assigned");
        a.myTones.remove(t);
        a.statuses.removeIf(e -> e.toneId.equals(toneId));
        a.ugcs.remove(toneId);
        return views.myLibrary(a);
    }

    private Req.Upload upload(Req r) throws ApiError {
        Req.Upload file = r.files.get("file");
        if (file == null || file.data.length == 0) throw ApiError.missing("file");
        return file;
    }

    /** A studio take, kept for mixing; the result is the URL the take can be fetched from. */
    private JsonElement uploadTemp(Req r) throws ApiError {
        State.Account a = auth(r);
        requireActive(a);
        Req.Upload file = upload(r);
        State.Ugc take = new State.Ugc(st.nextId("tmp-"), "take", file.fileName, Media.contentTypeOf(file.fileName), file.data, st.now());
        st.tempUploads.put(take.id, take);
        return new JsonPrimitive(cat.url("media/upload/" + take.id));
    }

    /** A recording becomes a UGC tone in the account's tones and statuses; the result is that tone (readPurchasedRbt). */
    private JsonElement uploadUgc(Req r, String title) throws ApiError {
        State.Account a = auth(r);
        requireActive(a);
        Req.Upload file = upload(r);
        long now = st.now();
        String id = st.nextId("ugc-");
        String name = title != null && !title.trim().isEmpty() ? title.trim() : "My recording " + (a.ugcs.size() + 1);
        State.Ugc ugc = new State.Ugc(id, name, file.fileName, Media.contentTypeOf(file.fileName), file.data, now);
        a.ugcs.put(id, ugc);
        State.MyTone tone = new State.MyTone(id, "UGC", now, 0);
        a.myTones.add(tone);
        a.statuses.add(new State.StatusEntry(id, cat.rule("defaultStatusDurationMinutes", 30)));
        StubServer.log("recording " + id + " (" + file.data.length + " bytes) from " + a.msisdn);
        return views.purchased(a, tone);
    }

    private JsonElement addEventTraceLog(Req r) throws ApiError {
        State.Account a = auth(r);
        String type = r.req("traceEventType"), source = r.req("traceEventSource");
        a.traceLog.add(Json.iso(st.now()) + " " + type + " " + source);
        JsonObject o = new JsonObject();
        o.addProperty("traceLogCount", a.traceLog.size());
        return o;
    }
}
