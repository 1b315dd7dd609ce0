/*
 * Draws a 4x3 home-screen widget and turns taps on it back into app screens. onUpdate checks for a
 * stored access token and fills one of two panels: a logged-out panel that opens SplashActivity,
 * or a logged-in panel with the active status, six people slots and an edit button shown only when
 * WidgetUtil reports more than six slots. Each tappable view gets a broadcast PendingIntent aimed
 * back at this provider with one of the custom actions below. onReceive maps each action to a
 * popup activity through openPopup, or to a redraw. mPeopleSlotRes ties each slot index to its
 * view id and action, so onUpdate and onReceive depend on the same index order.
 */
package com.valsaro.metrorbt.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RemoteViews;

import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.image_cache.BitmapDecoder;
import com.valsaro.metrorbt.domain.components.image_cache.DrawableToBitmapConverter;
import com.valsaro.metrorbt.domain.model.people.IPeople;
import com.valsaro.metrorbt.domain.model.slot.ISlot;
import com.valsaro.metrorbt.domain.model.status.IActiveStatus;
import com.valsaro.metrorbt.foundation.unit.Unit;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.intro.SplashActivity;
import com.valsaro.metrorbt.ui.main.MainActivity;
import com.valsaro.metrorbt.ui.main.status_manual.StatusPopupActivateActivity;
import com.valsaro.metrorbt.ui.main.status_manual.StatusPopupActivity;

import java.util.ArrayList;

/**
 * Implementation of App Widget functionality.
 */
public class Widget_4x3 extends AppWidgetProvider {

    /**
     * RGB_565 stores 2 bytes per pixel and has no alpha channel, so a 140x140 thumbnail takes
     * 140*140*2 = 39,200 bytes inside the RemoteViews.
     */
    public static final Bitmap.Config BITMAP_FORMAT = Bitmap.Config.RGB_565;

    /**
     * Number of people image views in the layout; it is also the index of the edit-button entry
     * that follows them in mPeopleSlotRes.
     */
    public static final int WIDGET_PEOPLE_SLOT_VIEW_COUNT = 6;
    public static final int SIZE_PEOPLE_THUMBNAIL_DP = 100;
    public static final int SIZE_STATUS_THUMBNAIL_DP = 70;

    /**
     * PendingIntents are matched by action and not by extras, so each slot needs its own action
     * string to get its own PendingIntent under request code 0.
     */
    public static final String ACTION_WIDGET_EDIT = "com.realnetworks.listen.ui.widget.edit";
    public static final String ACTION_PEOPLE_POPUP_01 = "com.realnetworks.listen.ui.widget.PEOPLE_POPUP_01";
    public static final String ACTION_PEOPLE_POPUP_02 = "com.realnetworks.listen.ui.widget.PEOPLE_POPUP_02";
    public static final String ACTION_PEOPLE_POPUP_03 = "com.realnetworks.listen.ui.widget.PEOPLE_POPUP_03";
    public static final String ACTION_PEOPLE_POPUP_04 = "com.realnetworks.listen.ui.widget.PEOPLE_POPUP_04";
    public static final String ACTION_PEOPLE_POPUP_05 = "com.realnetworks.listen.ui.widget.PEOPLE_POPUP_05";
    public static final String ACTION_PEOPLE_POPUP_06 = "com.realnetworks.listen.ui.widget.PEOPLE_POPUP_06";
    public static final String ACTION_STATUS_ON_POPUP = "com.realnetworks.listen.ui.widget.STATUS_ON_POPUP";
    public static final String ACTION_STATUS_OFF_POPUP = "com.realnetworks.listen.ui.widget.STATUS_OFF_POPUP";
    public static final String ACTION_LOGOUT = "com.realnetworks.listen.ui.widget.LOGOUT";
    public static final String ACTION_START_APP = "com.realnetworks.listen.ui.widget.ACTION_START_APP";
    public static final String ACTION_NOTHING = "com.realnetworks.listen.ui.widget.ACTION_NOTHING";

    /**
     * EXTRA_ITEM holds the index handed to openPopup: 0 to 5 for a people slot, -1 for the status
     * popups and 6 for the edit screen. openPopup always sets EXTRA_ITEM_2 to true.
     */
    public static final String EXTRA_ITEM = "com.realnetworks.listen.ui.widget.EXTRA_ITEM";
    public static final String EXTRA_ITEM_2 = "com.realnetworks.listen.ui.widget.EXTRA_ITEM_2";

