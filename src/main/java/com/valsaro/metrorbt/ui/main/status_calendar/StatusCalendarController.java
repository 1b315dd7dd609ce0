/*
 * Keeps the user's calendar-status settings in a lazily created single instance: which device
 * accounts' events count, which event instances are blocked, and the status to play during an
 * event. The constructor loads the account and instance-id sets from pipe-separated preference
 * strings, and each change writes the whole set back. getSelection and getSelectionArg together
 * build a calendar query that leaves out every email-like device account not in the allowed set.
 * Events handed to updateRegisteredEvents are checked by activateStatusIfNeeded, which builds a
 * CalendarStatus from the cached status and sends it to the status manager.
 */
package com.valsaro.metrorbt.ui.main.status_calendar;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Patterns;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.domain.components.api.ToneType;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManager;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManagerCallback;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerError;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerRequest;
import com.valsaro.metrorbt.domain.model.status.IStatus;
import com.valsaro.metrorbt.domain.model.status.impl.CalendarStatus;
import com.valsaro.metrorbt.foundation.persistent.json.StructuredStorageJSON;
import com.valsaro.metrorbt.services.status.ListenStatusService;
import com.valsaro.metrorbt.ui.common.UiUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Controller for Status calendar
 */
public class StatusCalendarController {
	private static final String TAG = StatusCalendarController.class.getSimpleName();
	
	/**
	 * Orders rows by day, then start time, then title; each name is also a column in PROJECTION.
	 */
	public static final String AGENDA_SORT_ORDER = "startDay ASC, begin ASC, title ASC";
	
	private StatusCalendarObservable mStatusCalendarObservable = new StatusCalendarObservable();	
	/**
	 * Used as a set: only the keys matter and every value put is true. It is saved as a
	 * pipe-separated string of ids.
	 */
	private Map<Long, Boolean> mBlockedInstanceId = new HashMap<Long, Boolean>();		
	/**
	 * Set of allowed account emails, keyed by the full address; values are always true.
	 */
	private Map<String, Boolean> mAllowedAccounts = new HashMap<String, Boolean>();
	/**
	 * Stays null until the first updateRegisteredEvents call, and activateStatusIfNeeded returns
	 * false while it is null.
	 */
	private List<CalendarController.EventInfo> mRegisteredEvents;		
	
	private static StatusCalendarController mStatusCalendarController = null;
	
	private StatusCalendarController() {
		final String blockedIds = ListenAppConfig.Preference.STATUS_CALENDAR_BLOCKED_INSTANCE_ID_LIST.getValue();		
				
		// TextUtils.isEmpty covers both null and "", so an unset preference leaves the set empty.
		if (!TextUtils.isEmpty(blockedIds)) {  												
		    // The pipe is escaped because split takes a regex, where a bare | means alternation;
		    // "12|0x1F" splits into "12" and "0x1F".
		    final String[] arrayBlockedIds = blockedIds.split("\\|");		    
		    for (String currentBlockedId : arrayBlockedIds) {
		    	try {
		    		// Long.decode also accepts hex and octal forms, so "0x1F" becomes 31; a
		    		// malformed entry is skipped by the catch and the rest still load.
		    		mBlockedInstanceId.put(Long.decode(currentBlockedId), Boolean.TRUE);
		        } catch (final NumberFormatException exp) {
		        	UiUtils.log(TAG, "NumberFormatException");
		        }
		    	UiUtils.log(TAG, "initBlockedInstanceIds() mBlockedInstanceId = " + mBlockedInstanceId.toString());
		    }		    
		}
		
		final String allowedAccounts = ListenAppConfig.Preference.STATUS_CALENDAR_ALLOWED_ACCOUNT_LIST.getValue();
		
		if (!TextUtils.isEmpty(allowedAccounts)) {  												
		    final String[] arrayAllowedAccounts = allowedAccounts.split("\\|");		    
		    for (String currentAllowedAccount : arrayAllowedAccounts) {
		    	// Entries that fail the email pattern are dropped without notice and are left out
		    	// of the set.
		    	if (Patterns.EMAIL_ADDRESS.matcher(currentAllowedAccount).matches()) {
		    		mAllowedAccounts.put(currentAllowedAccount, Boolean.TRUE);
		    	}
		    }
		    UiUtils.log(TAG, "initBlockedAccounts() mAllowedAccounts = " + mAllowedAccounts.toString());		    
		}
	}
	
