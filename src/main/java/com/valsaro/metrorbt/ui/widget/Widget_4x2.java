/*
 * Home-screen widget provider that shows the signed-in user's active status and up to three people
 * slots, or a sign-in panel when no access token is stored. Each tap on a widget view is sent back
 * to this class as a broadcast with a custom action. onReceive routes the action to a popup
 * activity, a redraw or the main screen, then passes it to the base provider. onUpdate rebuilds
 * every instance of this widget from WidgetUtil's cached data. It reads mPeopleSlotRes by widget
 * position, so the constructor's insertion order has to match the layout's positions.
 */
package com.valsaro.metrorbt.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.intro.SplashActivity;
import com.valsaro.metrorbt.ui.main.MainActivity;
import com.valsaro.metrorbt.ui.main.status_manual.StatusPopupActivateActivity;
import com.valsaro.metrorbt.ui.main.status_manual.StatusPopupActivity;

import java.util.ArrayList;

public class Widget_4x2 extends AppWidgetProvider {

    /**
     * View ids and click action for one widget position. Only mPhotoRes and mAction are read in
     * this class, and the name and info bar ids are passed as 0.
     */
    class peopleSlotRes {

        public int mPhotoRes;
        public int mNameRes;
        public int mInfoBarRes;
        public String mAction;

        public peopleSlotRes(int iPhotoRes, int iNameRes, int iInfoBarRes, String iAction) {
            mPhotoRes = iPhotoRes;
            mNameRes = iNameRes;
            mInfoBarRes = iInfoBarRes;
            mAction = iAction;
        }
    }

    /**
     * Extra that carries the selected position to the opened activity: 0–2 for people, 3 for edit,
     * -1 for status.
     */
    public static final String EXTRA_ITEM = "com.realnetworks.listen.ui.widget.EXTRA_ITEM";

    /**
     * RGB_565 stores 2 bytes per pixel with no alpha, which keeps bitmaps sent through RemoteViews
     * smaller than ARGB_8888 would.
     */
    public static final Bitmap.Config BITMAP_FORMAT = Bitmap.Config.RGB_565;

    /**
     * Number of people photo views. More assigned slots than this both turns on the custom slot
     * order and shows the edit button.
     */
    public static final int WIDGET_PEOPLE_SLOT_VIEW_COUNT = 3;

    public static final String ACTION_STATUS_ON_POPUP = "com.realnetworks.listen.ui.widget.STATUS_ON_POPUP";
    public static final String ACTION_STATUS_OFF_POPUP = "com.realnetworks.listen.ui.widget.STATUS_OFF_POPUP";
    public static final String ACTION_LOGOUT = "com.realnetworks.listen.ui.widget.LOGOUT";
    public static final String ACTION_NOTHING = "com.realnetworks.listen.ui.widget.ACTION_NOTHING";

    public static final String ACTION_START_APP = "com.realnetworks.listen.ui.widget.ACTION_START_APP";

    public static final String ACTION_PEOPLE_POPUP_01 = "com.realnetworks.listen.ui.widget.PEOPLE_POPUP_01";
    public static final String ACTION_PEOPLE_POPUP_02 = "com.realnetworks.listen.ui.widget.PEOPLE_POPUP_02";
    public static final String ACTION_PEOPLE_POPUP_03 = "com.realnetworks.listen.ui.widget.PEOPLE_POPUP_03";
    public static final String ACTION_WIDGET_EDIT = "com.realnetworks.listen.ui.widget.edit";

    /**
     * Thumbnail sizes in dp, converted to pixels with Unit.dpToPixels before decoding.
     */
    public static final int SIZE_STATUS_THUMBNAIL_DP = 53;

    public static final int SIZE_PEOPLE_THUMBNAIL_DP = 69;

    /**
     * Entries 0–2 are the photo views for widget positions 0–2, and entry 3 is the edit button.
     * onUpdate and the edit click setup index this list by those positions.
     */
    public ArrayList<peopleSlotRes> mPeopleSlotRes;

    public Widget_4x2() {
        super();

        mPeopleSlotRes = new ArrayList<peopleSlotRes>();

        mPeopleSlotRes.add(new peopleSlotRes(R.id.ivPhoto01, 0, 0, ACTION_PEOPLE_POPUP_01));
        mPeopleSlotRes.add(new peopleSlotRes(R.id.ivPhoto02, 0, 0, ACTION_PEOPLE_POPUP_02));
        mPeopleSlotRes.add(new peopleSlotRes(R.id.ivPhoto03, 0, 0, ACTION_PEOPLE_POPUP_03));
        mPeopleSlotRes.add(new peopleSlotRes(R.id.btnWidgetEdit, 0, 0, ACTION_WIDGET_EDIT));
    }