    /**
     * Entries 0 to 5 are the photo slots in display order and entry 6 is the edit button. onUpdate
     * reads them by position, so the order added in the constructor must not change.
     */
    public ArrayList<peopleSlotRes> mPeopleSlotRes = new ArrayList<peopleSlotRes>();

    /**
     * Builds the table for each instance. The system makes a new receiver object for every
     * broadcast, so this runs on every update and every tap.
     */
    public Widget_4x3() {
        mPeopleSlotRes.add(new peopleSlotRes(
                R.id.ivPhoto01, 0, 0,
                ACTION_PEOPLE_POPUP_01));
        mPeopleSlotRes.add(new peopleSlotRes(
                R.id.ivPhoto02, 0, 0,
                ACTION_PEOPLE_POPUP_02));
        mPeopleSlotRes.add(new peopleSlotRes(
                R.id.ivPhoto03, 0, 0,
                ACTION_PEOPLE_POPUP_03));
        mPeopleSlotRes.add(new peopleSlotRes(
                R.id.ivPhoto04, 0, 0,
                ACTION_PEOPLE_POPUP_04));
        mPeopleSlotRes.add(new peopleSlotRes(
                R.id.ivPhoto05, 0, 0,
                ACTION_PEOPLE_POPUP_05));
        mPeopleSlotRes.add(new peopleSlotRes(
                R.id.ivPhoto06, 0, 0,
                ACTION_PEOPLE_POPUP_06));

        // Added last so that it sits at index WIDGET_PEOPLE_SLOT_VIEW_COUNT (6), which is where
        // onUpdate looks for it.
        mPeopleSlotRes.add(new peopleSlotRes(
                R.id.btnWidgetEdit, 0, 0,
                ACTION_WIDGET_EDIT));
    }

    @Override
    public void onEnabled(Context context) {
        // Initializes before super.onEnabled and before the analytics event, so the later steps
        // see an initialized state.
        WidgetUtil.initializeListenIfNotInitialized();

        super.onEnabled(context);

        GAUtils.sendEventToGA( context, "Widget", "Widget",
                "Type", null, 3L);
    }

