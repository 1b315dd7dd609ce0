/*
 * Shows and edits the ringback-tone settings for one person's slot. The slot is either an existing
 * one found by index or a new one built from a contact's name and number. onCreate reads the
 * intent into mSlot and mViewMode, then refreshViews draws the header, the current tone, the
 * every-day list and the special-day panel. Every edit is written straight into mSlot. Leaving
 * through back or the title button runs a chained validate-then-save flow that checks the
 * every-day tones and the special day, hands the slot to the slot manager and finishes.
 * Let-them-know and let-them-pick texts go out by SMS, and a broadcast receiver reports whether
 * each was sent.
 */
package com.valsaro.metrorbt.ui.main.people;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManagerCallback;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManagerResultCallback;
import com.valsaro.metrorbt.domain.components.slot_manager.SlotManagerError;
import com.valsaro.metrorbt.domain.components.slot_manager.SlotManagerRequest;
import com.valsaro.metrorbt.domain.components.slot_manager.impl.SlotImageChangeRule;
import com.valsaro.metrorbt.domain.components.store.IStore;
import com.valsaro.metrorbt.domain.components.store.IStorePurchasedRbtListObserver;
import com.valsaro.metrorbt.domain.model.avatar.IAvatar;
import com.valsaro.metrorbt.domain.model.people.IContact;
import com.valsaro.metrorbt.domain.model.people.IPeople;
import com.valsaro.metrorbt.domain.model.people.impl.People;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbtList;
import com.valsaro.metrorbt.domain.model.rbt.RbtType;
import com.valsaro.metrorbt.domain.model.rbt.impl.Rbt;
import com.valsaro.metrorbt.domain.model.slot.ISlot;
import com.valsaro.metrorbt.domain.model.slot.ISlotList;
import com.valsaro.metrorbt.domain.model.slot.ISpecialOccasion;
import com.valsaro.metrorbt.domain.model.slot.impl.Slot;
import com.valsaro.metrorbt.foundation.activity.BaseFragmentActivity;
import com.valsaro.metrorbt.foundation.cropimage.CropImage;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;
import com.valsaro.metrorbt.foundation.phonenumber.PhoneUtil;
import com.valsaro.metrorbt.ui.common.DialogGenericError;
import com.valsaro.metrorbt.ui.common.DialogMessage;
import com.valsaro.metrorbt.ui.common.DialogMyToneNotFoundError;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.DialogTokenExpire;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.common.SimpleMediaPayer;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.intro.ExceptionCasesActivity;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Registers as a purchased-tone observer so the visible tone list is rebuilt when the store's
 * purchases change. The static launchers below build the intents that initVariablesFromIntent and
 * onNewIntent read.
 */
public class PeopleDetailActivity extends BaseFragmentActivity implements IStorePurchasedRbtListObserver {
    private static final String TAG = "PeopleDetailActivity";
    /**
     * Intent extra keys shared by the launchers and initVariablesFromIntent; the view mode travels
     * as the enum's ordinal, not its name.
     */
    private static final String KEY_VIEW_MODE = "KEY_VEW_MODE";
    private static final String KEY_RBT_SLOT_INDEX = "KEY_RBT_SLOT_INDEX";
    private static final String KEY_PEOPLE_INFO_NAME = "KEY_PEOPLE_INFO_NAME";
    private static final String KEY_PEOPLE_INFO_PHONE_NUMBER = "KEY_PEOPLE_INFO_PHONE_NUMBER";
    private static final String KEY_PEOPLE_INFO_ID = "KEY_PEOPLE_INFO_ID";

    /**
     * Request codes keep the permission request and the three onActivityResult flows apart; they
     * only need to differ from each other.
     */
    private static final int REQ_CODE_PERMISSION_FOR_GALLERY = 301;
    private static final int REQ_CODE_PIC_FROM_ALBUM = 200;
    private static final int REQ_CODE_PIC_CROP = 201;
    private static final int REQ_CODE_PIC_LISTEN_IMAGE = 202;

    private static final VIEW_MODE DEFAULT_VIEW_MODE = VIEW_MODE.ASSIGNED;
    /**
     * An intent carrying KEY_COMMAND with COMMAND_RBT_PICKED comes from notifyRbtPicked and is
     * handled by onNewIntent rather than as a fresh open.
     */
    private static final String KEY_COMMAND = "KEY_COMMAND";
    private static final String COMMAND_RBT_PICKED = "RBT_PICKED";
    private static final String KEY_LET_THEM_PICK_PHONE_NUMBER = "KEY_LTP_PHONE_NUMBER";
    private static final String KEY_LET_THEM_PICK_TONE_TYPE = "KEY_LTP_TONE_TYPE";
    private static final String KEY_LET_THEM_PICK_TONE_ID = "KEY_LTP_TONE_ID";
    /**
     * Both strings are used as broadcast actions on the SMS sent-intents, so the receiver can tell
     * which message a send result belongs to.
     */
    private static final String KEY_SMS_LET_THEM_KNOW = "KEY_SMS_LET_THEM_KNOW";
    private static final String KEY_SMS_LET_THEM_PICK = "KEY_SMS_LET_THEM_PICK";
    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000, used by the let-them-pick age
     * checks.
     */
    private static long ONE_DAY = 24 * 60 * 60 * 1000;
    /**
     * Position of the edited slot in the slot manager's list; it stays -1 for an unassigned
     * contact, whose slot exists only as a local Slot until it is saved.
     */
    private int mRbtSlotIndex = DEFAULT_RBT_SLOT_INDEX;
    private static final int DEFAULT_RBT_SLOT_INDEX = -1;
    /**
     * The slot that every view reads from and every edit writes into; it is null when the intent
     * had no extras or named no slot, and most view builders then return early.
     */
    private ISlot mSlot;
    /**
     * Chosen once from the intent; it decides between updating a slot in place and copying a new
     * slot into the last empty slot on save.
     */
    private VIEW_MODE mViewMode = DEFAULT_VIEW_MODE;
    private BroadcastReceiver mSmsBroadcastReceiver;
    /**
     * Set by photo changes, special-day changes, any OK activity result, and by savePerson when a
     * list adapter exists. It gates the slot-manager update for an assigned slot and the "saved"
     * toast.
     */
    private boolean mIsEdited = false;
    /**
     * Every-day tone adapter. The special-day adapter replaces it on the same list view while that
     * tab is shown, but this field keeps the every-day selection that savePerson reads.
     */
    private SetExpandableShuffleMusicListAdapter mSetMusicListAdapter;
    private SetExpandableShuffleMusicListAdapterForSpecialDay mSetMusicListAdapterForSpecialOccasion;

    /**
     * True from onCreate to onDestroy of an instance; notifyRbtPicked checks it so a picked-tone
     * notice opens this screen only when one already exists.
     */
    private static boolean gIsShowing = false;

    /**
     * Forwards a tone-picked notice to an open detail screen. It is dropped when any argument is
     * empty or when no instance is alive. FLAG_ACTIVITY_NEW_TASK lets a context that is not an
     * activity start it. The intent is marked with KEY_COMMAND so that onNewIntent recognises it.
     */
    public static void notifyRbtPicked(Context context, String phoneNumber, RbtType rbtType, String toneId) {
        if (TextUtils.isEmpty(phoneNumber) || rbtType == null || TextUtils.isEmpty(toneId)) {
            return;
        }

        if (gIsShowing == false) {
            return;
        }

        Intent showDetailIntent = new Intent(context, PeopleDetailActivity.class);
        showDetailIntent.putExtra(KEY_COMMAND, COMMAND_RBT_PICKED);
        showDetailIntent.putExtra(KEY_LET_THEM_PICK_PHONE_NUMBER, phoneNumber);
        showDetailIntent.putExtra(KEY_LET_THEM_PICK_TONE_TYPE, rbtType.toString());
        showDetailIntent.putExtra(KEY_LET_THEM_PICK_TONE_ID, toneId);
        showDetailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(showDetailIntent);
    }

    /**
     * Opens the assigned view for an existing slot. The index is not checked here;
     * initVariablesFromIntent looks it up in the slot list.
     */
    public static void showDetail(Context context, int rbtSlotIndex) {
        Intent showDetailIntent = new Intent(context, PeopleDetailActivity.class);
        showDetailIntent.putExtra(KEY_VIEW_MODE, VIEW_MODE.ASSIGNED.ordinal());
        showDetailIntent.putExtra(KEY_RBT_SLOT_INDEX, rbtSlotIndex);
        context.startActivity(showDetailIntent);
    }