	/**
	 * The first call builds the instance and reads the preferences; later calls reuse it, so those
	 * preferences are not read again.
	 */
	public static StatusCalendarController getInstance() {			
		if (mStatusCalendarController == null) {
			mStatusCalendarController = new StatusCalendarController(); 
		}
		return mStatusCalendarController;		
	}
	
	/** For event in calendar
	 * 0 = _id, 1 = title, 2 = eventLocation, 3 = allDay, 4 = hasAlarm, 5 = displayColor, 6 = rrule, 7 = begin, 8 = end,
	 * 9 = event_id, 10 = startDay, 11 = endDay, 12 = selfAttendeeStatus, 13 = organizer, 14 = ownerAccount, 15 = canOrganizerRespond,
	 * 16 = eventTimezone
	 */		
	public static final int INDEX_INSTANCE_ID = 0;
	/**
	 * Each INDEX_ constant is that column's position in PROJECTION, and so in the rows of any
	 * cursor queried with it.
	 */
	public static final int INDEX_TITLE = 1;
	public static final int INDEX_EVENT_LOCATION = 2;
	public static final int INDEX_ALL_DAY = 3;
	public static final int INDEX_HAS_ALARM = 4;
	public static final int INDEX_COLOR = 5;
	public static final int INDEX_RRULE = 6;
	public static final int INDEX_BEGIN = 7;
	public static final int INDEX_END = 8;		
	public static final int INDEX_EVENT_ID = 9;
	public static final int INDEX_START_DAY = 10;
	public static final int INDEX_END_DAY = 11;		
	public static final int INDEX_SELF_ATTENDEE_STATUS = 12;
	public static final int INDEX_ORGANIZER = 13;
	public static final int INDEX_OWNER_ACCOUNT = 14;		
	public static final int INDEX_CAN_ORGANIZER_RESPOND = 15;
	public static final int INDEX_TIME_ZONE = 16;			

	public static final String[] PROJECTION =
	{
		"_id",                 // 0
		"title",               // 1
		"eventLocation",       // 2
		"allDay",              // 3
		"hasAlarm",            // 4
		"displayColor",        // 5
		"rrule",               // 6
		"begin",               // 7
		"end",                 // 8
		"event_id",            // 9
		"startDay",            // 10
		"endDay",              // 11
		"selfAttendeeStatus",  // 12
		"organizer",           // 13
		"ownerAccount",        // 14
		"canOrganizerRespond", // 15
		"eventTimezone"        // 16
	};
	
	static {
		// Older platforms expose the color column under a different name
		if (!Utils.isJellybeanOrLater()) {
			// Only the INDEX_COLOR slot changes, so every other index constant stays valid.
			PROJECTION[INDEX_COLOR] = "calendar_color";
		}
	}
	
	/**
	 * Loader Query
	 * Tiny class to hold the selection specification to query all events
	 * database
	 */	
	public static class QuerySpec {
		/**
		 * The constructor sets this to -1; equals and hashCode both include it.
		 */
		long id;
		long queryStartMillis;
		
	    Time goToTime;
	    int queryType = 0;
	    /**
	     * start and end are Julian day numbers, the same scale as the today value computed below.
	     */
	    int start;
	    int end;
	    String searchQuery;
	    
	    public QuerySpec(int aQueryType) {
	    	queryType = aQueryType;
	    	this.id = -1;
	    }
	    
