/*
 * Translates the app's domain models to and from a generic storage tree, where IStructuredStorage
 * holds named values and nested structures and IIndexedStorage holds an ordered array of them.
 * Each model has a single-item read/write pair and usually a list pair that walks an indexed
 * storage and calls the single-item method once per element. Tones, slots and people go through
 * readRbt/writeRbt, readSlot/writeSlot and readPeople/writePeople. Most readers return null on a
 * null storage and turn an exception into a printed stack trace plus a null or partly filled
 * result, and most writers return false on null input or an exception. Dates pass through
 * readDate/writeDate as strings in one shared pattern, and key names come from the nested Fields
 * classes. The only instance state is an optional contact finder, and readAccount may also change
 * the app-wide region.
 */
package com.valsaro.metrorbt.domain.components.serializer.impl;

import android.text.TextUtils;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.domain.components.api.ToneType;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.components.authentication.ICarrier;
import com.valsaro.metrorbt.domain.components.authentication.ICarrierList;
import com.valsaro.metrorbt.domain.components.authentication.LatestAppVersion;
import com.valsaro.metrorbt.domain.components.authentication.SubscriptionStatus;
import com.valsaro.metrorbt.domain.components.authentication.impl.Account;
import com.valsaro.metrorbt.domain.components.authentication.impl.Carrier;
import com.valsaro.metrorbt.domain.components.authentication.impl.CarrierList;
import com.valsaro.metrorbt.domain.components.image_cache.image_sources.url.ImageSourceFromUrl;
import com.valsaro.metrorbt.domain.components.people_manager.impl.IContactFinder;
import com.valsaro.metrorbt.domain.components.serializer.ISerializer;
import com.valsaro.metrorbt.domain.components.store.ProductType;
import com.valsaro.metrorbt.domain.model.avatar.IAvatar;
import com.valsaro.metrorbt.domain.model.avatar.IAvatarList;
import com.valsaro.metrorbt.domain.model.avatar.impl.Avatar;
import com.valsaro.metrorbt.domain.model.avatar.impl.AvatarList;
import com.valsaro.metrorbt.domain.model.banner.IBanner;
import com.valsaro.metrorbt.domain.model.banner.IBannerList;
import com.valsaro.metrorbt.domain.model.banner.impl.Banner;
import com.valsaro.metrorbt.domain.model.banner.impl.BannerList;
import com.valsaro.metrorbt.domain.model.billing.BillingPlanType;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlan;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlanList;
import com.valsaro.metrorbt.domain.model.billing.ServiceBillingType;
import com.valsaro.metrorbt.domain.model.billing.UserBillingType;
import com.valsaro.metrorbt.domain.model.billing.impl.BillingPlan;
import com.valsaro.metrorbt.domain.model.billing.impl.BillingPlanList;
import com.valsaro.metrorbt.domain.model.category.ICategory;
import com.valsaro.metrorbt.domain.model.category.ICategoryList;
import com.valsaro.metrorbt.domain.model.category.impl.Category;
import com.valsaro.metrorbt.domain.model.category.impl.CategoryList;
import com.valsaro.metrorbt.domain.model.credit.ICreditProduct;
import com.valsaro.metrorbt.domain.model.credit.ICreditProductList;
import com.valsaro.metrorbt.domain.model.credit.impl.CreditProduct;
import com.valsaro.metrorbt.domain.model.credit.impl.CreditProductList;
import com.valsaro.metrorbt.domain.model.event.EventItem;
import com.valsaro.metrorbt.domain.model.event.EventType;
import com.valsaro.metrorbt.domain.model.event.SpecialEvent;
import com.valsaro.metrorbt.domain.model.group.IGroup;
import com.valsaro.metrorbt.domain.model.holiday.IHoliday;
import com.valsaro.metrorbt.domain.model.holiday.IHolidayList;
import com.valsaro.metrorbt.domain.model.holiday.impl.Holiday;
import com.valsaro.metrorbt.domain.model.holiday.impl.HolidayList;
import com.valsaro.metrorbt.domain.model.notice.INotice;
import com.valsaro.metrorbt.domain.model.notice.INoticeList;
import com.valsaro.metrorbt.domain.model.notice.impl.Notice;
import com.valsaro.metrorbt.domain.model.notice.impl.NoticeList;
import com.valsaro.metrorbt.domain.model.people.IContact;
import com.valsaro.metrorbt.domain.model.people.IPeople;
import com.valsaro.metrorbt.domain.model.people.IPeopleList;
import com.valsaro.metrorbt.domain.model.people.impl.PeopleList;
import com.valsaro.metrorbt.domain.model.purchase.IPurchaseHistory;
import com.valsaro.metrorbt.domain.model.purchase.IPurchaseHistoryList;
import com.valsaro.metrorbt.domain.model.purchase.IPurchaseProduct;
import com.valsaro.metrorbt.domain.model.purchase.impl.PurchaseHistory;
import com.valsaro.metrorbt.domain.model.purchase.impl.PurchaseHistoryList;
import com.valsaro.metrorbt.domain.model.purchase.impl.PurchaseProduct;
import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbt;
import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbtList;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbtList;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProduct;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProductList;
import com.valsaro.metrorbt.domain.model.rbt.impl.PurchasedRbt;
import com.valsaro.metrorbt.domain.model.rbt.impl.PurchasedRbtList;
import com.valsaro.metrorbt.domain.model.rbt.impl.RbtList;
import com.valsaro.metrorbt.domain.model.rbt.impl.RbtProduct;
import com.valsaro.metrorbt.domain.model.rbt.impl.RbtProductList;
import com.valsaro.metrorbt.domain.model.slot.ISlot;
import com.valsaro.metrorbt.domain.model.slot.ISlotList;
import com.valsaro.metrorbt.domain.model.slot.impl.SlotList;
import com.valsaro.metrorbt.domain.model.status.IActiveStatus;
import com.valsaro.metrorbt.domain.model.status.ICalendarStatusList;
import com.valsaro.metrorbt.domain.model.status.ILocationStatus;
import com.valsaro.metrorbt.domain.model.status.ILocationStatusList;
import com.valsaro.metrorbt.domain.model.status.IRecurringStatus;
import com.valsaro.metrorbt.domain.model.status.IRecurringStatusList;
import com.valsaro.metrorbt.domain.model.status.IStatus;
import com.valsaro.metrorbt.domain.model.status.IStatusList;
import com.valsaro.metrorbt.domain.model.status.impl.ActiveStatus;
import com.valsaro.metrorbt.domain.model.status.impl.CalendarStatus;
import com.valsaro.metrorbt.domain.model.status.impl.CalendarStatusList;
import com.valsaro.metrorbt.domain.model.status.impl.LocationStatus;
import com.valsaro.metrorbt.domain.model.status.impl.LocationStatusList;
import com.valsaro.metrorbt.domain.model.status.impl.RecurringStatus;
import com.valsaro.metrorbt.domain.model.status.impl.RecurringStatusList;
import com.valsaro.metrorbt.domain.model.status.impl.Status;
import com.valsaro.metrorbt.domain.model.status.impl.StatusList;
import com.valsaro.metrorbt.domain.model.studioBackgroundMusic.IStudioBackgroundMusic;
import com.valsaro.metrorbt.domain.model.studioBackgroundMusic.IStudioBackgroundMusicList;
import com.valsaro.metrorbt.domain.model.studioBackgroundMusic.impl.StudioBackgroundMusic;
import com.valsaro.metrorbt.domain.model.studioBackgroundMusic.impl.StudioBackgroundMusicList;
import com.valsaro.metrorbt.foundation.persistent.IIndexedStorage;
import com.valsaro.metrorbt.foundation.persistent.IStructuredStorage;
import com.valsaro.metrorbt.ui.common.UiUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Every public read...List method that takes an IIndexedStorage follows one pattern: a null
 * storage gives null; otherwise a new list is filled from indexes 0 to count-1, and an element
 * whose read throws or returns null is dropped while the loop goes on. Every public write...List
 * method that takes an IIndexedStorage returns false for a null list or storage, appends one
 * structure per element before writing it, and stops with false on the first exception. The
 * element writer's boolean result is not checked, so an element that returns false still leaves
 * its appended structure behind.
 */
public abstract class SerializerBase implements ISerializer {
    /**
     * Set only by the one-argument constructor and read only by the two protected lookups, so it
     * stays null when the no-argument constructor is used.
     */
    private IContactFinder mContactFinder;

    protected SerializerBase() {
    }

    /**
     * Stores the finder used by the protected contact lookups; passing null here has the same
     * effect as using the no-argument constructor.
     */
    protected SerializerBase(IContactFinder contactFinder) {
        mContactFinder = contactFinder;
    }

    /**
     * Forwards to the finder with no null check, so calling this on an instance built without a
     * finder throws NullPointerException.
     */
    protected IContact findContactByPhoneNumber(String phoneNumber) {
        return mContactFinder.findContactByPhoneNumber(phoneNumber);
    }

    /**
     * Same forwarding as the lookup above, also passing the name stored with the number; how the
     * two values are combined is left entirely to the finder.
     */
    protected IContact findContactByPhoneNumberAndPhoneName(String phoneNumber, String phoneName) {
        return mContactFinder.findContactByPhoneNumberAndPhoneName(phoneNumber, phoneName);
    }

