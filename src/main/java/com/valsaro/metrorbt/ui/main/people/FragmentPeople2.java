/*
 * Shows the people screen: a header with the default tone for other callers, then three swipe
 * lists for assigned slots, groups and recommended people. onCreateView inflates the layout and
 * fills each section. It also registers a local broadcast receiver for PEOPLE_INIT_RESULT and the
 * slot-manager observers, and onDestroyView removes them again. When the broadcast arrives and no
 * recommended people are cached, a recommender runs on a background thread; its result goes into
 * the data cache, and then the sections are rebuilt. Add and upgrade clicks first check the
 * subscription state and slot limits, then open the contact picker, a manual-add dialog or an
 * upgrade popup. Upgrades go through store.upgradeBillingPlan when carrier billing is supported,
 * or through a payload request followed by GoogleInAppSubscription when it is not.
 */
package com.valsaro.metrorbt.ui.main.people;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.SwipeListViewListener;
import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.api.PayloadType;
import com.valsaro.metrorbt.domain.components.api.TraceEvent;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.components.group_manager.IGroupManager;
import com.valsaro.metrorbt.domain.components.people_manager.IPeopleRecommender;
import com.valsaro.metrorbt.domain.components.people_manager.impl.CallHistoryAccumulator;
import com.valsaro.metrorbt.domain.components.people_manager.impl.CallLogProvider;
import com.valsaro.metrorbt.domain.components.people_manager.impl.ContactFinder;
import com.valsaro.metrorbt.domain.components.people_manager.impl.PeopleRecommenderByFavouriteContactsAndHighIncomingCallCount;
import com.valsaro.metrorbt.domain.components.slot_manager.IDefaultRbtObserver;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotListObserver;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManager;
import com.valsaro.metrorbt.domain.components.store.IStore;
import com.valsaro.metrorbt.domain.components.store.IStoreCallback;
import com.valsaro.metrorbt.domain.components.store.IStoreResultCallback;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.domain.model.billing.BillingPlanType;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlan;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlanList;
import com.valsaro.metrorbt.domain.model.group.IGroup;
import com.valsaro.metrorbt.domain.model.holiday.IHoliday;
import com.valsaro.metrorbt.domain.model.holiday.IHolidayList;
import com.valsaro.metrorbt.domain.model.people.IPeople;
import com.valsaro.metrorbt.domain.model.people.IPeopleList;
import com.valsaro.metrorbt.domain.model.people.impl.PeopleList;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.slot.ISlot;
import com.valsaro.metrorbt.domain.model.slot.ISlotList;
import com.valsaro.metrorbt.domain.model.slot.impl.SlotList;
import com.valsaro.metrorbt.foundation.appRater.AppRater;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialogNotDismiss;
import com.valsaro.metrorbt.ui.common.DialogAutoHoliday;
import com.valsaro.metrorbt.ui.common.DialogGenericError;
import com.valsaro.metrorbt.ui.common.DialogMessage;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.DialogPurchaseBlockContentError;
import com.valsaro.metrorbt.ui.common.DialogTokenExpire;
import com.valsaro.metrorbt.ui.common.DialogUpgradeBillingPlanError;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.common.GoogleInAppSubscription;
import com.valsaro.metrorbt.ui.common.ListenViewPager;
import com.valsaro.metrorbt.ui.common.PhoneNumberUtilsByRN;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.intro.ExceptionCasesActivity;
import com.valsaro.metrorbt.ui.main.MainActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as both a slot-list observer and a default-tone observer so the slot manager can trigger
 * redraws. Both registrations are made in onCreateView and undone in onDestroyView, so callbacks
 * only reach this fragment while its view exists and mRootView is valid.
 */
public class FragmentPeople2 extends Fragment implements ISlotListObserver, IDefaultRbtObserver {
    private static final String TAG = "FragmentPeople";
    /**
     * Used by the three redraw methods to give each list an explicit pixel height: count × 80 dp
     * plus (count − 1) × 8 dp of dividers. For example, 3 rows give 240 + 16 = 256 dp, which is
     * then converted to pixels with UiUtils.dipsToPixels.
     */
    private static final int LIST_ITEM_HEIGHT_DP = 80, LIST_VIEW_DIVIDER_HEIGHT_DP = 8;
    private static final int LIST_ITEM_MARGIN_LEFT_DP = 8, LIST_ITEM_MARGIN_BOTTOM_DP = 9;
    private static final int LIST_ITEM_MARGIN_RIGHT_DP = 8;
    /**
     * Request code passed to startActivityForResult in moveToMusicForDefault; onActivityResult
     * here only acts on REQUEST_PHONE_NUMBER, so results for this code fall through without any
     * handling in this class.
     */
    public static final int REQUEST_MUSIC_FOR_DEFAULT = 200;
    /**
     * Request code for the contact picker started in showContactList; onActivityResult reads
     * PARAM_ID, PARAM_NAME and PARAM_PHONE_NUMBER from the returned intent only when this code
     * comes back.
     */
    private static final int REQUEST_PHONE_NUMBER = 100;
    /**
     * Action string both for the IntentFilter registered in onCreateView and for the check in
     * PeopleInitBroadcastReceiver; it is public so the sender of the local broadcast can use the
     * same value.
     */
    public static final String PEOPLE_INIT_RESULT = "peopleInitResult";
    /**
     * Keys of the extras the contact picker returns; onActivityResult falls back to -1 for a
     * missing id and to an empty string for a missing name or number.
     */
    private static final String PARAM_ID = "id", PARAM_NAME = "name", PARAM_PHONE_NUMBER = "phone_number";
    /**
     * Set by inflateLayout at the start of onCreateView; every findViewById in this class goes
     * through it, so no init or redraw method may run before onCreateView.
     */
    private ViewGroup mRootView;
    /**
     * Supplied from outside through setListenViewPager. The swipe listeners' onTouchAction checks
     * it for null, but onClosed and onListChanged call it directly, so it has to be set before
     * those callbacks fire.
     */
    private ListenViewPager mListenViewPager;
    private BroadcastReceiver mPeopleInitReceiver;
    /**
     * Replaced by a new AdapterSlotItem each time reDrawListViwForSlot runs; click handlers and
     * upgrade callbacks read whatever instance is current. It stays null until the first redraw
     * with an account, which is why several handlers test it first.
     */
    AdapterSlotItem mSlotPeopleAdapter;
    private AdapterGroupItem2 mGroupAdapter;
    /**
     * Taken from ListenApp in initSlotPeople; reDrawListViewForMorePeople then filters this same
     * list object in place, removing people who are already assigned or duplicated, so its
     * contents shrink as slots and groups fill.
     */
    private IPeopleList mRecommendedPeople;
    /**
     * Written by prepareCallerRecommendation on the main thread and read by the background thread
     * started in recommendCaller.
     */
    IPeopleRecommender mRecommender;
    /**
     * Kept in a field so that a repeated initSlotPeople can remove the previous listener before
     * adding a new one, and so that onDestroyView can detach it from the root view's tree
     * observer.
     */
    private ViewTreeObserver.OnScrollChangedListener mScrollChangedListener;

    public FragmentPeople2() {
        // Without this, the fragment's onCreateOptionsMenu, onPrepareOptionsMenu and
        // onOptionsItemSelected would not be called, and the more-contacts menu item would never
        // appear.
        this.setHasOptionsMenu(true);
    }

    public void setListenViewPager(ListenViewPager listenViewPager) {
        mListenViewPager = listenViewPager;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The rating check runs each time the page becomes visible to the user; any exception it
        // throws is printed and swallowed so that becoming visible in the pager is never
        // interrupted.
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser) {
            try {
                AppRater.app_launched(getActivity());
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /*
     * Fragment Life Cycle
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must come first: initMusicForDefault and initSlotPeople look up every view through
        // mRootView, which this call assigns.
        inflateLayout(inflater, container);

        initMusicForDefault();
        // Wires the listeners of all three lists and the add buttons, then draws the slot and
        // more-people sections; the group section is drawn later by onResume.
        initSlotPeople();
        
        mPeopleInitReceiver = new PeopleInitBroadcastReceiver();
        // From here on, a PEOPLE_INIT_RESULT broadcast makes peopleInitial rebuild the screen or
        // start a recommendation run; onDestroyView unregisters the same receiver instance.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mPeopleInitReceiver,new IntentFilter(PEOPLE_INIT_RESULT));
        
        ISlotManager slotManager = ListenApp.instance().slotManager();
        // With no slot manager, neither observer is registered, so later slot or default-tone
        // changes will not redraw this screen until the next full init.
        if (slotManager != null) {
            slotManager.registerSlotListObserver(this);
            slotManager.registerDefaultRbtObserver(this);
        }

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Groups and recommended people are redrawn on every resume; the slot list is only redrawn
        // by initSlotPeople and onSlotListChanged.
        reDrawListForGroup();
        reDrawListViewForMorePeople();
    }

    @Override
    public void onPause() {
        super.onPause();
        SwipeListView swipeListView = (SwipeListView) mRootView.findViewById(R.id.lvSlotList);
        // Closes any row left swiped open, so returning to the screen never shows a half-revealed
        // back view.
        swipeListView.closeOpenedItems();
    }

    @Override
    public void onDestroyView() {
        ISlotManager slotManager = ListenApp.instance().slotManager();
        // Unregisters in the reverse order of onCreateView, after which slot-manager callbacks can
        // no longer touch the view being destroyed.
        if (slotManager != null) {
        	slotManager.unregisterDefaultRbtObserver(this);
        	slotManager.unregisterSlotListObserver(this);
        }
        
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mPeopleInitReceiver);
        // The listener is removed from mRootView's tree observer and the field is cleared, so a
        // later initSlotPeople starts without a stale reference.
        if (mScrollChangedListener != null) {
            mRootView.getViewTreeObserver().removeOnScrollChangedListener(mScrollChangedListener);
            mScrollChangedListener = null;
        }
        
        super.onDestroyView();
    }

    /**
     * Reacts to the PEOPLE_INIT_RESULT broadcast. If the cached recommended-people list is empty,
     * prepareCallerRecommendation computes one and rebuilds the UI when it finishes; otherwise the
     * header and lists are rebuilt at once. onResume is called directly so that the group and
     * more-people redraws run as well, and it also invokes super.onResume.
     */
    private void peopleInitial() {
        boolean isEmpty = FragmentPeopleUtils.isRecommededPeopleListEmpty();
        
        if (isEmpty) {
            prepareCallerRecommendation();
        } else {
            initMusicForDefault();
            initSlotPeople();
            onResume();
        }
    }
    
    /**
     * Wires click and swipe listeners for the three lists and the add, contacts and create-group
     * rows, installs a scroll listener that closes open rows, then redraws the slot and
     * more-people sections. It runs again from peopleInitial and from the recommendation callback,
     * so each step must tolerate being repeated on the same views.
     */
    final void initSlotPeople() {
        ViewGroup llGetMoreSlot = (ViewGroup) mRootView.findViewById(R.id.llGetMoreSlot);
        // The get-more-slot row starts hidden; reDrawListViwForSlot sets its visibility again on
        // every redraw.
        llGetMoreSlot.setVisibility(View.GONE);
        llGetMoreSlot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter is still null before the first reDrawListViwForSlot with an account,
                // so a tap at that point is ignored.
                if (null == mSlotPeopleAdapter) {
                    return;
                }

                // The helper shows its own popup and returns true while a subscription is pending
                // or an unsubscription is waiting; the tap stops there.
                if (UiUtils.checkSubscriptionPendingOrWaitingUnsubscriptionAndShowPopup(getActivity())) {
                    return;
                }
                
                // Only freemium and standard users go on; any other plan type leaves the tap with
                // no effect.
                if (!mSlotPeopleAdapter.isStandardUser() && !mSlotPeopleAdapter.isFreemiumUser()) {
                    return;
                }

                GAUtils.sendEventToGA(mRootView.getContext(),"People","TapToUpgrade","Access", null, null);
                // Freemium users are offered the standard plan and standard users the premium
                // plan. In each case the carrier-billing flag decides between the store upgrade
                // popup and the Google in-app subscription popup.
                if (mSlotPeopleAdapter.isFreemiumUser()) {
                    
                    if (!ListenApp.instance().authentication().isCarrierBillingSupported()) {
                        openIapStandardUpgradeConfirmPopup();
                    } else {
                        openStandardUpgradeConfirmPopup("TapToUpgrade");
                    }
                    
                } else if (mSlotPeopleAdapter.isStandardUser()) {
                    
                    if (!ListenApp.instance().authentication().isCarrierBillingSupported()) {
                        openIapPremiumUpgradeConfirmPopup();
                    } else {
                        openPremiumUpgradeConfirmPopup("TapToUpgrade");
                    }
                }
            }
        });
        