		/**
		 * Mixes in every field that equals compares, so equal specs hash equal. Each long is
		 * folded as x ^ (x >>> 32): for queryStartMillis 0x100000001 that is 0x100000000, which
		 * casts to int 0. Null fields are skipped, and goToTime adds its millis so two Time
		 * objects for the same instant match.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + end;
			result = prime * result + (int) (queryStartMillis ^ (queryStartMillis >>> 32));
			result = prime * result + queryType;
			result = prime * result + start;
			if (searchQuery != null) {
				result = prime * result + searchQuery.hashCode();
			}
			if (goToTime != null) {
				long millis = goToTime.toMillis(false);
				result = prime * result + (int) (millis ^ (millis >>> 32));
			}
			result = prime * result + (int) id;
			return result;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final QuerySpec other = (QuerySpec) obj;
			if (end != other.end
				|| queryStartMillis != other.queryStartMillis
				|| queryType != other.queryType
				|| start != other.start
				|| !Utils.equals(searchQuery, other.searchQuery)
				|| id != other.id) {
				return false;
			}
			if (goToTime != null) {
				// Compares the instants the two Times stand for, not object identity; when both
				// are null they count as equal.
				if (other.goToTime == null || goToTime.toMillis(false) != other.goToTime
						.toMillis(false)) {
					return false;
				}
			} else if (other.goToTime != null) {
				return false;
			}
			return true;
		}
		
		// Reset from Today
		public void changeStartFromToday(final String timeZone) {
			Time today = new Time(timeZone);
			today.setToNow();
			// normalize(true) returns UTC millis, and the gmtoff offset makes getJulianDay count
			// the day in the local zone.
			int todayDate = Time.getJulianDay(today.normalize(true), today.gmtoff);
			
			UiUtils.log(TAG, "changeStartFromToday() #1 start = "+start+" end = "+end);
			if (start < todayDate) {
				start = todayDate;
			}
			if (start > end) {
				end = start;
			}		
			UiUtils.log(TAG, "changeStartFromToday() #2 start = "+start+" end = "+end);
		}
		
		/**
		 * True only when start is strictly earlier than today, so a spec starting today returns
		 * false.
		 */
		public boolean isQueryDateBeforeToday(final String timezone) {
			Time today = new Time(timezone);
			today.setToNow();
			int todayDate = Time.getJulianDay(today.normalize(true), today.gmtoff);
			if (start < todayDate) {
				return true;
			}
			return false;
		}
	}
		
	/**
	 * The Android Observable throws on a null observer or on one that is already registered.
	 */
	public void registerObserver(StatusCalendarObservable.StatusCalendarObserver observer) {
		mStatusCalendarObservable.registerObserver(observer);
	}		
	
	/**
	 * The Android Observable throws if this observer was never registered.
	 */
	public void unregisterObserver(StatusCalendarObservable.StatusCalendarObserver observer) {
		mStatusCalendarObservable.unregisterObserver(observer);
	}
	
	public void notifyDataSetChanged() {
		mStatusCalendarObservable.notifyDataSetChanged();
	}
	
	/**
	 * Builds a WHERE clause for visible, non-all-day events, adding one "account_name!=?" per
	 * excluded account. The caller must pass getSelectionArg as the arguments so the placeholders
	 * line up: two excluded accounts give "visible=1 AND allDay!=1  AND account_name!=? AND
	 * account_name!=?".
	 */
	public String getSelection() {
        // The count is not used; the call runs for its side effects, which set STATUS_CALENDAR_ON
        // and may start the status service.
        getAllowedAccountsCount();
        final String[] selectionArg = getSelectionArg();
        // With no app context the arguments are null, and the clause gets no account placeholders.
        final int minus_result = selectionArg == null ? 0 : selectionArg.length;
        String deleteRequest = "";
        deleteRequest = "visible=1 AND allDay!=1 ";
        for (int i=0; i < minus_result; i++) {
        	deleteRequest = deleteRequest + " AND account_name!=?";
        }
        UiUtils.log(TAG, "getSelection() selection: "+deleteRequest);
        return deleteRequest;
	}
	
	/**
	 * Returns the device's email accounts minus the allowed ones. With device accounts a@x and b@y
	 * and a@x allowed, the result is ["b@y"]. Allowed accounts missing from the device are
	 * ignored, and null is returned when the app or its context is absent.
	 */
	public String[] getSelectionArg() {
		if (ListenApp.instance() == null || ListenApp.instance().context() == null) {
			return null;
		}    		    		
		List<String> listFromDeiveSAccounts = getAccounts(ListenApp.instance().context());
		List<String> allowedAccts = getAllowedAccounts();
		for (String currentAcctFromDevice : allowedAccts) {
			// getAccounts already removes duplicates, so one remove call clears the account.
			if (listFromDeiveSAccounts.contains(currentAcctFromDevice)) {
				listFromDeiveSAccounts.remove(currentAcctFromDevice);
			}
		}    		
		UiUtils.log(TAG, "getSelectionArg() arg: "+listFromDeiveSAccounts);
		return listFromDeiveSAccounts.toArray(new String[listFromDeiveSAccounts.size()]);
	}
	
	/**
	 * Returns a fresh list in HashMap order, so edits to it do not touch the stored set.
	 */
	public List<String> getAllowedAccounts() {		
		return new LinkedList(mAllowedAccounts.keySet());		
	}
	