    /**
     * Example: with count 3 and readPeople throwing on index 1, the result holds the people from
     * indexes 0 and 2 in that order, and the failure's stack trace is printed.
     */
    @Override
    public IPeopleList readPeopleList(IIndexedStorage indexedStorage) {
        if (indexedStorage == null) {
            return null;
        }

        PeopleList peopleList = new PeopleList();
        int count = indexedStorage.count();

        for (int i = 0; i < count; ++i) {
            try {
                IPeople people = readPeople(indexedStorage.getStructure(i));
                if (people != null) {
                    peopleList.addPeople(people);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return peopleList;
    }

    /**
     * People are written in iteration order, so readPeopleList rebuilds them in the same order; an
     * exception partway leaves the structures already written in place and returns false.
     */
    @Override
    public boolean writePeopleList(IPeopleList peopleList, IIndexedStorage indexedStorage) {
        if (peopleList == null || indexedStorage == null) {
            return false;
        }

        for (IPeople people : peopleList) {
            try {
                IStructuredStorage storage = indexedStorage.addStructure();
                writePeople(people, storage);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Also used for groups: readGroup passes its status, ugc and main tone arrays through this
     * method and then adds up their counts.
     */
    @Override
    public IRbtList readRbtList(IIndexedStorage indexedStorage) {
        if (indexedStorage == null) {
            return null;
        }

        RbtList rbtList = new RbtList();
        int count = indexedStorage.count();

        for (int i = 0; i < count; ++i) {
            try {
                IRbt rbt = readRbt(indexedStorage.getStructure(i));
                if (rbt != null) {
                    rbtList.addRbt(rbt);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return rbtList;
    }

    /**
     * Tones are appended after any structures already in indexedStorage; writeGroup calls this
     * once for each of its three tone arrays obtained from setArray.
     */
    @Override
    public boolean writeRbtList(IRbtList rbtList, IIndexedStorage indexedStorage) {
        if (rbtList == null || indexedStorage == null) {
            return false;
        }

        for (IRbt rbt : rbtList) {
            try {
                IStructuredStorage storage = indexedStorage.addStructure();
                writeRbt(rbt, storage);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * The returned list can be shorter than count, because a slot whose readSlot throws or returns
     * null is dropped.
     */
    @Override
    public ISlotList readSlotList(IIndexedStorage indexedStorage) {
        if (indexedStorage == null) {
            return null;
        }

        SlotList slotList = new SlotList();
        int count = indexedStorage.count();

        for (int i = 0; i < count; ++i) {
            try {
                ISlot slot = readSlot(indexedStorage.getStructure(i));
                if (slot != null) {
                    slotList.addSlot(slot);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return slotList;
    }

    /**
     * Each slot gets its own appended structure; writeSlot's return value is ignored, so only an
     * exception turns the result to false.
     */
    @Override
    public boolean writeSlotList(ISlotList slotList, IIndexedStorage indexedStorage) {
        if (slotList == null || indexedStorage == null) {
            return false;
        }

        for (ISlot slot : slotList) {
            try {
                IStructuredStorage storage = indexedStorage.addStructure();
                writeSlot(slot, storage);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * A status is stored flat: duration, favorite and an optional tone type sit in the same
     * structure that readRbt reads the tone from, with no nested structure.
     */
    @Override
    public IStatus readStatus(IStructuredStorage structuredStorage) {
        if (structuredStorage == null) {
            return null;
        }

        IStatus status = null;

        try {
            // Duration and favorite are required; if either read throws, the catch below leaves
            // status null and the method returns null.
            int duration = structuredStorage
                    .getValueAsInteger(Fields.Status.DURATION);
            boolean favorite = structuredStorage.getValueAsBoolean(Fields.Status.FAVORITE);
            // Defaults to STATUS when the key is absent, so records without a tone type still
            // load; readToneType maps the stored text, e.g. "UGC" to ToneType.UGC.
            ToneType toneType = ToneType.STATUS;
            if (structuredStorage.isExist(Fields.Status.TONE_TYPE)) {
                toneType = readToneType(structuredStorage.getValueAsString(Fields.Status.TONE_TYPE));
            }
            // Passing the same structure means tone keys and status keys share one namespace; a
            // tone key named like a status key would overwrite it on write.
            IRbt rbt = readRbt(structuredStorage);

            // Any exception in the steps above leaves status null, and readStatusList then drops
            // that element.
            status = Status.create(rbt, toneType, duration, favorite);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Only a null storage is rejected up front; a null status throws NullPointerException at its
     * first getter, and the catch turns that into false.
     */
    @Override
    public boolean writeStatus(IStatus status, IStructuredStorage structuredStorage) {
        if (structuredStorage == null) {
            return false;
        }

        try {
            structuredStorage.setValueAsInteger(Fields.Status.DURATION,
                    status.getDurationInMin());
            structuredStorage.setValueAsBoolean(Fields.Status.FAVORITE, status.isFavorite());

            // The tone is written last into the same structure, so a false from writeRbt fails the
            // whole status write even though duration and favorite are already stored.
            if (!writeRbt(status.getRbt(), structuredStorage)) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Calendar statuses also share one flat structure with their tone. Unlike readStatus, the tone
     * type here is required and parsed strictly, so a missing or unknown value throws and the
     * method returns null.
     */
    @Override
    public CalendarStatus readCalendarStatus(IStructuredStorage structuredStorage) {
        if (structuredStorage == null) {
            return null;
        }

        CalendarStatus status = null;
        try {
            // ToneType.valueOf accepts only exact constant names and does not fall back to STATUS
            // the way readToneType does, so a lowercase "music" fails the whole read.
            ToneType toneType = ToneType.valueOf(structuredStorage
                    .getValueAsString(Fields.Status.TONE_TYPE));
            int duration = structuredStorage.getValueAsInteger(Fields.Status.DURATION);
            String eventTitle = structuredStorage.getValueAsString(Fields.Status.EVENT_TITLE);
            // Event start and end are kept as raw longs rather than going through readDate, so no
            // date pattern applies and their unit is whatever the CalendarStatus getters supplied
            // on write.
            long eventStart = structuredStorage.getValueAsLong(Fields.Status.EVENT_START);
            long eventEnd = structuredStorage.getValueAsLong(Fields.Status.EVENT_END);
            String calendarId = structuredStorage.getValueAsString(Fields.Status.CALENDAR_ID);
            long eventId = structuredStorage.getValueAsLong(Fields.Status.EVENT_ID);
            IRbt rbt = readRbt(structuredStorage);

            status = CalendarStatus.create(rbt, toneType, duration, eventTitle, eventStart,
                    eventEnd, calendarId, eventId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Mirrors readCalendarStatus key for key; the enum text written here must be readable by
     * ToneType.valueOf there.
     */
    @Override
    public boolean writeCalendarStatus(CalendarStatus status,
            IStructuredStorage structuredStorage) {
        if (structuredStorage == null) {
            return false;
        }

        try {
            // A null status or null tone type throws here before any key is stored, and the catch
            // reports false.
            structuredStorage.setValueAsString(Fields.Status.TONE_TYPE, status.getToneType()
                    .toString());
            structuredStorage.setValueAsInteger(Fields.Status.DURATION,
                    status.getDurationInMin());
            structuredStorage.setValueAsString(Fields.Status.EVENT_TITLE, status.getEventTitle());
            structuredStorage.setValueAsLong(Fields.Status.EVENT_START,
                    status.getEventStart());
            structuredStorage.setValueAsLong(Fields.Status.EVENT_END, status.getEventEnd());
            structuredStorage.setValueAsString(Fields.Status.CALENDAR_ID, status.getCalendarId());
            structuredStorage.setValueAsLong(Fields.Status.EVENT_ID, status.getEventId());

            // The tone goes into this same structure last, and its failure turns the result to
            // false after all calendar keys are stored.
            if (!writeRbt(status.getRbt(), structuredStorage)) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * A recurring status carries its own string id plus day-of-week and start/end time strings,
     * which are stored and returned as given with no format check here.
     */
    @Override
    public IRecurringStatus readRecurringStatus(IStructuredStorage structuredStorage) {
        if (structuredStorage == null) {
            return null;
        }

        RecurringStatus status = null;
        try {
            String id = structuredStorage.getValueAsString(Fields.Status.RECURRING_STATUS_ID);
            // Strict parsing as in readCalendarStatus: an absent or unrecognised tone type makes
            // the method return null instead of defaulting.
            ToneType toneType = ToneType.valueOf(structuredStorage
                    .getValueAsString(Fields.Status.TONE_TYPE));
            String daysOfWeek = structuredStorage.getValueAsString(Fields.Status.DAYS_OF_WEEK);
            String startTime = structuredStorage.getValueAsString(Fields.Status.START_TIME);
            String endTime = structuredStorage.getValueAsString(Fields.Status.END_TIME);
            IRbt rbt = readRbt(structuredStorage);

            status = RecurringStatus.create(rbt, id, toneType, daysOfWeek, startTime, endTime);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Writes the recurring id, tone type and the three time strings, then the tone; a null status
     * throws at its first getter and returns false.
     */
    @Override
    public boolean writeRecurringStatus(IRecurringStatus status,
            IStructuredStorage structuredStorage) {
        if (structuredStorage == null) {
            return false;
        }

        try {
            structuredStorage.setValueAsString(Fields.Status.RECURRING_STATUS_ID,
                    status.getRecurringStatusId());
            structuredStorage.setValueAsString(Fields.Status.TONE_TYPE, status.getToneType()
                    .toString());
            structuredStorage.setValueAsString(Fields.Status.DAYS_OF_WEEK, status.getDaysOfWeek());
            structuredStorage.setValueAsString(Fields.Status.START_TIME, status.getStartTime());
            structuredStorage.setValueAsString(Fields.Status.END_TIME, status.getEndTime());

            if (!writeRbt(status.getRbt(), structuredStorage)) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Rebuilds a location status from a tone type, a coordinate pair with a place text, the tone,
     * an id and a user-off flag, all from one flat structure.
     */
    @Override
    public ILocationStatus readLocationStatus(IStructuredStorage structuredStorage) {
        if (structuredStorage == null) {
            return null;
        }

        // Logs under the "Location" tag once per call, so readLocationStatusList produces one log
        // line per stored entry.
        UiUtils.log("Location", "readLocationStatus()");
        LocationStatus status = null;

        try {
            ToneType toneType = ToneType.valueOf(structuredStorage
                    .getValueAsString(Fields.Status.TONE_TYPE));
            // Location.newLocation takes longitude before latitude; swapping the two stored
            // doubles here would silently move every saved place.
            ILocationStatus.Location location = ILocationStatus.Location.newLocation(
                    structuredStorage.getValueAsDouble(Fields.Status.LONGITUDE),
                    structuredStorage.getValueAsDouble(Fields.Status.LATITUDE),
                    structuredStorage.getValueAsString(Fields.Status.LOCATION));
            IRbt rbt = readRbt(structuredStorage);
            String id = structuredStorage.getValueAsString(Fields.Status.LOCATION_ID);
            // The IS_USER_OFF value becomes the deactivated flag, matching writeLocationStatus,
            // which stores isDeactivated() under the same key.
            boolean isDeactivated = structuredStorage.getValueAsBoolean(Fields.Status.IS_USER_OFF);

            status = LocationStatus.create(location, toneType, rbt, id, isDeactivated);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Writes the same keys readLocationStatus reads, taking the coordinates and place text from
     * the Location object's public fields.
     */
    @Override
    public boolean writeLocationStatus(ILocationStatus status,
            IStructuredStorage structuredStorage) {
        if (structuredStorage == null) {
            return false;
        }

        try {
            structuredStorage.setValueAsString(Fields.Status.TONE_TYPE, status.getToneType()
                    .toString());

            // A status without a location throws NullPointerException on the field reads below, so
            // the write returns false with only the tone type stored.
            ILocationStatus.Location location = status.getLocation();
            structuredStorage.setValueAsDouble(Fields.Status.LONGITUDE, location.longitude);
            structuredStorage.setValueAsDouble(Fields.Status.LATITUDE, location.latitude);
            structuredStorage.setValueAsString(Fields.Status.LOCATION, location.location);

            structuredStorage.setValueAsString(Fields.Status.LOCATION_ID, status.getId());
            structuredStorage.setValueAsBoolean(Fields.Status.IS_USER_OFF,
                    status.isDeactivated());

            // The tone is stored in the same structure after all location keys.
            if (!writeRbt(status.getRbt(), structuredStorage)) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Plain statuses only; calendar, recurring and location statuses each have their own list
     * reader below because their keys differ.
     */
    @Override
    public IStatusList readStatusList(IIndexedStorage indexedStorage) {
        if (indexedStorage == null) {
            return null;
        }

        StatusList statusList = new StatusList();
        int count = indexedStorage.count();

        for (int i = 0; i < count; ++i) {
            try {
                IStatus status = readStatus(indexedStorage.getStructure(i));
                if (status != null) {
                    statusList.addStatus(status);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return statusList;
    }

    /**
     * Each element is written by writeStatus into its own appended structure, and a false from
     * writeStatus does not stop the loop.
     */
    @Override
    public boolean writeStatusList(IStatusList statusList, IIndexedStorage indexedStorage) {
        if (statusList == null || indexedStorage == null) {
            return false;
        }

        for (IStatus status : statusList) {
            try {
                IStructuredStorage storage = indexedStorage.addStructure();
                writeStatus(status, storage);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * readCalendarStatus returns the concrete CalendarStatus type, so this list is built from that
     * type rather than an interface.
     */
    @Override
    public ICalendarStatusList readCalendarStatusList(IIndexedStorage indexedStorage) {
        if (indexedStorage == null) {
            return null;
        }

        CalendarStatusList statusList = new CalendarStatusList();
        int count = indexedStorage.count();

        for (int i = 0; i < count; ++i) {
            try {
                CalendarStatus status = readCalendarStatus(indexedStorage.getStructure(i));
                if (status != null) {
                    statusList.addStatus(status);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return statusList;
    }

    /**
     * Iterates the list as CalendarStatus elements, the same concrete type readCalendarStatusList
     * produces.
     */
    @Override
    public boolean writeCalendarStatusList(ICalendarStatusList statusList,
            IIndexedStorage indexedStorage) {
        if (statusList == null || indexedStorage == null) {
            return false;
        }

        for (CalendarStatus status : statusList) {
            try {
                IStructuredStorage storage = indexedStorage.addStructure();
                writeCalendarStatus(status, storage);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * An element without a tone type is dropped here, because readRecurringStatus returns null for
     * it.
     */
    @Override
    public IRecurringStatusList readRecurringStatusList(IIndexedStorage indexedStorage) {
        if (indexedStorage == null) {
            return null;
        }

        RecurringStatusList statusList = new RecurringStatusList();
        int count = indexedStorage.count();

        for (int i = 0; i < count; ++i) {
            try {
                IRecurringStatus status = readRecurringStatus(indexedStorage.getStructure(i));
                if (status != null) {
                    statusList.addStatus(status);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return statusList;
    }

    /**
     * Appends one structure per recurring status in list order.
     */
    @Override
    public boolean writeRecurringStatusList(IRecurringStatusList statusList,
            IIndexedStorage indexedStorage) {
        if (statusList == null || indexedStorage == null) {
            return false;
        }

        for (IRecurringStatus status : statusList) {
            try {
                IStructuredStorage storage = indexedStorage.addStructure();
                writeRecurringStatus(status, storage);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * An element whose tone type or coordinates cannot be read is dropped, since
     * readLocationStatus returns null for it.
     */
    @Override
    public ILocationStatusList readLocationStatusList(IIndexedStorage indexedStorage) {
        if (indexedStorage == null) {
            return null;
        }

        LocationStatusList statusList = new LocationStatusList();
        int count = indexedStorage.count();

        for (int i = 0; i < count; ++i) {
            try {
                ILocationStatus status = readLocationStatus(indexedStorage.getStructure(i));
                if (status != null) {
                    statusList.addStatus(status);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return statusList;
    }

    /**
     * A status without a location makes writeLocationStatus return false rather than throw, so the
     * loop goes on with the next status.
     */
    @Override
    public boolean writeLocationStatusList(ILocationStatusList statusList,
            IIndexedStorage indexedStorage) {
        if (statusList == null || indexedStorage == null) {
            return false;
        }

        for (ILocationStatus status : statusList) {
            try {
                IStructuredStorage storage = indexedStorage.addStructure();
                writeLocationStatus(status, storage);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * A banner is an id, an image URL wrapped in ImageSourceFromUrl, and a nested product
     * structure under RBT_INFO. readRbtProduct returns null instead of throwing for an unreadable
     * product, so such a banner is still created, with a null product.
     */
    @Override
    public IBanner readBanner(IStructuredStorage structuredStorage) {
        if (structuredStorage == null) {
            return null;
        }

        IBanner banner = null;
        try {
            String id = structuredStorage.getValueAsString(Fields.Banner.ID);

            banner = Banner.create(id,
                    ImageSourceFromUrl.create(structuredStorage.getValueAsString(Fields.Banner.IMAGE_URL)),
                    readRbtProduct(structuredStorage.getStructure(Fields.Banner.RBT_INFO)));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return banner;
    }

    /**
     * Writes the id and URL, then creates the nested product structure and fills it through
     * writeRbtProduct.
     */
    @Override
    public boolean writeBanner(IBanner banner, IStructuredStorage structuredStorage) {
        if (banner == null || structuredStorage == null) {
            return false;
        }

        try {

            structuredStorage.setValueAsString(Fields.Banner.ID, banner.getId());
            // The cast requires the image source to be an ImageSourceFromUrl; any other source
            // type throws ClassCastException and the write returns false with only the id stored.
            structuredStorage.setValueAsString(Fields.Banner.IMAGE_URL, ((ImageSourceFromUrl) banner
                    .getImageSource()).getUrl().toString());

            IStructuredStorage productStorage = structuredStorage
                    .setStructure(Fields.Banner.RBT_INFO);
            // writeRbtProduct returns false for a null product, so a banner without a product
            // fails the write after its nested structure has been created.
            if (!writeRbtProduct(banner.getProduct(), productStorage)) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Banners with an unreadable nested product are kept, since readBanner only gives null when
     * its own reads or factory call throw.
     */
    @Override
    public IBannerList readBannerList(IIndexedStorage indexedStorage) {
        if (indexedStorage == null) {
            return null;
        }

        BannerList bannerList = new BannerList();
        int count = indexedStorage.count();
        for (int i = 0; i < count; ++i) {
            try {
                IBanner banner = readBanner(indexedStorage.getStructure(i));
                if (banner != null) {
                    bannerList.addBanner(banner);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return bannerList;
    }

    /**
     * Each banner gets an appended structure holding its own nested product structure.
     */
    @Override
    public boolean writeBannerList(IBannerList bannerList, IIndexedStorage indexedStorage) {
        if (bannerList == null || indexedStorage == null) {
            return false;
        }

        for (IBanner banner : bannerList) {
            try {
                IStructuredStorage storage = indexedStorage.addStructure();
                writeBanner(banner, storage);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * A tone product is stored flat, with tone keys and product keys in one structure. Label and
     * genre are optional and default to empty strings; credit, usage period and the purchase flag
     * are required, and a failure on any of them returns null.
     */
    @Override
    public IRbtProduct readRbtProduct(IStructuredStorage structuredStorage) {
        if (structuredStorage == null) {
            return null;
        }

        RbtProduct rbtProduct = null;

        try {
            IRbt rbt = readRbt(structuredStorage);
            String label = "";
            if (structuredStorage.isExist(Fields.RbtProduct.LABEL)) {
                label = structuredStorage.getValueAsString(Fields.RbtProduct.LABEL);
            }
            String genre = "";
            if (structuredStorage.isExist(Fields.RbtProduct.GENRE)) {
                genre = structuredStorage.getValueAsString(Fields.RbtProduct.GENRE);
            }
            int credit = structuredStorage.getValueAsInteger(Fields.RbtProduct.CREDIT_AMOUNT);
            int usagePeriod = structuredStorage
                    .getValueAsInteger(Fields.RbtProduct.USAGE_USAGE_PERIOD);
            boolean canPurchase = structuredStorage.getValueAsBoolean(Fields.RbtProduct.CAN_PURCHASE);
            rbtProduct = RbtProduct.create(rbt, label, genre, credit, usagePeriod, canPurchase);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rbtProduct;
    }

    @Override
    public boolean writeRbtProduct(IRbtProduct rbtProduct, IStructuredStorage structuredStorage) {
        if (structuredStorage == null || rbtProduct == null) {
            return false;
        }

        try {
            // The tone is written before the product keys, so a tone failure returns false before
            // any product key is written.
            if (!writeRbt(rbtProduct.getRbt(), structuredStorage)) {
                return false;
            }
            // The description is stored under the LABEL key, and readRbtProduct reads that key
            // back as the label argument of RbtProduct.create; null description and genre become
            // empty strings so both keys are written even when the getters return null.
            String description = rbtProduct.getDescription() != null ? rbtProduct.getDescription()
                    : "";
            structuredStorage.setValueAsString(Fields.RbtProduct.LABEL, description);
            String genre = rbtProduct.getGenre() != null ? rbtProduct.getGenre() : "";
            structuredStorage.setValueAsString(Fields.RbtProduct.GENRE, genre);
            structuredStorage
                    .setValueAsInteger(Fields.RbtProduct.CREDIT_AMOUNT, rbtProduct.getCredit());
            structuredStorage.setValueAsInteger(Fields.RbtProduct.USAGE_USAGE_PERIOD,
                    rbtProduct.getUsagePeriod());
            structuredStorage.setValueAsBoolean(Fields.RbtProduct.CAN_PURCHASE,
                    rbtProduct.canPurchase());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Used for top-level product arrays and also for a billing plan's free product array.
     */
    @Override
    public IRbtProductList readRbtProductList(IIndexedStorage indexedStorage) {
        if (indexedStorage == null) {
            return null;
        }

        RbtProductList rbtProductList = new RbtProductList();
        int count = indexedStorage.count();
        for (int i = 0; i < count; ++i) {
            try {
                IRbtProduct rbtProduct = readRbtProduct(indexedStorage.getStructure(i));
                if (rbtProduct != null) {
                    rbtProductList.addRbtProduct(rbtProduct);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return rbtProductList;
    }

    /**
     * A null element makes writeRbtProduct return false at once, which leaves an appended
     * structure with no keys in the array.
     */
    @Override
    public boolean writeRbtProductList(IRbtProductList rbtProductList,
            IIndexedStorage indexedStorage) {
        if (rbtProductList == null || indexedStorage == null) {
            return false;
        }

        for (IRbtProduct rbtProduct : rbtProductList) {
            try {
                IStructuredStorage storage = indexedStorage.addStructure();
                writeRbtProduct(rbtProduct, storage);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Rebuilds a purchased tone from the flat tone keys plus two date strings in readDate's
     * pattern.
     */
    @Override
    public IPurchasedRbt readPurchasedRbt(IStructuredStorage structuredStorage) {
        if (structuredStorage == null) {
            return null;
        }

        PurchasedRbt purchasedRbt = null;

        try {
            ToneType toneType = ToneType.STATUS;
            if (structuredStorage.isExist("toneType")) {
                toneType = readToneType(structuredStorage.getValueAsString("toneType"));
            }
            IRbt rbt = readRbt(structuredStorage);
            // readDate returns null for a missing or unparseable date, so a purchased tone can
            // come back with a null purchase or expiration time instead of failing.
            Date purchasedTime = readDate(structuredStorage, Fields.PurchasedRbt.PURCHASED_TIME);
            Date expirationTime = readDate(structuredStorage, Fields.PurchasedRbt.EXPIRATION_TIME);

            purchasedRbt = PurchasedRbt.create(rbt, purchasedTime, expirationTime);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return purchasedRbt;
    }

    /**
     * The tone is written first, and if that fails nothing else is stored; the two dates are then
     * written through writeDate, whose results are not checked.
     */
    @Override
    public boolean writePurchasedRbt(IPurchasedRbt purchasedRbt,
            IStructuredStorage structuredStorage) {
        if (purchasedRbt == null || structuredStorage == null) {
            return false;
        }

        try {
            if (!writeRbt(purchasedRbt.getRbt(), structuredStorage)) {
                return false;
            }

            writeDate(structuredStorage, Fields.PurchasedRbt.PURCHASED_TIME,
                    purchasedRbt.getPurchasedDate());
            writeDate(structuredStorage, Fields.PurchasedRbt.EXPIRATION_TIME,
                    purchasedRbt.getExpireDate());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Date problems alone never drop an entry here; only a throwing tone read or factory call
     * does.
     */
    @Override
    public IPurchasedRbtList readPurchasedRbtList(IIndexedStorage indexedStorage) {
        if (indexedStorage == null) {
            return null;
        }

        PurchasedRbtList purchaseRbtList = new PurchasedRbtList();
        int count = indexedStorage.count();
        for (int i = 0; i < count; ++i) {
            try {
                IPurchasedRbt purchasedRbt = readPurchasedRbt(indexedStorage.getStructure(i));
                if (purchasedRbt != null) {
                    purchaseRbtList.addPurchasedRbt(purchasedRbt);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return purchaseRbtList;
    }

    /**
     * Appends one flat structure per purchased tone in list order.
     */
    @Override
    public boolean writePurchasedRbtList(IPurchasedRbtList purchasedRbtList,
            IIndexedStorage indexedStorage) {
        if (purchasedRbtList == null || indexedStorage == null) {
            return false;
        }

        for (IPurchasedRbt purchasedRbt : purchasedRbtList) {
            try {
                IStructuredStorage storage = indexedStorage.addStructure();
                writePurchasedRbt(purchasedRbt, storage);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Builds a billing plan from required id, type, credit, slot count, price and trial days, plus
     * optional fields that default to empty strings, zero or null when their key is absent.
     */
    @Override
    public IBillingPlan readBillingPlan(IStructuredStorage structuredStorage) {
        if (structuredStorage == null) {
            return null;
        }

        BillingPlan billingPlan = null;

        try {
            String id = structuredStorage.getValueAsString(Fields.BillingPlan.ID);
            // parseBillingPlanType returns null for an unrecognised or null text, so a plan with
            // an unknown type is still created, with a null type.
            BillingPlanType type = parseBillingPlanType(
                    structuredStorage.getValueAsString(Fields.BillingPlan.TYPE));
            int credit = structuredStorage.getValueAsInteger(Fields.BillingPlan.CREDIT_AMOUNT);
            int numberOfSlots = structuredStorage
                    .getValueAsInteger(Fields.BillingPlan.SLOT_COUNT);
            String currency = "";
            if (structuredStorage.isExist(Fields.BillingPlan.CURRENCY)) {
                currency = structuredStorage.getValueAsString(Fields.BillingPlan.CURRENCY);
            }
            double price = structuredStorage.getValueAsDouble(Fields.BillingPlan.PRICE);
            int trialDays = structuredStorage.getValueAsInteger(Fields.BillingPlan.TRIAL_DAYS);
            int signUpSongDownloadCount = 0;
            if (structuredStorage.isExist(Fields.BillingPlan.SIGN_UP_MUSIC_COUNT)) {
                signUpSongDownloadCount = structuredStorage
                        .getValueAsInteger(Fields.BillingPlan.SIGN_UP_MUSIC_COUNT);
            }
            // Stays null rather than empty when the free product array is absent, so a plan
            // without the key carries a null list.
            IRbtProductList freeProductList = null;
            if (structuredStorage.isExist(Fields.BillingPlan.FREE_PRODUCT_LIST)) {
                IIndexedStorage rbtProductsStorage = structuredStorage
                        .getArray(Fields.BillingPlan.FREE_PRODUCT_LIST);
                freeProductList = readRbtProductList(rbtProductsStorage);
            }
            String campaignType = "";
            if (structuredStorage.isExist(Fields.BillingPlan.CAMPAIGN_TYPE)) {
                campaignType = structuredStorage.getValueAsString(Fields.BillingPlan.CAMPAIGN_TYPE);
            }
            String campaignTitle = "";
            if (structuredStorage.isExist(Fields.BillingPlan.CAMPAIGN_TITLE)) {
                campaignTitle = structuredStorage
                        .getValueAsString(Fields.BillingPlan.CAMPAIGN_TITLE);
            }
            String campaignContent = "";
            if (structuredStorage.isExist(Fields.BillingPlan.CAMPAIGN_CONTENT)) {
                campaignContent = structuredStorage
                        .getValueAsString(Fields.BillingPlan.CAMPAIGN_CONTENT);
            }
            String musicSearchMethod = "";
            IRbtProduct musicSearchProduct = null;
            // Music search method and product live inside a nested campaign meta structure; each
            // is optional within it, and the product is read as a flat tone product.
            if (structuredStorage.isExist(Fields.BillingPlan.CAMPAIGN_META)) {
                IStructuredStorage campaignMetaStorage = structuredStorage
                        .getStructure(Fields.BillingPlan.CAMPAIGN_META);
                if (campaignMetaStorage.isExist(Fields.BillingPlan.MUSIC_SEARCH_METHOD)) {
                    musicSearchMethod = campaignMetaStorage
                            .getValueAsString(Fields.BillingPlan.MUSIC_SEARCH_METHOD);
                }
                if (campaignMetaStorage.isExist(Fields.BillingPlan.MUSIC_SEARCH_PRODUCT)) {
                    IStructuredStorage musicSearchProductStorage = campaignMetaStorage
                            .getStructure(Fields.BillingPlan.MUSIC_SEARCH_PRODUCT);
                    musicSearchProduct = readRbtProduct(musicSearchProductStorage);
                }
            }
            String giabProductId = "";
            if (structuredStorage.isExist(Fields.BillingPlan.GIAB_PRODUCT_ID)) {
                giabProductId = structuredStorage.getValueAsString(Fields.BillingPlan.GIAB_PRODUCT_ID);
            }
            // BillingPlan.create takes the campaign title and content after the music search
            // fields, not in the order they are read above; new fields must go to the matching
            // position in the factory call.
            billingPlan = BillingPlan.create(id, type, credit, numberOfSlots, currency, price,
                    trialDays, signUpSongDownloadCount, freeProductList, campaignType,
                    musicSearchMethod, musicSearchProduct, campaignTitle, campaignContent, giabProductId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return billingPlan;
    }

    /**
     * Exact, case-sensitive match against the three stored texts. Example: "PREMIUM" gives
     * PREMIUM, while "Premium" or any other text gives null, not UNKNOWN.
     */
    private BillingPlanType parseBillingPlanType(String typeText) {
        if (typeText == null) {
            return null;
        }

        BillingPlanType type = null;
        if (typeText.equals(Fields.BillingPlan.BillingPlanType.STANDARD)) {
            type = BillingPlanType.STANDARD;
        } else if (typeText.equals(Fields.BillingPlan.BillingPlanType.PREMIUM)) {
            type = BillingPlanType.PREMIUM;
        } else if (typeText.equals(Fields.BillingPlan.BillingPlanType.FREEMIUM)) {
            type = BillingPlanType.FREEMIUM;
        } else {
            return null;
        }

        return type;
    }

    /**
     * Same exact-match scheme for the user billing type; unmatched or null text gives null, which
     * readAccount then uses in place of its NONE default.
     */
    private UserBillingType parseUserBillingType(String upgradePlanText) {
        if (upgradePlanText == null) {
            return null;
        }

        UserBillingType type = null;
        if (upgradePlanText.equals(Fields.UserBilling.POSTPAID)) {
            type = UserBillingType.POSTPAID;
        } else if (upgradePlanText.equals(Fields.UserBilling.PREPAID)) {
            type = UserBillingType.PREPAID;
        } else if (upgradePlanText.equals(Fields.UserBilling.METROPCS)) {
            type = UserBillingType.METROPCS;
        } else if (upgradePlanText.equals(Fields.UserBilling.FAMILY_ALLOWANCE)) {
            type = UserBillingType.FAMILY_ALLOWANCE;
        } else {
            return null;
        }

        return type;
    }

    /**
     * Maps three service billing texts; the NONE text in Fields.ServiceBilling has no branch here,
     * so a stored "NONE" parses to null rather than ServiceBillingType.NONE.
     */
    private ServiceBillingType parseServiceBillingType(String serviceBillingType) {
        if (serviceBillingType == null) {
            return null;
        }

        ServiceBillingType type = null;
        if (serviceBillingType.equals(Fields.ServiceBilling.APPLE_PASS)) {
            type = ServiceBillingType.APPLE_PASS;
        } else if (serviceBillingType.equals(Fields.ServiceBilling.CARRIER_MRC)) {
            type = ServiceBillingType.CARRIER_MRC;
        } else if (serviceBillingType.equals(Fields.ServiceBilling.FREEMIUM)) {
            type = ServiceBillingType.FREEMIUM;
        } else {
            return null;
        }

        return type;
    }

    /**
     * Writes id, type text, credit, slot count, price, trial days and currency as flat values in
     * the plan's structure.
     */
    @Override
    public boolean writeBillingPlan(IBillingPlan billingPlan, IStructuredStorage structuredStorage) {
        if (billingPlan == null || structuredStorage == null) {
            return false;
        }

        try {
            structuredStorage.setValueAsString(Fields.BillingPlan.ID, billingPlan.getId());
            // billingPlanTypeToString switches on the type, so a null type throws
            // NullPointerException and the write returns false with only the id stored; UNKNOWN
            // maps to a null text.
            structuredStorage.setValueAsString(Fields.BillingPlan.TYPE,
                    billingPlanTypeToString(billingPlan.getType()));
            structuredStorage.setValueAsInteger(Fields.BillingPlan.CREDIT_AMOUNT,
                    billingPlan.getCredit());
            structuredStorage.setValueAsInteger(Fields.BillingPlan.SLOT_COUNT,
                    billingPlan.getSlotCount());
            structuredStorage.setValueAsDouble(Fields.BillingPlan.PRICE, billingPlan.getPrice());
            structuredStorage.setValueAsInteger(Fields.BillingPlan.TRIAL_DAYS,
                    billingPlan.getTrialDays());
            structuredStorage.setValueAsString(Fields.BillingPlan.CURRENCY,
                    billingPlan.getCurrency());

            if (!TextUtils.isEmpty(billingPlan.getCampaignType())) {
                structuredStorage.setValueAsString(Fields.BillingPlan.CAMPAIGN_META,
                        billingPlan.getCampaignType());
            }

            if (structuredStorage.isExist(Fields.BillingPlan.FREE_PRODUCT)) {
                IIndexedStorage freeProducts = structuredStorage
                        .getArray(Fields.BillingPlan.FREE_PRODUCT);
                writeRbtProductList(billingPlan.getFreeProductList(), freeProducts);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Inverse of parseBillingPlanType for the three known types; any other constant, such as
     * UNKNOWN, reaches the default and yields null, while a null argument throws from the switch.
     */
    private String billingPlanTypeToString(BillingPlanType type) {
        String text = null;

        switch (type) {
            case STANDARD:
                text = Fields.BillingPlan.BillingPlanType.STANDARD;
                break;

            case PREMIUM:
                text = Fields.BillingPlan.BillingPlanType.PREMIUM;
                break;

            case FREEMIUM:
                text = Fields.BillingPlan.BillingPlanType.FREEMIUM;
                break;

            default:
                break;
        }

        return text;
    }

    /**
     * Inverse of parseUserBillingType; NONE falls to the default and gives null, and a null
     * argument throws from the switch, which is why writeAccount checks for null before calling.
     */
    private String userBillingTypeToString(UserBillingType type) {
        String text = null;

        switch (type) {
            case POSTPAID:
                text = Fields.UserBilling.POSTPAID;
                break;

            case PREPAID:
                text = Fields.UserBilling.PREPAID;
                break;

            case METROPCS:
                text = Fields.UserBilling.METROPCS;
                break;

            case FAMILY_ALLOWANCE:
                text = Fields.UserBilling.FAMILY_ALLOWANCE;
                break;

            default:
                break;
        }

        return text;
    }

    /**
     * A plan whose type text is unrecognised is kept with a null type, because
     * parseBillingPlanType returns null instead of throwing.
     */
    @Override
    public IBillingPlanList readBillingPlanList(IIndexedStorage indexedStorage) {
        if (indexedStorage == null) {
            return null;
        }

        BillingPlanList billingPlanList = new BillingPlanList();
        int count = indexedStorage.count();

        for (int i = 0; i < count; ++i) {
            try {
                IBillingPlan billingPlan = readBillingPlan(indexedStorage.getStructure(i));
                if (billingPlan != null) {
                    billingPlanList.addBillingPlan(billingPlan);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return billingPlanList;
    }

    /**
     * A plan with a null type makes writeBillingPlan return false, which this loop does not check,
     * so the loop continues.
     */
    @Override
    public boolean writeBillingPlanList(IBillingPlanList billingPlanList,
            IIndexedStorage indexedStorage) {
        if (billingPlanList == null || indexedStorage == null) {
            return false;
        }

        for (IBillingPlan billingPlan : billingPlanList) {
            try {
                IStructuredStorage structuredStorage = indexedStorage.addStructure();
                writeBillingPlan(billingPlan, structuredStorage);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * All fields except the giab product id are required; that id defaults to an empty string when
     * absent. The product is returned from inside the try block, and null is returned only after
     * an exception.
     */
    @Override
    public ICreditProduct readCreditProduct(IStructuredStorage structuredStorage) {
        if (structuredStorage == null) {
            return null;
        }

        try {
            String id = structuredStorage.getValueAsString(Fields.CreditProduct.ID);
            String name = structuredStorage.getValueAsString(Fields.CreditProduct.NAME);
            String description = structuredStorage
                    .getValueAsString(Fields.CreditProduct.DESCRIPTION);
            int credit = structuredStorage.getValueAsInteger(Fields.CreditProduct.CREDIT_AMOUNT);
            String currencySymbol = structuredStorage.getValueAsString(Fields.CreditProduct.CURRENCY);
            double price = structuredStorage.getValueAsDouble(Fields.CreditProduct.PRICE);
            String giabProductId = "";
            if (structuredStorage.isExist(Fields.CreditProduct.GIAB_PRODUCT_ID)) {
                giabProductId = structuredStorage.getValueAsString(Fields.CreditProduct.GIAB_PRODUCT_ID);
            }

            return CreditProduct.create(id, name, description, credit, currencySymbol, price, giabProductId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Writes every credit product field, including the giab product id, so after a successful
     * write readCreditProduct finds every key it looks for.
     */
    @Override
    public boolean writeCreditProduct(ICreditProduct creditProduct,
            IStructuredStorage structuredStorage) {
        if (creditProduct == null || structuredStorage == null) {
            return false;
        }

        try {
            structuredStorage.setValueAsString(Fields.CreditProduct.ID, creditProduct.getId());
            structuredStorage.setValueAsString(Fields.CreditProduct.NAME, creditProduct.getName());
            structuredStorage.setValueAsString(Fields.CreditProduct.DESCRIPTION,
                    creditProduct.getDescription());
            structuredStorage.setValueAsInteger(Fields.CreditProduct.CREDIT_AMOUNT,
                    creditProduct.getCredit());
            structuredStorage.setValueAsString(Fields.CreditProduct.CURRENCY,
                    creditProduct.getCurrencySymbol());
            structuredStorage.setValueAsDouble(Fields.CreditProduct.PRICE,
                    creditProduct.getPrice());
            structuredStorage.setValueAsString(Fields.CreditProduct.GIAB_PRODUCT_ID,
                    creditProduct.getGiabProductId());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * An entry missing any required credit product key is dropped when its read throws; a missing
     * giab product id alone does not drop it.
     */
    @Override
    public ICreditProductList readCreditProductList(IIndexedStorage indexedStorage) {
        if (indexedStorage == null) {
            return null;
        }

        CreditProductList creditProductList = new CreditProductList();
        int count = indexedStorage.count();

        for (int i = 0; i < count; ++i) {
            try {
                ICreditProduct creditProduct = readCreditProduct(indexedStorage.getStructure(i));
                if (creditProduct != null) {
                    creditProductList.addCreditProduct(creditProduct);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return creditProductList;
    }

    /**
     * Appends one structure per credit product in list order.
     */
    @Override
    public boolean writeCreditProductList(ICreditProductList creditProductList,
            IIndexedStorage indexedStorage) {
        if (creditProductList == null || indexedStorage == null) {
            return false;
        }

        for (ICreditProduct creditProduct : creditProductList) {
            try {
                IStructuredStorage structuredStorage = indexedStorage.addStructure();
                writeCreditProduct(creditProduct, structuredStorage);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Only the id is required; title, artist, image URL, preview URL, VCode and tone status
     * default to empty strings, so a record holding just an id still yields an object.
     */
    @Override
    public IStudioBackgroundMusic readStudioBackgroundMusic(IStructuredStorage structuredStorage) {
        if (structuredStorage == null) {
            return null;
        }

        try {
            String id = structuredStorage.getValueAsString(Fields.StudioBackgroundMusic.ID);
            String title = "";
            if (structuredStorage.isExist(Fields.StudioBackgroundMusic.TITLE)) {
                title = structuredStorage.getValueAsString(Fields.StudioBackgroundMusic.TITLE);
            }
            String artist = "";
            if (structuredStorage.isExist(Fields.StudioBackgroundMusic.ARTIST)) {
                artist = structuredStorage.getValueAsString(Fields.StudioBackgroundMusic.ARTIST);
            }
            String imageUrl = "";
            if (structuredStorage.isExist(Fields.StudioBackgroundMusic.IMAGE_URL)) {
                imageUrl = structuredStorage.getValueAsString(Fields.StudioBackgroundMusic.IMAGE_URL);
            }
            String previewUrl = "";
            if (structuredStorage.isExist(Fields.StudioBackgroundMusic.PREVIEW_URL)) {
                previewUrl = structuredStorage.getValueAsString(Fields.StudioBackgroundMusic.PREVIEW_URL);
            }
            String VCode = "";
            if (structuredStorage.isExist(Fields.StudioBackgroundMusic.VCODE)) {
                VCode = structuredStorage.getValueAsString(Fields.StudioBackgroundMusic.VCODE);
            }
            String toneStatus = "";
            if (structuredStorage.isExist(Fields.StudioBackgroundMusic.TONE_STATUS)) {
                toneStatus = structuredStorage.getValueAsString(Fields.StudioBackgroundMusic.TONE_STATUS);
            }

            return StudioBackgroundMusic.create(id, title, artist, imageUrl, previewUrl, VCode, toneStatus);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Writes all seven fields unconditionally; null getter values are handed to the storage as
     * they are.
     */
    @Override
    public boolean writeStudioBackgroundMusic(IStudioBackgroundMusic studioBackgroundMusic,
            IStructuredStorage structuredStorage) {
        if (studioBackgroundMusic == null || structuredStorage == null) {
            return false;
        }

        try {
            structuredStorage.setValueAsString(Fields.StudioBackgroundMusic.ID,
                    studioBackgroundMusic.getId());
            structuredStorage.setValueAsString(Fields.StudioBackgroundMusic.TITLE,
                    studioBackgroundMusic.getTitle());
            structuredStorage.setValueAsString(Fields.StudioBackgroundMusic.ARTIST,
                    studioBackgroundMusic.getArtist());
            structuredStorage.setValueAsString(Fields.StudioBackgroundMusic.IMAGE_URL,
                    studioBackgroundMusic.getImageUrl());
            structuredStorage.setValueAsString(Fields.StudioBackgroundMusic.PREVIEW_URL,
                    studioBackgroundMusic.getPreviewUrl());
            structuredStorage.setValueAsString(Fields.StudioBackgroundMusic.VCODE,
                    studioBackgroundMusic.getVCode());
            structuredStorage.setValueAsString(Fields.StudioBackgroundMusic.TONE_STATUS,
                    studioBackgroundMusic.getToneStatus());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * With its empty-string defaults, readStudioBackgroundMusic drops an entry only when the id
     * read or the factory call throws.
     */
    @Override
    public IStudioBackgroundMusicList readStudioBackgroundMusicList(IIndexedStorage indexedStorage) {
        if (indexedStorage == null) {
            return null;
        }

        StudioBackgroundMusicList studioBackgroundMusicList = new StudioBackgroundMusicList();
        int count = indexedStorage.count();

        for (int i = 0; i < count; ++i) {
            try {
                IStudioBackgroundMusic studioBackgroundMusic = readStudioBackgroundMusic(
                        indexedStorage.getStructure(i));
                if (studioBackgroundMusic != null) {
                    studioBackgroundMusicList.addStudioBackgroundMusic(studioBackgroundMusic);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return studioBackgroundMusicList;
    }

    /**
     * Appends one structure per background music entry in list order.
     */
    @Override
    public boolean writeStudioBackgroundMusicList(
            IStudioBackgroundMusicList studioBackgroundMusicList, IIndexedStorage indexedStorage) {
        if (studioBackgroundMusicList == null || indexedStorage == null) {
            return false;
        }

        for (IStudioBackgroundMusic studioBackgroundMusic : studioBackgroundMusicList) {
            try {
                IStructuredStorage structuredStorage = indexedStorage.addStructure();
                writeStudioBackgroundMusic(studioBackgroundMusic, structuredStorage);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Reads the holiday's scalar fields and two dates from this structure and its tone from the
     * nested TONE structure, unlike statuses, where the tone shares the structure.
     */
    @Override
    public IHoliday readHoliday(IStructuredStorage structuredStorage) {
        if (structuredStorage == null) {
            return null;
        }

        IHoliday holiday = null;

        try {
            String id = structuredStorage.getValueAsString(Fields.Holiday.ID);
            String name = structuredStorage.getValueAsString(Fields.Holiday.NAME);
            String description = structuredStorage.getValueAsString(Fields.Holiday.DESCRIPTION);
            boolean enabled = structuredStorage.getValueAsBoolean(Fields.Holiday.ENABLED);
            // A missing or malformed date becomes null through readDate instead of failing the
            // whole holiday.
            Date startDate = readDate(structuredStorage, Fields.Holiday.START_DATE);
            Date endDate = readDate(structuredStorage, Fields.Holiday.END_DATE);
            IRbt rbt = readRbt(structuredStorage.getStructure(Fields.Holiday.TONE));

            holiday = Holiday.create(id, name, startDate, endDate, description, enabled, rbt);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return holiday;
    }

    /**
     * Writes scalars, dates, then the nested tone; the DESCRIPTION key receives getPeriod(), which
     * readHoliday later passes to Holiday.create as the description argument.
     */
    @Override
    public boolean writeHoliday(IHoliday holiday, IStructuredStorage structuredStorage) {
        if (holiday == null || structuredStorage == null) {
            return false;
        }

        try {
            structuredStorage.setValueAsString(Fields.Holiday.ID, holiday.getId());
            structuredStorage.setValueAsString(Fields.Holiday.NAME, holiday.getName());
            structuredStorage
                    .setValueAsString(Fields.Holiday.DESCRIPTION, holiday.getPeriod());
            structuredStorage.setValueAsBoolean(Fields.Holiday.ENABLED, holiday.isEnabled());

            writeDate(structuredStorage, Fields.Holiday.START_DATE, holiday.getStartDate());
            writeDate(structuredStorage, Fields.Holiday.END_DATE, holiday.getEndDate());

            // setStructure makes the nested tone structure that readHoliday later opens with
            // getStructure under the same key.
            IStructuredStorage toneStorage = structuredStorage
                    .setStructure(Fields.Holiday.TONE);
            if (!writeRbt(holiday.getRbt(), toneStorage)) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Holidays with missing or malformed dates are kept, with null dates, because readDate absorbs
     * those errors.
     */
    @Override
    public IHolidayList readHolidayList(IIndexedStorage indexedStorage) {
        if (indexedStorage == null) {
            return null;
        }

        HolidayList holidayList = new HolidayList();
        int count = indexedStorage.count();

        for (int i = 0; i < count; ++i) {
            try {
                IHoliday holiday = readHoliday(indexedStorage.getStructure(i));
                if (holiday != null) {
                    holidayList.addHoliday(holiday);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return holidayList;
    }

    /**
     * Each holiday gets an appended structure holding its own nested tone structure.
     */
    @Override
    public boolean writeHolidayList(IHolidayList holidayList, IIndexedStorage indexedStorage) {
        if (holidayList == null || indexedStorage == null) {
            return false;
        }

        for (IHoliday holiday : holidayList) {
            try {
                IStructuredStorage structuredStorage = indexedStorage.addStructure();
                writeHoliday(holiday, structuredStorage);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * An avatar is an id and an image URL; the URL string is wrapped by ImageSourceFromUrl.create,
     * and a failure there makes the method return null.
     */
    @Override
    public IAvatar readAvatar(IStructuredStorage structuredStorage) {
        if (structuredStorage == null) {
            return null;
        }

        Avatar avatar = null;

        try {
            String id = structuredStorage.getValueAsString(Fields.Avatar.ID);

            avatar = Avatar.create(id,
                    ImageSourceFromUrl.create(structuredStorage.getValueAsString(Fields.Avatar.URL)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return avatar;
    }

    /**
     * As in writeBanner, the cast requires a URL-backed image source; any other source makes the
     * write return false after the id is stored.
     */
    @Override
    public boolean writeAvatar(IAvatar avatar, IStructuredStorage structuredStorage) {
        if (avatar == null || structuredStorage == null) {
            return false;
        }

        try {
            structuredStorage.setValueAsString(Fields.Avatar.ID, avatar.getId());
            structuredStorage.setValueAsString(Fields.Avatar.URL,
                    ((ImageSourceFromUrl) avatar.getImageSource()).getUrl().toString());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Avatars that fail to read are dropped, leaving the others in their stored order.
     */
    @Override
    public IAvatarList readAvatarList(IIndexedStorage indexedStorage) {
        if (indexedStorage == null) {
            return null;
        }

        AvatarList avatarList = new AvatarList();
        int count = indexedStorage.count();

        for (int i = 0; i < count; ++i) {
            try {
                IAvatar avatar = readAvatar(indexedStorage.getStructure(i));
                if (avatar != null) {
                    avatarList.addAvatar(avatar);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return avatarList;
    }

    /**
     * Appends one structure per avatar in list order.
     */
    @Override
    public boolean writeAvatarList(IAvatarList avatarList, IIndexedStorage indexedStorage) {
        if (avatarList == null || indexedStorage == null) {
            return false;
        }

        for (IAvatar avatar : avatarList) {
            try {
                IStructuredStorage structuredStorage = indexedStorage.addStructure();
                writeAvatar(avatar, structuredStorage);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Returns null up front when the nested status is absent, so a record without an active status
     * reads as none rather than as an error.
     */
    @Override
    public IActiveStatus readActiveStatus(IStructuredStorage structuredStorage) {
        if (structuredStorage == null) {
            return null;
        }

        ActiveStatus activeStatus = null;

        try {
            if (!structuredStorage.isExist(Fields.ActiveStatus.ACTIVATE_STATUS)) {
                return null;
            }
            // The nested status goes through readStatus, which may return null; that null is
            // passed on to ActiveStatus.create without a check here.
            IStatus status = readStatus(structuredStorage
                    .getStructure(Fields.ActiveStatus.ACTIVATE_STATUS));
            // Same pattern as readDate but parsed directly, so a null or malformed time throws and
            // the whole active status becomes null, where readDate would only null the date.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            Date activatedTime = formatter.parse(structuredStorage
                    .getValueAsString(Fields.ActiveStatus.ACTIVATED_TIME));
            // StatusType.valueOf requires the exact constant name that writeActiveStatus stores
            // through toString().
            StatusType activeStatusType = StatusType.valueOf(structuredStorage
                    .getValueAsString(Fields.ActiveStatus.ACTIVATED_STATUS_TYPE));

            activeStatus = ActiveStatus.create(status, activatedTime, activeStatusType);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return activeStatus;
    }

    /**
     * Writes the status into a nested structure first, then the activation time and status type
     * beside that structure.
     */
    @Override
    public boolean writeActiveStatus(IActiveStatus activeStatus,
            IStructuredStorage structuredStorage) {
        if (activeStatus == null || structuredStorage == null) {
            return false;
        }

        try {
            IStructuredStorage statusStorage = structuredStorage
                    .setStructure(Fields.ActiveStatus.ACTIVATE_STATUS);
            // A failed status write returns false before the time and type are stored.
            if (!writeStatus(activeStatus.getStatus(), statusStorage)) {
                return false;
            }

            // A null activation time makes format throw, and the write returns false with the
            // nested status already stored.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            String activatedTime = formatter.format(activeStatus.getActivatedTime());
            structuredStorage.setValueAsString(Fields.ActiveStatus.ACTIVATED_TIME, activatedTime);
            structuredStorage.setValueAsString(Fields.ActiveStatus.ACTIVATED_STATUS_TYPE,
                    activeStatus.getStatusType().toString());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Reads one category and, through readCategoryList, all of its sub-categories; the two methods
     * call each other once per nesting level, so depth is limited only by the stored data and the
     * call stack.
     */
    @Override
    public ICategory readCategory(IStructuredStorage structuredStorage) {
        if (structuredStorage == null) {
            return null;
        }

        Category category = null;

        try {
            String id = structuredStorage.getValueAsString(Fields.Category.ID);
            String name = structuredStorage.getValueAsString(Fields.Category.NAME);
            boolean isLeaf = structuredStorage.getValueAsBoolean(Fields.Category.LEAF);

            ICategoryList categoryList = null;
            // An absent sub-category array leaves the list null, which Category.create receives as
            // it is.
            if (structuredStorage.isExist(Fields.Category.SUB_CATEGORY_LIST)) {
                IIndexedStorage subCategoryListStorage = structuredStorage
                        .getArray(Fields.Category.SUB_CATEGORY_LIST);
                categoryList = readCategoryList(subCategoryListStorage);
            }

            category = Category.create(id, name, isLeaf, categoryList);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return category;
    }

    /**
     * Writes the category and, recursively, its sub-categories; the array is created only when
     * hasSubCategory() is true, so a leaf category has no sub-category key.
     */
    @Override
    public boolean writeCategory(ICategory category, IStructuredStorage structuredStorage) {
        if (category == null || structuredStorage == null) {
            return false;
        }

        try {
            structuredStorage.setValueAsString(Fields.Category.ID, category.getId());
            structuredStorage.setValueAsString(Fields.Category.NAME, category.getName());
            structuredStorage.setValueAsBoolean(Fields.Category.LEAF, category.isLeaf());

            if (category.hasSubCategory()) {
                IIndexedStorage subCategoryListStorage = structuredStorage
                        .setArray(Fields.Category.SUB_CATEGORY_LIST);
                // writeCategoryList returns false only for a null list or an exception, so a
                // nested category whose own write returns false does not change the result here.
                if (!writeCategoryList(category.getSubCategoryList(), subCategoryListStorage)) {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Sub-categories that fail to read are dropped at every nesting level, since each level goes
     * through this same loop.
     */
    @Override
    public ICategoryList readCategoryList(IIndexedStorage indexedStorage) {
        if (indexedStorage == null) {
            return null;
        }

        CategoryList categoryList = new CategoryList();
        int count = indexedStorage.count();

        for (int i = 0; i < count; ++i) {
            try {
                ICategory category = readCategory(indexedStorage.getStructure(i));
                if (category != null) {
                    categoryList.addCategory(category);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return categoryList;
    }

    /**
     * Each category gets an appended structure, and writeCategory places its sub-categories inside
     * that structure.
     */
    @Override
    public boolean writeCategoryList(ICategoryList categoryList, IIndexedStorage indexedStorage) {
        if (categoryList == null || indexedStorage == null) {
            return false;
        }

        for (ICategory category : categoryList) {
            try {
                IStructuredStorage structuredStorage = indexedStorage.addStructure();
                writeCategory(category, structuredStorage);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Every account key is optional: each one is read only when isExist reports it, otherwise a
     * default is used, so a partial record still yields an account. The method's one side effect
     * is on the app-wide region at the end.
     */
    @Override
    public IAccount readAccount(IStructuredStorage structuredStorage) {
        if (structuredStorage == null) {
            return null;
        }

        Account account = null;

        try {
            // Identity fields default to null rather than empty strings, so an absent id or phone
            // number stays null.
            String accountId = null;

            if (structuredStorage.isExist(Fields.Account.ID)) {
                accountId = structuredStorage.getValueAsString(Fields.Account.ID);
            }

            String phoneNumber = null;

            if (structuredStorage.isExist(Fields.Account.PHONE_NUMBER)) {
                phoneNumber = structuredStorage.getValueAsString(Fields.Account.PHONE_NUMBER);
            }

            ICarrier carrier = null;

            // The carrier is a nested structure read by readCarrier, which also treats every
            // carrier key as optional.
            if (structuredStorage.isExist(Fields.Account.CARRIER)) {
                IStructuredStorage carrierStorage = structuredStorage
                        .getStructure(Fields.Account.CARRIER);
                carrier = readCarrier(carrierStorage);
            }

            // UNKNOWN is used only when the key is absent; a present but unrecognised text is
            // parsed to null instead.
            BillingPlanType billingPlanType = BillingPlanType.UNKNOWN;
            if (structuredStorage.isExist(Fields.Account.BILLING_PLAN_TYPE)) {
                billingPlanType = parseBillingPlanType(
                        structuredStorage.getValueAsString(Fields.Account.BILLING_PLAN_TYPE));
            }

            // Same rule with NONE: an absent key gives NONE, while an unrecognised text gives
            // null.
            ServiceBillingType serviceBillingType = ServiceBillingType.NONE;
            if (structuredStorage.isExist(Fields.Account.SERVICE_BILLING_TYPE)) {
                serviceBillingType = parseServiceBillingType(
                        structuredStorage.getValueAsString(Fields.Account.SERVICE_BILLING_TYPE));
            }

            int billingPlanId = 0;
            if (structuredStorage.isExist(Fields.Account.BILLING_PLAN_ID)) {
                billingPlanId = structuredStorage.getValueAsInteger(Fields.Account.BILLING_PLAN_ID);
            }

            String billingPlanCurrency = null;
            if (structuredStorage.isExist(Fields.Account.BILLING_PLAN_CURRENCY)) {
                billingPlanCurrency = structuredStorage
                        .getValueAsString(Fields.Account.BILLING_PLAN_CURRENCY);
            }


            // Read as a float here, while billing plans store and read their price as a double.
            float billingPlanPrice = 0;
            if (structuredStorage.isExist(Fields.Account.BILLING_PLAN_PRICE)) {
                billingPlanPrice = structuredStorage
                        .getValueAsFloat(Fields.Account.BILLING_PLAN_PRICE);
            }

            int remainingCredit = 0;
            if (structuredStorage.isExist(Fields.Account.REMAINING_CREDIT)) {
                remainingCredit = structuredStorage.getValueAsInteger(Fields.Account.REMAINING_CREDIT);
            }

            int remainingBonusCredit = 0;
            if (structuredStorage.isExist(Fields.Account.REMAINING_BONUS_CREDIT)) {
                remainingBonusCredit = structuredStorage
                        .getValueAsInteger(Fields.Account.REMAINING_BONUS_CREDIT);
            }

            int remainingMrcCredit = 0;
            if (structuredStorage.isExist(Fields.Account.REMAINING_MRC_CREDIT)) {
                remainingMrcCredit = structuredStorage
                        .getValueAsInteger(Fields.Account.REMAINING_MRC_CREDIT);
            }

            int remainingPurchasedCredit = 0;
            if (structuredStorage.isExist(Fields.Account.REMAINING_PURCHASED_CREDIT)) {
                remainingPurchasedCredit = structuredStorage
                        .getValueAsInteger(Fields.Account.REMAINING_PURCHASED_CREDIT);
            }

            int maxSlotCount = 0;
            if (structuredStorage.isExist(Fields.Account.MAX_SLOT_COUNT)) {
                maxSlotCount = structuredStorage.getValueAsInteger(Fields.Account.MAX_SLOT_COUNT);
            }

            boolean isPushNotificationEnabled = false;
            if (structuredStorage.isExist(Fields.Account.NOTIFICATION_ENABLED)) {
                isPushNotificationEnabled = structuredStorage
                        .getValueAsBoolean(Fields.Account.NOTIFICATION_ENABLED);
            }

            boolean unsubscribingReserved = false;
            if (structuredStorage.isExist(Fields.Account.UNSUBSCRIBING_RESERVED)) {
                unsubscribingReserved = structuredStorage
                        .getValueAsBoolean(Fields.Account.UNSUBSCRIBING_RESERVED);
            }

            boolean downgradingReserved = false;
            if (structuredStorage.isExist(Fields.Account.DOWNGRADING_RESERVED)) {
                downgradingReserved = structuredStorage
                        .getValueAsBoolean(Fields.Account.DOWNGRADING_RESERVED);
            }

            boolean isFreeOfCharge = false;
            if (structuredStorage.isExist(Fields.Account.FREE_OF_CHARGE)) {
                isFreeOfCharge = structuredStorage.getValueAsBoolean(Fields.Account.FREE_OF_CHARGE);
            }

            Date registerTime = null;
            if (structuredStorage.isExist(Fields.Account.REGISTER_TIME)) {
                registerTime = readDate(structuredStorage, Fields.Account.REGISTER_TIME);
            }

            Date lastBillingPlanUpdateTime = null;
            if (structuredStorage.isExist(Fields.Account.LAST_BILLING_PLAN_UPDATE_TIME)) {
                lastBillingPlanUpdateTime = readDate(structuredStorage,
                        Fields.Account.LAST_BILLING_PLAN_UPDATE_TIME);
            }

            Date unsubscribeSchedule = null;
            if (structuredStorage.isExist(Fields.Account.UNSUBSCRIBE_SCHEDULE)) {
                unsubscribeSchedule = readDate(structuredStorage,
                        Fields.Account.UNSUBSCRIBE_SCHEDULE);
            }

            Date trialEndDate = null;
            if (structuredStorage.isExist(Fields.Account.TRIAL_END_DATE)) {
                trialEndDate = readDate(structuredStorage, Fields.Account.TRIAL_END_DATE);
            }

            SubscriptionStatus subscriptionStatus = SubscriptionStatus.Unknown;
            if (structuredStorage.isExist(Fields.Account.SUBSCRIPTION_STATUS)) {
                subscriptionStatus = readSubscriptionStatus(structuredStorage,
                        Fields.Account.SUBSCRIPTION_STATUS);
            }

            boolean mrcConsented = false;
            if (structuredStorage.isExist(Fields.Account.MRC_CONSENTED)) {
                mrcConsented = structuredStorage.getValueAsBoolean(Fields.Account.MRC_CONSENTED);
            }

            boolean introGreetingEnabled = false;
            if (structuredStorage.isExist(Fields.Account.INTRO_GREETING_ENABLED)) {
                introGreetingEnabled = structuredStorage
                        .getValueAsBoolean(Fields.Account.INTRO_GREETING_ENABLED);
            }

            // The only boolean in this method that defaults to true, so a record without the key
            // counts as supporting carrier billing.
            boolean carrierBillingSupported = true;
            if (structuredStorage.isExist(Fields.Account.CARRIER_BILLING_SUPPORTED)) {
                carrierBillingSupported = structuredStorage
                        .getValueAsBoolean(Fields.Account.CARRIER_BILLING_SUPPORTED);
            }

            String defaultTimeZoneId = null;
            if (structuredStorage.isExist(Fields.Account.DEFAULT_TIME_ZONE_ID)) {
                defaultTimeZoneId = structuredStorage
                        .getValueAsString(Fields.Account.DEFAULT_TIME_ZONE_ID);
            }

            // An absent key gives NONE; parseUserBillingType returns null for unmatched text.
            UserBillingType userBillingType = UserBillingType.NONE;
            if (structuredStorage.isExist(Fields.Account.USER_BILLING_TYPE)) {
                userBillingType = parseUserBillingType(
                        structuredStorage.getValueAsString(Fields.Account.USER_BILLING_TYPE));
            }

            boolean consent = false;
            if (structuredStorage.isExist(Fields.Account.EULA_CONSENT)) {
                consent = structuredStorage.getValueAsBoolean(Fields.Account.EULA_CONSENT);
            }

            String migrationSource = null;
            if (structuredStorage.isExist(Fields.Account.MIGRATION_SOURCE)) {
                migrationSource = structuredStorage.getValueAsString(Fields.Account.MIGRATION_SOURCE);
            }

            // Account.create takes these values in a fixed positional order that differs from the
            // read order above, e.g. billingPlanId comes before serviceBillingType; a new field
            // must be inserted at the matching position.
            account = Account.create(accountId, phoneNumber, carrier, billingPlanType,
                    billingPlanId, serviceBillingType, billingPlanCurrency, billingPlanPrice, remainingCredit, remainingBonusCredit, remainingMrcCredit, remainingPurchasedCredit, maxSlotCount, isPushNotificationEnabled,
                    registerTime, lastBillingPlanUpdateTime, unsubscribingReserved,
                    unsubscribeSchedule, downgradingReserved, trialEndDate, subscriptionStatus, isFreeOfCharge,
                    mrcConsented, introGreetingEnabled, carrierBillingSupported,
                    defaultTimeZoneId, userBillingType, consent, migrationSource);

            // When the carrier reports a region that differs, ignoring case, from the app's
            // current region, the app region is replaced. Example: app region "us" with carrier
            // region "US" leaves it unchanged, while carrier region "KR" switches the app to "KR".
            if (account != null && carrier != null && carrier.getRegion() != null) {
                if (!ListenApp.instance().getRegion().equalsIgnoreCase(carrier.getRegion())) {
                    ListenApp.instance().setRegion(carrier.getRegion());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return account;
    }

    /**
     * Starts from Unknown and keeps it when reading the value or SubscriptionStatus.parse throws.
     */
    private SubscriptionStatus readSubscriptionStatus(IStructuredStorage structuredStorage, String field) {
        SubscriptionStatus status = SubscriptionStatus.Unknown;

        try {
            String statusString = structuredStorage.getValueAsString(field);
            status = SubscriptionStatus.parse(statusString);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Parses a string value in the pattern yyyy-MM-dd'T'HH:mm:ss.SSSZ, where Z is a numeric offset
     * such as +0900. Returns null for a null value and also when anything throws, such as a null
     * storage or a malformed string, printing the exception in that case.
     */
    @Override
    public Date readDate(IStructuredStorage structuredStorage, String key) {
        Date date = null;

        try {
            // A new formatter per call, because SimpleDateFormat keeps mutable parsing state and
            // one instance is not meant to be used by several threads at once.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            String dateString = structuredStorage.getValueAsString(key);

            if (dateString == null) {
                return null;
            }

            date = formatter.parse(dateString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Every carrier key is optional: the strings default to null and both flags to false, so a
     * carrier structure with no keys still yields a Carrier.
     */
    @Override
    public ICarrier readCarrier(IStructuredStorage structuredStorage) {
        if (structuredStorage == null) {
            return null;
        }

        Carrier carrier = null;

        try {
            String id = null;
            if (structuredStorage.isExist(Fields.Carrier.ID)) {
                id = structuredStorage.getValueAsString(Fields.Carrier.ID);
            }

            String name = null;
            if (structuredStorage.isExist(Fields.Carrier.NAME)) {
                name = structuredStorage.getValueAsString(Fields.Carrier.NAME);
            }

            String cc2 = null;
            if (structuredStorage.isExist(Fields.Carrier.CC2)) {
                cc2 = structuredStorage.getValueAsString(Fields.Carrier.CC2);
            }

            String region = null;
            if (structuredStorage.isExist(Fields.Carrier.REGION)) {
                region = structuredStorage.getValueAsString(Fields.Carrier.REGION);
            }

            boolean onService = false;
            if (structuredStorage.isExist(Fields.Carrier.ON_SERVICE)) {
                onService = structuredStorage.getValueAsBoolean(Fields.Carrier.ON_SERVICE);
            }

            boolean introGreetingServiceReady = false;
            if (structuredStorage.isExist(Fields.Carrier.INTRO_GREETING_SERVICE_READY)) {
                introGreetingServiceReady = structuredStorage.getValueAsBoolean(Fields.Carrier.INTRO_GREETING_SERVICE_READY);
            }

            String introGreetingPreviewUrl = null;
            if (structuredStorage.isExist(Fields.Carrier.INTRO_GREETING_PREVIEW_URL)) {
                introGreetingPreviewUrl = structuredStorage.getValueAsString(Fields.Carrier.INTRO_GREETING_PREVIEW_URL);
            }

            carrier = Carrier.create(id, name, cc2, region, onService, introGreetingServiceReady, introGreetingPreviewUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return carrier;
    }

    /**
     * Writes identity, the nested carrier, billing types, credits, flags and optional dates; null
     * billing types, dates and subscription status are skipped, so readAccount later applies its
     * own defaults for them.
     */
    @Override
    public boolean writeAccount(IAccount account, IStructuredStorage structuredStorage) {
        if (account == null || structuredStorage == null) {
            return false;
        }

        try {
            structuredStorage.setValueAsString(Fields.Account.ID, account.getId());
            structuredStorage.setValueAsString(Fields.Account.PHONE_NUMBER,
                    account.getPhoneNumber());

            // The nested carrier structure is created even when writeCarrier then returns false
            // for a null carrier, which leaves an empty structure under the key.
            IStructuredStorage carrierStorage = structuredStorage
                    .setStructure(Fields.Account.CARRIER);
            writeCarrier(account.getCarrier(), carrierStorage);

            // Checked before converting because billingPlanTypeToString throws on a null type.
            if (account.getBillingPlanType() != null) {
                structuredStorage.setValueAsString(Fields.Account.BILLING_PLAN_TYPE,
                        billingPlanTypeToString(account.getBillingPlanType()));
            }

            if (account.getUserBillingType() != null) {
                structuredStorage.setValueAsString(Fields.Account.USER_BILLING_TYPE,
                        userBillingTypeToString(account.getUserBillingType()));
            }

            // Credit counts and boolean flags are written unconditionally as primitive values.
            structuredStorage.setValueAsInteger(Fields.Account.REMAINING_CREDIT,
                    account.getRemainingCredit());
            structuredStorage.setValueAsInteger(Fields.Account.REMAINING_BONUS_CREDIT,
                    account.getRemainingBonusCredit());
            structuredStorage.setValueAsInteger(Fields.Account.REMAINING_MRC_CREDIT,
                    account.getRemainingMrcCredit());
            structuredStorage.setValueAsInteger(Fields.Account.REMAINING_PURCHASED_CREDIT,
                    account.getRemainingPurchasedCredit());
            structuredStorage.setValueAsInteger(Fields.Account.MAX_SLOT_COUNT,
                    account.getMaxSlotCount());
            structuredStorage.setValueAsBoolean(Fields.Account.NOTIFICATION_ENABLED,
                    account.isPushNotificationEnabled());
            structuredStorage.setValueAsBoolean(Fields.Account.UNSUBSCRIBING_RESERVED,
                    account.isUnsubscribingReserved());
            structuredStorage.setValueAsBoolean(Fields.Account.DOWNGRADING_RESERVED,
                    account.isDowngradingReserved());
            structuredStorage.setValueAsBoolean(Fields.Account.FREE_OF_CHARGE,
                    account.isFreeOfCharge());
            structuredStorage.setValueAsBoolean(Fields.Account.INTRO_GREETING_ENABLED,
                    account.isIntroGreetingEnabled());
            structuredStorage.setValueAsBoolean(Fields.Account.EULA_CONSENT, account.isEulaConsent());

            // Each date is written only when set, so writeDate's null-value branch is never
            // reached from this method.
            if (account.getRegisterTime() != null) {
                writeDate(structuredStorage, Fields.Account.REGISTER_TIME,
                        account.getRegisterTime());
            }

            if (account.getLastBillingPlanUpdateTime() != null) {
                writeDate(structuredStorage, Fields.Account.LAST_BILLING_PLAN_UPDATE_TIME,
                        account.getLastBillingPlanUpdateTime());
            }

            if (account.getUnsubscribeSchedule() != null) {
                writeDate(structuredStorage, Fields.Account.UNSUBSCRIBE_SCHEDULE,
                        account.getUnsubscribeSchedule());
            }

            if (account.getTrialEndDate() != null) {
                writeDate(structuredStorage, Fields.Account.TRIAL_END_DATE, account.getTrialEndDate());
            }

            if (account.getSubscriptionStatus() != null) {
                writeSubscriptionStatus(structuredStorage, Fields.Account.SUBSCRIPTION_STATUS, account.getSubscriptionStatus());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Stores the status through toString(); readSubscriptionStatus relies on
     * SubscriptionStatus.parse to turn that text back into the same constant.
     */
    private boolean writeSubscriptionStatus(IStructuredStorage structuredStorage, String field
            , SubscriptionStatus subscriptionStatus) {
        if (structuredStorage == null || field == null || subscriptionStatus == null) {
            return false;
        }

        try {
            structuredStorage.setValueAsString(field, subscriptionStatus.toString());

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Formats with the same pattern readDate parses; a null date stores a null value under the key
     * rather than removing it, and only a null storage or key returns false.
     */
    @Override
    public boolean writeDate(IStructuredStorage structuredStorage, String key, Date date) {
        if (structuredStorage == null || key == null) {
            return false;
        }

        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            structuredStorage
                    .setValueAsString(key, date != null ? formatter.format(date) : null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Optional strings are written only when non-empty, while the two flags are always written,
     * matching readCarrier's null and false defaults.
     */
    @Override
    public boolean writeCarrier(ICarrier carrier, IStructuredStorage structuredStorage) {
        if (carrier == null || structuredStorage == null) {
            return false;
        }

        try {
            if (!TextUtils.isEmpty(carrier.getId())) {
                structuredStorage.setValueAsString(Fields.Carrier.ID, carrier.getId());
            }

            if (!TextUtils.isEmpty(carrier.getName())) {
                structuredStorage.setValueAsString(Fields.Carrier.NAME, carrier.getName());
            }

            if (!TextUtils.isEmpty(carrier.getCC2())) {
                structuredStorage.setValueAsString(Fields.Carrier.CC2, carrier.getCC2());
            }

            if (!TextUtils.isEmpty(carrier.getRegion())) {
                structuredStorage.setValueAsString(Fields.Carrier.REGION, carrier.getRegion());
            }

            structuredStorage.setValueAsBoolean(Fields.Carrier.ON_SERVICE, carrier.isInService());

            structuredStorage.setValueAsBoolean(Fields.Carrier.INTRO_GREETING_SERVICE_READY, carrier.isIntroGreetingServiceReady());

            if (!TextUtils.isEmpty(carrier.getIntroGreetingPreviewUrl())) {
                structuredStorage.setValueAsString(Fields.Carrier.INTRO_GREETING_PREVIEW_URL, carrier.getIntroGreetingPreviewUrl());
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Carriers are kept even when every key is absent, since readCarrier has a default for each of
     * them.
     */
    @Override
    public ICarrierList readCarrierList(IIndexedStorage indexedStorage) {
        if (indexedStorage == null) {
            return null;
        }

        CarrierList carrierList = new CarrierList();
        String currentRegion = ListenApp.instance().getRegion();
        int count = indexedStorage.count();

        for (int i = 0; i < count; ++i) {
            try {
                ICarrier carrier = readCarrier(indexedStorage.getStructure(i));
                if (carrier != null) {
                    carrierList.addCarrier(carrier);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return carrierList;
    }

    /**
     * Appends one structure per carrier; empty string fields are left out of each structure by
     * writeCarrier.
     */
    @Override
    public boolean writeCarrierList(ICarrierList carrierList, IIndexedStorage indexedStorage) {
        if (carrierList == null || indexedStorage == null) {
            return false;
        }

        for (ICarrier carrier : carrierList) {
            try {
                IStructuredStorage structuredStorage = indexedStorage.addStructure();
                writeCarrier(carrier, structuredStorage);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Reads a purchase record and picks the reader for its nested product from the product type:
     * credit products keep name, credit amount and price, all others keep title, artist and image
     * URL.
     */
    @Override
    public IPurchaseHistory readPurchaseHistory(IStructuredStorage structuredStorage) {
        if (structuredStorage == null) {
            return null;
        }

        PurchaseHistory purchaseHistory = null;

        try {
            String id = structuredStorage.getValueAsString(Fields.PurchaseHistory.ID);
            Date purchaseTime = readDate(structuredStorage, Fields.PurchaseHistory.PURCHASE_TIME);
            double chargedPrice = structuredStorage
                    .getValueAsDouble(Fields.PurchaseHistory.CHARGED_PRICE);
            int chargedCredit = structuredStorage
                    .getValueAsInteger(Fields.PurchaseHistory.CHARGED_CREDIT);
            // The product type is required; a null value throws at the equals call below, and the
            // record reads as null.
            String productType = structuredStorage
                    .getValueAsString(Fields.PurchaseHistory.PRODUCT_TYPE);
            String currency = structuredStorage.getValueAsString(Fields.PurchaseHistory.CURRENCY);

            // Optional flag defaulting to false; its presence is also logged.
            boolean isPurchasedCredit = false;
            if (structuredStorage.isExist(Fields.PurchaseHistory.IS_PURCHASED_CREDIT)) {
                UiUtils.log("kira", "storage.isExist(Fields.PurchaseHistory.IS_PURCHASED_CREDIT)");
                isPurchasedCredit = structuredStorage.getValueAsBoolean(Fields.PurchaseHistory.IS_PURCHASED_CREDIT);
            }

            // Compares against ProductType.Credit.toString(), so only that exact text selects the
            // credit reader. Example: any other type text sends the nested product through
            // readPurchaseProductForOthers.
            IPurchaseProduct product = productType.equals(ProductType.Credit.toString()) ?
                    readPurchaseProductForCredit(structuredStorage.getStructure(Fields.PurchaseHistory.PRODUCT)) :
                    readPurchaseProductForOthers(structuredStorage.getStructure(Fields.PurchaseHistory.PRODUCT));

            purchaseHistory = PurchaseHistory.create(id, purchaseTime, currency, chargedPrice,
                    chargedCredit, productType, product, isPurchasedCredit);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return purchaseHistory;
    }

    /**
     * Fills the shared PurchaseProduct type with name, credit amount as text and price, passing
     * empty strings for artist and image URL.
     */
    private IPurchaseProduct readPurchaseProductForCredit(IStructuredStorage structuredStorage) {
        if (structuredStorage == null) {
            return null;
        }

        IPurchaseProduct purchaseProduct = null;

        try {
            String id = structuredStorage.getValueAsString(Fields.PurchaseProduct.ID);
            String name = "";
            if (structuredStorage.isExist(Fields.PurchaseProduct.NAME)) {
                name = structuredStorage.getValueAsString(Fields.PurchaseProduct.NAME);
            }
            String creditAmount = "";
            if (structuredStorage.isExist(Fields.PurchaseProduct.CREDIT_AMOUNT)) {
                creditAmount = structuredStorage.getValueAsString(Fields.PurchaseProduct.CREDIT_AMOUNT);
            }
            // -1 stands for an absent price here and in readPurchaseProductForOthers, keeping it
            // apart from a stored price of 0.
            double price = -1;
            if (structuredStorage.isExist(Fields.PurchaseProduct.PRICE)) {
                price = structuredStorage.getValueAsDouble(Fields.PurchaseProduct.PRICE);
            }

            purchaseProduct = PurchaseProduct.create(id, name, "", "", creditAmount, price);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return purchaseProduct;
    }

    /**
     * Fills the same PurchaseProduct type with title, artist and image URL, using an empty credit
     * amount and the -1 price.
     */
    private IPurchaseProduct readPurchaseProductForOthers(IStructuredStorage structuredStorage) {
        if (structuredStorage == null) {
            return null;
        }

        IPurchaseProduct purchaseProduct = null;

        try {
            String id = structuredStorage.getValueAsString(Fields.PurchaseProduct.ID);
            String title = "";
            if (structuredStorage.isExist(Fields.PurchaseProduct.TITLE)) {
                title = structuredStorage.getValueAsString(Fields.PurchaseProduct.TITLE);
            }
            String artist = "";
            if (structuredStorage.isExist(Fields.PurchaseProduct.ARTIST)) {
                artist = structuredStorage.getValueAsString(Fields.PurchaseProduct.ARTIST);
            }
            String imageUrl = "";
            if (structuredStorage.isExist(Fields.PurchaseProduct.IMAGE_URL)) {
                imageUrl = structuredStorage.getValueAsString(Fields.PurchaseProduct.IMAGE_URL);
            }

            purchaseProduct = PurchaseProduct.create(id, title, artist, imageUrl, "", -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return purchaseProduct;
    }

    /**
     * Writes id, purchase time, charged price and credit, product type and currency as flat values
     * in one structure.
     */
    @Override
    public boolean writePurchaseHistory(IPurchaseHistory purchaseHistory,
            IStructuredStorage structuredStorage) {
        if (purchaseHistory == null || structuredStorage == null) {
            return false;
        }

        try {
            structuredStorage.setValueAsString(Fields.PurchaseHistory.ID, purchaseHistory.getId());
            writeDate(structuredStorage, Fields.PurchaseHistory.PURCHASE_TIME,
                    purchaseHistory.getPurchaseTime());
            structuredStorage.setValueAsDouble(Fields.PurchaseHistory.CHARGED_PRICE,
                    purchaseHistory.getChargedPrice());
            structuredStorage.setValueAsInteger(Fields.PurchaseHistory.CHARGED_CREDIT,
                    purchaseHistory.getChargedCredit());
            structuredStorage.setValueAsString(Fields.PurchaseHistory.PRODUCT_TYPE,
                    purchaseHistory.getProductType());
            structuredStorage
                    .setValueAsString(Fields.PurchaseHistory.CURRENCY,
                            purchaseHistory.getCurrencySymbol());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * A record without a product type makes readPurchaseHistory return null, so that record is
     * dropped here.
     */
    @Override
    public IPurchaseHistoryList readPurchaseHistoryList(IIndexedStorage indexedStorage) {
        if (indexedStorage == null) {
            return null;
        }

        PurchaseHistoryList purchaseHistoryList = new PurchaseHistoryList();
        int count = indexedStorage.count();

        for (int i = 0; i < count; ++i) {
            try {
                IPurchaseHistory purchaseHistory = readPurchaseHistory(
                        indexedStorage.getStructure(i));
                if (purchaseHistory != null) {
                    purchaseHistoryList.addPurchaseHistory(purchaseHistory);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return purchaseHistoryList;
    }

    /**
     * Appends one structure per purchase record in list order.
     */
    @Override
    public boolean writePurchaseHistoryList(IPurchaseHistoryList purchaseHistoryList,
            IIndexedStorage indexedStorage) {
        if (purchaseHistoryList == null || indexedStorage == null) {
            return false;
        }

        for (IPurchaseHistory purchaseHistory : purchaseHistoryList) {
            try {
                IStructuredStorage structuredStorage = indexedStorage.addStructure();
                writePurchaseHistory(purchaseHistory, structuredStorage);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Id, title and content are required, while the time becomes null through readDate when it is
     * missing or malformed.
     */
    @Override
    public INotice readNotice(IStructuredStorage structuredStorage) {
        if (structuredStorage == null) {
            return null;
        }

        Notice notice = null;

        try {
            String id = structuredStorage.getValueAsString(Fields.Notice.ID);
            String title = structuredStorage.getValueAsString(Fields.Notice.TITLE);
            String content = structuredStorage.getValueAsString(Fields.Notice.CONTENT);
            Date time = readDate(structuredStorage, Fields.Notice.TIME);

            notice = Notice.create(id, title, content, time);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return notice;
    }

    /**
     * Writes the three strings and the time; a null time is stored as a null value by writeDate.
     */
    @Override
    public boolean writeNotice(INotice notice, IStructuredStorage structuredStorage) {
        if (notice == null || structuredStorage == null) {
            return false;
        }

        try {
            structuredStorage.setValueAsString(Fields.Notice.ID, notice.getId());
            structuredStorage.setValueAsString(Fields.Notice.TITLE, notice.getTitle());
            structuredStorage.setValueAsString(Fields.Notice.CONTENT, notice.getContent());
            writeDate(structuredStorage, Fields.Notice.TIME, notice.getTime());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Notices that fail to read are dropped; those with a bad time are kept with a null time.
     */
    @Override
    public INoticeList readNoticeList(IIndexedStorage indexedStorage) {
        if (indexedStorage == null) {
            return null;
        }

        NoticeList noticeList = new NoticeList();
        int count = indexedStorage.count();

        for (int i = 0; i < count; ++i) {
            try {
                INotice notice = readNotice(indexedStorage.getStructure(i));
                if (notice != null) {
                    noticeList.addNotice(notice);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return noticeList;
    }

    /**
     * Appends one structure per notice in list order.
     */
    @Override
    public boolean writeNoticeList(INoticeList noticeList, IIndexedStorage indexedStorage) {
        if (noticeList == null || indexedStorage == null) {
            return false;
        }

        for (INotice notice : noticeList) {
            try {
                IStructuredStorage structuredStorage = indexedStorage.addStructure();
                writeNotice(notice, structuredStorage);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Both the version text and the build number are required; a failure on either leaves the
     * result null.
     */
    @Override
    public LatestAppVersion readLatestAppVersion(IStructuredStorage structuredStorage) {
        if (structuredStorage == null) {
            return null;
        }

        LatestAppVersion latestAppVersion = null;

        try {
            String versionString = structuredStorage
                    .getValueAsString(Fields.LatestAppVersion.VERSION);
            int build = structuredStorage.getValueAsInteger(Fields.LatestAppVersion.BUILD);

            latestAppVersion = LatestAppVersion.create(versionString, build);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return latestAppVersion;
    }

    /**
     * Writes the version text and build number under the keys readLatestAppVersion reads.
     */
    @Override
    public boolean writeLatestAppVersion(LatestAppVersion latestAppVersion,
            IStructuredStorage structuredStorage) {
        if (latestAppVersion == null || structuredStorage == null) {
            return false;
        }

        try {
            structuredStorage.setValueAsString(Fields.LatestAppVersion.VERSION,
                    latestAppVersion.getVersion());
            structuredStorage.setValueAsInteger(Fields.LatestAppVersion.BUILD,
                    latestAppVersion.getBuild());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Unlike most readers, this returns a SpecialEvent whenever the storage is non-null: fields
     * are set one by one as their keys exist, and an exception stops the later fields while
     * keeping the earlier ones.
     */
    @Override
    public SpecialEvent readSpecialEvent(IStructuredStorage structuredStorage) {
        if (structuredStorage == null) {
            return null;
        }

        SpecialEvent specialEvent = new SpecialEvent();

        try {
            if (structuredStorage.isExist(Fields.SpecialEvent.EVENT_ITEM_ID)) {
                specialEvent.setEventItemId(
                        structuredStorage.getValueAsString(Fields.SpecialEvent.EVENT_ITEM_ID));
            }

            if (structuredStorage.isExist(Fields.SpecialEvent.TONE_ENABLED)) {
                specialEvent.setToneEnabled(
                        structuredStorage.getValueAsBoolean(Fields.SpecialEvent.TONE_ENABLED));
            }

            if (structuredStorage.isExist(Fields.SpecialEvent.STATUS_ENABLED)) {
                specialEvent.setStatusEnabled(
                        structuredStorage.getValueAsBoolean(Fields.SpecialEvent.STATUS_ENABLED));
            }

            if (structuredStorage.isExist(Fields.SpecialEvent.EVENT_TYPE)) {
                // The stored value is not parsed; only this event type is used
                specialEvent.setEventType(EventType.WorldCup2014);
            }

            // The item array goes through getArrayStorage, which yields null on failure;
            // readEventItemList then returns null and the event gets a null item list.
            if (structuredStorage.isExist(Fields.SpecialEvent.EVENT_ITEM_LIST)) {
                specialEvent
                        .setEventItemList(readEventItemList(
                                getArrayStorage(structuredStorage,
                                        Fields.SpecialEvent.EVENT_ITEM_LIST))
                        );
            }

            if (structuredStorage.isExist(Fields.SpecialEvent.EVENT_END_DATE)) {
                specialEvent.setEndDate(
                        readDate(structuredStorage, Fields.SpecialEvent.EVENT_END_DATE));
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return specialEvent;
    }

    /**
     * Keeps every element readEventItem returns, with no null filter, and skips only those whose
     * read throws.
     */
    private List<EventItem> readEventItemList(IIndexedStorage eventItemListStorage) {
        if (eventItemListStorage == null) {
            return null;
        }

        List<EventItem> eventItemList = new ArrayList<EventItem>();
        int count = eventItemListStorage.count();

        for (int i = 0; i < count; ++i) {
            try {
                EventItem eventItem = readEventItem(eventItemListStorage.getStructure(i));

                eventItemList.add(eventItem);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return eventItemList;
    }

    /**
     * Returns an EventItem for any non-null storage; each field is set only when its key exists,
     * and the tone product is read as a flat product from its nested structure.
     */
    private EventItem readEventItem(IStructuredStorage structuredStorage) {
        if (structuredStorage == null) {
            return null;
        }

        EventItem eventItem = new EventItem();
        try {
            if (structuredStorage.isExist(Fields.EventItem.ID)) {
                eventItem.setId(structuredStorage.getValueAsString(Fields.EventItem.ID));
            }

            if (structuredStorage.isExist(Fields.EventItem.NAME)) {
                eventItem.setName(structuredStorage.getValueAsString(Fields.EventItem.NAME));
            }

            if (structuredStorage.isExist(Fields.EventItem.TONE_PRODUCT)) {
                eventItem.setToneProduct(
                        readRbtProduct(
                                structuredStorage.getStructure(Fields.EventItem.TONE_PRODUCT)));
            }

            if (structuredStorage.isExist(Fields.EventItem.STATUS_PRODUCT_USABLE)) {
                eventItem.setStatusProductUsable(
                        structuredStorage.getValueAsBoolean(Fields.EventItem.STATUS_PRODUCT_USABLE));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return eventItem;
    }

    /**
     * Wraps getArray so that a failure becomes null instead of an exception.
     */
    private IIndexedStorage getArrayStorage(IStructuredStorage structuredStorage,
            String storageName) {
        IIndexedStorage arrayStorage = null;

        try {
            arrayStorage = structuredStorage.getArray(storageName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return arrayStorage;
    }

    @Override
    public boolean writeSpecialEvent(SpecialEvent event, IStructuredStorage structuredStorage) {
        if (event == null || structuredStorage == null) {
            return false;
        }

        if (structuredStorage.isExist(Fields.SpecialEvent.EVENT_ITEM_LIST)) {
            event.setEventItemList(readEventItemList(
                    getArrayStorage(structuredStorage, Fields.SpecialEvent.EVENT_ITEM_LIST)));
        }

        try {
            structuredStorage.setValueAsString(Fields.SpecialEvent.EVENT_ITEM_ID,
                    event.getEventItemId());

            structuredStorage.setValueAsBoolean(Fields.SpecialEvent.TONE_ENABLED,
                    event.getToneEnabled());

            structuredStorage.setValueAsBoolean(Fields.SpecialEvent.STATUS_ENABLED,
                    event.getStatusEnabled());

            // A null event type throws here and the write returns false with the id and both flags
            // already stored.
            structuredStorage.setValueAsString(Fields.SpecialEvent.EVENT_TYPE,
                    event.getEventType().toString());
            // A new item array is set before the loop; a null item list makes the for loop throw,
            // and the outer catch returns false.
            IIndexedStorage eventItemListStorage = structuredStorage
                    .setArray(Fields.SpecialEvent.EVENT_ITEM_LIST);

            for (EventItem eventItem : event.getEventItemList()) {
                try {
                    IStructuredStorage eventItemStorage = eventItemListStorage.addStructure();
                    // writeEventItem catches its own failures, so the inner catch fires only when
                    // addStructure throws.
                    writeEventItem(eventItemStorage, eventItem);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            // A null end date is stored as a null value by writeDate.
            writeDate(structuredStorage, Fields.SpecialEvent.EVENT_END_DATE, event.getEndDate());


        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Writes one item's id, name, nested tone product and usable flag; exceptions are printed and
     * swallowed, so the caller cannot see that an item failed.
     */
    private void writeEventItem(IStructuredStorage structuredStorage, EventItem eventItem) {
        if (structuredStorage == null || eventItem == null) {
            return;
        }

        try {
            structuredStorage.setValueAsString(Fields.EventItem.ID, eventItem.getId());

            structuredStorage.setValueAsString(Fields.EventItem.NAME, eventItem.getName());

            IStructuredStorage rbtProductStorage = structuredStorage
                    .setStructure(Fields.EventItem.TONE_PRODUCT);
            writeRbtProduct(eventItem.getToneProduct(), rbtProductStorage);

            structuredStorage.setValueAsBoolean(Fields.EventItem.STATUS_PRODUCT_USABLE,
                    eventItem.getStatusProductUsable());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads at most three integers in index order. Example: a storage holding five values returns
     * the first three, and one holding two returns both.
     */
    @Override
    public List<Integer> readWidgetOrderFor4by2(IIndexedStorage indexedStorage) {
        if (indexedStorage == null) {
            return null;
        }

        List<Integer> widgetOrderList = new ArrayList<Integer>();

        try {
            int count = indexedStorage.count();
            int maximumWidgetOrderSize = 3;
            for (int i = 0; i < count && i < maximumWidgetOrderSize; ++i) {
                widgetOrderList.add(indexedStorage.getValueAsInteger(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return widgetOrderList;
    }

    /**
     * Appends every value with no cap, so more than three can be stored even though
     * readWidgetOrderFor4by2 returns only the first three.
     */
    @Override
    public boolean writeWidgetOrderFor4by2(List<Integer> widgetOrderList,
            IIndexedStorage indexedStorage) {
        if (widgetOrderList == null || indexedStorage == null) {
            return false;
        }

        try {
            for (Integer widgetOrder : widgetOrderList) {
                indexedStorage.addValueAsInteger(widgetOrder);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Reads at most six integers in index order; an exception partway returns the values read so
     * far.
     */
    @Override
    public List<Integer> readWidgetOrderFor4by3(IIndexedStorage indexedStorage) {
        if (indexedStorage == null) {
            return null;
        }

        List<Integer> widgetOrderList = new ArrayList<Integer>();

        try {
            int count = indexedStorage.count();
            // Cap for the larger layout: with eight stored values, only indexes 0 to 5 are
            // returned.
            int maximumWidgetOrderSize = 6;
            for (int i = 0; i < count && i < maximumWidgetOrderSize; ++i) {
                widgetOrderList.add(indexedStorage.getValueAsInteger(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return widgetOrderList;
    }

    /**
     * Appends every value as given; the cap of six applies only when readWidgetOrderFor4by3 reads
     * them back.
     */
    @Override
    public boolean writeWidgetOrderFor4by3(List<Integer> widgetOrderList,
            IIndexedStorage indexedStorage) {
        if (widgetOrderList == null || indexedStorage == null) {
            return false;
        }

        try {
            for (Integer widgetOrder : widgetOrderList) {
                indexedStorage.addValueAsInteger(widgetOrder);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Maps exact texts: "UGC" to UGC, "MUSIC" to MUSIC, and any other text, including lowercase
     * forms, to STATUS. A null argument throws NullPointerException, which readStatus catches and
     * turns into a null status.
     */
    public ToneType readToneType(String data) {
        ToneType toneType = ToneType.STATUS;
        if (data.equals("UGC")) {
            toneType = ToneType.UGC;
        }
        if (data.equals("MUSIC")) {
            toneType = ToneType.MUSIC;
        }
        return toneType;
    }

    /**
     * Builds a group from optional keys, each applied to a new Group only when present. The
     * shuffle flags and the single group tone are read before the main tone list because that
     * list's fallback depends on both. Any exception ends reading without a stack trace and
     * returns the group with the fields set so far.
     */
    @Override
    public IGroup readGroup(IStructuredStorage structuredStorage) {
        if (structuredStorage == null) {
            return null;
        }

        IGroup group = new com.valsaro.metrorbt.domain.model.group.impl.Group();

        // Counts tones across the status, ugc and main tone lists, adding each list's size as it
        // is read.
        int hasToneList = 0;

        // The catch for this block is empty, so a failure anywhere below is silent and only cuts
        // the group short.
        try {
            if (structuredStorage.isExist(Fields.Group.ID)) {
                String groupId = structuredStorage.getValueAsString(Fields.Group.ID);
                group.setId(groupId);
            }

            if (structuredStorage.isExist(Fields.Group.NAME)) {
                String name = structuredStorage.getValueAsString(Fields.Group.NAME);
                group.setGroupName(name);
            }

            // readRbtList returns null if getArray yields null, and getCount() then throws, which
            // ends the whole read through the empty catch.
            if (structuredStorage.isExist(Fields.Group.GROUP_STATUS_TONE_LIST)) {
                IIndexedStorage indexedStorage
                        = structuredStorage.getArray(Fields.Group.GROUP_STATUS_TONE_LIST);
                IRbtList statusToneList = readRbtList(indexedStorage);
                hasToneList = hasToneList + statusToneList.getCount();
                group.assignStatusRbtList(statusToneList);
            }

            if (structuredStorage.isExist(Fields.Group.GROUP_UGC_TONE_LIST)) {
                IIndexedStorage indexedStorage
                        = structuredStorage.getArray(Fields.Group.GROUP_UGC_TONE_LIST);
                IRbtList ugcToneList = readRbtList(indexedStorage);
                hasToneList = hasToneList + ugcToneList.getCount();
                group.assignUgcRbtList(ugcToneList);
            }

            if (structuredStorage.isExist(Fields.Group.SHUFFLE_ACTIVATED)) {
                boolean shuffle = structuredStorage.getValueAsBoolean(Fields.Group.SHUFFLE_ACTIVATED);
                group.setShuffleActivated(shuffle);
            }

            if (structuredStorage.isExist(Fields.Group.SHUFFLE_STATUS_TONE_ACTIVATED)) {
                boolean shuffle = structuredStorage.getValueAsBoolean(Fields.Group.SHUFFLE_STATUS_TONE_ACTIVATED);
                group.setShuffleStatusToneActivated(shuffle);
            }

            if (structuredStorage.isExist(Fields.Group.SHUFFLE_UGC_TONE_ACTIVATED)) {
                boolean shuffle = structuredStorage.getValueAsBoolean(Fields.Group.SHUFFLE_UGC_TONE_ACTIVATED);
                group.setShuffleUgcToneActivated(shuffle);
            }

            // True when any of the three shuffle modes is on; computed after all three flags are
            // applied and before the tone list fallback.
            boolean hasShuffle = group.isShuffleActivated() || group.isShuffleStatusToneActivated() || group.isShuffleUgcToneActivated();

            // Read before GROUP_TONE_LIST so the fallback below can add this tone to an otherwise
            // empty list.
            IRbt groupTone = null;
            if (structuredStorage.isExist(Fields.Group.GROUP_TONE)) {
                IStructuredStorage storage = structuredStorage.getStructure(Fields.Group.GROUP_TONE);
                groupTone = readRbt(storage);
                group.assignRbt(groupTone);
            }

            if (structuredStorage.isExist(Fields.Group.GROUP_TONE_LIST)) {
                IIndexedStorage indexedStorage = structuredStorage.getArray(Fields.Group.GROUP_TONE_LIST);
                // When other lists hold tones, the group tone is added only if this list is empty,
                // the tone exists, isRingRingRingRbt() is false and shuffle is off. Example:
                // status list 2, ugc 0, main 0 and no shuffle give a total of 2, skipping the
                // first branch; the second branch then adds the group tone.
                IRbtList rbtList = readRbtList(indexedStorage);
                hasToneList = hasToneList + rbtList.getCount();

                // Without any tone or shuffle, the single group tone becomes the tone list
                if (hasToneList == 0 && !hasShuffle) {
                    if (groupTone != null) {
                        rbtList.addRbt(groupTone);
                    }
                }else if(rbtList.getCount()==0 && groupTone != null && !groupTone.isRingRingRingRbt() && !hasShuffle){
                    if (groupTone != null) {
                        rbtList.addRbt(groupTone);
                    }
                }
                group.assignRbtList(rbtList);
            }


            // Callers are read as a people list and handed to putPeople one by one, so duplicate
            // handling is up to putPeople.
            if (structuredStorage.isExist(Fields.Group.CALLERS)) {
                IIndexedStorage indexedStorage
                        = structuredStorage.getArray(Fields.Group.CALLERS);
                IPeopleList peopleList = readPeopleList(indexedStorage);
                for (IPeople people : peopleList) {
                    group.putPeople(people);
                }
            }

            // The holiday flag and the five play flags are independent; each keeps the Group's own
            // value when its key is absent.
            if (structuredStorage.isExist(Fields.Group.AUTO_HOLIDAY_ENABLED)) {
                boolean autoHolidayEnabled
                        = structuredStorage.getValueAsBoolean(Fields.Group.AUTO_HOLIDAY_ENABLED);
                group.setAutoHolidayEnabled(autoHolidayEnabled);
            }

            if (structuredStorage.isExist(Fields.Group.STATUS_PLAY_ENABLED)) {
                boolean statusPlayEnabled
                        = structuredStorage.getValueAsBoolean(Fields.Group.STATUS_PLAY_ENABLED);
                group.setStatusPlayEnabled(statusPlayEnabled);
            }

            if (structuredStorage.isExist(Fields.Group.DRIVE_STATUS_PLAY_ENABLED)) {
                boolean statusPlayEnabled
                        = structuredStorage.getValueAsBoolean(Fields.Group.DRIVE_STATUS_PLAY_ENABLED);
                group.setDriveStatusPlayEnabled(statusPlayEnabled);
            }

            if (structuredStorage.isExist(Fields.Group.LOCATION_STATUS_PLAY_ENABLED)) {
                boolean statusPlayEnabled
                        = structuredStorage.getValueAsBoolean(Fields.Group.LOCATION_STATUS_PLAY_ENABLED);
                group.setLocationStatusPlayEnabled(statusPlayEnabled);
            }

            if (structuredStorage.isExist(Fields.Group.CALENDAR_STATUS_PLAY_ENABLED)) {
                boolean statusPlayEnabled
                        = structuredStorage.getValueAsBoolean(Fields.Group.CALENDAR_STATUS_PLAY_ENABLED);
                group.setCalendarStatusPlayEnabled(statusPlayEnabled);
            }

            if (structuredStorage.isExist(Fields.Group.RECURRING_STATUS_PLAY_ENABLED)) {
                boolean statusPlayEnabled
                        = structuredStorage.getValueAsBoolean(Fields.Group.RECURRING_STATUS_PLAY_ENABLED);
                group.setRecurringStatusPlayEnabled(statusPlayEnabled);
            }
        }catch (Exception e){

        }

        return group;
    }

    /**
     * Writes id and name only when non-empty, then callers, the single group tone, three tone
     * arrays and three shuffle flags.
     */
    @Override
    public boolean writeGroup(IGroup group, IStructuredStorage structuredStorage) {
        if (group == null || structuredStorage == null) {
            return false;
        }

        try {
            String id = group.getId();
            if (!TextUtils.isEmpty(id)) {
                structuredStorage.setValueAsString(Fields.Group.ID, id);
            }

            String name = group.getGroupName();
            if (!TextUtils.isEmpty(name)) {
                structuredStorage.setValueAsString(Fields.Group.NAME, name);
            }

            IPeopleList peopleList = group.getPeopleList();
            if (peopleList != null) {
                IIndexedStorage indexedStorage
                        = structuredStorage.setArray(Fields.Group.CALLERS);

                writePeopleList(peopleList, indexedStorage);
            }

            IRbt rbt = group.getAssignedRbt();
            // The group tone is stored only when it has a non-empty id, so a tone without an id
            // leaves GROUP_TONE unset and readGroup falls back to a null group tone.
            if (rbt != null && !TextUtils.isEmpty(rbt.getId())) {
                IStructuredStorage storage = structuredStorage.setStructure(Fields.Group.GROUP_TONE);

                writeRbt(rbt, storage);
            }

            // Each non-null list gets its own array; the results of writeRbtList are not checked.
            IRbtList rbtList = group.getAssignedRbtList();
            if (rbtList != null) {
                IIndexedStorage indexedStorage
                        = structuredStorage.setArray(Fields.Group.GROUP_TONE_LIST);
                writeRbtList(rbtList, indexedStorage);
            }

            IRbtList statusRbtList = group.getAssignedStatusRbtList();
            if (statusRbtList != null) {
                IIndexedStorage indexedStorage
                        = structuredStorage.setArray(Fields.Group.GROUP_STATUS_TONE_LIST);
                writeRbtList(statusRbtList, indexedStorage);
            }

            IRbtList ugcRbtList = group.getAssignedUgcRbtList();
            if (ugcRbtList != null) {
                IIndexedStorage indexedStorage
                        = structuredStorage.setArray(Fields.Group.GROUP_UGC_TONE_LIST);
                writeRbtList(ugcRbtList, indexedStorage);
            }

            // The shuffle flags are always written, so readGroup finds all three after a
            // successful write.
            structuredStorage.setValueAsBoolean(Fields.Group.SHUFFLE_ACTIVATED, group.isShuffleActivated());

            structuredStorage.setValueAsBoolean(Fields.Group.SHUFFLE_STATUS_TONE_ACTIVATED, group.isShuffleStatusToneActivated());

            structuredStorage.setValueAsBoolean(Fields.Group.SHUFFLE_UGC_TONE_ACTIVATED, group.isShuffleUgcToneActivated());


        } catch (Exception e) {
            // Failures return false without printing a stack trace, unlike most writers here.
            return false;
        }

        return true;
    }

    /**
     * Groups sit in an array under GROUP_LIST inside the given structure rather than directly in
     * an indexed storage. Groups are kept in stored order; an exception from isExist, getArray or
     * getStructure ends the loop and returns the groups gathered so far.
     */
    @Override
    public List<IGroup> readGroupList(IStructuredStorage structuredStorage) {

        if (structuredStorage == null) {
            return null;
        }

        List<IGroup> groupList = new ArrayList<IGroup>();

        try {
            if (structuredStorage.isExist(Fields.Group.GROUP_LIST)) {
                IIndexedStorage indexedStorage = structuredStorage.getArray(Fields.Group.GROUP_LIST);

                if (indexedStorage != null) {
                    int count = indexedStorage.count();

                    for (int i = 0; i < count; ++i) {
                        // readGroup absorbs its own failures, so partly read groups are added
                        // rather than dropped.
                        IGroup group = readGroup(indexedStorage.getStructure(i));
                        groupList.add(group);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return groupList;
    }

    /**
     * Sets the GROUP_LIST array and appends one structure per group; writeGroup's false result is
     * not checked, and only an exception returns false.
     */
    @Override
    public boolean writeGroupList(List<IGroup> groupList, IStructuredStorage structuredStorage) {

        if (groupList == null || structuredStorage == null) {
            return false;
        }

        try {
            IIndexedStorage indexedStorage
                    = structuredStorage.setArray(Fields.Group.GROUP_LIST);

            for (IGroup group : groupList) {
                IStructuredStorage stucturedStorage = indexedStorage.addStructure();

                writeGroup(group, stucturedStorage);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Key names and enum texts shared by the readers and writers, with one nested class per model.
     * The same key text can appear in several classes because each model writes into its own
     * structure, except where a model shares a structure with its tone.
     */
    private static abstract class Fields {

        /**
         * Status keys share a flat structure with the tone written by writeRbt; plain, calendar,
         * recurring and location statuses all draw their keys from this one class.
         */
        public static abstract class Status {
            public static final String DURATION = "duration";
            public static final String FAVORITE = "favorite";

            public static final String EVENT_START = "eventStart";
            public static final String EVENT_END = "eventEnd";
            public static final String DAYS_OF_WEEK = "daysOfWeek";
            public static final String START_TIME = "startTime";
            public static final String END_TIME = "endTime";

            public static final String LATITUDE = "latitude";
            public static final String LONGITUDE = "longitude";
            public static final String LOCATION = "location";
            public static final String LOCATION_ID = "locationId";
            public static final String IS_USER_OFF = "isUserOff";
            public static final String TONE_TYPE = "toneType";
            public static final String EVENT_TITLE = "eventTitle";
            public static final String EVENT_ID = "eventId";
            public static final String CALENDAR_ID = "calendarId";
            public static final String RECURRING_STATUS_ID = "recurringStatusId";
        }

        /**
         * RBT_INFO names the nested flat tone product structure inside a banner.
         */
        public static abstract class Banner {
            public static final String ID = "id";
            public static final String IMAGE_URL = "imageUrl";
            public static final String RBT_INFO = "toneProduct";
        }

        /**
         * Product keys sit beside the tone's keys in one structure; LABEL also carries the product
         * description on write.
         */
        public static abstract class RbtProduct {
            public static final String LABEL = "label";
            public static final String GENRE = "genre";
            public static final String CREDIT_AMOUNT = "creditAmount";
            public static final String USAGE_USAGE_PERIOD = "usagePeriod";
            public static final String CAN_PURCHASE = "canPurchase";
        }

        /**
         * Keys for the two date strings of a purchased tone, both in readDate's pattern.
         */
        public static abstract class PurchasedRbt {
            public static final String PURCHASED_TIME = "purchaseTime";
            public static final String EXPIRATION_TIME = "expirationTime";
        }

        /**
         * Billing plan keys; MUSIC_SEARCH_METHOD and MUSIC_SEARCH_PRODUCT are looked up inside the
         * CAMPAIGN_META structure, not at the plan's top level.
         */
        public static abstract class BillingPlan {
            public static final String ID = "id";
            public static final String TYPE = "billingPlanType";
            public static final String CREDIT_AMOUNT = "creditAmount";
            public static final String CURRENCY = "currency";
            public static final String PRICE = "price";
            public static final String SLOT_COUNT = "slotCount";
            public static final String TRIAL_DAYS = "trialDays";
            public static final String SIGN_UP_MUSIC_COUNT = "signupMusicCount";
            public static final String FREE_PRODUCT_LIST = "freeProductList";
            public static final String FREE_PRODUCT = "freeProduct";
            public static final String CAMPAIGN_TYPE = "campaignType";
            public static final String MUSIC_SEARCH_METHOD = "musicSearchMethod";
            public static final String MUSIC_SEARCH_PRODUCT = "musicSearchProduct";
            public static final String CAMPAIGN_META = "campaignMeta";
            public static final String CAMPAIGN_TITLE = "campaignTitle";
            public static final String CAMPAIGN_CONTENT = "campaignContent";
            public static final String GIAB_PRODUCT_ID = "giabProductId";

            /**
             * Texts matched case-sensitively by parseBillingPlanType and produced by
             * billingPlanTypeToString.
             */
            public static abstract class BillingPlanType {
                public static final String STANDARD = "STANDARD";
                public static final String PREMIUM = "PREMIUM";
                public static final String FREEMIUM = "FREEMIUM";
            }
        }

        /**
         * Texts matched by parseUserBillingType and produced by userBillingTypeToString.
         */
        public static abstract class UserBilling {
            public static final String POSTPAID = "POSTPAID";
            public static final String PREPAID = "PREPAID";
            public static final String METROPCS = "METROPCS";
            public static final String FAMILY_ALLOWANCE = "FAMILY_ALLOWANCE";
        }

        /**
         * Texts matched by parseServiceBillingType; two of them use mixed case, so stored values
         * must match that casing exactly.
         */
        public static abstract class ServiceBilling {
            public static final String APPLE_PASS = "ApplePass";
            public static final String CARRIER_MRC = "CarrierMRC";
            public static final String FREEMIUM = "FREEMIUM";
            public static final String NONE = "NONE";
        }

        /**
         * Credit product keys; GIAB_PRODUCT_ID is the only one treated as optional on read.
         */
        public static abstract class CreditProduct {
            public static final String ID = "id";
            public static final String NAME = "name";
            public static final String DESCRIPTION = "description";
            public static final String CREDIT_AMOUNT = "creditAmount";
            public static final String CURRENCY = "currency";
            public static final String PRICE = "price";
            public static final String GIAB_PRODUCT_ID = "giabProductId";
        }

        /**
         * The VCODE key text starts in lowercase, while the Java getter is getVCode.
         */
        public static abstract class StudioBackgroundMusic {
            public static final String ID = "id";
            public static final String TITLE = "title";
            public static final String ARTIST = "artist";
            public static final String IMAGE_URL = "imageUrl";
            public static final String PREVIEW_URL = "previewUrl";
            public static final String VCODE = "vCode";
            public static final String TONE_STATUS = "toneStatus";
        }

        /**
         * TONE names the nested structure holding the holiday's tone; DESCRIPTION is filled from
         * getPeriod() on write.
         */
        public static abstract class Holiday {
            public static final String ID = "id";
            public static final String NAME = "name";
            public static final String DESCRIPTION = "description";
            public static final String ENABLED = "enabled";
            public static final String START_DATE = "startDate";
            public static final String END_DATE = "endDate";
            public static final String TONE = "toneMeta";
        }

        public static abstract class Avatar {
            public static final String ID = "id";
            public static final String URL = "url";
        }

        /**
         * ACTIVATE_STATUS names the nested status structure; ACTIVATED_TIME holds a string in
         * readDate's pattern but is parsed directly by readActiveStatus.
         */
        public static abstract class ActiveStatus {
            public static final String ACTIVATE_STATUS = "activeStatus";
            public static final String ACTIVATED_TIME = "activatedTime";
            public static final String ACTIVATED_STATUS_TYPE = "activeStatusType";
        }

        /**
         * SUB_CATEGORY_LIST names a nested array of category structures, which gives the recursive
         * layout.
         */
        public static abstract class Category {
            public static final String ID = "id";
            public static final String NAME = "name";
            public static final String LEAF = "leaf";
            public static final String SUB_CATEGORY_LIST = "subCategoryList";
        }

        /**
         * Account keys; several stored texts differ from their constant names, such as
         * UNSUBSCRIBE_SCHEDULE and NOTIFICATION_ENABLED, so match stored data by the string, not
         * the constant name.
         */
        public static abstract class Account {
            public static final String ID = "id";
            public static final String NAME = "name";
            public static final String PHONE_NUMBER = "msisdn";
            public static final String CARRIER = "carrier";
            public static final String BILLING_PLAN_TYPE = "billingPlanType";
            public static final String BILLING_PLAN_ID = "billingPlanId";
            public static final String SERVICE_BILLING_TYPE = "serviceBillingType";
            public static final String BILLING_PLAN_CURRENCY = "billingPlanCurrency";
            public static final String BILLING_PLAN_PRICE = "billingPlanPrice";
            public static final String REMAINING_CREDIT = "remainingCredit";
            public static final String REMAINING_BONUS_CREDIT = "remainingBonusCredit";
            public static final String REMAINING_MRC_CREDIT = "remainingMrcCredit";
            public static final String REMAINING_PURCHASED_CREDIT = "remainingPurchasedCredit";
            public static final String MAX_SLOT_COUNT = "maxSlotCount";
            public static final String NOTIFICATION_ENABLED = "deviceNotiEnabled";
            public static final String UNSUBSCRIBING_RESERVED = "unsubscribingReserved";
            public static final String DOWNGRADING_RESERVED = "downgradingReserved";
            public static final String FREE_OF_CHARGE = "freeOfCharge";
            public static final String MRC_CONSENTED = "mrcConsented";
            public static final String REGISTER_TIME = "registerTime";
            public static final String LAST_BILLING_PLAN_UPDATE_TIME = "lastBillingPlanUpdateTime";
            public static final String UNSUBSCRIBE_SCHEDULE = "nextScheduledBillingTime";
            public static final String TRIAL_END_DATE = "trialEndDate";
            public static final String SUBSCRIPTION_STATUS = "subscriptionStatus";
            public static final String LANG = "lang";
            public static final String INTRO_GREETING_ENABLED = "introGreetingEnabled";
            public static final String CARRIER_BILLING_SUPPORTED = "carrierBillingSupported";
            public static final String DEFAULT_TIME_ZONE_ID = "defaultTimezoneId";
            public static final String USER_BILLING_TYPE = "userBillingType";
            public static final String EULA_CONSENT = "eulaConsent";
            public static final String MIGRATION_SOURCE = "migrationSource";
        }

        /**
         * Carrier keys; writeCarrier stores the string keys only for non-empty values and always
         * stores the two booleans.
         */
        public static abstract class Carrier {
            public static final String ID = "id";
            public static final String NAME = "name";
            public static final String CC2 = "cc2";
            public static final String REGION = "region";
            public static final String NATIONAL_NUMBER_RANGE = "nationalNumberRange";
            public static final String ON_SERVICE = "onService";
            public static final String INTRO_GREETING_SERVICE_READY = "introGreetingServiceReady";
            public static final String INTRO_GREETING_PREVIEW_URL = "introGreetingPreviewUrl";
        }

        /**
         * PRODUCT names the nested structure whose layout depends on the PRODUCT_TYPE text.
         */
        public static abstract class PurchaseHistory {
            public static final String ID = "id";
            public static final String PURCHASE_TIME = "purchaseTime";
            public static final String CHARGED_PRICE = "chargedPrice";
            public static final String CHARGED_CREDIT = "chargedCreditCount";
            public static final String PRODUCT_TYPE = "productType";
            public static final String CURRENCY = "currency";
            public static final String IS_PURCHASED_CREDIT = "isPurchasedCredit";
            public static final String PRODUCT = "product";
        }

        /**
         * Union of the keys read by the credit and non-credit purchase product readers.
         */
        public static abstract class PurchaseProduct {
            public static final String ID = "id";
            public static final String NAME = "name";
            public static final String CREDIT_AMOUNT = "creditAmount";
            public static final String PRICE = "price";
            public static final String TITLE = "title";
            public static final String ARTIST = "artist";
            public static final String IMAGE_URL = "imageUrl";
        }

        /**
         * TIME uses the same key text as the account's register time, which is harmless because
         * notices live in their own structures.
         */
        public static abstract class Notice {
            public static final String ID = "id";
            public static final String TITLE = "title";
            public static final String CONTENT = "content";
            public static final String TIME = "registerTime";
        }

        public static abstract class LatestAppVersion {
            public static final String VERSION = "version";
            public static final String BUILD = "build";
        }

        /**
         * Special event keys; EVENT_ITEM_LIST names an array of event item structures.
         */
        public static abstract class SpecialEvent {
            public static final String EVENT_ITEM_ID = "eventItemId";
            public static final String TONE_ENABLED = "toneEnabled";
            public static final String STATUS_ENABLED = "statusEnabled";
            public static final String EVENT_TYPE = "eventType";
            public static final String EVENT_ITEM_LIST = "eventItemList";
            public static final String EVENT_END_DATE = "eventEndDate";
        }

        /**
         * TONE_PRODUCT names a nested flat tone product structure inside each event item.
         */
        public static abstract class EventItem {
            public static final String ID = "id";
            public static final String NAME = "name";
            public static final String TONE_PRODUCT = "toneProduct";
            public static final String STATUS_PRODUCT_USABLE = "statusProductUsable";
        }

        /**
         * Group keys; GROUP_LIST is used by readGroupList and writeGroupList, the others inside
         * each group's own structure.
         */
        public static abstract class Group {
            public static final String ID = "groupId";
            public static final String NAME = "name";
            public static final String GROUP_TONE_LIST = "groupToneList";
            public static final String GROUP_UGC_TONE_LIST = "ugcToneList";
            public static final String GROUP_STATUS_TONE_LIST = "statusToneList";
            public static final String GROUP_TONE = "groupTone";
            public static final String CALLERS = "callers";
            public static final String GROUP_LIST = "groupList";
            public static final String SHUFFLE_ACTIVATED = "shuffleActivated";
            public static final String SHUFFLE_STATUS_TONE_ACTIVATED = "shuffleStatusToneActivated";
            public static final String SHUFFLE_UGC_TONE_ACTIVATED = "shuffleUgcToneActivated";
            public static final String AUTO_HOLIDAY_ENABLED = "autoHolidayEnabled";
            public static final String STATUS_PLAY_ENABLED = "statusPlayEnabled";
            public static final String DRIVE_STATUS_PLAY_ENABLED = "driveStatusPlayEnabled";
            public static final String LOCATION_STATUS_PLAY_ENABLED = "locationStatusPlayEnabled";
            public static final String CALENDAR_STATUS_PLAY_ENABLED = "calendarStatusPlayEnabled";
            public static final String RECURRING_STATUS_PLAY_ENABLED = "recurringStatusPlayEnabled";
        }
    }
}
