/*
 * Declares the account-level calls of the API: account settings, groups, tones, status and people
 * profiles, holidays, subscription reservations, special events, time slots, recurring statuses,
 * other accounts, UGC uploads and event trace logs. Each method takes the app version first,
 * returns void, and hands a ListenApiStatus and JSONObject to the listener passed last. Many
 * update calls pair a list with a Boolean clear flag, and the boxed Boolean type lets a caller
 * pass null as well as true or false. Times and dates travel as plain Strings with no checking
 * here.
 */
package com.valsaro.metrorbt.domain.components.api;

import java.util.List;

import org.json.JSONObject;

public interface IListenApiUser {
    void getAccount(String appVersion, IListenApiListener<JSONObject> listener);

    void sendWebAppUrlToMe(String appVersion, IListenApiListener<JSONObject> listener);

    /**
     * All nine parameters are required by Java, so a caller that wants to leave one out must pass
     * null, which the boxed Boolean ones also accept.
     */
    void updateAccount(String appVersion, Boolean clearBillingPlan, String doNotUseProductId,
                       String billingPlanId, Boolean clearPaymentPayload, Boolean clearSignedData,
                       String doNotUseCreditTransaction,
                       Boolean isDefault, IListenApiListener<JSONObject> listener);

    /**
     * Each member, blocked and extra list has its own Boolean clear flag after it, so these
     * parameters come in list-and-flag pairs; groupCallerList has no such flag.
     */
    void createGroup(String appVersion, String groupName, List<GroupCaller> groupCallerList,
                     List<String> memberList, Boolean clearMemberList,
                     List<String> blockedList, Boolean clearBlockedList,
                     List<String> extraList, Boolean clearExtraList,
                     IListenApiListener<JSONObject> listener);

    /**
     * Uses the same list-and-flag layout as createGroup, with groupId first to name the group
     * being changed; the list names differ from createGroup's even where positions match.
     */
    void updateGroup(String appVersion, String groupId, String groupName,
                     List<GroupCaller> groupCallerList,
                     List<String> addMembers, Boolean clearAddMembers,
                     List<String> blockMembers, Boolean clearBlockMembers,
                     List<String> addE911Members, Boolean clearAddE911Members,
                     IListenApiListener<JSONObject> listener);

    void deleteGroup(String appVersion, String groupId,
                     IListenApiListener<JSONObject> listener);

    void getGroup(String appVersion, IListenApiListener<JSONObject> listener);

    /**
     * The tone kind arrives as a String named MyToneType, not as the ToneType enum that
     * getMyToneList uses.
     */
    void deleteMyTone(String appVersion, String productId, String MyToneType,
                      IListenApiListener<JSONObject> listener);

    /**
     * offset and fetchSize page through the results, and toneTypeList carries ToneType values; the
     * same sort and top40 pair also appears on search in the store interface.
     */
    void getMyToneList(String appVersion, String category,
                       List<ToneType> toneTypeList, int offset, int fetchSize,
                       String sort, boolean top40,
                       IListenApiListener<JSONObject> listener);

    void getStatusProfile(String appVersion, IListenApiListener<JSONObject> listener);

    /**
     * Takes one StatusPair list each for drive, location and calendar, so each entry is a key with
     * an on/off flag built through StatusPair.create; defaultStatusType picks a StatusType value.
     */
    void updateStatusProfile(String appVersion, String defaultStatusId, boolean enabled,
                             List<StatusPair> driveStatusList, List<StatusPair> locationStatusList, List<StatusPair> calenadarStatusList,
                             StatusType defaultStatusType, IListenApiListener<JSONObject> listener);

    /**
     * statusId comes first, followed by list-and-flag pairs laid out as in the group calls.
     */
    void updatePeopleProfile(String appVersion, String statusId, List<String> addStatusList, Boolean clearAddStatusList,
                             List<String> condStatusList, Boolean clearCondStatusList,
                             List<String> addE911List, Boolean clearAddE911List,
                             List<String> condE922List,
                             IListenApiListener<JSONObject> listener);

    void getPeopleProfile(String appVersion, IListenApiListener<JSONObject> listener);

    void getAutoHoliday(String appVersion, IListenApiListener<JSONObject> listener);

    /**
     * Takes three StatusPair lists, each entry a key with an on/off flag.
     */
    void updateAutoHoliday(String appVersion, List<StatusPair> internationalStatusList, List<StatusPair> otherSpecialDayStatusList,
                           List<StatusPair> morningAfternoonEveningNightStatusList, IListenApiListener<JSONObject> listener);

    /**
     * change a subscription state to reserved downgrade
     *
     * @param appVersion
     * @param listener
     */
    void downgrade(String appVersion, IListenApiListener<JSONObject> listener);

    /**
     * change a downgrade reservation state
     *
     * @param appVersion
     * @param isReserved true: downgrade reserved
     *                   false: downgrade not reserved
     * @param listener
     */
    void setDowngradingReservation(String appVersion,
                                   boolean isReserved, IListenApiListener<JSONObject> listener);