	/**
	 * Besides counting, sets STATUS_CALENDAR_ON to whether any account is allowed and starts the
	 * status service when there is one. Each call with a positive count starts the service again.
	 */
	public int getAllowedAccountsCount() {
		int acctCount = mAllowedAccounts.size();
		if (acctCount > 0) {
			ListenAppConfig.Preference.STATUS_CALENDAR_ON.setValue(true);
			ListenStatusService.startListenStatusService(ListenApp.instance().context());
		} else {
			ListenAppConfig.Preference.STATUS_CALENDAR_ON.setValue(false);
		}
		return acctCount;
	}
	
	/**
	 * Replaces the allowed set and its stored string. A null list changes nothing, while an empty
	 * one clears both and turns the flag off. ["a@x","","b@y"] is stored as "a@x|b@y". Unlike the
	 * constructor, this does not check the email pattern, so a non-email entry stays until the
	 * next load drops it.
	 */
	public void updateAllowedAccounts(final List<String> mListAllowedAccounts) {		
		if (mListAllowedAccounts == null) {
			return;
		}
		
		mAllowedAccounts.clear();
		
		StringBuilder newStrAllowedAccounts = new StringBuilder();
		boolean bIsFirst = true;
		for (int i=0; i<mListAllowedAccounts.size(); i++) {
			// Skipping empty entries keeps stray separators out of the stored string.
			if (!TextUtils.isEmpty(mListAllowedAccounts.get(i))) {
				if (bIsFirst) {
					newStrAllowedAccounts.append(mListAllowedAccounts.get(i));
					bIsFirst = false;
				} else {
					newStrAllowedAccounts.append("|");
					newStrAllowedAccounts.append(mListAllowedAccounts.get(i));
				}				
				// A repeated address is added twice to the string but only once to the set.
				mAllowedAccounts.put(mListAllowedAccounts.get(i), true);
			}
		}			
		UiUtils.log(TAG, "updateAllowedAccounts() newStrAllowedAccounts = " + newStrAllowedAccounts);
		ListenAppConfig.Preference.STATUS_CALENDAR_ALLOWED_ACCOUNT_LIST.setValue(newStrAllowedAccounts.toString());
		// getAllowedAccountsCount sets this same flag and starts the service on its own before
		// this branch runs.
		if (getAllowedAccountsCount() > 0) {
			ListenAppConfig.Preference.STATUS_CALENDAR_ON.setValue(true);
			ListenStatusService.startListenStatusService(ListenApp.instance().context());
		} else {
			ListenAppConfig.Preference.STATUS_CALENDAR_ON.setValue(false);			
		}
	}

    /**
     * Returns null for a null context. Otherwise it returns the names of AccountManager accounts
     * that look like emails, without duplicates and in first-seen order, since accounts of
     * different types can share a name.
     */
    public List<String> getAccounts(Context context) {    	
        if (context == null) {
            return null;
        }              

        final List<String> arrAccounts = new LinkedList<String>();             
        final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        final Account[] accounts = AccountManager.get(context).getAccounts(); 

        for (Account account : accounts) { 
            String possibleEmail = account.name;
            if (possibleEmail != null && !arrAccounts.contains(possibleEmail) && emailPattern.matcher(possibleEmail).matches()) { 
            	arrAccounts.add(possibleEmail); 
            } 
        } 
        UiUtils.log(TAG, "getAccounts() = " + arrAccounts.toString());

        return arrAccounts;      
    }
    
    /**
     * Uses the same filter as getAccounts but returns only the count, or 0 for a null context.
     */
    public int getAccountsCount(Context context) {
        if (context == null) {
            return 0;
        }
 
        final List<String> arrAccounts = new LinkedList<String>();
 
        final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
 
        final Account[] accounts = AccountManager.get(context).getAccounts();   		
 
        for (Account account : accounts) {
            String possibleEmail = account.name;        	        	
            if (possibleEmail != null && !arrAccounts.contains(possibleEmail) && emailPattern.matcher(possibleEmail).matches()) {
            	arrAccounts.add(possibleEmail);                
            }
        }
 
        return arrAccounts.size();    	
    }
    