    /**
     * Resolves a phone number to its slot index and opens the assigned view for it. If the app,
     * the slot manager or the slot list is missing, or no slot holds the number (-1), nothing
     * opens.
     */
    public static void showDetail(Context context, String phoneNumber) {
        if (context == null || TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        if (ListenApp.instance() == null) {
            return;
        }
        if (ListenApp.instance().slotManager() == null) {
            return;
        }

        ISlotList slots = ListenApp.instance().slotManager().getSlots();
        if (slots == null) {
            return;
        }

        // The slot list does the number match, so the format of the number given here has to suit
        // findSlotIndexByPhoneNumber.
        int slotIndex = slots.findSlotIndexByPhoneNumber(phoneNumber);
        if (slotIndex == -1) {
            return;
        }
        showDetail(context, slotIndex);
    }

    /**
     * Requires a name and a number. When no slot holds the number it opens the unassigned view
     * with the contact id, name and number. When a slot already holds it, it opens that slot's
     * assigned view instead, so the same number is not set up in a second slot from here.
     */
    public static void showUnassignedDetail(Context context, int contactId, String name, String phoneNumber) {
        if (context == null || TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(name)) {
            return;
        }
        if (ListenApp.instance() == null) {
            return;
        }
        if (ListenApp.instance().slotManager() == null) {
            return;
        }

        ISlotList slots = ListenApp.instance().slotManager().getSlots();
        if (slots == null) {
            return;
        }

        int slotIndex = slots.findSlotIndexByPhoneNumber(phoneNumber);
        if (slotIndex == -1) {
            Intent showDetailIntent = new Intent(context, PeopleDetailActivity.class);
            showDetailIntent.putExtra(KEY_VIEW_MODE, VIEW_MODE.UNASSIGNED.ordinal());
            showDetailIntent.putExtra(KEY_PEOPLE_INFO_ID, contactId);
            showDetailIntent.putExtra(KEY_PEOPLE_INFO_NAME, name);
            showDetailIntent.putExtra(KEY_PEOPLE_INFO_PHONE_NUMBER, phoneNumber);
            context.startActivity(showDetailIntent);
            return;
        }
        showDetail(context, slotIndex);
    }

    /**
     * Order matters here. The layout must be set before the title bar and other views are looked
     * up, and initVariablesFromIntent must fill mSlot and mViewMode before refreshViews reads
     * them. The static flag, the observer and the receiver are released in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishIfListenAppNotInitialized();
        gIsShowing = true;
        initContentView();
        initTitleBar();
        initSmsBroadcastReceiver();

        if (ListenApp.instance().store() != null) {
            ListenApp.instance().store().registerPurchasedRbtListObserver(this);
        }
        initVariablesFromIntent();
        refreshViews();
    }

    /**
     * Redraws every section from mSlot and mViewMode. It runs at creation and again after
     * onNewIntent has switched to a refreshed slot.
     */
    private void refreshViews() {
        initInfoAndPhotoView();
        initCurrenPlayingView();
        initEveryDayAndSpecialDay();
        initPhotoAndDeleteBtn();
        initSpecialDayLayout();
    }

    /**
     * The receiver is reached through the PendingIntents made in sendLetThemKnow and
     * sendLetThemPick, and getResultCode carries the SMS send outcome. On RESULT_OK it picks a
     * toast by the broadcast action. Each listed SmsManager error gets its own toast, and any
     * other code gets the generic SMS error toast. A failure while creating or registering the
     * receiver is only logged.
     */
    private void initSmsBroadcastReceiver() {
        try {
            mSmsBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    int resultCode = getResultCode();
                    switch (resultCode) {
                        case Activity.RESULT_OK:
                            // An unknown action with RESULT_OK falls through both checks and shows
                            // nothing.
                            if (action.equals(KEY_SMS_LET_THEM_KNOW)) {
                                Toast.makeText(PeopleDetailActivity.this, R.string.person_let_them_know_sms_send_toast_msg, Toast.LENGTH_SHORT).show();
                            } else if (action.equals(KEY_SMS_LET_THEM_PICK)) {
                                Toast.makeText(PeopleDetailActivity.this, R.string.person_sms_sent, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                            Toast.makeText(getBaseContext(), R.string.sms_result_toast_error_generic, Toast.LENGTH_SHORT).show();
                            break;
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            Toast.makeText(getBaseContext(), R.string.sms_result_toast_error_no_service, Toast.LENGTH_SHORT).show();
                            break;
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                            Toast.makeText(getBaseContext(), R.string.sms_result_toast_error_null_pdu, Toast.LENGTH_SHORT).show();
                            break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                            Toast.makeText(getBaseContext(), R.string.sms_result_toast_error_radio_off, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(PeopleDetailActivity.this, R.string.sms_error_toast_msg, Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            };

            // The filter lists both actions so that one receiver serves both kinds of message.
            IntentFilter filter = new IntentFilter(KEY_SMS_LET_THEM_KNOW);
            filter.addAction(KEY_SMS_LET_THEM_PICK);
            registerReceiver(mSmsBroadcastReceiver, filter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Inflates the shared default container and adds the title bar and the detail layout into it
     * as children, so the title-bar ids and the detail ids can be found in one hierarchy.
     */
    private void initContentView() {
        LayoutInflater layoutInflater = getLayoutInflater();
        ViewGroup rootView = (ViewGroup) layoutInflater.inflate(R.layout.layout_default_view, null);

        layoutInflater.inflate(R.layout.layout_title_bar_people_detail, rootView);
        layoutInflater.inflate(R.layout.activity_people_detail, rootView);
        setContentView(rootView);
    }

    /**
     * The photo opens the change-photo popup. Delete is shown and enabled only for an assigned
     * slot, because an unassigned contact has only the local Slot built in
     * initVariablesFromIntent.
     */
    private void initPhotoAndDeleteBtn() {
        ((ImageView) findViewById(R.id.ivPhoto)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GAUtils.sendEventToGA(PeopleDetailActivity.this, "People", "ProfileImage", "Access", null, null);
                showPhotoPopup();
            }
        });

        Button btnDelete = (Button) findViewById(R.id.btn_title_bar_delete);
        btnDelete.setVisibility(View.VISIBLE);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only deletes of an assigned slot are sent as analytics events.
                if (mViewMode == VIEW_MODE.ASSIGNED) {
                    GAUtils.sendEventToGA(PeopleDetailActivity.this, "People", "Person", "Delete", null, null);
                }
                deletePerson();
            }
        });

        if (mViewMode == VIEW_MODE.ASSIGNED) {
            btnDelete.setEnabled(true);
            btnDelete.setVisibility(View.VISIBLE);
        } else {
            btnDelete.setEnabled(false);
            btnDelete.setVisibility(View.GONE);
        }
    }

    /**
     * Runs three asynchronous steps in order, each reporting through an IFinishCallback. If
     * every-day tones are missing, "leave" finishes without saving and "stay" does nothing. If the
     * special day is incomplete, "leave" disables the occasion and still saves. After savePerson,
     * success shows the saved toast only when something was edited, failure shows the not-saved
     * toast, and finish runs in both cases. The token and suspended-customer branches of
     * savePerson never call back, so the screen stays open under those dialogs.
     */
    public void savePersonAndFinish() {
        isEveryDayMusicSelected(new IFinishCallback() {
            @Override
            public void onResult(boolean canDismiss, boolean finishManually) {
                // (true, false) means the every-day check passed. (false, true) means the user
                // chose to leave without tones.
                if (canDismiss) {
                    isSpecialDayAndMusicSet(new IFinishCallback() {
                        @Override
                        public void onResult(boolean canDismiss, boolean finishManually) {
                            if (canDismiss) {
                                savePerson(new IFinishCallback() {
                                    @Override
                                    public void onResult(boolean canDismiss, boolean finishManually) {
                                        if (canDismiss) {
                                            if (mIsEdited) {
                                                showSuccessToastMsgToSavePerson();
                                            }
                                        } else {
                                            showErrorToastMsgToSavePerson();
                                        }
                                        finish();
                                    }
                                });
                            } else if (finishManually) {
                                savePerson(new IFinishCallback() {
                                    @Override
                                    public void onResult(boolean canDismiss, boolean finishManually) {
                                        if (canDismiss) {
                                            if (mIsEdited) {
                                                showSuccessToastMsgToSavePerson();
                                            }
                                        } else {
                                            showErrorToastMsgToSavePerson();
                                        }
                                        finish();
                                    }
                                });
                            }
                        }
                    });
                } else if (finishManually) {
                    finish();
                }
            }
        });
    }

    private void showSuccessToastMsgToSavePerson() {
        Toast.makeText(this, R.string.toast_msg_person_setting_saved, Toast.LENGTH_SHORT).show();
    }

    private void showErrorToastMsgToSavePerson() {
        Toast.makeText(this, R.string.toast_msg_person_setting_not_saved, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reached only after the slot manager reports success. If let-them-know is on and a tone list
     * is selected it sends the SMS, then reports (true, false) so the caller shows the saved toast
     * and finishes.
     */
    private void handleRightExpectedCase(IFinishCallback finishCallback) {
        if (mSlot != null && mSetMusicListAdapter != null) {
            if (mSlot.isLetThemKnowOn()) {
                IRbtList rbtList = mSetMusicListAdapter.getSelectedRbtList();
                if (rbtList != null) {
                    sendLetThemKnow();
                }
            }
        }

        if (finishCallback != null) {
            finishCallback.onResult(true, false);
        }
    }

    /**
     * Reports (true, false) only when the every-day adapter has a selected list with at least one
     * tone. A null list and an empty list both show the same stay/leave dialog: stay reports
     * (false, false) and leave reports (false, true). With no adapter at all it reports (false,
     * false) without a dialog, which stops the back flow.
     */
    private void isEveryDayMusicSelected(IFinishCallback finishCallback) {
        if (mSetMusicListAdapter == null) {
            if (finishCallback != null) {
                finishCallback.onResult(false, false);
            }
            return;
        }
        IRbtList selectedRbt = mSetMusicListAdapter.getSelectedRbtList();
        if (selectedRbt == null) {
            RNAlertDialog.Builder alert = new RNAlertDialog.Builder(this);
            alert.setTitle(R.string.people_popup_music_is_not_selected_title);
            alert.setMessage(R.string.people_popup_music_is_not_selected_msg);
            alert.setPositiveButton(R.string.people_btn_stay, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (finishCallback != null) {
                        finishCallback.onResult(false, false);
                    }
                }
            });
            alert.setNegativeButton(R.string.people_btn_leave, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (finishCallback != null) {
                        finishCallback.onResult(false, true);
                    }
                }
            });
            alert.show();
        } else if (selectedRbt.getCount() <= 0) {
            RNAlertDialog.Builder alert = new RNAlertDialog.Builder(this);
            alert.setTitle(R.string.people_popup_music_is_not_selected_title);
            alert.setMessage(R.string.people_popup_music_is_not_selected_msg);
            alert.setPositiveButton(R.string.people_btn_stay, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (finishCallback != null) {
                        finishCallback.onResult(false, false);
                    }
                }
            });
            alert.setNegativeButton(R.string.people_btn_leave, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (finishCallback != null) {
                        finishCallback.onResult(false, true);
                    }
                }
            });
            alert.show();
        } else if (finishCallback != null) {
            finishCallback.onResult(true, false);
        }
    }

    /**
     * Counts how far the special day is set up. It adds one point when month and day are both
     * above zero, and one when a tone is chosen, either in the special-day adapter or already
     * stored on the occasion. Example: month 3, day 7 with no tone gives 1, so the user is asked
     * to stay or leave, and leaving disables the occasion. Date plus tone gives 2, and the
     * occasion is rewritten with the same values and enabled. Neither gives 0 and the flow goes
     * on.
     */
    private void isSpecialDayAndMusicSet(IFinishCallback finishCallback) {
        if (finishCallback == null) {
            return;
        }
        if (mSlot == null) {
            finishCallback.onResult(false, false);
            return;
        }

        ISpecialOccasion specialOccasion = mSlot.getSpecialOccasion();

        int numberOfSpecialDayAndMusicSet = 0;

        if (specialOccasion != null) {
            if (specialOccasion.getMonth() > 0 && specialOccasion.getDay() > 0) {
                numberOfSpecialDayAndMusicSet += 1;
            }
        }
        // && binds tighter than ||, so this reads as (the adapter exists and has at least one
        // tone) or (the stored occasion already has a tone id).
        if (mSetMusicListAdapterForSpecialOccasion != null && mSetMusicListAdapterForSpecialOccasion.getSelectedRbtList().getCount() >= 1
                || isRbtIncludedInSpecialOccasion()) {
            numberOfSpecialDayAndMusicSet += 1;
        }

        if (numberOfSpecialDayAndMusicSet == 0) {
            finishCallback.onResult(true, false);
        } else if (numberOfSpecialDayAndMusicSet == 1) {
            RNAlertDialog.Builder alert = new RNAlertDialog.Builder(this);
            alert.setTitle(R.string.people_popup_music_is_not_selected_title);
            alert.setMessage(R.string.people_popup_music_is_not_selected_special_day_msg);
            alert.setPositiveButton(R.string.people_btn_stay_special_day, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishCallback.onResult(false, false);
                }
            });
            alert.setNegativeButton(R.string.people_btn_leave_special_day, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The occasion is disabled before reporting, so the following savePerson sends
                    // the slot without the half-set special day.
                    mSlot.disableSpecialOccasion();
                    finishCallback.onResult(false, true);
                }
            });

            alert.show();
        } else {
            // Rewriting the occasion with enabled set to true turns on a date and tone pair that
            // were set while the occasion was disabled.
            mSlot.setSpecialOccasion(specialOccasion.getMonth(), specialOccasion.getDay(), specialOccasion.getRbt(), true);
            finishCallback.onResult(true, false);
        }
    }

    /**
     * True only when the slot has an occasion whose tone has a non-empty id; a tone with an empty
     * id counts as no tone.
     */
    private boolean isRbtIncludedInSpecialOccasion() {
        if (mSlot == null) {
            return false;
        }
        ISpecialOccasion specialOccasion = mSlot.getSpecialOccasion();
        if (specialOccasion == null) {
            return false;
        }
        IRbt rbt = specialOccasion.getRbt();
        if (rbt == null) {
            return false;
        }
        if (TextUtils.isEmpty(rbt.getId()) == false) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies the every-day adapter's choices into mSlot: the single tone is cleared with an empty
     * Rbt, then the three shuffle flags and the music, status and Ugc lists are set. An assigned
     * slot is then updated in place at mRbtSlotIndex. An unassigned contact's slot is copied into
     * the last empty slot. A progress dialog covers the request and is hidden first in each
     * callback, and only callbacks whose request type matches are acted on.
     */
    private void savePerson(IFinishCallback finishCallback) {
        if (mSlot == null) {
            if (finishCallback != null) {
                finishCallback.onResult(false, false);
            }
            return;
        }
        mSlot.assignRbt(Rbt.createEmpty());
        mSlot.setShuffleActivated(mSetMusicListAdapter.isSelectedShuffleMusic());
        mSlot.setShuffleStatusToneActivated(mSetMusicListAdapter.isSelectedShuffleStatus());
        mSlot.setShuffleUgcToneActivated(mSetMusicListAdapter.isSelectedShuffleUgc());
        mSlot.assignRbtList(mSetMusicListAdapter.getSelectedMusicRbtList());
        mSlot.assignStatusRbtList(mSetMusicListAdapter.getSelectedStatusRbtList());
        mSlot.assignUgcRbtList(mSetMusicListAdapter.getSelectedUgcRbtList());

        if (mViewMode == VIEW_MODE.ASSIGNED) {
            // mIsEdited becomes true whenever either adapter exists. The update is skipped with a
            // (true, false) result only when neither adapter was built and nothing else marked an
            // edit.
            if (mIsEdited == false && mSetMusicListAdapter != null) {
                mIsEdited = true;
            }

            if (mIsEdited == false && mSetMusicListAdapterForSpecialOccasion != null) {
                mIsEdited = true;
            }

            if (mIsEdited == false) {
                if (finishCallback != null) {
                    finishCallback.onResult(true, false);
                }
                return;
            }

            final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(this, R.string.common_indicator_please_wait_msg);
            ListenApp.instance().slotManager().updateSlot(mRbtSlotIndex, mSlot, new ISlotManagerCallback() {
                @Override
                public void onComplete(SlotManagerRequest requestType, SlotManagerError error) {
                    if (dialogProgress != null) {
                        dialogProgress.hide();
                    }
                    // A callback for another request type is ignored, leaving the progress dialog
                    // hidden and the flow waiting.
                    if (requestType == SlotManagerRequest.UPDATE_SLOT) {
                        if (error == SlotManagerError.NONE) {
                            handleRightExpectedCase(finishCallback);
                        } else if (error == SlotManagerError.INVALID_TOKEN) {
                            DialogTokenExpire.show(PeopleDetailActivity.this);
                        } else if (error == SlotManagerError.MYTONE_NOT_FOUND) {
                            DialogMyToneNotFoundError.show(PeopleDetailActivity.this, new Runnable() {
                                @Override
                                public void run() {

                                    if (finishCallback != null) {
                                        finishCallback.onResult(false, false);
                                    }
                                }
                            });
                        } else if (error == SlotManagerError.INVALID_SUBSCRIPTION_STATUS) {
                            ExceptionCasesActivity.suspendedCustomerException(PeopleDetailActivity.this);
                        } else if (error.name().equals("CAN_NOT_COPY_SLOT_TO_LAST_EMPTY_SLOT")) {
                            RNAlertDialog.Builder alert = new RNAlertDialog.Builder(PeopleDetailActivity.this);
                            alert.setTitle(R.string.popup_upgrade_maximum_slot_limit_title);
                            String message = getString(R.string.popup_upgrade_maximum_slot_limit_msg);
                            message = String.format(message, FragmentPeopleUtils.getMaxSlotCountFromAccount());
                            alert.setMessage(message);
                            alert.setPositiveButton(R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (finishCallback != null) {
                                        finishCallback.onResult(false, false);
                                    }
                                }
                            });
                            alert.show();
                        } else {
                            DialogGenericError.show(PeopleDetailActivity.this, error.toString(), new Runnable() {
                                @Override
                                public void run() {
                                    if (finishCallback != null) {
                                        finishCallback.onResult(false, false);
                                    }
                                }
                            });
                        }
                    }
                }
            });
        } else {
            final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(this, R.string.common_indicator_please_wait_msg);

            // When the slot manager reports that everyone hears the manual status, the new slot
            // gets status play turned on before it is copied.
            if (ListenApp.instance().slotManager().isEveryoneHearsStatus(StatusType.Manual)) {
                mSlot.setStatusPlayEnabled(true);
            }

            // For an unassigned contact, the every-day adapter existing counts as an edit, so a
            // successful copy shows the saved toast.
            if (mSetMusicListAdapter != null) {
                mIsEdited = true;
            }

            // Error handling matches the update branch, except that there is no slot-limit case
            // and every remaining error goes to the generic dialog.
            ListenApp.instance().slotManager().copySlotToLastEmptySlot(mSlot, new ISlotManagerCallback() {
                @Override
                public void onComplete(SlotManagerRequest requestType, SlotManagerError error) {
                    if (dialogProgress != null) {
                        dialogProgress.hide();
                    }
                    if (requestType == SlotManagerRequest.COPY_SLOT_TO_LAST_EMPTY_SLOT) {
                        if (error == SlotManagerError.NONE) {
                            handleRightExpectedCase(finishCallback);
                        } else if (error == SlotManagerError.INVALID_TOKEN) {
                            DialogTokenExpire.show(PeopleDetailActivity.this);
                        } else if (error == SlotManagerError.MYTONE_NOT_FOUND) {
                            DialogMyToneNotFoundError.show(PeopleDetailActivity.this, new Runnable() {
                                @Override
                                public void run() {
                                    if (finishCallback != null) {
                                        finishCallback.onResult(false, false);
                                    }
                                }
                            });
                        } else if (error == SlotManagerError.INVALID_SUBSCRIPTION_STATUS) {
                            ExceptionCasesActivity.suspendedCustomerException(PeopleDetailActivity.this);
                        } else {
                            DialogGenericError.show(PeopleDetailActivity.this, error.toString(), new Runnable() {
                                @Override
                                public void run() {
                                    if (finishCallback != null) {
                                        finishCallback.onResult(false, false);
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The refresh runs first because it may swap mSlot and mRbtSlotIndex for the newer slot; the
     * picked tone is then applied against that slot.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        processShowDetailIntent(intent);
        processLetThemPick(intent);
        super.onNewIntent(intent);
    }

    private void processShowDetailIntent(Intent intent) {
        if (isNeededToRefreshViews(intent)) {
            refreshViews();
        }
    }

    /**
     * Accepts only a COMMAND_RBT_PICKED intent whose phone number matches the shown person,
     * compared with PhoneUtil.is00RemovedDigitEqual, and that carries a KEY_RBT_SLOT_INDEX of 0 or
     * more resolving to a slot. As a side effect it replaces mSlot and mRbtSlotIndex, which is why
     * the caller redraws only when it returns true. Any failed check leaves the current slot in
     * place.
     */
    private boolean isNeededToRefreshViews(Intent intent) {
        if (intent.hasExtra(KEY_COMMAND) == false) {
            return false;
        }
        String command = intent.getStringExtra(KEY_COMMAND);
        if (command == null) {
            return false;
        }
        if (command.equals(COMMAND_RBT_PICKED) == false) {
            return false;
        }

        String phoneNumber = intent.getStringExtra(KEY_LET_THEM_PICK_PHONE_NUMBER);
        // A missing index falls back to -1, which the check below rejects.
        int slotIndex = intent.getIntExtra(KEY_RBT_SLOT_INDEX, DEFAULT_RBT_SLOT_INDEX);

        if (mSlot == null) {
            return false;
        }

        IPeople people = mSlot.getAssignedPeople();

        if (people == null) {
            return false;
        }

        if (PhoneUtil.is00RemovedDigitEqual(people.getPhoneNumber(), phoneNumber) == false) {
            return false;
        }

        if (slotIndex <= -1) {
            return false;
        }
        ISlot newSlot = ListenApp.instance().slotManager().getSlots().getSlot(slotIndex);
        if (newSlot == null) {
            return false;
        }

        mRbtSlotIndex = slotIndex;
        mSlot = newSlot;
        return true;
    }

    /**
     * For a COMMAND_RBT_PICKED intent about the shown person, writes the every-day adapter's
     * current selection back into mSlot, redraws the current-tone box and shows the picked message
     * with the person's name. It stops without any message if the slot, the person, the number
     * match, the adapter or the selected list is missing.
     */
    private void processLetThemPick(Intent intent) {
        if (intent.hasExtra(KEY_COMMAND) == false) {
            return;
        }
        String command = intent.getStringExtra(KEY_COMMAND);
        if (command == null) {
            return;
        }
        if (command.equals(COMMAND_RBT_PICKED) == false) {
            return;
        }

        String rbtTypeLTP = intent.getStringExtra(KEY_LET_THEM_PICK_TONE_TYPE);
        RbtType rbtType = RbtType.parse(rbtTypeLTP);

        String toneIdLTP = intent.getStringExtra(KEY_LET_THEM_PICK_TONE_ID);
        String phoneNumber = intent.getStringExtra(KEY_LET_THEM_PICK_PHONE_NUMBER);

        if (mSlot == null) {
            return;
        }
        IPeople people = mSlot.getAssignedPeople();

        if (people == null) {
            return;
        }
        if (PhoneUtil.is00RemovedDigitEqual(people.getPhoneNumber(), phoneNumber) == false) {
            return;
        }

        if (mSetMusicListAdapter == null) {
            return;
        }
        if (mSetMusicListAdapter.getSelectedRbtList() == null) {
            return;
        }
        mSlot.assignRbtList(mSetMusicListAdapter.getSelectedRbtList());
        updateCurrenyPlayingView();
        scrollToSelectedRbtToMakeItVisible();
        showLetThemPickTv(people.getName());
    }

    /**
     * Shows the message bar with the person's name filled into the toast_msg_rbt_picked format
     * string; an empty name leaves the bar unchanged.
     */
    private void showLetThemPickTv(String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }

        final TextView tvLetThemPickMsg = (TextView) findViewById(R.id.tvLetThemPickMsg);
        tvLetThemPickMsg.setVisibility(View.VISIBLE);
        String message = getString(R.string.toast_msg_rbt_picked);
        message = String.format(message, name);
        tvLetThemPickMsg.setText(message);
    }

    private void scrollToSelectedRbtToMakeItVisible() {
        if (mSetMusicListAdapter == null) {
            return;
        }
    }

    /**
     * Stops any tone preview played through SimpleMediaPayer once the screen is no longer visible.
     */
    @Override
    protected void onStop() {
        SimpleMediaPayer.stop();
        super.onStop();
    }

    /**
     * Undoes onCreate: clears gIsShowing so notifyRbtPicked stops forwarding, and removes the
     * store observer and the SMS receiver.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        gIsShowing = false;
        IStore store = ListenApp.instance().store();
        if (store != null) {
            store.unregisterPurchasedRbtListObserver(this);
        }
        if (mSmsBroadcastReceiver != null) {
            unregisterReceiver(mSmsBroadcastReceiver);
        }
    }

    /**
     * Back does not close the screen directly; it runs the same validate-and-save flow as the
     * title-bar button, which decides when to finish.
     */
    @Override
    public void onBackPressed() {
        savePersonAndFinish();
    }

    /**
     * The name's line count is known only after layout, so it is checked once the window gains
     * focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            resizePersonName();
        }
    }

    /**
     * A name that wraps to two or more lines is shrunk to 14 in scaled pixels, the unit
     * setTextSize(float) uses, so it fits the header.
     */
    private void resizePersonName() {
        TextView tvName = (TextView) findViewById(R.id.tvName);
        int count = tvName.getLineCount();
        if (count >= 2) {
            float nSize = 14;
            tvName.setTextSize(nSize);
        }
    }

    /**
     * Builds the every-day adapter from the slot's three assigned id lists (music, status, Ugc)
     * and their shuffle flags, and lets it show the let-them-know state. It attaches the adapter
     * to lvSetMusic in single-choice mode and expands every group so all tones are visible. Any
     * exception is only logged.
     */
    private void reloadListViewForPeopleDetail() {
        if (mSlot == null) {
            return;
        }

        // Assigned RBT List
        List<String> listMusicRbt = mSlot.getAssignedRbtList().getRbtIdList();
        List<String> listStatusRbt = mSlot.getAssignedStatusRbtList().getRbtIdList();
        List<String> listUgcRbt = mSlot.getAssignedUgcRbtList().getRbtIdList();

        try {
            mSetMusicListAdapter =
                    new SetExpandableShuffleMusicListAdapter(
                            this,
                            listMusicRbt, mSlot.isShuffleActivated(),
                            listStatusRbt, mSlot.isShuffleStatusToneActivated(),
                            listUgcRbt, mSlot.isShuffleUgcToneActivated()
                    );
            mSetMusicListAdapter.showLetThemKnow(mSlot);
            final ExpandableListView listView = (ExpandableListView) findViewById(R.id.lvSetMusic);

            listView.setAdapter(mSetMusicListAdapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            for (int position = 0; position < mSetMusicListAdapter.getGroupCount(); position++) {
                listView.expandGroup(position);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the picked message once for a pending let-them-pick result. When the flag is on and a
     * date is set, the flag is cleared on the local slot before the message, so later redraws do
     * not repeat it.
     */
    private void reloadLetThemPickInfoView() {
        if (mSlot == null) {
            return;
        }

        if (mSlot.isLetThemPickOn()) {
            Date date = mSlot.getLetThemPickDate();
            if (date != null) {
                final IPeople people = mSlot.getAssignedPeople();
                if (people != null) {
                    mSlot.setLetThemPick(false);
                    showLetThemPickTv(people.getName());
                }
            }
        }
    }

    /**
     * Builds the special-day adapter with exactly one tone id, either the occasion's tone or an
     * empty Rbt's id, and puts it on the same lvSetMusic list the every-day adapter uses, with no
     * choice mode. A tap writes the tone into the occasion when one exists. Nothing is rebuilt
     * until the store has a merged purchased list.
     */
    private void reloadListViewForSpecialOccasion() {
        IStore store = ListenApp.instance().store();
        if (store == null) {
            return;
        }

        if (store.getMergedPurchasedMusicAndJukeboxRbts() == null) {
            return;
        }
        List<String> listMusicRbt = new ArrayList<String>();
        IRbt rbt = getRbtForMusicListAdapterOfSpecialOccasion();
        listMusicRbt.add(rbt.getId());

        mSetMusicListAdapterForSpecialOccasion = new SetExpandableShuffleMusicListAdapterForSpecialDay(this, listMusicRbt,
                new SetExpandableShuffleMusicListAdapterForSpecialDay.onClickListener() {
                    @Override
                    public void onClick(IRbt rbt) {
                        if (mSlot.getSpecialOccasion() == null) {
                            return;
                        }
                        mSlot.getSpecialOccasion().setRbt(rbt);
                    }
                });

        final ExpandableListView listView = (ExpandableListView) findViewById(R.id.lvSetMusic);
        listView.setAdapter(mSetMusicListAdapterForSpecialOccasion);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

        for (int position = 0; position < mSetMusicListAdapterForSpecialOccasion.getGroupCount(); position++) {
            listView.expandGroup(position);
        }
    }

    /**
     * Returns the occasion's tone when it has a non-empty id, otherwise a new empty Rbt, so the
     * caller always has an object to read an id from.
     */
    private IRbt getRbtForMusicListAdapterOfSpecialOccasion() {
        IRbt rbt = null;

        if (mSlot != null) {
            if (mSlot.getSpecialOccasion() != null) {
                rbt = mSlot.getSpecialOccasion().getRbt();
                if ((rbt != null) && (TextUtils.isEmpty(rbt.getId()) == false)) {
                    return rbt;
                }
            }
        }
        return Rbt.createEmpty();
    }

    /**
     * Called by the store when purchases change. Only the list of the tab on screen is rebuilt, so
     * the other tab's adapter is not put onto the shared list view.
     */
    @Override
    public void onPurchasedRbtListChanged() {
        if (isSpecialOccasionShown()) {
            reloadListViewForSpecialOccasion();
        } else {
            reloadListViewForPeopleDetail();
        }
    }

    /**
     * The special-day bar is visible only while that tab is active, so its visibility serves as
     * the tab state.
     */
    private boolean isSpecialOccasionShown() {
        ImageView startSpeicalDay = (ImageView) findViewById(R.id.ivSpecialDayBar);
        if (startSpeicalDay.getVisibility() == View.VISIBLE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Both read and write storage must be granted; if either is missing it returns false.
     */
    private boolean permissionCheckForGallery() {
        if (ContextCompat.checkSelfPermission(ListenApp.instance().context(), Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(ListenApp.instance().context(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    /**
     * Asks for both storage permissions under REQ_CODE_PERMISSION_FOR_GALLERY. The tap that
     * triggers the request does not open the gallery.
     */
    public void getPermissions() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQ_CODE_PERMISSION_FOR_GALLERY);
    }

    /**
     * A popup with two choices, the device gallery and the app's avatar list; each closes the
     * popup after starting its flow. The touch listeners swap pressed and normal artwork on down
     * and up and return false, so the click listeners still get the tap.
     */
    private void showPhotoPopup() {
        final View popupView = getLayoutInflater().inflate(R.layout.layout_people_detail_photo_popup, null);
        final RNAlertDialog.Builder alert = new RNAlertDialog.Builder(this);
        alert.setTitle(R.string.people_change_photo);
        alert.setView(popupView);
        alert.setNegativeButton(R.string.common_btn_cancel_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        final RNAlertDialog dialog = alert.show();
        final ViewGroup layoutGallery = (ViewGroup) popupView.findViewById(R.id.btnGallery);
        layoutGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!permissionCheckForGallery()) {
                    getPermissions();
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                } else {
                    GAUtils.sendEventToGA(PeopleDetailActivity.this, "People", "ProfileImage", "Gallery", null, null);
                    // ACTION_PICK with the image directory type lets a gallery app return a
                    // content Uri, which onActivityResult handles under REQ_CODE_PIC_FROM_ALBUM.
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("vnd.android.cursor.dir/image");
                    startActivityForResult(intent, REQ_CODE_PIC_FROM_ALBUM);

                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }

            }
        });
        layoutGallery.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                ImageView imageView = (ImageView) popupView.findViewById(R.id.imageView);
                TextView textView = (TextView) popupView.findViewById(R.id.textView);

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundResource(R.drawable.shape_layout_bg_pressed);
                    imageView.setImageResource(R.drawable.photo_menu_icon_gallery_press);
                    textView.setTextColor(Color.parseColor("#FFFFFF"));
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundResource(R.drawable.shape_layout_bg_normal);
                    imageView.setImageResource(R.drawable.photo_menu_icon_gallery);
                    textView.setTextColor(Color.parseColor("#444444"));
                }
                return false;
            }
        });

        final ViewGroup layoutListenImages = (ViewGroup) popupView.findViewById(R.id.btnListenImages);
        layoutListenImages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GAUtils.sendEventToGA(PeopleDetailActivity.this, "People", "ProfileImage", "ListenAvatar", null, null);
                Intent intent = new Intent(PeopleDetailActivity.this, ListenAvatarsActivity.class);
                startActivityForResult(intent, REQ_CODE_PIC_LISTEN_IMAGE);

                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        layoutListenImages.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                ImageView imageView = (ImageView) popupView.findViewById(R.id.imageView);
                TextView textView = (TextView) popupView.findViewById(R.id.textView);

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundResource(R.drawable.shape_layout_bg_pressed);
                    imageView.setImageResource(R.drawable.photo_menu_icon_listen_press);
                    textView.setTextColor(Color.parseColor("#FFFFFF"));
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundResource(R.drawable.shape_layout_bg_normal);
                    imageView.setImageResource(R.drawable.photo_menu_icon_listen);
                    textView.setTextColor(Color.parseColor("#444444"));
                }
                return false;
            }
        });
    }

    /**
     * Without extras the defaults stay: assigned mode and a null mSlot. In assigned mode the slot
     * comes from the slot list at the given index. Otherwise a fresh Slot is filled. A valid id
     * with an empty number looks up the contact, and a failed lookup shows a popup that finishes
     * the screen. A name and a number create the person directly, adding the contact photo when
     * the id is valid. Anything else shows a toast and finishes.
     */
    private void initVariablesFromIntent() {
        UiUtils.log("initVariablesFromIntent", "initVariablesFromIntent()");
        Bundle params = getIntent().getExtras();
        if (params == null) {
            return;
        }
        // The stored ordinal is mapped back through VIEW_MODE.values(), so 0 is ASSIGNED and 1 is
        // UNASSIGNED.
        int viewMode = params.getInt(KEY_VIEW_MODE, DEFAULT_VIEW_MODE.ordinal());
        mViewMode = VIEW_MODE.values()[viewMode];
        if (mViewMode == VIEW_MODE.ASSIGNED) {
            mRbtSlotIndex = params.getInt(KEY_RBT_SLOT_INDEX, DEFAULT_RBT_SLOT_INDEX);
            mSlot = ListenApp.instance().slotManager().getSlots().getSlot(mRbtSlotIndex);
        } else {
            mRbtSlotIndex = DEFAULT_RBT_SLOT_INDEX;
            int nContactId = -1;
            String name = "";
            String phoneNumber = "";

            nContactId = params.getInt(KEY_PEOPLE_INFO_ID, -1);

            if (params.containsKey(KEY_PEOPLE_INFO_NAME) == true) {
                name = params.getString(KEY_PEOPLE_INFO_NAME);
            }

            if (params.containsKey(KEY_PEOPLE_INFO_PHONE_NUMBER) == true) {
                phoneNumber = params.getString(KEY_PEOPLE_INFO_PHONE_NUMBER);
            }

            mSlot = new Slot();

            // This branch runs for a valid id with an empty number; the lookup receives that empty
            // number together with the id.
            if (isContactIdValid(nContactId) && TextUtils.isEmpty(phoneNumber)) {
                IContact contact = ListenApp.instance().contactFinder().findContactByIdAndPhoneNumber(nContactId, phoneNumber);
                if (contact == null) {
                    popupNoContact();
                    return;
                }
                People people = People.createFromContact(contact);
                mSlot.assignPeople(people);
                // The contact's photo, if SlotImageChangeRule finds one, becomes the slot image
                // and marks the person edited.
                Bitmap bitmap = SlotImageChangeRule.getBitmapFromContact(this, nContactId);
                if (bitmap != null) {
                    changeSlotImage(mSlot, bitmap);
                }
            } else if (TextUtils.isEmpty(name) == false && TextUtils.isEmpty(phoneNumber) == false) {
                People people = People.createWithNameAndPhoneNumber(name, phoneNumber);
                mSlot.assignPeople(people);
                if (isContactIdValid(nContactId)) {
                    Bitmap bitmap = SlotImageChangeRule.getBitmapFromContact(this, nContactId);
                    if (bitmap != null) {
                        changeSlotImage(mSlot, bitmap);
                    }
                }

            } else {
                handleInvalidCase();
            }
            // A new slot starts with auto holiday and status play on. This also runs after
            // handleInvalidCase, because finish does not stop this method.
            mSlot.setAutoHolidayEnabled(true);
            mSlot.setStatusPlayEnabled(true);

        }
    }

    /**
     * OK closes the screen, since no person could be built.
     */
    private void popupNoContact() {
        RNAlertDialog.Builder alert = new RNAlertDialog.Builder(this);
        alert.setTitle(R.string.people_contact_not_title);
        alert.setMessage(R.string.people_contact_not_msg);
        alert.setPositiveButton(R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alert.show();
    }

    /**
     * Contact ids of 0 or below count as absent.
     */
    private boolean isContactIdValid(int contactId) {
        if (contactId <= 0) {
            return false;
        } else {
            return true;
        }
    }

    private void handleInvalidCase() {
        Toast.makeText(this, R.string.invalid_operation, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Fills the name and the formatted number, wires "get more" to the store, and draws the photo.
     * Without a slot or person the header stays empty and the photo is not drawn.
     */
    private void initInfoAndPhotoView() {
        if (mSlot == null) {

            return;
        }
        IPeople people = mSlot.getAssignedPeople();
        if (people == null) {
            return;
        }

        ((TextView) findViewById(R.id.tvName)).setText(people.getName());

        ((TextView) findViewById(R.id.tvPhoneNumber)).setText(people.getPhoneNumberFormatted());
        Button btnGetMore = (Button) findViewById(R.id.btnGetMore);
        btnGetMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishAndMoveToStore();
            }
        });

        updatePhoto();
    }

    /**
     * The screen is finished after switching to the store; edits are not saved on this path.
     */
    private void finishAndMoveToStore() {
        UiUtils.moveToStoreFragment(this);
        finish();
    }

    /**
     * The title bar's back button is the save action; it runs savePersonAndFinish just like the
     * back key.
     */
    private void initTitleBar() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title_bar_title);
        tvTitle.setText(R.string.person_person);

        Button btnSave = (Button) findViewById(R.id.btn_title_bar_back);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePersonAndFinish();
            }
        });
    }

    /**
     * Stops any preview, then, after confirmation, asks the slot manager to empty this slot.
     * Success shows a toast and finishes. A generic error finishes after its dialog. Token and
     * subscription errors leave the screen open under their own dialogs. An exception while
     * starting the request is logged and the progress is hidden.
     */
    private void deletePerson() {
        SimpleMediaPayer.stop();
        RNAlertDialog.Builder alert = new RNAlertDialog.Builder(this);
        alert.setTitle(R.string.person_delete_confirmation_title);
        alert.setMessage(R.string.person_delete_confirmation_msg);
        alert.setPositiveButton(getString(R.string.common_btn_delete_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(PeopleDetailActivity.this, R.string.common_indicator_please_wait_msg);
                try {
                    ListenApp.instance().slotManager().makeSlotEmpty(mSlot, new ISlotManagerCallback() {
                        @Override
                        public void onComplete(SlotManagerRequest requestType, SlotManagerError error) {
                            dialogProgress.hide();

                            if (error == SlotManagerError.NONE) {
                                Toast.makeText(PeopleDetailActivity.this, R.string.toast_msg_slot_removed, Toast.LENGTH_SHORT).show();
                                finish();
                            } else if (error == SlotManagerError.INVALID_TOKEN) {
                                DialogTokenExpire.show(PeopleDetailActivity.this);
                            } else if (error == SlotManagerError.INVALID_SUBSCRIPTION_STATUS) {
                                ExceptionCasesActivity.suspendedCustomerException(PeopleDetailActivity.this);
                            } else {
                                DialogGenericError.show(PeopleDetailActivity.this, error.toString(), new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                });
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                    dialogProgress.hide();
                }
            }
        });
        alert.setNegativeButton(getString(R.string.common_btn_cancel_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alert.show();
    }

    /**
     * Any RESULT_OK marks the person edited before the per-request handling. A gallery result goes
     * to CropImage as a 200 by 200, 1:1 crop that returns its bitmap in the "data" extra. A crop
     * result clears any avatar and applies the bitmap. The avatar picker returns an id that is
     * looked up and applied. A missing path or bitmap shows the failed toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (resultCode == RESULT_OK) {
            mIsEdited = true;
        }
        switch (requestCode) {
            case REQ_CODE_PIC_FROM_ALBUM:
                if (resultCode == RESULT_OK) {
                    // The content Uri is passed as a string in the "image-path" extra; an empty
                    // string stops the flow with a toast.
                    Uri uri = intent.getData();
                    String path = null;
                    if (uri != null) {
                        path = uri.toString();
                    }
                    if (TextUtils.isEmpty(path)) {
                        Toast.makeText(this, R.string.toast_msg_failed, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    Intent startCropIntent = new Intent(PeopleDetailActivity.this, CropImage.class);
                    startCropIntent.putExtra("image-path", path);
                    startCropIntent.putExtra("outputX", 200);
                    startCropIntent.putExtra("outputY", 200);
                    startCropIntent.putExtra("aspectX", 1);
                    startCropIntent.putExtra("aspectY", 1);
                    startCropIntent.putExtra("scale", true);
                    startCropIntent.putExtra("noFaceDetection", false);
                    startCropIntent.putExtra("return-data", true);

                    startActivityForResult(startCropIntent, REQ_CODE_PIC_CROP);
                }
                break;
            case REQ_CODE_PIC_CROP:
                if (resultCode == RESULT_OK) {
                    Bitmap image = null;
                    try {
                        Bundle extras = intent.getExtras();
                        if (extras != null) {
                            image = extras.getParcelable("data");
                        }
                        if (image != null) {
                            // Any avatar is cleared before the cropped bitmap is applied.
                            mSlot.setAvatar(null);
                            changeSlotImage(mSlot, image);
                        } else {
                            Toast.makeText(this, R.string.toast_msg_failed, Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(this, R.string.toast_msg_failed, Toast.LENGTH_SHORT).show();
                    }

                }
                break;
            case REQ_CODE_PIC_LISTEN_IMAGE:
                if (resultCode == RESULT_OK) {
                    GAUtils.sendEventToGA(this, "People", "ProfileImage", "ListenAvatarAssign", null, null);
                    String selectedAvatarId = intent.getStringExtra("KEY_SELECTED_AVATAR_ID");
                    // The id comes back in the "KEY_SELECTED_AVATAR_ID" extra and is resolved
                    // against the app's avatar list.
                    IAvatar myAvatar = ListenApp.instance().getAvatars().findAvatarById(selectedAvatarId);
                    changeSlotImage(mSlot, myAvatar);
                    updatePhoto();
                }
                break;
            default:
                break;
        }
    }

    /**
     * SlotImageChangeRule decides whether the bitmap can be applied. A false result only shows a
     * toast; a true result marks the person edited and redraws the photo.
     */
    private void changeSlotImage(ISlot slot, Bitmap bitmap) {
        UiUtils.log("changeSlotImage", "slot = " + slot.toString() + " image = " + bitmap);
        if (SlotImageChangeRule.changeSlotImage(this, slot, bitmap) == false) {
            Toast.makeText(this, R.string.person_contact_photo_set_error_msg, Toast.LENGTH_SHORT).show();
        } else {
            mIsEdited = true;
            updatePhoto();
        }
    }

    /**
     * Works like the bitmap overload, but for an avatar picked from the app's list.
     */
    private void changeSlotImage(ISlot slot, IAvatar avatar) {
        UiUtils.log("changeSlotImage", "slot = " + slot.toString());
        if (SlotImageChangeRule.changeSlotImage(this, slot, avatar) == false) {
            Toast.makeText(this, R.string.person_contact_photo_set_error_msg, Toast.LENGTH_SHORT).show();
        } else {
            mIsEdited = true;
            updatePhoto();
        }
    }

    /**
     * Draws the slot's own image when it has an image source, otherwise the default people
     * drawable.
     */
    private void updatePhoto() {
        UiUtils.log("updatePhoto", "slot = " + mSlot.toString());
        if (mSlot == null) {
            return;
        }
        ImageView ivPhoto = (ImageView) findViewById(R.id.ivPhoto);
        if (mSlot.getImageSource() != null) {
            UiUtils.log("updatePhoto", "image is not null.");
            mSlot.drawImage(ivPhoto);
        } else {
            UiUtils.log("updatePhoto", "image is null.");
            int defaultPhotoId = R.drawable.people_default;
            ivPhoto.setImageResource(defaultPhotoId);
        }
    }

    /**
     * An empty title or message is left off the dialog; the single button only closes it.
     */
    public void openMsgPopup(String title, String message) {
        RNAlertDialog.Builder alert = new RNAlertDialog.Builder(this);
        if (TextUtils.isEmpty(title) == false) {
            alert.setTitle(title);
        }
        if (TextUtils.isEmpty(message) == false) {
            alert.setMessage(message);
        }
        alert.setPositiveButton(R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alert.show();
    }

    /**
     * Cuts text longer than nMaxChar to nMaxChar - 3 characters plus "...", so the result is
     * exactly nMaxChar long. Example with 15: a 20-character title keeps its first 12 characters
     * and gains "...", 15 in total; a 15-character title is returned unchanged.
     */
    private String textEllipsize(int nMaxChar, String strText) {
        if (strText.length() > nMaxChar) {
            return strText.substring(0, nMaxChar - 3) + "...";
        } else {
            return strText;
        }
    }

    /**
     * Sends let-them-know for the slot's display tone only when a slot, an adapter and a person
     * exist and the toggle is on. The full and short texts use different format strings with the
     * same arguments, and the title and artist are each cut to 15 characters. The send result
     * comes back on the KEY_SMS_LET_THEM_KNOW broadcast.
     */
    private void sendLetThemKnow() {
        if (mSlot == null) {
            return;
        }

        if (mSetMusicListAdapter == null) {
            return;
        }

        IPeople people = mSlot.getAssignedPeople();
        if (people == null) {
            return;
        }

        if (mSlot.isLetThemKnowOn() == false) {
            return;
        }

        GAUtils.sendEventToGA(this, "People", "Person", "LetThemKnowSend", null, null);

        IRbtList rbtList = mSetMusicListAdapter.getSelectedRbtList();
        IRbt rbt = mSlot.getAssignedRbtForDisplay();

        Intent intent = new Intent(KEY_SMS_LET_THEM_KNOW);
        // PendingIntent matching includes the action, so this intent and the let-them-pick one
        // stay separate even though both use request code 0.
        PendingIntent sentIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        String sendMsg = String.format(
                getString(R.string.sms_msg_let_them_know),
                textEllipsize(15, rbt.getTitle()),
                textEllipsize(15, rbt.getArtist()),
                getString(R.string.common_listen_link)
        );
        String shortMsg = String.format(
                getString(R.string.sms_short_msg_let_them_know),
                textEllipsize(15, rbt.getTitle()),
                textEllipsize(15, rbt.getArtist()),
                getString(R.string.common_listen_link)
        );
        sendSms(people.getPhoneNumber(), sendMsg, shortMsg, sentIntent);
    }

    /**
     * Confirmation before a let-them-pick request: Send starts requestLetThemPick and Cancel just
     * closes.
     */
    private void showPopupMsgToSendMessageForLetThemPick() {
        DialogMessage.show(
                this,
                R.string.account_popup_let_them_pick_title,
                R.string.account_popup_let_them_pick_msg,
                R.string.common_btn_send_title,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        requestLetThemPick();
                    }
                },
                R.string.common_btn_cancel_title,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }
        );
    }

    /**
     * True when the last request was at most 7 days ago, that is, a difference of at most 7 ×
     * 86,400,000 = 604,800,000 ms. Example: a request 3 days ago gives 259,200,000 ms, so only the
     * info popup is shown. With no slot or no request date it returns false, allowing a new
     * request.
     */
    private boolean isLetThemPickRequestedIn7Days() {
        if (mSlot == null) {
            return false;
        }

        Date requestedDate = mSlot.getLetThemPickRequestDate();
        if (requestedDate == null) {
            return false;
        }

        // Negative differences, from a request date later than the device clock, also pass the
        // check.
        long difference = new Date().getTime() - requestedDate.getTime();
        if (difference <= 7 * ONE_DAY) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Puts the "sent today" or "sent N days ago" prefix in front of the fixed info text, in a
     * dialog with only an OK button.
     */
    private void showPopupMsgNotToSendLetThemPickMsg() {
        DialogMessage.show(
                this,
                getString(R.string.account_popup_let_them_pick_title),
                getLetThemPickDateInfo() + getString(R.string.popup_msg_let_them_pick_info),
                getString(R.string.common_btn_ok_title),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }
        );
    }

    /**
     * Counts whole days since the request, truncated. Under one day gives the "today" string.
     * Fifty hours gives 180,000,000 / 86,400,000 = 2 by integer division, and the several-days
     * format is filled with 2. Returns empty when there is no slot or no date.
     */
    private String getLetThemPickDateInfo() {
        if (mSlot == null) {
            return "";
        }

        Date requestedDate = mSlot.getLetThemPickRequestDate();
        if (requestedDate == null) {
            return "";
        }

        long difference = new Date().getTime() - requestedDate.getTime();
        if (difference < ONE_DAY) {
            return getResources().getString(R.string.popup_msg_let_them_pick_sent_today);
        } else {
            int nDay = (int) (difference / ONE_DAY);
            return String.format(getResources().getString(R.string.popup_msg_let_them_pick_sent_several_day_ago), nDay);
        }
    }

    /**
     * Asks the slot manager for a let-them-pick code for the person's number. On success the
     * request date is stored first, because the 7-day check reads it, and then the code is sent by
     * SMS. Token, missing-tone, subscription and other errors show their dialogs.
     */
    private void requestLetThemPick() {
        final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(this, R.string.common_indicator_please_wait_msg);
        if (mSlot == null || mSlot.getAssignedPeople() == null) {
            return;
        }

        IPeople people = mSlot.getAssignedPeople();

        ListenApp.instance().slotManager().requestLetThemPick(people.getPhoneNumber(), new ISlotManagerResultCallback<String>() {
            @Override
            public void onComplete(SlotManagerRequest requestType, SlotManagerError error, String code) {
                if (requestType == SlotManagerRequest.REQUEST_LET_THEM_PICK) {
                    dialogProgress.hide();
                    if (error == SlotManagerError.NONE) {
                        mSlot.setLetThemPickRequestDate(new Date());
                        sendLetThemPick(code);
                    } else if (error == SlotManagerError.INVALID_TOKEN) {
                        DialogTokenExpire.show(PeopleDetailActivity.this);
                    } else if (error == SlotManagerError.MYTONE_NOT_FOUND) {
                        DialogMyToneNotFoundError.show(PeopleDetailActivity.this, null);
                    } else if (error == SlotManagerError.INVALID_SUBSCRIPTION_STATUS) {
                        ExceptionCasesActivity.suspendedCustomerException(PeopleDetailActivity.this);
                    } else {
                        DialogGenericError.show(PeopleDetailActivity.this, error.toString());
                    }
                }
            }
        });
    }

    /**
     * Puts the slot manager's code into the let-them-pick text, with a short version kept as
     * fallback. An empty code, or a missing slot or person, sends nothing.
     */
    private void sendLetThemPick(String code) {
        if (TextUtils.isEmpty(code)) {
            return;
        }

        if (mSlot == null) {
            return;
        }

        IPeople people = mSlot.getAssignedPeople();
        if (people == null) {
            return;
        }

        GAUtils.sendEventToGA(this, "People", "Person", "LetThemPickSend", null, null);

        Intent intent = new Intent(KEY_SMS_LET_THEM_PICK);
        PendingIntent sentIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        String sendMsg = String.format(getString(R.string.sms_msg_let_them_pick), code);
        String shortMsg = String.format(getString(R.string.sms_short_msg_let_them_pick), code);
        sendSms(people.getPhoneNumber(), sendMsg, shortMsg, sentIntent);
    }

    /**
     * An empty number, an empty message or a null sent intent sends nothing. The number goes
     * through PhoneUtil.replace44to0IfLengthIs12 before sending. If the full text throws, the
     * short text is tried, and if that also throws the error toast is shown. No delivery intent is
     * passed, so only the sent result reaches the receiver.
     */
    private void sendSms(String phoneNumber, String sendMsg, String shortMsg, PendingIntent sentIntent) {
        UiUtils.log(TAG, "sendSMS() phoneNumber = " + phoneNumber + " message = " + sendMsg);
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        if (TextUtils.isEmpty(sendMsg)) {
            return;
        }
        if (sentIntent == null) {
            return;
        }

        try {
            String number = PhoneUtil.replace44to0IfLengthIs12(phoneNumber);
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(number, null, sendMsg, sentIntent, null);
        } catch (Exception ex) {
            ex.printStackTrace();
            // The full message failed, retry with the short one
            try {
                // The fallback repeats the number conversion because the first attempt's variables
                // are out of scope here.
                String number = PhoneUtil.replace44to0IfLengthIs12(phoneNumber);
                SmsManager smsManager = SmsManager.getDefault();
                smsManager.sendTextMessage(number, null, shortMsg, sentIntent, null);
            } catch (Exception ex2) {
                ex2.printStackTrace();
                Toast.makeText(this, R.string.sms_error_toast_msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds the current-tone box, which is hidden for an unassigned contact, a missing slot or no
     * display tone. The dash before the artist is hidden when the artist is empty. The
     * let-them-pick button is wired only once the store has a merged purchased list; within 7 days
     * of a request it shows the info popup, otherwise the send confirmation.
     */
    private void initCurrenPlayingView() {
        ViewGroup llPlayingInfo = (ViewGroup) findViewById(R.id.llPlayingInfo);
        if (mViewMode == VIEW_MODE.UNASSIGNED) {
            llPlayingInfo.setVisibility(View.GONE);
            return;
        }

        if (mSlot == null) {
            llPlayingInfo.setVisibility(View.GONE);
            return;
        }

        IRbt rbt = mSlot.getAssignedRbtForDisplay();
        if (rbt == null) {
            llPlayingInfo.setVisibility(View.GONE);
            return;
        } else {
            llPlayingInfo.setVisibility(View.VISIBLE);
        }

        TextView tvAlbumTitle = (TextView) findViewById(R.id.tvAlbumTitle);
        tvAlbumTitle.setText(rbt.getTitle());

        TextView tvArtist = (TextView) findViewById(R.id.tvArtist);
        TextView tvDash = (TextView) findViewById(R.id.tvDash);
        // When the artist is empty, the artist text is left as it was; only the dash is hidden.
        if (TextUtils.isEmpty(rbt.getArtist())) {
            tvDash.setVisibility(View.GONE);
        } else {
            tvDash.setVisibility(View.VISIBLE);
            tvArtist.setText(rbt.getArtist());
        }

        ImageView imageView = (ImageView) findViewById(R.id.ivAlbum);
        imageView.setDrawingCacheEnabled(false);
        rbt.drawAlbumImage(imageView, false);

        ImageView ivAlbumBackground = (ImageView) findViewById(R.id.ivAlbumBackground);
        ivAlbumBackground.setDrawingCacheEnabled(false);
        rbt.drawAlbumImage(ivAlbumBackground, true);

        IStore store = ListenApp.instance().store();
        if (store == null) {
            return;
        }

        if (store.getMergedPurchasedMusicAndJukeboxRbts() == null) {
            return;
        }

        Button btnLetThemPick = (Button) findViewById(R.id.btnLetThemPick);
        btnLetThemPick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isLetThemPickRequestedIn7Days()) {
                    showPopupMsgNotToSendLetThemPickMsg();
                } else {
                    showPopupMsgToSendMessageForLetThemPick();
                }
            }
        });
    }

    /**
     * Redraws the same box after a tone is picked. Unlike initCurrenPlayingView it also hides the
     * box when the display tone has an empty id, always sets the artist text, and leaves the dash
     * and the button untouched.
     */
    private void updateCurrenyPlayingView() {
        ViewGroup llPlayingInfo = (ViewGroup) findViewById(R.id.llPlayingInfo);
        if (mViewMode == VIEW_MODE.UNASSIGNED) {
            llPlayingInfo.setVisibility(View.GONE);
            return;
        }

        if (mSlot == null) {
            llPlayingInfo.setVisibility(View.GONE);
            return;
        }

        IRbt rbt = mSlot.getAssignedRbtForDisplay();
        if (rbt == null || TextUtils.isEmpty(rbt.getId())) {
            llPlayingInfo.setVisibility(View.GONE);
            return;
        } else {
            llPlayingInfo.setVisibility(View.VISIBLE);
        }

        TextView tvAlbumTitle = (TextView) findViewById(R.id.tvAlbumTitle);
        tvAlbumTitle.setText(rbt.getTitle());

        TextView tvArtist = (TextView) findViewById(R.id.tvArtist);
        tvArtist.setText(rbt.getArtist());

        ImageView imageView = (ImageView) findViewById(R.id.ivAlbum);
        imageView.setDrawingCacheEnabled(false);
        rbt.drawAlbumImage(imageView, false);

        ImageView ivAlbumBackground = (ImageView) findViewById(R.id.ivAlbumBackground);
        ivAlbumBackground.setDrawingCacheEnabled(false);
        rbt.drawAlbumImage(ivAlbumBackground, true);
    }

    /**
     * Handles tab switching. Touching the every-day row shows the current-tone box (only for an
     * assigned slot) and rebuilds the every-day list. Touching the special-day row hides that box,
     * shows the special-day info and rebuilds its list. Both listeners return false so the rows
     * keep their normal touch handling, and they run on each touch event received. The every-day
     * tab is drawn first.
     */
    private void initEveryDayAndSpecialDay() {
        final ViewGroup llEveryDay = (ViewGroup) findViewById(R.id.llEveryDay);
        final ViewGroup llSpecialDay = (ViewGroup) findViewById(R.id.llSpecialDay);

        final ViewGroup llPlayingInfo = (ViewGroup) findViewById(R.id.llPlayingInfo);
        final ViewGroup llSpecialDayInfo = (ViewGroup) findViewById(R.id.llSpecialDayInfo);

        llEveryDay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                llEveryDay.setSelected(true);
                llSpecialDay.setSelected(false);

                if (mViewMode == VIEW_MODE.UNASSIGNED) {
                    llPlayingInfo.setVisibility(View.GONE);
                } else {
                    llPlayingInfo.setVisibility(View.VISIBLE);
                }

                llSpecialDayInfo.setVisibility(View.GONE);
                refreshEveryDayLayout();
                return false;
            }
        });

        llSpecialDay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                llEveryDay.setSelected(false);
                llSpecialDay.setSelected(true);

                llPlayingInfo.setVisibility(View.GONE);
                llSpecialDayInfo.setVisibility(View.VISIBLE);
                refreshSpecialDayLayout();
                return false;
            }
        });

        refreshEveryDayLayout();
    }

    /**
     * Styles the every-day tab as active and hides the special-day bar, which is the state
     * isSpecialOccasionShown reads. It then rebuilds the every-day adapter and any pending
     * let-them-pick message.
     */
    private void refreshEveryDayLayout() {
        // EveryDay
        ImageButton ivEveryDay = (ImageButton) findViewById(R.id.ivEveryDay);
        ivEveryDay.setBackgroundResource(R.drawable.icon_btn_everyday_seleted);

        TextView tvEveryDay = (TextView) findViewById(R.id.tvEveryDayTitle);
        tvEveryDay.setTextColor(Color.parseColor("#FFFFFF"));

        ImageView startEveryDay = (ImageView) findViewById(R.id.ivEveryDayBar);
        startEveryDay.setVisibility(View.VISIBLE);

        // SpecialDay
        ImageButton ivSpecialDay = (ImageButton) findViewById(R.id.ivSpeicalDay);
        ivSpecialDay.setBackgroundResource(R.drawable.icon_btn_special_normal);

        TextView tvSpecialDay = (TextView) findViewById(R.id.tvSpecialDayTitle);
        tvSpecialDay.setTextColor(Color.parseColor("#2B7A73"));

        ImageView startSpeicalDay = (ImageView) findViewById(R.id.ivSpecialDayBar);
        startSpeicalDay.setVisibility(View.GONE);

        ViewGroup llSpecialDayInfo = (ViewGroup) findViewById(R.id.llSpecialDayInfo);
        llSpecialDayInfo.setVisibility(View.GONE);

        reloadListViewForPeopleDetail();
        reloadLetThemPickInfoView();
    }

    /**
     * Styles the special-day tab as active and shows its bar. An enabled occasion shows its
     * current tone. Otherwise the date-setting panel shows the stored month and day, or 0 and 0,
     * which hides the date row. The special-day list is rebuilt in both cases.
     */
    private void refreshSpecialDayLayout() {
        // EveryDay
        ImageButton ivEveryDay = (ImageButton) findViewById(R.id.ivEveryDay);
        ivEveryDay.setBackgroundResource(R.drawable.icon_btn_everyday_normal);

        TextView tvEveryDay = (TextView) findViewById(R.id.tvEveryDayTitle);
        tvEveryDay.setTextColor(Color.parseColor("#2B7A73"));

        ImageView startEveryDay = (ImageView) findViewById(R.id.ivEveryDayBar);
        startEveryDay.setVisibility(View.GONE);

        // SpecialDay
        ImageButton ivSpecialDay = (ImageButton) findViewById(R.id.ivSpeicalDay);
        ivSpecialDay.setBackgroundResource(R.drawable.icon_btn_special_press);

        TextView tvSpecialDay = (TextView) findViewById(R.id.tvSpecialDayTitle);
        tvSpecialDay.setTextColor(Color.parseColor("#FFFFFF"));

        ImageView startSpeicalDay = (ImageView) findViewById(R.id.ivSpecialDayBar);

        startSpeicalDay.setVisibility(View.VISIBLE);


        ViewGroup llCurrentSpecialDayInfo = (ViewGroup) findViewById(R.id.llCurrentSpecialDayInfo);
        ViewGroup lvSpecialDaySetting = (ViewGroup) findViewById(R.id.lvSpecialDaySetting);

        if (isSpecialDayEnabled()) {
            llCurrentSpecialDayInfo.setVisibility(View.VISIBLE);
            lvSpecialDaySetting.setVisibility(View.GONE);
            updateSpecialdayRbt();
        } else {
            llCurrentSpecialDayInfo.setVisibility(View.GONE);
            lvSpecialDaySetting.setVisibility(View.VISIBLE);

            // Zero month and day make updateSpecialdayLayout hide the date row when no occasion
            // exists.
            int nMonth = 0;
            int nDay = 0;

            ISpecialOccasion specialOccasion = mSlot.getSpecialOccasion();
            if (specialOccasion != null) {
                nMonth = specialOccasion.getMonth();
                nDay = specialOccasion.getDay();

                updateSpecialdayLayout(nMonth, nDay);
            } else {
                updateSpecialdayLayout(nMonth, nDay);
            }
        }

        reloadListViewForSpecialOccasion();
    }

    /**
     * Returns true only when the slot has an occasion and that occasion reports isEnabled.
     */
    private boolean isSpecialDayEnabled() {
        if (mSlot == null) {
            return false;
        }

        ISpecialOccasion specialOccasion = mSlot.getSpecialOccasion();
        if (specialOccasion == null) {
            return false;
        }

        if (specialOccasion.isEnabled()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fills in the enabled occasion's date and tone, stopping if the occasion is gone, disabled or
     * has no tone id. Remove disables the occasion, marks an edit and redraws the tab, which then
     * shows the setting panel.
     */
    private void updateSpecialdayRbt() {
        ISpecialOccasion specialOccasion = mSlot.getSpecialOccasion();
        if (specialOccasion == null) {
            return;
        }
        if (specialOccasion.isEnabled() == false) {
            return;
        }

        IRbt rbt = specialOccasion.getRbt();
        if (rbt == null || TextUtils.isEmpty(rbt.getId())) {
            return;
        }

        TextView tvSpecialDayDate = (TextView) findViewById(R.id.tvSpecialDayDateWillBe);
        final Calendar calendar = Calendar.getInstance();
        int nMonth = specialOccasion.getMonth();
        int nDay = specialOccasion.getDay();

        // Calendar.MONTH counts from 0, so stored month 3 is set as 2; with day 7, "MMM, dd" gives
        // the abbreviated month name and "07", which is then put into the
        // people_it_will_be_playing text.
        calendar.set(Calendar.MONTH, nMonth - 1);
        calendar.set(Calendar.DATE, nDay);
        final SimpleDateFormat format = new SimpleDateFormat("MMM, dd");
        String strMonthAndDay = format.format(calendar.getTime());

        strMonthAndDay = String.format(getString(R.string.people_it_will_be_playing), strMonthAndDay);

        tvSpecialDayDate.setText(strMonthAndDay);

        TextView tvAlbumTitle = (TextView) findViewById(R.id.tvAlbumTitleSpecialDay);
        tvAlbumTitle.setText(rbt.getTitle());

        TextView tvArtist = (TextView) findViewById(R.id.tvArtistSpecialDay);
        tvArtist.setText(rbt.getArtist());

        ImageView imageView = (ImageView) findViewById(R.id.ivAlbumSpecialDay);
        imageView.setDrawingCacheEnabled(false);
        rbt.drawAlbumImage(imageView, false);

        ImageView ivAlbumBackground = (ImageView) findViewById(R.id.ivAlbumBackgroundSpecialDay);
        ivAlbumBackground.setDrawingCacheEnabled(false);
        rbt.drawAlbumImage(ivAlbumBackground, true);

        Button btnRemove = (Button) findViewById(R.id.btnRemoveSpecialDay);
        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsEdited = true;
                mSlot.disableSpecialOccasion();
                refreshSpecialDayLayout();
            }
        });
    }

    /**
     * Shows the chosen date in the setting panel only when month and day are both above zero;
     * otherwise the row is hidden.
     */
    private void updateSpecialdayLayout(int nMonth, int nDay) {
        ViewGroup llSpeicalDayDate = (ViewGroup) findViewById(R.id.llSpecialDayDate);
        if (nMonth > 0 && nDay > 0) {
            llSpeicalDayDate.setVisibility(View.VISIBLE);
            final Calendar calendar = Calendar.getInstance();
            // 2012 is a leap year, so day 29 of month 2 exists and Calendar does not roll it over
            // into month 3.
            calendar.set(Calendar.YEAR, 2012);
            calendar.set(Calendar.MONTH, nMonth - 1);
            calendar.set(Calendar.DATE, nDay);
            final SimpleDateFormat format = new SimpleDateFormat("MMM, dd");
            String strMonthAndDay = format.format(calendar.getTime());
            TextView tvSpecialDayDate = (TextView) findViewById(R.id.tvSpecialDayDate);
            tvSpecialDayDate.setText(strMonthAndDay);
        } else {
            llSpeicalDayDate.setVisibility(View.GONE);
        }
    }

    /**
     * The tone saved with a new date: the first entry of the special-day adapter's selection, or
     * an empty Rbt when that adapter does not exist yet.
     */
    private IRbt getAssignedRbtForSpecialDay() {
        if (mSetMusicListAdapterForSpecialOccasion == null) {
            return Rbt.createEmpty();
        }

        return mSetMusicListAdapterForSpecialOccasion.getSelectedRbtList().getRbt(0);
    }

    /**
     * Set Date opens the picker. Delete clears the occasion to month 0, day 0, no tone and
     * disabled, marks an edit and redraws the tab.
     */
    private void initSpecialDayLayout() {
        Button btnSetDate = (Button) findViewById(R.id.btnSetDate);
        btnSetDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSpecialDayPicker();
            }
        });

        ImageButton ibDelete = (ImageButton) findViewById(R.id.btnSpecialdayDelete);
        ibDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSlot == null) {
                    return;
                }
                mIsEdited = true;
                mSlot.setSpecialOccasion(0, 0, null, false);
                refreshSpecialDayLayout();
            }
        });
    }

    /**
     * Starts the spinners at the stored month and day, or at 1 and 1 when no occasion exists.
     * Spinner positions start at 0, hence the - 1 here and the + 1 on save. Save writes the pair
     * with the special-day adapter's tone and enabled set to true, marks an edit and redraws only
     * the date row; Cancel discards the choice.
     */
    private void showSpecialDayPicker() {
        if (mSlot == null) {
            return;
        }

        int nSelectedMonth = 1;
        int nSelectedDay = 1;

        ISpecialOccasion specialOccasion = mSlot.getSpecialOccasion();

        if (specialOccasion != null) {
            nSelectedMonth = specialOccasion.getMonth();
            nSelectedDay = specialOccasion.getDay();
        }

        RNAlertDialog.Builder alert = new RNAlertDialog.Builder(this);
        alert.setTitle(R.string.people_speical_day);

        View view = getLayoutInflater().inflate(R.layout.layout_special_day_popup, null);

        int nPaddingLeft = 0;
        int nPaddingTop = 60;
        int nPaddingRight = 0;
        int nPaddingBottom = 60;

        final Spinner spnMonth = (Spinner) view.findViewById(R.id.spnMonth);
        final Spinner spnDay = (Spinner) view.findViewById(R.id.spnDay);

        spnMonth.setAdapter(ArrayAdapter.createFromResource(this, R.array.monthList, R.layout.layout_spinner_item_special_day));
        spnMonth.setSelection(nSelectedMonth - 1);
        spnMonth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                               public void onItemSelected(AdapterView<?> adapterView, View selectedItemView, int position, long id) {
                                                   // Day list depends on the number of days in the selected month
                                                   if (spnDay.getAdapter() instanceof DayAdapter && ((DayAdapter) spnDay.getAdapter()).mMonth == position + 1) {
                                                       // Rebuilding for the same month would reset the day
                                                       // spinner to its first item, losing the stored day
                                                       // that is selected below.
                                                       return;
                                                   }
                                                   // A new month replaces the adapter, which moves the
                                                   // day spinner back to day 1; a shorter month
                                                   // therefore never keeps an out-of-range day such as
                                                   // 31.
                                                   spnDay.setAdapter(new DayAdapter(PeopleDetailActivity.this, position + 1));
                                               }

                                               public void onNothingSelected(AdapterView<?> adapterView) {
                                               }
                                           }
        );
        // The first day adapter is built for the month already selected, so the stored day can be
        // selected on it right away.
        spnDay.setAdapter(new DayAdapter(this, spnMonth.getSelectedItemPosition() + 1));
        spnDay.setSelection(nSelectedDay - 1);

        // The popup content gets 60 of padding above and below and none at the sides.
        alert.setView(view, nPaddingLeft, nPaddingTop, nPaddingRight, nPaddingBottom);
        alert.setNegativeButton(R.string.common_btn_cancel_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alert.setPositiveButton(R.string.common_btn_save_title_for_special_day, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int nMonth = spnMonth.getSelectedItemPosition() + 1;
                int nDay = spnDay.getSelectedItemPosition() + 1;
                mIsEdited = true;
                // The date is saved together with the special-day adapter's current tone, or with
                // an empty Rbt if that adapter has not been built.
                mSlot.setSpecialOccasion(nMonth, nDay, getAssignedRbtForSpecialDay(), true);
                updateSpecialdayLayout(nMonth, nDay);
            }
        });
        alert.show();
    }

    /**
     * Lists the day numbers of one month. getCount is that month's length in a leap year, and each
     * row shows position + 1. Example: mMonth 2 gives 29 rows and 4 gives 30. The month listener
     * reads mMonth to skip rebuilding for the same month. getItem returns null, so callers work
     * with positions only.
     */
    public class DayAdapter extends BaseAdapter {
        private Context mContext;
        private int mMonth;

        public DayAdapter(Context context, int nMonth) {
            mContext = context;
            mMonth = nMonth;
        }

        public int getCount() {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, 2012);
            calendar.set(Calendar.MONTH, mMonth - 1);
            // The date is set to 1 before asking for the maximum, so a larger current day cannot
            // push the calendar into the next month.
            calendar.set(Calendar.DATE, 1);

            return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row when one is given and only rewrites its text.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.layout_spinner_item_special_day, null);
            }

            TextView tv = (TextView) convertView.findViewById(R.id.text1);
            tv.setText(String.valueOf(position + 1));

            return convertView;
        }

        public boolean isEnabled(int position) {
            return true;
        }
    }

    /**
     * canDismiss means the step succeeded and the flow may continue; finishManually means it
     * failed but the user chose to leave anyway. savePersonAndFinish reads both flags.
     */
    private interface IFinishCallback {
        void onResult(boolean canDismiss, boolean finishManually);
    }

    /**
     * Travels through intents as its ordinal, so reordering the constants changes how existing
     * intents are read. ASSIGNED edits a slot from the list; UNASSIGNED builds a new slot for a
     * contact.
     */
    private enum VIEW_MODE {
        ASSIGNED,
        UNASSIGNED
    }

    /**
     * Downloads an image over HTTPS from the URL given to the constructor, ignoring the execute
     * arguments, and applies it to the slot on the UI thread. Connect and read timeouts are 30
     * seconds each. A refused connection or a timeout shows a toast through runOnUiThread, because
     * doInBackground runs off the main thread, and returns null. Other failures are logged and
     * leave the bitmap null.
     */
    private class FacebookPhotoTask extends AsyncTask<URL, Integer, Bitmap> {
        private Activity mActivity;
        private URL mUrlImage;
        private DialogProgress mDialogProgress;

        public FacebookPhotoTask(Activity a, URL url, DialogProgress dialogProgress) {
            mActivity = a;
            this.mUrlImage = url;
            this.mDialogProgress = dialogProgress;
        }

        @Override
        protected Bitmap doInBackground(URL... params) {
            Bitmap bitmap = null;
            try {
                HttpsURLConnection connection = (HttpsURLConnection) mUrlImage.openConnection();
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                // The inner catch disconnects before rethrowing, so the outer handlers still see
                // the original exception.
                try {
                    bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                } catch (Throwable th) {
                    connection.disconnect();
                    throw th;
                }

                connection.disconnect();
            } catch (ConnectException cex) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PeopleDetailActivity.this, R.string.error_toast_facebook_get_profile_image_time_out, Toast.LENGTH_SHORT).show();
                    }
                });
                return null;
            } catch (SocketTimeoutException sex) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PeopleDetailActivity.this, R.string.error_toast_facebook_get_profile_image_time_out, Toast.LENGTH_SHORT).show();
                    }
                });
                return null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return bitmap;
        }

        /**
         * Hides the progress dialog passed in. When a bitmap arrived, it marks an edit, clears any
         * avatar and applies the bitmap through changeSlotImage.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            mDialogProgress.hide();

            if (bitmap != null) {
                mIsEdited = true;
                mSlot.setAvatar(null);
                changeSlotImage(mSlot, bitmap);
            }
        }
    }
}