        // Declared final so the scroll listener created later in this method can close its open
        // rows.
        final SwipeListView mSwipeListView = (SwipeListView) mRootView.findViewById(R.id.lvSlotList);
        mSwipeListView.setDrawingCacheEnabled(false);
        mSwipeListView.setSwipeListViewListener(new SwipeListViewListener() {
            @Override
            public void onOpened(int position, boolean toRight) {
            }

            @Override
            public void onClosed(int position, boolean fromRight) {
                // Paging was turned off on ACTION_DOWN in onTouchAction; closing a row or a list
                // change turns it back on so the pager can swipe again.
                mListenViewPager.setPagingEnabled(true);
            }

            @Override
            public void onListChanged() {
                mListenViewPager.setPagingEnabled(true);
            }

            @Override
            public void onMove(int position, float x) {
            }

            @Override
            public void onStartOpen(int position, int action, boolean right) {
            }

            @Override
            public void onStartClose(int position, boolean right) {
            }

            @Override
            public void onClickFrontView(int position) {
                if (null == mSlotPeopleAdapter) {
                    return;
                }

                // A null or empty slot means the row is a free place, which leads to an add or
                // upgrade flow; an assigned slot opens its detail or the auto-holiday dialog.
                final ISlot slot = mSlotPeopleAdapter.getItem(position);
                if (slot == null || slot.isEmpty()) {
                    if (UiUtils.checkSubscriptionPendingOrWaitingUnsubscriptionAndShowPopup(getActivity())) {
                        return;
                    }
                    
                    // The adapter decides per position whether this empty row stands for a slot
                    // that needs a plan upgrade before it can be used.
                    if (mSlotPeopleAdapter.isNeededToOpenUpgradePopup(position)) {
                        GAUtils.sendEventToGA(getActivity(),"People","TapToUpgrade","Access", null, null);
                        if (mSlotPeopleAdapter.isFreemiumUser()) {
                            if (!ListenApp.instance().authentication().isCarrierBillingSupported()) {
                                openIapStandardUpgradeConfirmPopup();
                            } else {
                                openStandardUpgradeConfirmPopup("TapToUpgrade");
                            }
                        } else if (mSlotPeopleAdapter.isStandardUser()) {
                        }
                    } else if (mSlotPeopleAdapter.isFreemiumUpgradeMsgSlot(position)) {
                        if (isContactListEmpty()) {
                            showPersonAddManually();
                        } else {
                            showContactList();
                        }
                    } else {
                        if (isContactListEmpty()) {
                            showPersonAddManually();
                        } else {
                            showContactList();
                        }
                    }
                } else {
                    // Looks for a holiday covering the current moment. The tapped position is used
                    // directly as an index into getPeopleAssignedSlots, so the adapter's row order
                    // must match that list.
                    final IHoliday holiday = ListenApp.instance().slotManager().getHolidays().findHolidayAt(new Date());
                    Boolean isEnableAutoHolidayForAssignedSlot = ListenApp.instance().slotManager().getPeopleAssignedSlots().getSlot(position).isAutoHolidayEnabled();
                    
                    // The auto-holiday dialog replaces the detail screen only when a holiday
                    // covers today, that holiday is enabled and this slot has auto holiday turned
                    // on; a false or null holiday skips it.
                    if (holiday != null && holiday.isEnabled() && isEnableAutoHolidayForAssignedSlot) {
                        DialogAutoHoliday.show(getActivity(), holiday, position);
                    } else {
                        GAUtils.sendEventToGA(getActivity(), "People", "Person","Access", null, null);
                        PeopleDetailActivity.showDetail(getActivity(), position);
                    }
                }
            }

            @Override
            public void onClickBackView(int position) {
            }

            @Override
            public void onDismiss(int[] reverseSortedPositions) {
            }

            @Override
            public void onFirstListItem() {
            }

            @Override
            public void onLastListItem() {
            }

            @Override
            public int onChangeSwipeMode(int position) {
                return 3;
            }

            @Override
            public void onChoiceChanged(int position, boolean selected) {
            }

            @Override
            public void onChoiceStarted() {
            }

            @Override
            public void onChoiceEnded() {
            }

            @Override
            public void onTouchAction(int touchAction) {
                if (mListenViewPager == null) {
                    return;
                }
                // ACTION_DOWN stops the pager from paging so the horizontal gesture reaches the
                // row; ACTION_UP, ACTION_CANCEL and any other action turn paging back on.
                switch (touchAction) {
                case MotionEvent.ACTION_DOWN:
                    mListenViewPager.setPagingEnabled(false);
                    break;
                case MotionEvent.ACTION_MOVE: // paging state is left unchanged while moving
                    break;
                default:
                    mListenViewPager.setPagingEnabled(true);
                    break;
                }
            }
        });
        // The offset is the device width minus 100 dp converted to pixels; for example, a 1080 px
        // wide screen where 100 dp converts to 300 px gives an offset of 780 px.
        mSwipeListView.setOffsetLeft(UiUtils.getDeviceWidthPixels(getActivity()) - UiUtils.dipsToPixels(getActivity(), 100));