    /**
     * A null status or one with an empty id is rejected with no changes made. Otherwise the flag
     * is set and the service started with the application context before the status is cached.
     */
    public boolean enableStatusCalendar(final Context context, final IStatus status) {
    	if (status == null || TextUtils.isEmpty(status.getId())) {
    		return false;
    	}
    	ListenAppConfig.Preference.STATUS_CALENDAR_ON.setValue(true);    	
    	ListenStatusService.startListenStatusService(ListenApp.instance().context());    	    	
    	// putStatusToCache saves nothing when getRbt is null, and this method still returns true
    	// in that case.
    	putStatusToCache(status);    		
    	return true;
    }
    
    /**
     * Serializes the status to a JSON string through the app serializer. If that throws, the trace
     * is printed and the previously cached value stays.
     */
    private void putStatusToCache(final IStatus status) {
    	if (status == null || status.getRbt() == null) {
    		return;
    	}
        try {
            StructuredStorageJSON statusStorage = new StructuredStorageJSON();            
			ListenApp.instance().serializer().writeStatus(status, statusStorage);			
			final String toPref = statusStorage.toString();
			ListenAppConfig.Preference.STATUS_CALENDAR_SELECTED_STATUS.setValue(toPref);			
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * Reads the stored JSON back into a status; any exception is printed and gives null.
     */
    private IStatus getStatusFromCache() {
    	IStatus status = null;
    	try {
			final String fromPref = ListenAppConfig.Preference.STATUS_CALENDAR_SELECTED_STATUS.getValue();	
			StructuredStorageJSON storage = StructuredStorageJSON.createFromString(fromPref);
			return ListenApp.instance().serializer().readStatus(storage);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}	
    	return status;
    }
    
    /**
     * Reads the stored flag, defaulting to false when it has never been set.
     */
    public boolean isEnabledStatusCalendar(final Context context) {
    	return ListenAppConfig.Preference.STATUS_CALENDAR_ON.getValue(false);    	
    }
    
    public IStatus getSelectedStatus() {
    	return getStatusFromCache();
    }
    
    /**
     * Returns null when no status is cached. Otherwise it builds a status that plays the cached
     * status's rbt for the event's title and times, with a new calendar id.
     */
    public CalendarStatus getCalendarStatusAfterCooking(CalendarController.EventInfo eventInfo, long curTime) {
    	final IStatus savedState = getStatusFromCache();
    	if (savedState == null) {
    		return null;
    	}
		// Minutes remaining until the event ends. Integer division truncates, so 150000 ms gives
		// 2.
		int nDurationInMins = (int)((eventInfo.end - curTime)/60000); // milliseconds to minutes
		CalendarStatus calendarStatus = CalendarStatus.create(savedState.getRbt(), ToneType.STATUS, nDurationInMins, eventInfo.title, eventInfo.begin, eventInfo.end, 
    		CalendarStatus.getNewCalendarId(), eventInfo.instanceId);
    	return calendarStatus;
    }
    
    /**
     * Adds the id, then rewrites the whole preference from the set. Zero stays in memory but is
     * left out of the string, so it does not survive a reload; the set {5, 0, 7} is stored as
     * "5|7" in HashMap order.
     */
    public void addEventInstanceIdToBlock(long eventInstanceId) {    	
    	mBlockedInstanceId.put(eventInstanceId, true);    	    	    	
    	List<Long> listInstanceIds = new LinkedList(mBlockedInstanceId.keySet()); 
		StringBuilder newStrEventInstanceIdList = new StringBuilder();		
		boolean bIsFirst = true;
		for (int i=0; i<listInstanceIds.size(); i++) {
			// The Long unboxes, so this is a numeric comparison against zero.
			if (listInstanceIds.get(i) != 0) {						
				if (bIsFirst) {
					newStrEventInstanceIdList.append(listInstanceIds.get(i));
					bIsFirst = false;
				} else {
					newStrEventInstanceIdList.append("|");
					newStrEventInstanceIdList.append(listInstanceIds.get(i));
				}
			}			
		}			
		UiUtils.log(TAG, "addEventInstanceIdToBlock() newStrEventInstanceIdList = " + newStrEventInstanceIdList);
		ListenAppConfig.Preference.STATUS_CALENDAR_BLOCKED_INSTANCE_ID_LIST.setValue(newStrEventInstanceIdList.toString());    	    	
    }
    
    /**
     * Removes the id and rewrites the whole string the same way; removing an id that is absent
     * still rewrites it.
     */
    public void removeEventInstanceIdNotToBlock(long eventInstanceId) {    	
    	mBlockedInstanceId.remove(eventInstanceId);    	    	    	
    	List<Long> listInstanceIds = new LinkedList<Long>(mBlockedInstanceId.keySet());
		StringBuilder newStrEventInstanceIdList = new StringBuilder();		
		boolean bIsFirst = true;
		for (int i=0; i<listInstanceIds.size(); i++) {
			if (listInstanceIds.get(i) != 0) {						
				if (bIsFirst) {
					newStrEventInstanceIdList.append(listInstanceIds.get(i));
					bIsFirst = false;
				} else {
					newStrEventInstanceIdList.append("|");
					newStrEventInstanceIdList.append(listInstanceIds.get(i));
				}
			}			
		}			
		UiUtils.log(TAG, "removeEventInstanceIdNotToBlock() newStrEventInstanceIdList = " + newStrEventInstanceIdList);
		ListenAppConfig.Preference.STATUS_CALENDAR_BLOCKED_INSTANCE_ID_LIST.setValue(newStrEventInstanceIdList.toString());    	    	
    }
    
    /**
     * Checks only the in-memory set loaded at startup and changed by the two methods above.
     */
    public boolean isBlockedInstanceId(long eventInstanceId) {    	
    	return mBlockedInstanceId.containsKey(eventInstanceId);
    }

    /**
     * A fresh copy of the keys, in HashMap order.
     */
    public List<Long> getBlockedInstanceIdList() {
    	return new LinkedList(mBlockedInstanceId.keySet());
    }
    
    /**
     * Copies the list so later changes to the caller's list do not affect it. A null list throws
     * at the size call in the log line.
     */
    public void updateRegisteredEvents(final List<CalendarController.EventInfo> eventList) {
    	UiUtils.log(TAG, "updateRegisteredEvents() eventList = "+eventList.size()+" "+eventList);
    	mRegisteredEvents = new LinkedList<CalendarController.EventInfo>();
    	mRegisteredEvents.addAll(eventList);    	
    }
    
    /**
     * Activates the first registered event running now and returns true. An event whose begin
     * equals the current millisecond does not count yet. It also returns true when the status
     * manager is missing and nothing is sent.
     */
    public boolean activateStatusIfNeeded() {    	
    	if (mRegisteredEvents == null || mRegisteredEvents.size() == 0) {
    		return false;
    	}
    	
    	UiUtils.log(TAG, "updateRegisteredEvents() mRegisteredEvents = "+mRegisteredEvents.size());
    	
    	Time curTime = new Time();
    	curTime.set(System.currentTimeMillis());
    	long curTimeInLong = curTime.toMillis(false);    	    	
    	
    	for (CalendarController.EventInfo current : mRegisteredEvents) {    		
    		// Both bounds are strict, and for overlapping events the order of the list decides
    		// which one wins.
    		if(current.begin < curTimeInLong && current.end > curTimeInLong)  {    						    			    			    		
	    		activateStatus(current, curTimeInLong);
	    		return true;
    		}
    	}
    	    	    
    	return false;
    }
    
    /**
     * Sends the built status with type Calendar. That status is null when none is cached, and the
     * callback only logs the error.
     */
    private void activateStatus(CalendarController.EventInfo eventData, final long curTime) {    	
    	UiUtils.log("StatusCalendarController", "activateStatus()");
    	final IStatusManager statusManager = ListenApp.instance().statusManager();    	
    	if (statusManager == null) {
    		return;
    	}
    	
    	statusManager.activateStatus(this.getCalendarStatusAfterCooking(eventData, curTime), StatusType.Calendar, true,    		    		
			new IStatusManagerCallback() {
				@Override
				public void onComplete(StatusManagerRequest request, StatusManagerError error) {			
					UiUtils.log("StatusCalendarController", "activateStatus() error = " + error);			
				}
			});
    }
    
    private void setPreference(final Context context, final String key, final boolean value) {
		try {
			// Uses the SharedPreferences file named after the package in private mode; commit
			// writes synchronously before returning.
			final SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(key, value);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns defaultValue when the key is absent or reading fails.
	 */
	private boolean getValueFromPreference(final Context context, final String key, final boolean defaultValue) {
		boolean valueFromPreference = defaultValue;
		try {
			final SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
			if (prefs.contains(key)) {
				valueFromPreference = prefs.getBoolean(key, defaultValue);	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return valueFromPreference;
	}
}