    /**
     * Starts the given activity from the receiver's context, which has no task of its own, so
     * FLAG_ACTIVITY_NEW_TASK is needed. A null intent only redraws every widget instead of opening
     * a popup.
     */
    public void openPopup(Context context, Intent popup, int star) {
        if (popup == null) {
            onUpdate(context, AppWidgetManager.getInstance(context), null);
        } else {
            popup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            popup.putExtra(EXTRA_ITEM, star);
            popup.putExtra(EXTRA_ITEM_2, true);

            context.startActivity(popup);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Expects each delivered intent to carry an action, because getAction() is dereferenced
        // directly. Each people action maps to a fixed index (01 to 0 through 06 to 5), so the
        // index comes from the action string and not from the EXTRA_ITEM that onUpdate attached.
        if (intent.getAction().equals(ACTION_PEOPLE_POPUP_01)) {
            GAUtils.sendEventToGA( context, "Widget", "Widget",
                    "PeoplePress", null, null);
            openPopup(context, new Intent(context, AppWidgetPeoplePopupActivity.class), 0);
            return;
        } else if (intent.getAction().equals(ACTION_PEOPLE_POPUP_02)) {
            GAUtils.sendEventToGA( context, "Widget", "Widget",
                    "PeoplePress", null, null);
            openPopup(context, new Intent(context, AppWidgetPeoplePopupActivity.class), 1);
            return;
        } else if (intent.getAction().equals(ACTION_PEOPLE_POPUP_03)) {
            GAUtils.sendEventToGA( context, "Widget", "Widget",
                    "PeoplePress", null, null);
            openPopup(context, new Intent(context, AppWidgetPeoplePopupActivity.class), 2);
            return;
        } else if (intent.getAction().equals(ACTION_PEOPLE_POPUP_04)) {
            GAUtils.sendEventToGA( context, "Widget", "Widget",
                    "PeoplePress", null, null);
            openPopup(context, new Intent(context, AppWidgetPeoplePopupActivity.class), 3);
            return;
        } else if (intent.getAction().equals(ACTION_PEOPLE_POPUP_05)) {
            GAUtils.sendEventToGA( context, "Widget", "Widget",
                    "PeoplePress", null, null);
            openPopup(context, new Intent(context, AppWidgetPeoplePopupActivity.class), 4);
            return;
        } else if (intent.getAction().equals(ACTION_PEOPLE_POPUP_06)) {
            GAUtils.sendEventToGA( context, "Widget", "Widget",
                    "PeoplePress", null, null);
            openPopup(context, new Intent(context, AppWidgetPeoplePopupActivity.class), 5);
            return;
        } else if (intent.getAction().equals(ACTION_STATUS_ON_POPUP)) {
            GAUtils.sendEventToGA( context, "Widget", "Widget",
                    "StatusPress", null, 1L);
            // This branch has no return, so after the popup starts, control also reaches
            // super.onReceive, as it does for the logout, edit and start-app branches.
            openPopup(context, new Intent(context, StatusPopupActivity.class), -1);
        } else if (intent.getAction().equals(ACTION_STATUS_OFF_POPUP)) {
            GAUtils.sendEventToGA( context, "Widget", "Widget",
                    "StatusPress", null, 0L);
            openPopup(context, new Intent(context, StatusPopupActivateActivity.class), -1);
            return;
        } else if (intent.getAction().equals(
                AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            // The standard update broadcast is answered here with a direct redraw and a return, so
            // super.onReceive never routes it to onUpdate with the ids from the intent.
            onUpdate(context, AppWidgetManager.getInstance(context), null);
            return;
        } else if (intent.getAction().equals(ACTION_LOGOUT)) {
            // Logout only redraws. Once the token is gone, isSubscribed returns false and the
            // logged-out panel is shown.
            onUpdate(context, AppWidgetManager.getInstance(context), null);
        } else if (intent.getAction().equals(ACTION_WIDGET_EDIT)) {
            // 6 matches the edit-button entry's position in mPeopleSlotRes.
            openPopup(context, new Intent(context, AppWidgetOrderSelectActivity.class), 6);
        } else if (intent.getAction().equals(ACTION_START_APP)) {
            // The preference is written before MainActivity.show is called, so it is already
            // stored when that screen starts.
            ListenAppConfig.Preference.STATUS_WIDGET_GO_TO_PEOPLE
                    .setValue(true);
            MainActivity.show(context, null, false);
        }

        super.onReceive(context, intent);
    }

    /**
     * Counts as subscribed only when the token preference object exists, reports a stored value,
     * and that value is non-null and non-empty. A stored empty string returns false.
     */
    private boolean isSubscribed() {
        if (ListenAppConfig.Preference.ACCESS_TOKEN == null) {
            return false;
        }
        // Check the access token.
        if (!ListenAppConfig.Preference.ACCESS_TOKEN.isExist()) {
            return false;
        }
        // Check if subscribed or not.
        String token = ListenAppConfig.Preference.ACCESS_TOKEN.getValue();
        if (token == null || token.length() <= 0) {
            return false;
        }

        return true;
    }

    /**
     * The appWidgetIds argument is not read. The ids come from the manager for this provider
     * class, so callers such as openPopup and onReceive can pass null, and every placed instance
     * is redrawn.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        try {
            int[] appWidgetId = appWidgetManager
                    .getAppWidgetIds(new ComponentName(context,
                            Widget_4x3.class));
            for (int widgetId : appWidgetId) {
                // Construct the RemoteViews object
                RemoteViews remoteView = new RemoteViews(context.getPackageName(),
                        R.layout.layout_widget_4x3);

                // The two root layouts are toggled in opposite directions on every pass, so a
                // widget that was drawn in one state switches cleanly to the other.
                if (isSubscribed()) {
                    remoteView.setViewVisibility(R.id.llRootLogout, View.GONE);
                    remoteView.setViewVisibility(R.id.llRootLogin,
                            View.VISIBLE);

                    boolean isStatusOn = false;
                    IActiveStatus activeStatus = WidgetUtil.getActiveStatus();
                    // The cast drops the fraction of the pixel size, so 140.7 becomes 140. The
                    // same size is used for width and height.
                    int thumbnailSize = (int) Unit.dpToPixels(SIZE_STATUS_THUMBNAIL_DP);
                    // With no active status, the generic icon, base title and base message are
                    // shown. The artist and remains labels are hidden, and isStatusOn stays false.
                    if (activeStatus == null) {// Default image

                        Drawable dr = context.getResources().getDrawable(R.drawable.icon_status);
                        Bitmap bitmap = DrawableToBitmapConverter.convert(
                                dr, thumbnailSize, thumbnailSize, BITMAP_FORMAT);

                        remoteView.setImageViewBitmap(R.id.myStatusImage,
                                bitmap);
                        remoteView.setTextViewText(R.id.tvMyStatusTitle, context.getString(R.string.appwidget_status_base_title));
                        remoteView.setViewVisibility(R.id.tvMyStatusArtist,
                                View.GONE);
                        remoteView.setTextViewText(R.id.tvRemainingTime, context.getString(R.string.appwidget_status_base_msg));
                        remoteView.setViewVisibility(R.id.tvRemains,
                                View.GONE);
                    } else {// Exist image
                        // Making Thumbnail
                        Bitmap thumbnail = BitmapDecoder.decodeFromImageSource(
                                activeStatus.getStatus().getImageSource(),
                                thumbnailSize, thumbnailSize, BITMAP_FORMAT);
                        // If decoding fails, the same generic status icon as the no-status case is
                        // drawn, so the image view is never left empty.
                        if (thumbnail == null) {
                            thumbnail = DrawableToBitmapConverter.convert(
                                    context.getResources().getDrawable(R.drawable.icon_status),
                                    thumbnailSize, thumbnailSize, BITMAP_FORMAT
                            );
                        }
                        remoteView.setImageViewBitmap(R.id.myStatusImage,
                                thumbnail);
                        remoteView.setTextViewText(R.id.tvMyStatusTitle, activeStatus.getStatus().getTitle());
                        remoteView.setTextViewText(R.id.tvMyStatusArtist, activeStatus.getStatus().getRbt().getArtist());
                        remoteView.setViewVisibility(R.id.tvMyStatusArtist,
                                View.VISIBLE);
                        String strRemainingTime = "";
                        // A duration of 0 minutes shows the keep-on message and hides the remains
                        // label. Any other duration shows the formatted remaining time with that
                        // label.
                        if (activeStatus.getStatus().getDurationInMin() == 0) {
                            strRemainingTime = context.getString(R.string.appwidget_status_remains_keep_on_msg);
                            remoteView.setViewVisibility(R.id.tvRemains,
                                    View.GONE);
                        } else {
                            strRemainingTime =
                                    activeStatus.getRemainingTimeForWidget()
                                            .format("H'h':mm'm'");
                            remoteView.setViewVisibility(R.id.tvRemains,
                                    View.VISIBLE);
                        }
                        remoteView.setTextViewText(R.id.tvRemainingTime,
                                strRemainingTime);
                        isStatusOn = true;
                    }
                    Intent intent = new Intent(context, Widget_4x3.class);

                    // The tap target depends on the state just drawn: an active status opens
                    // StatusPopupActivity, and no status opens StatusPopupActivateActivity.
                    if (isStatusOn) {
                        intent.setAction(ACTION_STATUS_ON_POPUP);
                    } else {
                        intent.setAction(ACTION_STATUS_OFF_POPUP);
                    }

                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                            widgetId);
                    // Request code 0 is shared by every broadcast here. FLAG_UPDATE_CURRENT keeps
                    // the existing PendingIntent for the same action and replaces its extras with
                    // this intent's.
                    PendingIntent pendingIntent = PendingIntent
                            .getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    remoteView.setOnClickPendingIntent(R.id.llStatusLayout, pendingIntent);

                    //people images
                    thumbnailSize = (int) Unit.dpToPixels(SIZE_PEOPLE_THUMBNAIL_DP);
                    Bitmap thumbBitmap = null;
                    ISlot sl = null;
                    IPeople p = null;
                    // Fills exactly six views. Slots at positions WidgetUtil does not return, or
                    // that are empty, get the add-person look.
                    for (int i = 0; i < WIDGET_PEOPLE_SLOT_VIEW_COUNT; i++) {
                        sl = WidgetUtil.getSlotOrderedFor4by3(i);
                        p = null;
                        // A slot counts as filled only when it is non-null, not empty, and returns
                        // a non-null assigned person. Otherwise p stays null.
                        if (null != sl && sl.isEmpty() == false) {
                            p = sl.getAssignedPeople();
                        }

                        if (null == p) {
                            // The resource image and fixed description stand in for the missing
                            // photo and name.
                            remoteView.setImageViewResource(mPeopleSlotRes.get(i).mPhotoRes, R.drawable.widget_add_people);
                            remoteView.setContentDescription(mPeopleSlotRes.get(i).mPhotoRes, "Add a Person");

                            // All empty slots share one ACTION_START_APP intent with no extras, so
                            // they resolve to one PendingIntent that opens the app.
                            intent = new Intent(context, Widget_4x3.class);
                            intent.setAction(ACTION_START_APP);
                            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            remoteView.setOnClickPendingIntent(mPeopleSlotRes.get(i).mPhotoRes, pendingIntent);
                        } else {
                            // The image comes from the slot's own image source, and the
                            // people_default drawable is used when decoding returns null.
                            thumbBitmap = BitmapDecoder.decodeFromImageSource(
                                    sl.getImageSource(),
                                    thumbnailSize, thumbnailSize, BITMAP_FORMAT);
                            if (thumbBitmap == null) {
                                thumbBitmap = DrawableToBitmapConverter.convert(
                                        context.getResources().getDrawable(R.drawable.people_default),
                                        thumbnailSize, thumbnailSize, BITMAP_FORMAT
                                );
                            }

                            remoteView.setImageViewBitmap(mPeopleSlotRes.get(i).mPhotoRes, thumbBitmap);
                            remoteView.setContentDescription(mPeopleSlotRes.get(i).mPhotoRes, p.getName());

                            intent = new Intent(context, Widget_4x3.class);
                            intent.setAction(mPeopleSlotRes.get(i).mAction);
                            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                            // onReceive does not read this extra back. The slot index is derived
                            // from the action string instead.
                            intent.putExtra(EXTRA_ITEM, i);
                            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            remoteView.setOnClickPendingIntent(mPeopleSlotRes.get(i).mPhotoRes, pendingIntent);
                        }
                    }

                    // The edit button appears only when there are more slots than views. For
                    // example, 7 slots show it and 6 hide it.
                    int cnt = WidgetUtil.getSlotListCount();
                    if (cnt > WIDGET_PEOPLE_SLOT_VIEW_COUNT) {
                        remoteView.setViewVisibility(R.id.btnWidgetEdit, View
                                .VISIBLE);
                        intent = new Intent(context, Widget_4x3.class);
                        // Reads the action and view id from entry 6 of the table, which is the
                        // edit entry.
                        intent.setAction(mPeopleSlotRes.get(WIDGET_PEOPLE_SLOT_VIEW_COUNT).mAction);
                        pendingIntent = PendingIntent.getBroadcast(context, 0,
                                intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        remoteView.setOnClickPendingIntent(mPeopleSlotRes.get(WIDGET_PEOPLE_SLOT_VIEW_COUNT).mPhotoRes, pendingIntent);
                    } else {
                        remoteView.setViewVisibility(R.id.btnWidgetEdit, View
                                .GONE);
                    }
                } else {
                    remoteView.setViewVisibility(R.id.llRootLogin, View.GONE);
                    remoteView.setViewVisibility(R.id.llRootLogout,
                            View.VISIBLE);

                    // Builds a launcher-style intent aimed explicitly at SplashActivity, so a tap
                    // on the logged-out panel opens the app's entry screen.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setComponent(new ComponentName(context,
                            SplashActivity.class));
                    PendingIntent pendingIntent = PendingIntent.getActivity(
                            context, 0, intent, 0);
                    remoteView.setOnClickPendingIntent(R.id.llRootLogout,
                            pendingIntent);
                }

                // Instruct the widget manager to update the widget
                appWidgetManager.updateAppWidget(widgetId, remoteView);
            }

            // Passes along the ids fetched from the manager and not the argument, so the base
            // class gets the full list even when null was passed in.
            super.onUpdate(context, appWidgetManager, appWidgetId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Inner, non-static holder for one view's ids and click action. Every entry in the constructor
     * passes 0 for the name and info-bar ids.
     */
    class peopleSlotRes {
        public int mPhotoRes;
        public int mNameRes;
        public int mInfoBarRes;
        public String mAction;

        public peopleSlotRes(int photo, int name, int infoBar, String action) {
            mPhotoRes = photo;
            mNameRes = name;
            mInfoBarRes = infoBar;
            mAction = action;
        }
    }
}