    /**
     * A broadcast receiver's context has no activity task, so FLAG_ACTIVITY_NEW_TASK is needed to
     * start an activity. A null intent triggers a redraw instead.
     */
    public void openPopup(Context context, Intent intent, int idxSelectedItem) {
        if (intent == null) {
            onUpdate(context, AppWidgetManager.getInstance(context), null);
            return;
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_ITEM, idxSelectedItem);
        UiUtils.log("widget", "openPopop idxSelectedItem = " + idxSelectedItem);
        context.startActivity(intent);
    }

    /**
     * Custom actions are handled first, and super.onReceive then still dispatches the standard
     * widget broadcasts. An update broadcast is therefore drawn here, and drawn again through the
     * base class if it carries widget ids.
     */
    public void onReceive(Context context, Intent intent) {
        handleIntent(context, intent);
        super.onReceive(context, intent);
    }

    private void handleIntent(Context context, Intent intent) {
        // Each people action fixes the position 0–2 passed to the popup. The EXTRA_ITEM on the
        // incoming click intent is not read; the action alone decides the position.
        if (intent.getAction().equals(ACTION_PEOPLE_POPUP_01)) {
            GAUtils.sendEventToGA(context, "Widget", "Widget", "PeoplePress", null, null);
            openPopup(context, new Intent(context, AppWidgetPeoplePopupActivity.class), 0);
        } else if (intent.getAction().equals(ACTION_PEOPLE_POPUP_02)) {
            GAUtils.sendEventToGA(context, "Widget", "Widget", "PeoplePress", null, null);
            openPopup(context, new Intent(context, AppWidgetPeoplePopupActivity.class), 1);
        } else if (intent.getAction().equals(ACTION_PEOPLE_POPUP_03)) {
            GAUtils.sendEventToGA(context, "Widget", "Widget", "PeoplePress", null, null);
            openPopup(context, new Intent(context, AppWidgetPeoplePopupActivity.class), 2);
        } else if (intent.getAction().equals(ACTION_STATUS_ON_POPUP)) {
            // The last event argument is 1 when a status is on and 0 when it is off. The status
            // popups get position -1.
            GAUtils.sendEventToGA(context, "Widget", "Widget", "StatusPress", null, 1l);
            openPopup(context, new Intent(context, StatusPopupActivity.class), -1);
        } else if (intent.getAction().equals(ACTION_STATUS_OFF_POPUP)) {
            GAUtils.sendEventToGA(context, "Widget", "Widget", "StatusPress", null, 0l);
            openPopup(context, new Intent(context, StatusPopupActivateActivity.class), -1);
        } else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            // Update and logout both redraw all instances, and isSubscribed then decides between
            // the signed-in and sign-in panels.
            onUpdate(context, AppWidgetManager.getInstance(context), null);
        } else if (intent.getAction().equals(ACTION_LOGOUT)) {
            onUpdate(context, AppWidgetManager.getInstance(context), null);
        } else if (intent.getAction().equals(ACTION_WIDGET_EDIT)) {
            // Edit opens the order selection screen with position 3, which matches the edit entry
            // in mPeopleSlotRes.
            openPopup(context, new Intent(context, AppWidgetOrderSelectActivity.class), 3);
        } else if (intent.getAction().equals(ACTION_START_APP)) {
            // Reached from empty people positions. It stores STATUS_WIDGET_GO_TO_PEOPLE as true
            // before opening MainActivity.
            ListenAppConfig.Preference.STATUS_WIDGET_GO_TO_PEOPLE.setValue(true);
            MainActivity.show(context, null, false);
        }
    }

    /**
     * Signed in only when the ACCESS_TOKEN preference exists and holds a non-empty string. A
     * missing preference, a null value or an empty string all lead to the sign-in panel.
     */
    private boolean isSubscribed() {
        if (ListenAppConfig.Preference.ACCESS_TOKEN == null) {
            return false;
        }
        if (ListenAppConfig.Preference.ACCESS_TOKEN.isExist() == false) {
            return false;
        }
        String token = ListenAppConfig.Preference.ACCESS_TOKEN.getValue();
        if (token != null && token.length() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        try {
            // Redraws every instance found for this provider's component instead of only
            // appWidgetIds, which is why callers in this class can pass null ids.
            int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, Widget_4x2.class));
            for (int widgetId : allWidgetIds) {
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_widget_4x2);

                boolean bSubscribed = isSubscribed();

                if (bSubscribed) {
                    remoteViews.setViewVisibility(R.id.llRootLogout, View.GONE);
                    remoteViews.setViewVisibility(R.id.llRootLogin, View.VISIBLE);

                    boolean isOn = false;

                    IActiveStatus activeStatus = WidgetUtil.getActiveStatus();

                    // Both the no-status case and an undecodable status image fall back to
                    // icon_status at the same pixel size.
                    int statusSizePx = (int) Unit.dpToPixels(SIZE_STATUS_THUMBNAIL_DP);
                    if (activeStatus == null) {
                        Bitmap statusImage = DrawableToBitmapConverter.convert(
                                context.getResources().getDrawable(R.drawable.icon_status),
                                statusSizePx, statusSizePx, BITMAP_FORMAT);
                        remoteViews.setImageViewBitmap(R.id.myStatusImage, statusImage);

                        remoteViews.setTextViewText(R.id.tvMyStatusTitle, context.getString(R.string.appwidget_status_base_title));
                        remoteViews.setViewVisibility(R.id.tvMyStatusArtist, View.GONE);
                        remoteViews.setTextViewText(R.id.tvRemainingTime, context.getString(R.string.appwidget_status_base_msg));
                        remoteViews.setViewVisibility(R.id.tvRemains, View.GONE);
                    } else {
                        // isOn selects which action the status area sends: ACTION_STATUS_ON_POPUP
                        // when a status is active, ACTION_STATUS_OFF_POPUP otherwise.
                        isOn = true;

                        Bitmap statusImage = BitmapDecoder.decodeFromImageSource(
                                activeStatus.getStatus().getImageSource(), statusSizePx, statusSizePx, BITMAP_FORMAT);
                        if (statusImage == null) {
                            statusImage = DrawableToBitmapConverter.convert(
                                    context.getResources().getDrawable(R.drawable.icon_status),
                                    statusSizePx, statusSizePx, BITMAP_FORMAT);
                        }
                        remoteViews.setImageViewBitmap(R.id.myStatusImage, statusImage);

                        remoteViews.setTextViewText(R.id.tvMyStatusTitle, activeStatus.getStatus().getTitle());
                        remoteViews.setTextViewText(R.id.tvMyStatusArtist, activeStatus.getStatus().getRbt().getArtist());
                        remoteViews.setViewVisibility(R.id.tvMyStatusArtist, View.VISIBLE);

                        // A duration of zero means the status stays on until turned off
                        String timeLeftInfo;
                        if (activeStatus.getStatus().getDurationInMin() == 0) {
                            timeLeftInfo = context.getString(R.string.appwidget_status_remains_keep_on_msg);
                            remoteViews.setViewVisibility(R.id.tvRemains, View.GONE);
                        } else {
                            // The pattern prints hours, a literal h, a colon, two-digit minutes
                            // and a literal m.
                            timeLeftInfo = activeStatus.getRemainingTimeForWidget().format("H'h':mm'm'");
                            remoteViews.setViewVisibility(R.id.tvRemains, View.VISIBLE);
                        }
                        remoteViews.setTextViewText(R.id.tvRemainingTime, timeLeftInfo);
                    }

                    Intent intentActive = new Intent(context, Widget_4x2.class);

                    if (isOn) {
                        intentActive.setAction(ACTION_STATUS_ON_POPUP);
                    } else {
                        intentActive.setAction(ACTION_STATUS_OFF_POPUP);
                    }

                    intentActive.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                    // Every PendingIntent here uses request code 0 with FLAG_UPDATE_CURRENT.
                    // Android matches them by action and component, not by extras. Each distinct
                    // action keeps its own PendingIntent, but its extras are replaced by whichever
                    // instance built it last.
                    PendingIntent pendingActive = PendingIntent.getBroadcast(context, 0,
                            intentActive, PendingIntent.FLAG_UPDATE_CURRENT);
                    remoteViews.setOnClickPendingIntent(R.id.llStatusLayout, pendingActive);

                    // Each position is mapped to a slot through the 4x2 order. A missing slot, an
                    // empty slot or a slot with no assigned person shows the add-people image
                    // instead.
                    for (int idx = 0; idx < WIDGET_PEOPLE_SLOT_VIEW_COUNT; idx++) {
                        ISlot slotImg = WidgetUtil.getSlotOrderedFor4by2(idx);

                        IPeople people = null;
                        if (slotImg != null && !slotImg.isEmpty()) {
                            people = slotImg.getAssignedPeople();
                        }
                        if (people != null) {
                            int peopleSizePx = (int) Unit.dpToPixels(SIZE_PEOPLE_THUMBNAIL_DP);

                            // Decodes the slot's image as a square thumbnail, falling back to
                            // people_default when decoding returns null.
                            Bitmap personImage = BitmapDecoder.decodeFromImageSource(slotImg.getImageSource(), peopleSizePx, peopleSizePx, BITMAP_FORMAT);
                            if (personImage == null) {
                                personImage = DrawableToBitmapConverter.convert(
                                        context.getResources().getDrawable(R.drawable.people_default), peopleSizePx, peopleSizePx, BITMAP_FORMAT);
                            }

                            remoteViews.setImageViewBitmap(mPeopleSlotRes.get(idx).mPhotoRes, personImage);
                            remoteViews.setContentDescription(mPeopleSlotRes.get(idx).mPhotoRes, people.getName());

                            Intent intentActivePeople = new Intent(context, Widget_4x2.class);
                            intentActivePeople.setAction(mPeopleSlotRes.get(idx).mAction);
                            intentActivePeople.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                            intentActivePeople.putExtra(EXTRA_ITEM, idx);
                            PendingIntent pendingActivePeople = PendingIntent.getBroadcast(context, 0,
                                    intentActivePeople, PendingIntent.FLAG_UPDATE_CURRENT);
                            remoteViews.setOnClickPendingIntent(mPeopleSlotRes.get(idx).mPhotoRes, pendingActivePeople);
                        } else {
                            remoteViews.setImageViewResource(mPeopleSlotRes.get(idx).mPhotoRes, R.drawable.widget_add_people);
                            remoteViews.setContentDescription(mPeopleSlotRes.get(idx).mPhotoRes, "Add a Person");

                            // An empty position's tap broadcasts ACTION_START_APP, which opens the
                            // main screen.
                            Intent intentActive2 = new Intent(context, Widget_4x3.class);
                            intentActive2.setAction(ACTION_START_APP);
                            PendingIntent pendingActivePeople2 = PendingIntent.getBroadcast(context, 0,
                                    intentActive2, PendingIntent.FLAG_UPDATE_CURRENT);
                            remoteViews.setOnClickPendingIntent(mPeopleSlotRes.get(idx).mPhotoRes, pendingActivePeople2);
                        }
                    }

                    // Uses the same "more than three assigned" test that turns on the custom
                    // order, so the edit button appears exactly when the order matters. Entry 3 is
                    // the edit button.
                    if (WidgetUtil.getSlotListCount() > WIDGET_PEOPLE_SLOT_VIEW_COUNT) {
                        remoteViews.setViewVisibility(R.id.btnWidgetEdit, View.VISIBLE);

                        Intent intentActivePeople = new Intent(context, Widget_4x2.class);
                        intentActivePeople.setAction(mPeopleSlotRes.get(3).mAction);
                        PendingIntent pendingActivePeople = PendingIntent.getBroadcast(context, 0,
                                intentActivePeople, PendingIntent.FLAG_UPDATE_CURRENT);
                        remoteViews.setOnClickPendingIntent(mPeopleSlotRes.get(3).mPhotoRes, pendingActivePeople);
                    } else {
                        remoteViews.setViewVisibility(R.id.btnWidgetEdit, View.GONE);
                    }

                } else {
                    remoteViews.setViewVisibility(R.id.llRootLogin, View.GONE);
                    remoteViews.setViewVisibility(R.id.llRootLogout, View.VISIBLE);

                    // Signed-out instances open SplashActivity through a launcher-style main
                    // intent.
                    Intent intentLoginScreen = new Intent(Intent.ACTION_MAIN);
                    intentLoginScreen.addCategory(Intent.CATEGORY_LAUNCHER);
                    intentLoginScreen.setComponent(new ComponentName(context, SplashActivity.class));

                    PendingIntent pendingLogin = PendingIntent.getActivity(context, 0, intentLoginScreen, 0);
                    remoteViews.setOnClickPendingIntent(R.id.llRootLogout, pendingLogin);
                }

                appWidgetManager.updateAppWidget(widgetId, remoteViews);
            }

            // The base class receives the original ids, which are null when the redraw comes from
            // this class.
            super.onUpdate(context, appWidgetManager, appWidgetIds);
        } catch(Exception e) {
            // An exception ends the loop, so instances not yet reached keep their previous views.
            e.printStackTrace();
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Starts the app when the first instance is added, so later redraws can read from its data
        // cache.
        WidgetUtil.initializeListenIfNotInitialized();

        super.onEnabled(context);
        GAUtils.sendEventToGA(context, "Widget", "Widget", "Type", null, 2l);
    }
}