        final SwipeListView mSwipeListViewForGroup = (SwipeListView) mRootView.findViewById(R.id.lvGroupList);
        mSwipeListViewForGroup.setDrawingCacheEnabled(false);
        mSwipeListViewForGroup.setSwipeListViewListener(new SwipeListViewListener() {
            @Override
            public void onOpened(int position, boolean toRight) {
            }

            @Override
            public void onClosed(int position, boolean fromRight) {
                mListenViewPager.setPagingEnabled(true);
            }

            @Override
            public void onListChanged() {
                mListenViewPager.setPagingEnabled(true);
            }

            @Override
            public void onMove(int position, float x) {
            }

            @Override
            public void onStartOpen(int position, int action, boolean right) {
            }

            @Override
            public void onStartClose(int position, boolean right) {
            }

            @Override
            public void onClickFrontView(int position) {
                // Any exception while building or starting the intent, such as an out-of-range
                // getItem, is printed and the tap is ignored.
                try {
                    Intent intent = new Intent(getActivity(), GroupActivity.class);
                    // If the group adapter has not been built yet, GroupActivity starts with no
                    // extra_id, the same intent the create-group row sends.
                    if (mGroupAdapter != null) {
                        intent.putExtra("extra_id", mGroupAdapter.getItem(position).getId());
                    }
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onClickBackView(int position) {
            }

            @Override
            public void onDismiss(int[] reverseSortedPositions) {
            }

            @Override
            public void onFirstListItem() {
            }

            @Override
            public void onLastListItem() {
            }

            @Override
            public int onChangeSwipeMode(int position) {
                return 3;
            }

            @Override
            public void onChoiceChanged(int position, boolean selected) {
            }

            @Override
            public void onChoiceStarted() {
            }

            @Override
            public void onChoiceEnded() {
            }

            @Override
            public void onTouchAction(int touchAction) {
                if (mListenViewPager == null) {
                    return;
                }
                switch (touchAction) {
                case MotionEvent.ACTION_DOWN:
                    mListenViewPager.setPagingEnabled(false);
                    break;
                case MotionEvent.ACTION_MOVE: // paging state is left unchanged while moving
                    break;
                default:
                    mListenViewPager.setPagingEnabled(true);
                    break;
                }
            }
        });
        mSwipeListViewForGroup.setOffsetLeft(UiUtils.getDeviceWidthPixels(getActivity()) - UiUtils.dipsToPixels(getActivity(), 100));

        // for Recommended Peoples
        mRecommendedPeople = ListenApp.instance().getRecommendedPeoples();
        // The more-people list uses the same swipe and paging handling as the slot and group
        // lists; only onClickFrontView differs.
        final SwipeListView swipeListViewForMorePeople = (SwipeListView) mRootView.findViewById(R.id.lvMorePeopleList);
        swipeListViewForMorePeople.setDrawingCacheEnabled(false);
        swipeListViewForMorePeople.setSwipeListViewListener(new SwipeListViewListener() {
            @Override
            public void onOpened(int position, boolean toRight) {
            }

            @Override
            public void onClosed(int position, boolean fromRight) {
                mListenViewPager.setPagingEnabled(true);
            }

            @Override
            public void onListChanged() {
                mListenViewPager.setPagingEnabled(true);
            }

            @Override
            public void onMove(int position, float x) {
            }

            @Override
            public void onStartOpen(int position, int action, boolean right) {
            }

            @Override
            public void onStartClose(int position, boolean right) {
            }

            @Override
            public void onClickFrontView(int position) {
                // The access event is sent before the subscription gate, so it is recorded even
                // when the pending-subscription popup stops the tap.
                GAUtils.sendEventToGA(getActivity(), "People", "MorePeople","Access", null, null);
                if (UiUtils.checkSubscriptionPendingOrWaitingUnsubscriptionAndShowPopup(getActivity())) {
                    return;
                }
                
                // At or above the account's slot limit, premium users get the maximum-limit alert
                // with the limit filled into the message. Freemium users get a standard upgrade
                // popup, standard users get the same limit alert, and the tap then ends.
                if (isAssignedSlotReachedToMaxSlotCount()) {
                    if (ListenApp.instance().getAccount().getBillingPlanType() == BillingPlanType.PREMIUM) {
                        openAlertMsgPopup(getString(R.string.popup_upgrade_premium_maximum_slot_limit_title), String.format(getString(R.string.popup_upgrade_premium_maximum_slot_limit_msg),FragmentPeopleUtils.getMaxSlotCountFromAccount()));
                    } else {
                        GAUtils.sendEventToGA(getActivity(), "People", "MorePeople","UpgradePopup", null, null);
                        if (mSlotPeopleAdapter.isFreemiumUser()) {
                            if (!ListenApp.instance().authentication().isCarrierBillingSupported()) {
                                openIapStandardUpgradeConfirmPopup();
                            } else {
                                openStandardUpgradeConfirmPopup("MorePeople");
                            }
                        } else if (mSlotPeopleAdapter.isStandardUser()) {
                            openAlertMsgPopup(getString(R.string.popup_upgrade_premium_maximum_slot_limit_title), String.format(getString(R.string.popup_upgrade_premium_maximum_slot_limit_msg),FragmentPeopleUtils.getMaxSlotCountFromAccount()));
                        }
                    }
                    return;
                }
                
                // No person at this position is treated as a request to add someone not in the
                // recommendations; a person here opens the unassigned detail screen prefilled with
                // that contact.
                IPeople people = mRecommendedPeople.getPeople(position);
                if (people == null) {
                    GAUtils.sendEventToGA(getActivity(), "People", "MorePeople", "MorePress", null, null);
                    
                    // This is an exact equality test against the limit, and non-premium users who
                    // meet it are sent into the upgrade flow before any add screen opens.
                    if (getSlotList().getAssignedSlotCount() == FragmentPeopleUtils.getMaxSlotCountFromAccount()) { 
                        if (!isPremiumUser()) {
                            GAUtils.sendEventToGA(getActivity(), "People", "MorePeople", "UpgradePopup", null, null);
                            
                            if (mSlotPeopleAdapter.isFreemiumUser()) {
                                
                                if (!ListenApp.instance().authentication().isCarrierBillingSupported()) {
                                    openIapStandardUpgradeConfirmPopup();
                                } else {
                                    openStandardUpgradeConfirmPopup("MorePeople");
                                }
                                
                            } else if (mSlotPeopleAdapter.isStandardUser()) {
                            }
                            return;
                        }
                    }
                    
                    if (isContactListEmpty()) {
                        showPersonAddManually();
                    } else {
                        showContactList();
                    }
                } else {
                    GAUtils.sendEventToGA(getActivity(), "People", "MorePeople", "AddPerson", null, null);
                    // The recommended person's contact id, name and number are passed on, so the
                    // detail screen can assign them to a slot without asking again.
                    PeopleDetailActivity.showUnassignedDetail(getActivity(), people.getContactId(), people.getName(), people.getPhoneNumber());
                }
            }

            @Override
            public void onClickBackView(int position) {
            }

            @Override
            public void onDismiss(int[] reverseSortedPositions) {
            }

            @Override
            public void onFirstListItem() {
            }

            @Override
            public void onLastListItem() {
            }

            @Override
            public int onChangeSwipeMode(int position) {
                return 3;
            }

            @Override
            public void onChoiceChanged(int position, boolean selected) {
            }

            @Override
            public void onChoiceStarted() {
            }

            @Override
            public void onChoiceEnded() {
            }

            @Override
            public void onTouchAction(int touchAction) {
                if (mListenViewPager == null) {
                    return;
                }
                switch (touchAction) {
                case MotionEvent.ACTION_DOWN:
                    mListenViewPager.setPagingEnabled(false);
                    break;
                case MotionEvent.ACTION_MOVE: // paging state is left unchanged while moving
                    break;
                default:
                    mListenViewPager.setPagingEnabled(true);
                    break;
                }
            }
        });
        swipeListViewForMorePeople.setOffsetLeft(UiUtils.getDeviceWidthPixels(getActivity()) - UiUtils.dipsToPixels(getActivity(), 100));

        ViewGroup addPersonLayout = (ViewGroup) mRootView.findViewById(R.id.llAddPerson);
        // Adds a person by hand after the same subscription gate and slot-limit popups the other
        // add paths use.
        addPersonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GAUtils.sendEventToGA(getActivity(), "People", "MorePeople", "MorePress", null, null);
                if (UiUtils.checkSubscriptionPendingOrWaitingUnsubscriptionAndShowPopup(getActivity())) {
                    return;
                }
                
                if (isAssignedSlotReachedToMaxSlotCount()) {
                    if (ListenApp.instance().getAccount().getBillingPlanType() == BillingPlanType.PREMIUM) {
                        openAlertMsgPopup(getString(R.string.popup_upgrade_premium_maximum_slot_limit_title), String.format(getString(R.string.popup_upgrade_premium_maximum_slot_limit_msg),FragmentPeopleUtils.getMaxSlotCountFromAccount()));
                    } else {
                        GAUtils.sendEventToGA(getActivity(), "People", "MorePeople","UpgradePopup", null, null);
                        if (mSlotPeopleAdapter.isFreemiumUser()) {
                            if (!ListenApp.instance().authentication().isCarrierBillingSupported()) {
                                openIapStandardUpgradeConfirmPopup();
                            } else {
                                openStandardUpgradeConfirmPopup("MorePeople");
                            }
                        } else if (mSlotPeopleAdapter.isStandardUser()) {
                            openAlertMsgPopup(getString(R.string.popup_upgrade_premium_maximum_slot_limit_title), String.format(getString(R.string.popup_upgrade_premium_maximum_slot_limit_msg),FragmentPeopleUtils.getMaxSlotCountFromAccount()));
                        }
                    }
                    return;
                }
                
                showPersonAddManually();
            }
        });

        ViewGroup chooseFromContactsLayout = (ViewGroup) mRootView.findViewById(R.id.llChooseFromContacts);
        // Same gate and limit checks as the add-person row, but leads to the contact picker
        // instead of the manual dialog.
        chooseFromContactsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GAUtils.sendEventToGA(getActivity(), "People",	"MorePeople", "MorePress", null, null);
                if (UiUtils.checkSubscriptionPendingOrWaitingUnsubscriptionAndShowPopup(getActivity())) {
                    return;
                }

                if (isAssignedSlotReachedToMaxSlotCount()) {
                    if (ListenApp.instance().getAccount().getBillingPlanType() == BillingPlanType.PREMIUM) {
                        openAlertMsgPopup(getString(R.string.popup_upgrade_premium_maximum_slot_limit_title), String.format(getString(R.string.popup_upgrade_premium_maximum_slot_limit_msg),FragmentPeopleUtils.getMaxSlotCountFromAccount()));
                    } else {
                        GAUtils.sendEventToGA(getActivity(), "People","MorePeople", "UpgradePopup", null, null);
                        if (mSlotPeopleAdapter.isFreemiumUser()) {
                            if (!ListenApp.instance().authentication().isCarrierBillingSupported()) {
                                openIapStandardUpgradeConfirmPopup();
                            } else {
                                openStandardUpgradeConfirmPopup("MorePeople");
                            }
                        } else if (mSlotPeopleAdapter.isStandardUser()) {
                            openAlertMsgPopup(getString(R.string.popup_upgrade_premium_maximum_slot_limit_title), String.format(getString(R.string.popup_upgrade_premium_maximum_slot_limit_msg),FragmentPeopleUtils.getMaxSlotCountFromAccount()));
                        }
                    }
                    return;
                }

                showContactList();
            }
        });

        ViewGroup createGroupLayout = (ViewGroup) mRootView.findViewById(R.id.llCreateGroup);
        createGroupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Creating a group is only gated by the subscription state; the group limit is
                // enforced by hiding this row in reDrawListForGroup.
                if (UiUtils.checkSubscriptionPendingOrWaitingUnsubscriptionAndShowPopup(getActivity())) {
                    return;
                }
                
                Intent intent = new Intent(getActivity(), GroupActivity.class);
                startActivity(intent);
            }
        });

        // initSlotPeople can run several times on the same root view; removing the old listener
        // first keeps only one registered, so scroll events don't trigger several rounds of close
        // calls.
        if (mScrollChangedListener != null) {
            mRootView.getViewTreeObserver().removeOnScrollChangedListener(mScrollChangedListener);
        }
        mScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Any scroll in the root view's tree closes rows left open in all three lists, so
                // a swiped row doesn't stay revealed while it moves.
                mSwipeListView.closeOpenedItems();
                mSwipeListViewForGroup.closeOpenedItems();
                swipeListViewForMorePeople.closeOpenedItems();
            }
        };
        mRootView.getViewTreeObserver().addOnScrollChangedListener(mScrollChangedListener);
        
        // Drawing the slot list first sets mSlotPeopleAdapter, which the more-people click
        // handlers and the upgrade callbacks rely on.
        reDrawListViwForSlot();
        reDrawListViewForMorePeople();
    }

    /**
     * Builds the add-a-person dialog with name and phone fields. The positive button passes the
     * trimmed values to handlePeopleAddEvent, which dismisses the dialog only when it opens the
     * detail screen, so invalid input leaves the dialog up.
     */
    private void showPersonAddManually() {
        RNAlertDialogNotDismiss.Builder builder = new RNAlertDialogNotDismiss.Builder(getActivity());
        builder.setTitle(R.string.people_add_a_person);
        
        View dlgLayout = getActivity().getLayoutInflater().inflate(R.layout.layout_popup_people_add, null);
        final EditText etName = (EditText) dlgLayout.findViewById(R.id.etName);
        
        final EditText etPhoneNumber = (EditText) dlgLayout.findViewById(R.id.etPhoneNumber);
        builder.setView(dlgLayout);
        
        builder.setPositiveButton(R.string.people_btn_add, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                // The keyboard is hidden 10 ms later on the main looper, after the button click
                // has been handled.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UiUtils.hideKeyboard(getActivity());
                    }
                }, 10);
                
                String name = "";
                // Both inputs default to an empty string and are trimmed, so input of only spaces
                // counts as empty in handlePeopleAddEvent.
                if (etName.getText() != null && etName.getText().toString() != null) {
                    name = etName.getText().toString().trim();
                }
                
                String phoneNumber = "";
                if (etPhoneNumber.getText() != null && etPhoneNumber.getText().toString() != null) {
                    phoneNumber = etPhoneNumber.getText().toString().trim();
                }
                
                handlePeopleAddEvent(dialog, name, phoneNumber);
            }
        });
        
        builder.setNegativeButton(R.string.common_btn_cancel_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                // Cancel toggles the soft input and dismisses the dialog together, 10 ms after the
                // click, instead of dismissing at once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        dialog.dismiss();
                    }
                }, 10);
            }
        });
        
        // The dialog is shown before the focus listener is set and focus is requested, so the
        // focus change below opens the keyboard on the visible name field.
        builder.createDialog().show();
        
        etName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            UiUtils.showKeyboard(getActivity(), etName);
                        }
                    }, 10);
                }
            }
        });

        etName.requestFocus();
    }
    
    /**
     * Validates the dialog input and either opens the unassigned detail screen or reports why not.
     * An empty name or number gives the generic error toast, and a digit count outside the allowed
     * range gives the invalid-number toast. A number already used by a slot or group shows a
     * message. Every failure leaves the add dialog open.
     */
    private void handlePeopleAddEvent(final DialogInterface dialog, String name, String phoneNumber) {
        boolean isValid = false;
        
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(phoneNumber)) {
            // Returns early after the toast, so the later isValid branch never runs for an
            // out-of-range number.
            if (PhoneNumberUtilsByRN.isUnderMinDigitOrUpperMaxDigit(phoneNumber)) {
                isValid = false;
                
                Toast.makeText(getActivity(), R.string.activity_people_add_invalid_phone_number_message, Toast.LENGTH_SHORT).show();
                return;
            } else {
                isValid = true;
            }
        }
        
        if (isValid) {
            
            GAUtils.sendEventToGA(mRootView.getContext(), "People", "TapToAddPerson", "AddPerson", null, null);
            
            // With no slot manager or slot list, the method returns silently and the add dialog
            // stays open.
            if (null == ListenApp.instance().slotManager()) {
                return;
            }
            ISlotList slotList = ListenApp.instance().slotManager().getSlots();
            if (slotList == null) {
                return;
            }
            
            // Keeps only digits before the duplicate checks; for example, "012-345 678" becomes
            // "012345678", so stored numbers are compared without separators.
            phoneNumber = phoneNumber.replaceAll("[^0-9]", ""); 
            int duplicationTestIndex = slotList.findSlotIndexByPhoneNumber(phoneNumber);
            IGroupManager groupManager = ListenApp.instance().groupManager();
            
            // findSlotIndexByPhoneNumber returns -1 when no slot holds the number, and the number
            // must also be absent from every group before the detail screen opens.
            if (duplicationTestIndex == -1 && !groupManager.isPeopleRegistered(phoneNumber)) {
                // A manually entered person has no contact record, so 0 is passed as the contact
                // id.
                int testContactId = 0;
                PeopleDetailActivity.showUnassignedDetail(getActivity(), testContactId, name, phoneNumber);
                
                dialog.dismiss();
            } else {
                // The duplicate message has its own OK handler; the add dialog behind it is not
                // dismissed, so the user can edit the number.
                DialogMessage.show(getActivity(), R.string.person_edit_confirm_title, R.string.person_assigned_phone_number_msg, R.string.common_btn_ok_title,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });                
            }
            
        } else {
            Toast.makeText(getActivity(), R.string.activity_people_add_toast_error_msg, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Rebuilds the assigned-slot section from the current slot list: a new adapter is created each
     * time, the list is sized to fit all its rows, and the title and count rows are shown or
     * hidden. With no account it returns before touching any view.
     */
    private void reDrawListViwForSlot() {
        if (ListenApp.instance().getAccount() == null) {
            return;
        }

        SwipeListView swipeView = (SwipeListView) mRootView.findViewById(R.id.lvSlotList);
        ISlotList slotPeopleList = getSlotList();
        mSlotPeopleAdapter = new AdapterSlotItem(getActivity(), slotPeopleList);
        swipeView.setAdapter(mSlotPeopleAdapter);

        int assignedSlotsCount = slotPeopleList.getAssignedSlotCount();
        
        ViewGroup llRegularCallersTitle = (ViewGroup) mRootView.findViewById(R.id.llRegularCallersTitle);
        ViewGroup llGetMoreSlot = (ViewGroup) mRootView.findViewById(R.id.llGetMoreSlot);
        ViewGroup llAssignedPeopleInfo = (ViewGroup) mRootView.findViewById(R.id.llAssignedPeopleInfo);
        
        // Zero assigned slots hide the whole section, including the title and the count row.
        if (assignedSlotsCount <= 0) {
            llRegularCallersTitle.setVisibility(View.GONE);
            swipeView.setVisibility(View.GONE);
            llGetMoreSlot.setVisibility(View.GONE);
            llAssignedPeopleInfo.setVisibility(View.GONE);
        } else {
            llRegularCallersTitle.setVisibility(View.VISIBLE);
            swipeView.setVisibility(View.VISIBLE);

            // For example, 4 rows at a density where 80 dp is 160 px and 8 dp is 16 px give 4 ×
            // 160 + 3 × 16 = 688 px.
            int listViewHeight = (int) ((UiUtils.dipsToPixels(getActivity(), LIST_ITEM_HEIGHT_DP)
                    * mSlotPeopleAdapter.getCount()) + (UiUtils.dipsToPixels(getActivity(), LIST_VIEW_DIVIDER_HEIGHT_DP) * (mSlotPeopleAdapter.getCount() - 1)));

            LinearLayout.LayoutParams listViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, listViewHeight);
            listViewParams.setMargins(UiUtils.dipsToPixels(getActivity(), LIST_ITEM_MARGIN_LEFT_DP), 0,
                    UiUtils.dipsToPixels(getActivity(), LIST_ITEM_MARGIN_RIGHT_DP),
                    UiUtils.dipsToPixels(getActivity(), LIST_ITEM_MARGIN_BOTTOM_DP));

            swipeView.setLayoutParams(listViewParams);
            swipeView.invalidateViews();
            
            int maxSlot = ListenApp.instance().getAccount().getMaxSlotCount();
            
            // Below the account's slot maximum, the assigned-count row appears only when there are
            // more than 5 rows; for example, with a maximum of 10, 6 rows show "6" and 5 rows show
            // nothing.
            if (mSlotPeopleAdapter.getCount() < maxSlot) {
                llGetMoreSlot.setVisibility(View.GONE);
                llAssignedPeopleInfo.setVisibility(View.GONE);
                
                if (mSlotPeopleAdapter.getCount() > 5) {
                    llAssignedPeopleInfo.setVisibility(View.VISIBLE);
                    
                    TextView tvAssignedPeopleNum = (TextView) mRootView.findViewById(R.id.tvAssignedPeopleNum);
                    tvAssignedPeopleNum.setText(String.valueOf(mSlotPeopleAdapter.getCount()));
                }
                
            } else {
                // At or above the maximum, freemium and standard users see no count row, while any
                // other plan sees the current row count.
                if (mSlotPeopleAdapter.isFreemiumUser() || mSlotPeopleAdapter.isStandardUser()) {
                    llGetMoreSlot.setVisibility(View.GONE);
                    llAssignedPeopleInfo.setVisibility(View.GONE);
                } else {
                    llGetMoreSlot.setVisibility(View.GONE);
                    llAssignedPeopleInfo.setVisibility(View.VISIBLE);
                    
                    TextView tvAssignedPeopleNum = (TextView) mRootView.findViewById(R.id.tvAssignedPeopleNum);
                    tvAssignedPeopleNum.setText(String.valueOf(mSlotPeopleAdapter.getCount()));
                }
            }
        }
    }
    
    /**
     * Rebuilds the group section. A null group list hides the title and list but still offers the
     * create row. Otherwise a new AdapterGroupItem2 is built with a data-set observer that reruns
     * this method, the list is sized to its row count, and the create row is shown only while the
     * number of groups is below the manager's maximum.
     */
    private void reDrawListForGroup() {
        if (ListenApp.instance().groupManager() == null) {
            return;
        }

        SwipeListView swipeView = (SwipeListView) mRootView.findViewById(R.id.lvGroupList);
        ViewGroup llGroupTitle = (ViewGroup) mRootView.findViewById(R.id.llGroupTitle);
        ViewGroup llCreateGroup = (ViewGroup) mRootView.findViewById(R.id.llCreateGroup);
        
        List<IGroup> groupList = ListenApp.instance().groupManager().getGroupList();
        if (groupList == null) {
            llGroupTitle.setVisibility(View.GONE);
            swipeView.setVisibility(View.GONE);
            
            llCreateGroup.setVisibility(View.VISIBLE);
            
            return;
        }

        mGroupAdapter = new AdapterGroupItem2(getActivity(), groupList);
        // Every data change on the adapter rebuilds the section, including a fresh adapter and a
        // new observer, so the list height always matches the current group count.
        mGroupAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                reDrawListForGroup();
            }
        });
        swipeView.setAdapter(mGroupAdapter);

        int assignedCount = groupList.size();

        // An empty list hides the title and the list but leaves the create row as its earlier
        // visibility set it.
        if (assignedCount <= 0) {
            llGroupTitle.setVisibility(View.GONE);
            swipeView.setVisibility(View.GONE);
        } else {
            llGroupTitle.setVisibility(View.VISIBLE);
            swipeView.setVisibility(View.VISIBLE);

            int listViewHeight = (int) ((UiUtils.dipsToPixels(getActivity(), LIST_ITEM_HEIGHT_DP)
                    * assignedCount) + (UiUtils.dipsToPixels(getActivity(), LIST_VIEW_DIVIDER_HEIGHT_DP) * (assignedCount - 1)));

            LinearLayout.LayoutParams listViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, listViewHeight);
            listViewParams.setMargins(UiUtils.dipsToPixels(getActivity(), LIST_ITEM_MARGIN_LEFT_DP), 0,
                    UiUtils.dipsToPixels(getActivity(), LIST_ITEM_MARGIN_RIGHT_DP),
                    UiUtils.dipsToPixels(getActivity(), LIST_ITEM_MARGIN_BOTTOM_DP));

            swipeView.setLayoutParams(listViewParams);
            swipeView.invalidateViews();
            
            // For example, with a maximum of 3 groups, 2 groups keep the create row visible and 3
            // hide it.
            if (assignedCount < ListenApp.instance().groupManager().getMaxCount()) {
                llCreateGroup.setVisibility(View.VISIBLE);
            } else {
                llCreateGroup.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Filters mRecommendedPeople in place, then binds it to a new AdapterMorePeopleItem whose
     * observer reruns this method. Whether the section is shown depends on
     * FragmentPeopleUtils.isRecommededPeopleListEmpty rather than on the filtered count. When it
     * is empty, only the add-person row can appear, and only below the slot limit.
     */
    private void reDrawListViewForMorePeople() {
        if (ListenApp.instance().getAccount() == null) {
            return;
        }

        ListView listView = (ListView) mRootView.findViewById(R.id.lvMorePeopleList);
        // Removes people already in a slot or group and duplicate names, so the adapter count
        // below reflects the filtered list; a null list is left untouched.
        filterOutAssignedPeopleFromRecommandedPeoples(mRecommendedPeople);

        AdapterMorePeopleItem adapterMorePeopleList = new AdapterMorePeopleItem(getActivity(), mRecommendedPeople);
        adapterMorePeopleList.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();

                reDrawListViewForMorePeople();
            }
        });
        listView.setAdapter(adapterMorePeopleList);

        ViewGroup llMorePeopleTitle = (ViewGroup) mRootView.findViewById(R.id.llMorePeopleTitle);
        ViewGroup llAddPerson = (ViewGroup) mRootView.findViewById(R.id.llAddPerson);
        ViewGroup llChooseFromContacts = (ViewGroup) mRootView.findViewById(R.id.llChooseFromContacts);
        
        if (FragmentPeopleUtils.isRecommededPeopleListEmpty()) {
            llMorePeopleTitle.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            llChooseFromContacts.setVisibility(View.GONE);
            
            // With no recommendations, the add-person row is the only way left to add someone, and
            // it is hidden once the slot limit is reached.
            if (isAssignedSlotReachedToMaxSlotCount()) {
                llAddPerson.setVisibility(View.GONE);
            } else {
                llAddPerson.setVisibility(View.VISIBLE);
            }
        } else {
            llMorePeopleTitle.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);

            int listViewHeight = (int) ((UiUtils.dipsToPixels(getActivity(), LIST_ITEM_HEIGHT_DP)
                    * adapterMorePeopleList.getCount()) + (UiUtils.dipsToPixels(getActivity(), LIST_VIEW_DIVIDER_HEIGHT_DP) * (adapterMorePeopleList.getCount() - 1)));

            LinearLayout.LayoutParams listViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, listViewHeight);
            listViewParams.setMargins(UiUtils.dipsToPixels(getActivity(), LIST_ITEM_MARGIN_LEFT_DP), 0,
                    UiUtils.dipsToPixels(getActivity(), LIST_ITEM_MARGIN_RIGHT_DP),
                    UiUtils.dipsToPixels(getActivity(), LIST_ITEM_MARGIN_BOTTOM_DP));

            listView.setLayoutParams(listViewParams);
            // Clearing focus keeps the inner list from taking focus after its adapter and size
            // change.
            listView.setFocusable(false);
            listView.clearFocus();
            listView.invalidateViews();

            // Exactly one of the two add rows is shown: the contacts row when the device has
            // contacts, otherwise the manual add row.
            if (isContactListEmpty()) {
                llChooseFromContacts.setVisibility(View.GONE);
                llAddPerson.setVisibility(View.VISIBLE);
            } else {
                llAddPerson.setVisibility(View.GONE);
                llChooseFromContacts.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is inflated from R.menu.activity_main; onPrepareOptionsMenu then shows or hides
        // its more-contacts item.
        inflater.inflate(R.menu.activity_main, menu);
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The more-contacts item is hidden while MainActivity's side menu is open; inside any
        // other activity the menu is left unchanged.
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            MenuItem moreContactsItem = menu.findItem(R.id.menuMoreContacts);
            
            if (mainActivity.getIsSideMenuOpen()) {
                moreContactsItem.setVisible(false);
            } else {
                moreContactsItem.setVisible(true);
            }
        }       
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Handles the more-contacts item with the same subscription gate, slot-limit popups and
        // contact-or-manual choice as the more-people row, and returns true for every path so the
        // event is consumed.
        if (id == R.id.menuMoreContacts) {
            if (UiUtils.checkSubscriptionPendingOrWaitingUnsubscriptionAndShowPopup(getActivity())) {
                return true;
            }

            if (isAssignedSlotReachedToMaxSlotCount()) {
                if (ListenApp.instance().getAccount().getBillingPlanType() == BillingPlanType.PREMIUM) {
                    openAlertMsgPopup(getString(R.string.popup_upgrade_premium_maximum_slot_limit_title), String.format(getString(R.string.popup_upgrade_premium_maximum_slot_limit_msg),FragmentPeopleUtils.getMaxSlotCountFromAccount()));
                } else {
                    if (mSlotPeopleAdapter.isFreemiumUser()) {
                        if (!ListenApp.instance().authentication().isCarrierBillingSupported()) {
                            openIapStandardUpgradeConfirmPopup();
                        } else {
                            openStandardUpgradeConfirmPopup("MorePeople");
                        }
                    } else if (mSlotPeopleAdapter.isStandardUser()) {
                        openAlertMsgPopup(getString(R.string.popup_upgrade_premium_maximum_slot_limit_title), String.format(getString(R.string.popup_upgrade_premium_maximum_slot_limit_msg),FragmentPeopleUtils.getMaxSlotCountFromAccount()));
                    }
                }
                return true;
            }

            int count = getSlotList().getAssignedSlotCount();
            // Only an exact match with the account limit leads to the upgrade popup here, and only
            // for non-premium users.
            if (count == FragmentPeopleUtils.getMaxSlotCountFromAccount() && !isPremiumUser()) {
                if (mSlotPeopleAdapter.isFreemiumUser()) {
                    
                    if (!ListenApp.instance().authentication().isCarrierBillingSupported()) {
                        openIapStandardUpgradeConfirmPopup();
                    } else {
                        openStandardUpgradeConfirmPopup("MorePeople");
                    }
                    
                } else if (mSlotPeopleAdapter.isStandardUser()) {
                }
                return true;
            }

            if (isContactListEmpty()) {
                showPersonAddManually();
            } else {
                showContactList();
            }
            
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Compares the assigned slot count with the account maximum; for example, 5 assigned with a
     * maximum of 5 gives true. Any exception, such as a missing account, is printed and the result
     * is false, which lets the add paths go on.
     */
    private boolean isAssignedSlotReachedToMaxSlotCount() {
        boolean isReached = false;
        try {
            int maxSlotCount = ListenApp.instance().getAccount().getMaxSlotCount();
            int slotCount = getSlotList().getAssignedSlotCount();
            isReached = (slotCount >= maxSlotCount);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return isReached;
    }

    /**
     * A missing account counts as not premium.
     */
    private boolean isPremiumUser() {
        IAccount account = ListenApp.instance().getAccount();
        if (account == null) {
            return false;
        }

        return account.getBillingPlanType() == BillingPlanType.PREMIUM;
    }

    /*
     * Layout
     */
    private void inflateLayout(LayoutInflater inflater, ViewGroup container) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // to the container itself.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_layout_people_2, container, false);
        mRootView.setDrawingCacheEnabled(false);
    }

    /**
     * Fills the default-tone header from the slot for others, drawing the album image into both
     * the foreground and background views with a different flag for each. The artist line is
     * hidden when empty or null. Both the header and the edit button open regularCallerEdit. It is
     * called again by onDefaultRbtChanged, peopleInitial and the recommendation callback.
     */
    final void initMusicForDefault() {
        IRbt rbt = ListenApp.instance().slotManager().getSlotForOthers().getAssignedRbtForDisplay();
        
        ImageView ivDefaultRbt = (ImageView) mRootView.findViewById(R.id.ivDefaultRbt);
        ivDefaultRbt.setDrawingCacheEnabled(false);
        rbt.drawAlbumImage(ivDefaultRbt, false);

        ImageView ivDefaultRbtBackground = (ImageView) mRootView.findViewById(R.id.ivDefaultRbtBackground);
        ivDefaultRbtBackground.setDrawingCacheEnabled(false);
        rbt.drawAlbumImage(ivDefaultRbtBackground, true);

        TextView tvDefaultRbtArtist = (TextView) mRootView.findViewById(R.id.tvDefaultRbtArtist);
        tvDefaultRbtArtist.setText(rbt.getArtist());
        tvDefaultRbtArtist.setVisibility(rbt.getArtist() != null && rbt.getArtist().length() > 0 ? View.VISIBLE : View.GONE);

        TextView tvDefaultRbtTitle = (TextView) mRootView.findViewById(R.id.tvDefaultRbtTitle);
        tvDefaultRbtTitle.setText(rbt.getTitle());

        ViewGroup llDefaultRbt = (ViewGroup) mRootView.findViewById(R.id.llDefaultRbt);
        llDefaultRbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                regularCallerEdit();
            }
        });

        Button editRegularCallersButton = (Button) mRootView.findViewById(R.id.btnEditRegularCallers);
        editRegularCallersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                regularCallerEdit();
            }
        });
    }
    
    /**
     * Opens the default-tone editor unless an enabled holiday covers today and the others slot has
     * auto holiday on, in which case the auto-holiday dialog for others is shown. A null holiday
     * list ends the method after the analytics event.
     */
    private void regularCallerEdit() {
        GAUtils.sendEventToGA(getActivity(), "People", "Default","Access", null, null);
        IHolidayList holidays = ListenApp.instance().slotManager().getHolidays();
        if (holidays == null) {
            return;
        }

        final IHoliday holiday = holidays.findHolidayAt(new Date());
        if (ListenApp.instance().slotManager() != null && ListenApp.instance().slotManager().getSlotForOthers() != null) {
            Boolean isEnableAutoHolidayForOthers = ListenApp.instance().slotManager().getSlotForOthers().isAutoHolidayEnabled();
            
            if (holiday != null && holiday.isEnabled() && isEnableAutoHolidayForOthers) {
                DialogAutoHoliday.showForOthers(getActivity(), holiday);
            } else {
                moveToMusicForDefault();
            }
        }
    }

    /**
     * Starts MusicForDefaultActivity with the others slot's current tone, status tone and UGC id
     * lists plus the three shuffle flags, so the editor opens with the existing choices. It
     * returns silently when there is no slot manager or no others slot.
     */
    private void moveToMusicForDefault() {
        ISlotManager manager = ListenApp.instance().slotManager();
		if (manager == null) {
			return;
		}
        
        if (manager.getSlotForOthers() == null) {
            return;
        }
        
		ISlot slot = manager.getSlotForOthers();

        Intent intent = new Intent(getActivity(), MusicForDefaultActivity.class);
        // The casts require getRbtIdList to return an ArrayList at runtime;
        // putStringArrayListExtra accepts only that type.
        intent.putStringArrayListExtra("KEY_SELECTED_DEFAULT_MUSIC_LIST",
                (ArrayList<String>) slot.getAssignedRbtList().getRbtIdList());
        intent.putStringArrayListExtra("KEY_SELECTED_DEFAULT_STATUS_LIST",
                (ArrayList<String>) slot.getAssignedStatusRbtList().getRbtIdList());
        intent.putStringArrayListExtra("KEY_SELECTED_DEFAULT_UGC_LIST",
                (ArrayList<String>) slot.getAssignedUgcRbtList().getRbtIdList());
        intent.putExtra("KEY_SELECTED_SHUFFLE_MUSIC",
                slot.isShuffleActivated());
        intent.putExtra("KEY_SELECTED_SHUFFLE_STATUS",
                slot.isShuffleStatusToneActivated());
        intent.putExtra("KEY_SELECTED_SHUFFLE_UGC",
                slot.isShuffleUgcToneActivated());

        startActivityForResult(intent, REQUEST_MUSIC_FOR_DEFAULT);
    }

    /**
     * The result comes back to onActivityResult under REQUEST_PHONE_NUMBER.
     */
    private void showContactList() {
        GAUtils.sendEventToGA(getActivity(), "People", "MorePeople", "Contacts", null, null);
        
        Intent intent = new Intent(getActivity(), PeopleContactListActivity.class);
        startActivityForResult(intent, REQUEST_PHONE_NUMBER);
    }

    /**
     * Handles only the contact picker's result, and a null intent ends it. A picked contact with
     * both a name and a number opens the unassigned detail screen, using -1 as the id when none
     * was returned. A missing name or number shows the contact-not-found alert instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_PHONE_NUMBER) {
            if (data == null) {
                return;
            }

            int id = -1;
            if (data.hasExtra(PARAM_ID)) {
                id = data.getIntExtra(PARAM_ID, -1);
            }

            String name = "";
            if (data.hasExtra(PARAM_NAME)) {
                name = data.getStringExtra(PARAM_NAME);
            }

            String phoneNumber = "";
            if (data.hasExtra(PARAM_PHONE_NUMBER)) {
                phoneNumber = data.getStringExtra(PARAM_PHONE_NUMBER);
            }

            boolean isValid = true;
            String errMsg = null;

            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(phoneNumber)) {
                isValid = false;
                errMsg = getString(R.string.contact_not_found_phone_number_msg);
            }

            if (isValid) {
                PeopleDetailActivity.showUnassignedDetail(getActivity(), id, name, phoneNumber);
            } else {
                openAlertMsgPopup(getString(R.string.contact_not_found_phone_number_title), errMsg);
            }
        }
    }

    /**
     * Removes from the list, in place, anyone who is null, already in a slot, registered in a
     * group, or whose name repeats one already kept; a missing group manager removes everyone. The
     * index only advances when a person is kept, because a removal shifts the following entries
     * down. For example, in [A, B(assigned), C], A is kept at 0, B is removed, and C, now at 1, is
     * checked next.
     */
    private void filterOutAssignedPeopleFromRecommandedPeoples(IPeopleList peopleList) {
        if (peopleList == null) {
            return;
        }

        int index = 0;
        IPeopleList filteredPeopleList = new PeopleList();
        while (index < peopleList.getPeopleCount()) {
            IPeople people = peopleList.getPeople(index);
            IGroupManager groupManager = ListenApp.instance().groupManager();

            if (people == null || getSlotList() == null || getSlotList().findSlotByPhoneNumber(people.getPhoneNumber()) != null ||
            		groupManager == null || groupManager.isPeopleRegistered(people.getPhoneNumber())
                    || !duplicateRecommendedPeopleCheck(people, filteredPeopleList)) {
                peopleList.removePeople(index);
            } else {
                filteredPeopleList.addPeople(people);
                index++;
            }
        }
    }

    /**
     * Returns true when no kept person shares this name ignoring case, so true means keep. For
     * example, after "X" is kept, a later "x" returns false and is removed; an empty kept list
     * always gives true.
     */
    private boolean duplicateRecommendedPeopleCheck(IPeople people, IPeopleList peopleList) {
        boolean result = true;
        if (peopleList.getPeopleCount() <= 0) {
            return result;
        }

        for (IPeople p : peopleList) {
            if (p.getName().equalsIgnoreCase(people.getName())) {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Shows a titled message with one OK button whose listener does nothing further; the dialog's
     * own button handling closes it.
     */
    public void openAlertMsgPopup(String title, String msg) {
        RNAlertDialog.Builder builder = new RNAlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(getString(R.string.common_btn_ok_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Fetches billing plans filtered by the standard plan type, shows a confirm popup for the
     * standard plan, and on confirm upgrades through the store. The opener string only labels the
     * analytics events. A null activity, a null result or a missing standard plan end the flow,
     * with a generic error for the last two.
     */
    public void openStandardUpgradeConfirmPopup(final String opener) {
        final Context context = getActivity();
        if (context == null) {
            return;
        }
        
        // The progress dialog stays up until the store callback hides it, whether the fetch
        // succeeded or not.
        final DialogProgress dialog = DialogProgress.createAndShowDialogWithMessage(context, R.string.common_indicator_please_wait_msg);
        ListenApp.instance().store().getBillingPlans(BillingPlanType.STANDARD.toString(), new IStoreResultCallback<IBillingPlanList>() {
            @Override
            public void onComplete(StoreRequest storeRequest, StoreError storeError, IBillingPlanList result) {
                // Any exception while building or showing the popup is printed, after the progress
                // dialog has already been hidden.
                try {
                    dialog.hide();
                    
                    if (result == null) {
                        DialogGenericError.show(context);
                        return;
                    }

                    final IBillingPlan standardPlan = result.findBillingPlanByType(BillingPlanType.STANDARD);
                    if (standardPlan == null) {
                        DialogGenericError.show(context);
                        return;
                    }

                    RNAlertDialog.Builder builder = new RNAlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.popup_upgrade_to_standard_title);
                    builder.setView(UiUtils.getPopupViewForStandardUpgrade(getActivity(), standardPlan));
                    builder.setPositiveButton(R.string.common_btn_upgrade_title, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final DialogProgress progressDialog = DialogProgress.createAndShowDialogWithMessage(getActivity(), R.string.common_indicator_please_wait_msg);
                            // The callback only acts when the request is CHANGE_BILLING_PLAN.
                            // Success shows a toast and refreshes the slot adapter so the new
                            // limit shows; each known error gets its own dialog, toast or
                            // exception screen, and anything else gets the generic failure toast.
                            ListenApp.instance().store().upgradeBillingPlan(standardPlan, new IStoreCallback() {
                                @Override
                                public void onComplete(StoreRequest request, StoreError storeError, String result) {
                                    progressDialog.hide();
                                    if (request == StoreRequest.CHANGE_BILLING_PLAN) {
                                        if (storeError == StoreError.NONE) {
                                            GAUtils.sendEventToGA(getActivity(), "People", opener, "StandardUpgradeSuccess", "CarrierBilling", null);
                                            Toast.makeText(getActivity(), getString(R.string.popup_upgrade_standard_success_toast_msg), Toast.LENGTH_SHORT)
                                                    .show();
                                            mSlotPeopleAdapter.notifyDataSetChanged();
                                        } else if (storeError == StoreError.INVALID_TOKEN) {
                                            DialogTokenExpire.show(getActivity());
                                        } else if (storeError == StoreError.INSUFFICIENT_DEPOSIT) {
                                            Toast.makeText(getActivity(), getString(R.string.popup_upgrade_insufficient_deposit_toast_msg), Toast.LENGTH_SHORT)
                                                    .show();
                                        } else if (storeError == StoreError.INVALID_PRODUCT) {
                                            DialogUpgradeBillingPlanError.show(getActivity(), null);
                                        } else if (storeError == StoreError.USER_BLOCK_CONTENT_DOWNLOAD) {
                                            DialogPurchaseBlockContentError.show(getActivity(), null);
                                        } else if (storeError == StoreError.INVALID_SUBSCRIPTION_STATUS) {
                                            ExceptionCasesActivity.suspendedCustomerException(getActivity());
                                        } else if (storeError == StoreError.SUSPENDED_MSISDN) {
                                            ExceptionCasesActivity.suspendedMsisdnException(getActivity());
                                        } else if (storeError == StoreError.INVALID_BILLING_TOKEN) {
                                            DialogMessage.show(getActivity(), R.string.exception_cases_msg_invalid_billing_token_title, R.string.exception_cases_msg_invalid_billing_token, R.string.common_btn_ok_title,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(final DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    }, true);
                                        } else {
                                            Toast.makeText(getActivity(), getString(R.string.popup_upgrade_failed_toast_msg), Toast.LENGTH_SHORT)
                                                    .show();
                                        }
                                    }
                                }
                            });
                            // The trace log is written as soon as the upgrade is requested, before
                            // the store callback reports the outcome.
                            ListenApp.instance().store().addEventTraceLog(TraceEvent.Type.UpgradeStandard, TraceEvent.Source.People, null);
                        }
                    });
                    builder.setNegativeButton(R.string.common_btn_cancel_title, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    
                    GAUtils.sendEventToGA(getActivity(), "People", opener, "StandardAccess", null, null);
                    builder.show();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Chooses the custom-layout premium popup when the region is "US" ignoring case and the
     * account's carrier id matches the literal checked here; every other account gets the
     * builder-based popup.
     */
    public void openPremiumUpgradeConfirmPopup(String opener) {
        IAccount account = ListenApp.instance().getAccount();
        if (ListenApp.instance().getRegion().equalsIgnoreCase("US") && account.getCarrier().getId().equalsIgnoreCase("tmusa")) {
            premiumUpgradeConfirmPopupTMOUS(opener);
        } else {
            premiumUpgradeConfirmPopup(opener);
        }
    }

    /**
     * Fetches premium plans and shows a custom no-title dialog, inflated from the billing-plan
     * layout, describing the premium upgrade. Its upgrade button starts the same store upgrade and
     * error handling as the other carrier-billing popups. A null result or missing premium plan
     * shows a generic error.
     */
    private void premiumUpgradeConfirmPopupTMOUS(final String opener) {
        final DialogProgress dialog = DialogProgress.createAndShowDialogWithMessage(getActivity(), R.string.common_indicator_please_wait_msg);
        ListenApp.instance().store().getBillingPlans(BillingPlanType.PREMIUM.toString(), new IStoreResultCallback<IBillingPlanList>() {
            @Override
            public void onComplete(StoreRequest request, StoreError storeError, IBillingPlanList result) {
                if (dialog != null) {
                    dialog.hide();
                }

                if (result == null) {
                    DialogGenericError.show(getActivity());
                    return;
                }

                final IBillingPlan premiumPlan = result.findBillingPlanByType(BillingPlanType.PREMIUM);
                if (premiumPlan == null) {
                    DialogGenericError.show(getActivity());
                    return;
                }

                final Dialog popup = new Dialog(getActivity());
                popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
                popup.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dlgLayout = mInflater.inflate(R.layout.layout_popup_upgrade_billing_plan_tmo, null);
                
                // Back can cancel the popup, but touches outside it cannot; the outside-touch flag
                // is set after show.
                popup.setCancelable(true);
                
                popup.setContentView(dlgLayout);
                popup.show();
                popup.setCanceledOnTouchOutside(false);

                TextView alertTitle = (TextView) dlgLayout.findViewById(R.id.alertTitle);
                alertTitle.setText(R.string.popup_upgrade_to_premium_title);

                TextView plan = (TextView) dlgLayout.findViewById(R.id.tvPlan);
                plan.setText(R.string.people_upgrade_popup_get_premium_plan);

                TextView message = (TextView) dlgLayout.findViewById(R.id.tvMessage);
                // The message states how many slots the upgrade adds; for example, a premium plan
                // with 10 slots and a current maximum of 5 gives 5. With no account,
                // getMaxSlotCount gives 0, so the full premium count is shown.
                int addingNumOfSlot = premiumPlan.getSlotCount() - getMaxSlotCount();
                message.setText(String.format(getActivity().getString(R.string.popup_upgrade_to_premium_confirm_msg), addingNumOfSlot,
                        premiumPlan.getCredit(), premiumPlan.getCurrencySymbolAndFormattedPrice()));

                TextView tvBillingInfo = (TextView) dlgLayout.findViewById(R.id.tvBillingInfo);
                tvBillingInfo.setText(String.format(getActivity().getString(R.string.people_upgrade_popup_billing_info),
                        premiumPlan.getCurrencySymbolAndFormattedPrice()));

                Button btnCancel = (Button) dlgLayout.findViewById(R.id.btnCancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (popup != null) {
                            popup.dismiss();
                        }
                    }
                });

                Button btnUpgrade = (Button) dlgLayout.findViewById(R.id.btnUpgrade);
                btnUpgrade.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (popup != null) {
                            popup.dismiss();
                            // The popup is dismissed before the progress dialog appears, so only
                            // the progress dialog is on screen while the store request runs.
                            final DialogProgress dialog = DialogProgress.createAndShowDialogWithMessage(getActivity(),
                                    R.string.common_indicator_please_wait_msg);
                            ListenApp.instance().store().upgradeBillingPlan(premiumPlan, new IStoreCallback() {
                                @Override
                                public void onComplete(StoreRequest request, StoreError storeError, String result) {
                                    dialog.hide();
                                    if (request == StoreRequest.CHANGE_BILLING_PLAN) {
                                        if (storeError == StoreError.NONE) {
                                            GAUtils.sendEventToGA(getActivity(), "People", opener, "PremiumUpgradeSuccess", "CarrierBilling", null);
                                            Toast.makeText(getActivity(), getString(R.string.popup_upgrade_premium_success_toast_msg), Toast.LENGTH_SHORT)
                                                    .show();
                                            mSlotPeopleAdapter.notifyDataSetChanged();
                                        } else if (storeError == StoreError.INVALID_TOKEN) {
                                            DialogTokenExpire.show(getActivity());
                                        } else if (storeError == StoreError.INSUFFICIENT_DEPOSIT) {
                                            Toast.makeText(getActivity(), getString(R.string.popup_upgrade_insufficient_deposit_toast_msg), Toast.LENGTH_SHORT)
                                                    .show();
                                        } else if (storeError == StoreError.INVALID_PRODUCT) {
                                            DialogUpgradeBillingPlanError.show(getActivity(), null);
                                        } else if (storeError == StoreError.USER_BLOCK_CONTENT_DOWNLOAD) {
                                            DialogPurchaseBlockContentError.show(getActivity(), null);
                                        } else if (storeError == StoreError.INVALID_SUBSCRIPTION_STATUS) {
                                            ExceptionCasesActivity.suspendedCustomerException(getActivity());
                                        } else if (storeError == StoreError.SUSPENDED_MSISDN) {
                                            ExceptionCasesActivity.suspendedMsisdnException(getActivity());
                                        } else if (storeError == StoreError.INVALID_BILLING_TOKEN) {
                                            DialogMessage.show(getActivity(), R.string.exception_cases_msg_invalid_billing_token_title, R.string.exception_cases_msg_invalid_billing_token,
                                                    R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(final DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    }, true);
                                        } else {
                                            Toast.makeText(getActivity(), getString(R.string.popup_upgrade_failed_toast_msg), Toast.LENGTH_SHORT)
                                                    .show();
                                        }
                                    }
                                }
                            });
                            ListenApp.instance().store().addEventTraceLog(TraceEvent.Type.UpgradePremium, TraceEvent.Source.People, null);
                        }
                    }
                });

                GAUtils.sendEventToGA(getActivity(), "People", opener, "PremiumAccess", null, null);
            }
        });
    }

    /**
     * Returns the account's slot maximum, or 0 when there is no account or reading it throws.
     */
    private int getMaxSlotCount() {
        int maxCount = 0;
        try {
            IAccount account = ListenApp.instance().getAccount();
            if (account == null) {
                return 0;
            }

            maxCount = account.getMaxSlotCount();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return maxCount;
    }

    /**
     * Same flow as the standard popup but for the premium plan, using the premium popup view, the
     * premium success toast and the UpgradePremium trace event.
     */
    private void premiumUpgradeConfirmPopup(final String opener) {
        final DialogProgress dialog = DialogProgress.createAndShowDialogWithMessage(getActivity(), R.string.common_indicator_please_wait_msg);
        ListenApp.instance().store().getBillingPlans(BillingPlanType.PREMIUM.toString(), new IStoreResultCallback<IBillingPlanList>() {
            @Override
            public void onComplete(StoreRequest storeRequest, StoreError storeError, IBillingPlanList result) {
                if (dialog != null) {
                    dialog.hide();
                }

                if (result == null) {
                    DialogGenericError.show(getActivity());
                    return;
                }

                final IBillingPlan premiumPlan = result.findBillingPlanByType(BillingPlanType.PREMIUM);
                if (premiumPlan == null) {
                    DialogGenericError.show(getActivity());
                    return;
                }

                RNAlertDialog.Builder builder = new RNAlertDialog.Builder(getActivity());
                builder.setTitle(R.string.popup_upgrade_to_premium_title);
                builder.setView(UiUtils.getPopupViewForPremiumdUpgrade(getActivity(), premiumPlan));
                builder.setPositiveButton(R.string.common_btn_upgrade_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final DialogProgress progressDialog = DialogProgress.createAndShowDialogWithMessage(getActivity(),
                                R.string.common_indicator_please_wait_msg);
                        ListenApp.instance().store().upgradeBillingPlan(premiumPlan, new IStoreCallback() {
                            @Override
                            public void onComplete(StoreRequest request, StoreError storeError, String result) {
                                progressDialog.hide();
                                if (request == StoreRequest.CHANGE_BILLING_PLAN) {
                                    if (storeError == StoreError.NONE) {
                                        GAUtils.sendEventToGA(getActivity(), "People", opener, "PremiumUpgradeSuccess", "CarrierBilling", null);
                                        Toast.makeText(getActivity(), getString(R.string.popup_upgrade_premium_success_toast_msg), Toast.LENGTH_SHORT)
                                                .show();
                                        mSlotPeopleAdapter.notifyDataSetChanged();
                                    } else if (storeError == StoreError.INVALID_TOKEN) {
                                        DialogTokenExpire.show(getActivity());
                                    } else if (storeError == StoreError.INSUFFICIENT_DEPOSIT) {
                                        Toast.makeText(getActivity(), getString(R.string.popup_upgrade_insufficient_deposit_toast_msg), Toast.LENGTH_SHORT)
                                                .show();
                                    } else if (storeError == StoreError.INVALID_PRODUCT) {
                                        DialogUpgradeBillingPlanError.show(getActivity(), null);
                                    } else if (storeError == StoreError.USER_BLOCK_CONTENT_DOWNLOAD) {
                                        DialogPurchaseBlockContentError.show(getActivity(), null);
                                    } else if (storeError == StoreError.INVALID_SUBSCRIPTION_STATUS) {
                                        ExceptionCasesActivity.suspendedCustomerException(getActivity());
                                    } else if (storeError == StoreError.SUSPENDED_MSISDN) {
                                        ExceptionCasesActivity.suspendedMsisdnException(getActivity());
                                    } else if (storeError == StoreError.INVALID_BILLING_TOKEN) {
                                        DialogMessage.show(getActivity(), R.string.exception_cases_msg_invalid_billing_token_title, R.string.exception_cases_msg_invalid_billing_token, R.string.common_btn_ok_title,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(final DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                }, true);
                                    } else {
                                        Toast.makeText(getActivity(), getString(R.string.popup_upgrade_failed_toast_msg), Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                }
                            }
                        });
                        ListenApp.instance().store().addEventTraceLog(TraceEvent.Type.UpgradePremium, TraceEvent.Source.People, null);
                    }
                });
                builder.setNegativeButton(R.string.common_btn_cancel_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                GAUtils.sendEventToGA(getActivity(), "People", opener, "PremiumAccess", null, null);
                builder.show();
            }
        });
    }

    /**
     * A contact count of zero or less counts as empty, which sends add flows to the manual dialog
     * instead of the contact picker.
     */
    private boolean isContactListEmpty() {
        if (FragmentPeopleUtils.getContactCount(getActivity()) <= 0) {
            return true;
        }
        
        return false;
    }

    @Override
    public void onDefaultRbtChanged() {
        initMusicForDefault();
    }

    @Override
    public void onSlotListChanged() {
        reDrawListViwForSlot();
        reDrawListViewForMorePeople();
    }
    
    /**
     * Never returns null: a missing manager or slot list gives a new empty SlotList, so callers
     * can call getAssignedSlotCount on the result without checking.
     */
    private ISlotList getSlotList() {
        ISlotList result = new SlotList();
        ISlotManager manager = ListenApp.instance().slotManager();
        if (null == manager) {
            return result;
        }
        ISlotList slotList = manager.getSlots();
        if (null == slotList) {
            return result;
        }
        
        return slotList;
    }
    
    /**
     * Inner class so onReceive can call peopleInitial on this fragment. The action is compared
     * ignoring case, and a null intent is ignored.
     */
    private class PeopleInitBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null)
                return;
            if(intent.getAction().equalsIgnoreCase(PEOPLE_INIT_RESULT)){
                peopleInitial();
            }
        }
    }
    
    /**
     * In-app counterpart of the standard upgrade. It fetches all plans (a null type filter),
     * requires an account, a standard plan and, for a freemium account, a freemium plan; otherwise
     * it shows a generic error. The current plan is only used as that gate. On confirm it stores
     * the product id and plan in mSku and mBillingPlanForIAB, then requests a payload.
     */
    public void openIapStandardUpgradeConfirmPopup() {
        final Context context = getActivity();
        final DialogProgress dialog = DialogProgress.createAndShowDialogWithMessage(context, R.string.common_indicator_please_wait_msg);
        ListenApp.instance().store().getBillingPlans(null, new IStoreResultCallback<IBillingPlanList>() {
            @Override
            public void onComplete(StoreRequest storeRequest, StoreError storeError, IBillingPlanList result) {
                try {
                    dialog.hide();
                    
                    if (result == null) {
                        DialogGenericError.show(context);
                        return;
                    }

                    IAccount account = ListenApp.instance().getAccount();
                    if (account == null) {
                        DialogGenericError.show(context);
                        return;
                    }
                    
                    final IBillingPlan standardPlan = result.findBillingPlanByType(BillingPlanType.STANDARD);
                    if (standardPlan == null) {
                        DialogGenericError.show(context);
                        return;
                    }
                    
                    IBillingPlan currentPlan = null;
                    // Only a freemium account sets currentPlan here, so any other account ends in
                    // the generic error below.
                    if (account.isFreeminumUser()) {
                        currentPlan = result.findBillingPlanByType(BillingPlanType.FREEMIUM);
                    }
                    
                    if (currentPlan == null) {
                        DialogGenericError.show(context);
                        return;
                    }

                    RNAlertDialog.Builder builder = new RNAlertDialog.Builder(context);
                    builder.setTitle(R.string.popup_upgrade_to_standard_title);
                    builder.setView(UiUtils.getPopupViewForStandardUpgrade(getActivity(), standardPlan));
                    builder.setPositiveButton(R.string.common_btn_upgrade_title, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GAUtils.sendEventToGA(context,"General","Accounts","StandardUpgradeAccess", null, null);
                            mSku = standardPlan.getGiabProductId();
                            mBillingPlanForIAB = standardPlan;
                            
                            requestPayloadAndSubscribe();
                        }
                    });
                    builder.setNegativeButton(R.string.common_btn_cancel_title, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    
                    builder.show();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Premium in-app popup: needs a premium plan and a current freemium or standard plan, so an
     * account on any other plan type gets the generic error. Confirming sets mSku and
     * mBillingPlanForIAB, then requests a payload before the purchase is launched.
     */
    public void IapPremiumUpgradeConfirmPopup() {
        final Context context = getActivity();
        final DialogProgress dialog = DialogProgress.createAndShowDialogWithMessage(context, R.string.common_indicator_please_wait_msg);
        ListenApp.instance().store().getBillingPlans(null, new IStoreResultCallback<IBillingPlanList>() {
            @Override
            public void onComplete(StoreRequest storeRequest, StoreError storeError, IBillingPlanList result) {
                try {
                    dialog.hide();
                    
                    if (result == null) {
                        DialogGenericError.show(context);
                        return;
                    }
                    
                    IAccount account = ListenApp.instance().getAccount();
                    if (account == null) {
                        DialogGenericError.show(context);
                        return;
                    }
                    
                    final IBillingPlan premiumPlan = result.findBillingPlanByType(BillingPlanType.PREMIUM);
                    if (premiumPlan == null) {
                        DialogGenericError.show(context);
                        return;
                    }
                    
                    IBillingPlan currentPlan = null;
                    if (account.isFreeminumUser()) {
                        currentPlan = result.findBillingPlanByType(BillingPlanType.FREEMIUM);
                    } else if (account.isStandardUser()) {
                        currentPlan = result.findBillingPlanByType(BillingPlanType.STANDARD);
                    } 
                    
                    if (currentPlan == null) {
                        DialogGenericError.show(context);
                        return;
                    }
                    
                    RNAlertDialog.Builder builder = new RNAlertDialog.Builder(context);
                    builder.setTitle(R.string.popup_upgrade_to_premium_title);
                    builder.setView(UiUtils.getPopupViewForPremiumdUpgrade(getActivity(), premiumPlan));
                    builder.setPositiveButton(R.string.common_btn_upgrade_title, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GAUtils.sendEventToGA(context,"General","Accounts","PremiumUpgradeAccess", null, null);
                            mSku = premiumPlan.getGiabProductId();
                            mBillingPlanForIAB = premiumPlan;
                            
                            requestPayloadAndSubscribe();
                        }
                    });
                    builder.setNegativeButton(R.string.common_btn_cancel_title, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Custom-layout variant of the premium in-app popup, with the same plan checks as
     * IapPremiumUpgradeConfirmPopup and the same slot-count message as the carrier version. Its
     * upgrade button dismisses the popup and starts the payload and purchase sequence.
     */
    public void IapPremiumUpgradeConfirmPopupTMOUS() {
        final Context context = getActivity();
        final DialogProgress dialog = DialogProgress.createAndShowDialogWithMessage(context, R.string.common_indicator_please_wait_msg);
        ListenApp.instance().store().getBillingPlans(null, new IStoreResultCallback<IBillingPlanList>() {
            @Override
            public void onComplete(StoreRequest storeRequest, StoreError storeError, IBillingPlanList result) {
                try {
                    dialog.hide();
                    
                    if (result == null) {
                        DialogGenericError.show(context);
                        return;
                    }

                    IAccount account = ListenApp.instance().getAccount();
                    if (account == null) {
                        DialogGenericError.show(context);
                        return;
                    }
                    
                    final IBillingPlan premiumPlan = result.findBillingPlanByType(BillingPlanType.PREMIUM);
                    if (premiumPlan == null) {
                        DialogGenericError.show(context);
                        return;
                    }
                    
                    IBillingPlan currentPlan = null;
                    if (account.isFreeminumUser()) {
                        currentPlan = result.findBillingPlanByType(BillingPlanType.FREEMIUM);
                    } else if (account.isStandardUser()) {
                        currentPlan = result.findBillingPlanByType(BillingPlanType.STANDARD);
                    } 
                    
                    if (currentPlan == null) {
                        DialogGenericError.show(context);
                        return;
                    }
                    
                    final Dialog popup = new Dialog(getActivity());
                    popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    popup.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View dlgLayout = mInflater.inflate(R.layout.layout_popup_upgrade_billing_plan_tmo, null);
                    
                    popup.setCancelable(true);

                    popup.setContentView(dlgLayout);
                    popup.show();
                    popup.setCanceledOnTouchOutside(false);

                    TextView alertTitle = (TextView) dlgLayout.findViewById(R.id.alertTitle);
                    alertTitle.setText(R.string.popup_upgrade_to_premium_title);

                    TextView plan = (TextView) dlgLayout.findViewById(R.id.tvPlan);
                    plan.setText(R.string.people_upgrade_popup_get_premium_plan);

                    TextView message = (TextView) dlgLayout.findViewById(R.id.tvMessage);
                    int addingNumOfSlot = premiumPlan.getSlotCount() - getMaxSlotCount();
                    message.setText(String.format(getActivity().getString(R.string.popup_upgrade_to_premium_confirm_msg), addingNumOfSlot,
                            premiumPlan.getCredit(), premiumPlan.getCurrencySymbolAndFormattedPrice()));

                    TextView tvBillingInfo = (TextView) dlgLayout.findViewById(R.id.tvBillingInfo);
                    tvBillingInfo.setText(String.format(getActivity().getString(R.string.people_upgrade_popup_billing_info),
                            premiumPlan.getCurrencySymbolAndFormattedPrice()));

                    Button btnCancel = (Button) dlgLayout.findViewById(R.id.btnCancel);
                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (popup != null) {
                                popup.dismiss();
                            }
                        }
                    });

                    Button btnUpgrade = (Button) dlgLayout.findViewById(R.id.btnUpgrade);
                    btnUpgrade.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (popup != null) {
                                popup.dismiss();
                                
                                GAUtils.sendEventToGA(context,"General","Accounts","PremiumUpgradeAccess", null, null);
                                mSku = premiumPlan.getGiabProductId();
                                mBillingPlanForIAB = premiumPlan;
                                
                                requestPayloadAndSubscribe();
                            }
                        }
                    });
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * mBillingPlanForIAB and mSku are set by the confirm buttons, mPayload by
     * requestPayloadAndSubscribe's callback, and googleInAppSubscription reads all three. They are
     * shared across callbacks, so the last confirmed popup decides what is purchased.
     */
    IBillingPlan mBillingPlanForIAB;
    String mPayload = "";
    String mSku = "";
    /**
     * Request code handed to GoogleInAppSubscription.launch for the purchase flow.
     */
    private static final int RC_REQUEST = 10003;
    
    /**
     * Uses the same region and carrier test as openPremiumUpgradeConfirmPopup to choose between
     * the custom-layout and builder-based in-app popups.
     */
    public void openIapPremiumUpgradeConfirmPopup() {
        IAccount account = ListenApp.instance().getAccount();
        if (ListenApp.instance().getRegion().equalsIgnoreCase("US") && account.getCarrier().getId().equalsIgnoreCase("tmusa")) {
            IapPremiumUpgradeConfirmPopupTMOUS();
        } else {
            IapPremiumUpgradeConfirmPopup();
        }
    }
    
    /**
     * Requests a GOOGLE_IAS payload for the account's phone number. Only a non-empty result
     * continues to the purchase, and an empty or null result ends the flow silently, whatever the
     * error value.
     */
    final void requestPayloadAndSubscribe() {
        IStore store = ListenApp.instance().store();
        String msisdnNumber = ListenApp.instance().getAccount().getPhoneNumber();
        
        store.requestPayload(PayloadType.GOOGLE_IAS, msisdnNumber, new IStoreResultCallback<String>() {
                @Override
                public void onComplete(StoreRequest request, StoreError error, String result) {
                    if (TextUtils.isEmpty(result)) {
                        return;
                    }
                    
                    mPayload = result;

                    googleInAppSubscription();
                }
            });
    }

    /**
     * Builds a recommender from the contacts and the call log, then starts recommendCaller. The
     * numeric arguments are passed as given. If creation throws (the error is printed) or gives
     * null, recommendCaller is not started.
     */
    private void prepareCallerRecommendation() {
        try {
            ContactFinder contactFinder = ContactFinder.create(ListenApp.instance().context());
            CallHistoryAccumulator callHistoryAccumulator = CallHistoryAccumulator.create(CallLogProvider.create(ListenApp.instance().context()), 100);
            mRecommender = PeopleRecommenderByFavouriteContactsAndHighIncomingCallCount.create(ListenApp.instance().context(), callHistoryAccumulator, contactFinder, -28);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (mRecommender == null) return;

        recommendCaller();
    }

    /**
     * Recommendation runs on a new thread, which reads mRecommender. prepareCallerRecommendation
     * only calls this once a recommender was created, so the field is non-null at the call.
     */
    private void recommendCaller() {
        // Built on the main thread, before the worker starts, from the cached slots; it is null
        // when the cache holds no slot list.
        final List<String> phoneNumberFilter = buildPhoneNumberFilter();
        final Handler handler = new Handler();

        // Recommendation runs off the main thread; the UI is refreshed through the handler afterwards.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final IPeopleList recommendedCallers = mRecommender.recommend(25, phoneNumberFilter);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The result is cached even if the fragment has lost its activity or view
                        // meanwhile; only the UI rebuild is skipped in that case.
                        recommendationIsCompletedSoCacheRecommendedPeopleAndStartImageCaching(recommendedCallers);
                        if (getActivity() == null || getView() == null) {
                            return;
                        }
                        initMusicForDefault();
                        initSlotPeople();
                        // Called directly so that the group and more-people sections are redrawn
                        // along with the header and slot list.
                        onResume();
                    }
                });
            }
        }).start();
    }

    final void recommendationIsCompletedSoCacheRecommendedPeopleAndStartImageCaching(IPeopleList recommendedCallers) {
        // Runs on the main thread through the handler in recommendCaller, so writing to the cache
        // does not race with the redraws that follow it.
        ListenApp.instance().dataCache().putRecommendedPeoples(recommendedCallers);
    }

    /**
     * Collects the phone numbers of every non-empty cached slot so the recommender can skip people
     * who already have a slot. It returns null when the cache holds no slots, and an empty list
     * when every slot is empty.
     */
    private List<String> buildPhoneNumberFilter() {
        ISlotList slotList = ListenApp.instance().dataCache().getSlots();
        if (slotList == null) {
            return null;
        }

        List<String> phoneNumbers = new ArrayList<>();
        for (ISlot slot : slotList) {
            if (slot.isEmpty()) {
                continue;
            }
            phoneNumbers.add(slot.getAssignedPeople().getPhoneNumber());
        }

        return phoneNumbers;
    }

    /**
     * Launches the Google subscription purchase with mSku, RC_REQUEST and mPayload, which must
     * already be set by a confirm popup and requestPayloadAndSubscribe. The subclass passes the
     * payload and the chosen plan to GoogleInAppSubscription and refreshes the slot adapter once
     * the purchase is verified.
     */
    final void googleInAppSubscription() {
        GoogleInAppSubscription.launch(getActivity(), mSku, RC_REQUEST, new GoogleInAppSubscription(getActivity(), mPayload, mBillingPlanForIAB) {
            @Override
            protected void onVerified() {
                mSlotPeopleAdapter.notifyDataSetChanged(); // as after a carrier upgrade; the main screen stays
            }
        }, mPayload);
    }
}