    /**
     * change a user to reserved unsubscription state
     *
     * @param appVersion
     * @param listener
     */
    void unsubscribe(String appVersion, IListenApiListener<JSONObject> listener);

    /**
     * change a unsubscription reservation state.
     *
     * @param appVersion
     * @param isReserved
     * @param listener
     */
    void setUnsubscribingReservation(String appVersion,
                                     boolean isReserved, IListenApiListener<JSONObject> listener);

    /**
     * request Let Them Pick Tones to designated phone number
     *
     * @param appVersion
     * @param phoneNumber
     * @param listener
     */
    void requestLetThemPick(String appVersion, String phoneNumber, IListenApiListener<JSONObject> listener);

    /**
     * resume a trial suspended
     *
     * @param appVersion
     * @param listener
     */
    void resumeTrialSuspended(String appVersion, IListenApiListener<JSONObject> listener);

    /**
     * Takes eventId as a String, and setSpecialEvent below takes the same id along with a dayMMdd
     * String and two flags.
     */
    void getSpecialEvent(String appVersion, String eventId, IListenApiListener<JSONObject> listener);

    /**
     * Set a special event info
     *
     * @param appVersion
     * @param eventId
     * @param listener
     */
    void setSpecialEvent(String appVersion, String eventId, String dayMMdd, boolean isSet,
                         boolean isBefore, IListenApiListener<JSONObject> listener);

    /**
     * update a slot
     */
    void updateSlot(String appVersion, String slotId, String slotName,
                    String startTime,
                    List<String> addList, Boolean clearAddList,
                    List<String> removeBlockList, Boolean removeBlockFlag,
                    List<String> emergencyE911List, Boolean emergencyE911Flag,
                    Boolean addPreview, String endTime,
                    String startMeridiem, String endMeridiem,
                    Boolean useCallerId, Boolean enabled,
                    IListenApiListener<JSONObject> listener);

    /**
     * create a new slot
     */
    void createSlot(String appVersion,
                    String slotName,
                    String startTime, String endTime,
                    List<String> addList, Boolean clearAddList,
                    List<String> removeBlockList, Boolean removeBlockFlag,
                    List<String> emergencyE911List, Boolean emergencyE911Flag,
                    Boolean addPreview, String daysOfWeek,
                    String startMeridiem, String endMeridiem,
                    Boolean useCallerId, Boolean enabled,
                    IListenApiListener<JSONObject> listener);

    /**
     * delete a slot
     */
    void deleteSlot(String appVersion, String slotId, IListenApiListener<JSONObject> listener);

    /**
     * The three booleans are independent switches that the caller sets on the request.
     */
    void getServiceInfo(String appVersion, boolean needServiceInfo,
                        boolean needStatusInfo, boolean encryptInfo,
                        IListenApiListener<JSONObject> listener);

    /**
     * toneType and statusType are Strings here, while updateStatus takes the StatusType enum;
     * nothing here checks that the String matches an enum constant.
     */
    void createRecurringStatus(String appVersion, String toneType, String statusType,
                               String startTime, String endTime,
                               IListenApiListener<JSONObject> listener);

    void deleteRecurringStatus(String appVersion, String recurringStatusId, IListenApiListener<JSONObject> apiListener);

    /**
     * Dates and days arrive as Strings named startMMdd, endMMdd and daysOfWeekB6T0, and the
     * interface does no format checking on them.
     */
    void updateRecurringStatus(String appVersion, String statusId,
                               String statusType, String startMMdd, String endMMdd,
                               String daysOfWeekB6T0, IListenApiListener<JSONObject> listener);

    /**
     * priorityLevel is a plain int with no range given here, and enabled is a primitive boolean,
     * so it cannot be null.
     */
    void updateStatus(String appVersion, StatusType statusType, String statusId, boolean enabled, int priorityLevel,
                      IListenApiListener<JSONObject> listener);

    /**
     * delete a other account.
     */
    void deleteOtherAccount(String appVersion, String otherAccountId, IListenApiListener<JSONObject> listener);

    /**
     * create or update other account.
     */
    void setOtherAccount(String appVersion, String otherAccountId, String type,
                         String otherAccountType,
                         boolean useThisOtherAccount,
                         IListenApiListener<JSONObject> listener);

    /**
     * UGC
     */
    void uploadUgcRbt(String appVersion, String url,
                      IListenApiListener<JSONObject> listener);

    /**
     * Takes a timestamp String in addition to the url, unlike uploadUgcRbt, which takes only the
     * url.
     */
    void uploadStudioUgcRbt(String appVersion, String url, String timestamp,
                            IListenApiListener<JSONObject> listener);

    void uploadStudioTempUgcFile(String appVersion, String file,
                                 IListenApiListener<JSONObject> listener);

    void addEventTraceLog(String appVersion, String eventTraceLog, String eventTrace,
                          IListenApiListener<JSONObject> listener);

    /**
     * Has the same signature as setMrcConsented in IListenApiAuth, and resumeTrialSuspended above
     * matches that interface too; in IListenApi each pair merges into one method, so one
     * implementation serves both.
     */
    void setMrcConsented(String appVersion, Boolean consented, IListenApiListener<JSONObject> listener);
}
