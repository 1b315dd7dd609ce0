/*
 * Shows a popup announcing a holiday tone. It inflates a layout with the tone's album art, title
 * and artist, plus a preview play toggle, and adds a message that ends with the holiday name in
 * bold. OK opens the detail screen for the given slot; for OTHERS_INDEX it instead opens the
 * default-music screen, prefilled from the slot for others. The second button opens the
 * auto-holiday settings. Closing the dialog stops preview playback through SimpleMediaPayer.
 */
package com.valsaro.metrorbt.ui.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManager;
import com.valsaro.metrorbt.domain.model.holiday.IHoliday;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.slot.ISlot;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;
import com.valsaro.metrorbt.foundation.layout.IndicatorView;
import com.valsaro.metrorbt.ui.main.people.MusicForDefaultActivity;
import com.valsaro.metrorbt.ui.main.people.PeopleDetailActivity;
import com.valsaro.metrorbt.ui.sub.AutoHolidayActivity;

import java.util.ArrayList;

public class DialogAutoHoliday {

    /**
     * Sentinel slot index meaning the slot for others rather than a numbered slot; the OK handler
     * compares idxSlot against it.
     */
    static final int OTHERS_INDEX = -1;

    public static void showForOthers(Context context, IHoliday holiday) {
        DialogAutoHoliday.show(context, holiday, OTHERS_INDEX);
    }

    /**
     * Returns without showing anything when context or holiday is null. Any other idxSlot is
     * passed unchanged to PeopleDetailActivity.showDetail.
     */
    public static void show(final Context context, IHoliday holiday, final int idxSlot) {
        if(context == null || holiday == null) {
            return;
        }

        RNAlertDialog.Builder dialogBuilder = new RNAlertDialog.Builder(context);
        dialogBuilder.setTitle(R.string.auto_holiday_popup_title);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final IRbt rbt = holiday.getRbt();
        // Inflated without a parent because the dialog supplies the container through setView.
        View popupView = inflater.inflate(R.layout.layout_popup_auto_holiday, null);
        ImageView imgAlbum = (ImageView) popupView.findViewById(R.id.imageAlbum);
        TextView txtTitle = (TextView) popupView.findViewById(R.id.titleAlbum);
        TextView txtInfo = (TextView) popupView.findViewById(R.id.infoAlbum);
        rbt.drawAlbumImage(imgAlbum, false);
        txtTitle.setText(rbt.getTitle());
        txtInfo.setText(rbt.getArtist());

        // Set up the media player
        final SimpleMediaPlayerUiController mSimpleMediaPlayerUiController = new SimpleMediaPlayerUiController();
        final ToggleButton btnAudioPlay = (ToggleButton)popupView.findViewById(R.id.btnAudioPlay);
        final IndicatorView ivIndicator = (IndicatorView)popupView.findViewById(R.id.ivIndicator);
        btnAudioPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSimpleMediaPlayerUiController.setOnPlayButtonClickListener(rbt.getAudioUrl(), rbt.getId(), btnAudioPlay, ivIndicator);
            }
        });

        TextView infoHoliday = (TextView)popupView.findViewById(R.id.infoHoliday);
        // Html.fromHtml renders the b tag, so the holiday name and the trailing '!' appear bold
        // after the localized prefix.
        infoHoliday.setText(Html.fromHtml(context.getString(R.string.auto_holiday_popup_info_msg) + "<b>" +holiday.getName()+ "!</b>"));

        dialogBuilder.setView(popupView);

        dialogBuilder.setPositiveButton(R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // idxSlot is captured as a final value, so which screen OK opens is fixed when the
                // dialog is built.
                if (idxSlot == OTHERS_INDEX) {
                    moveToDefaultMusic(context);
                } else {
                    moveToPeopleDetail(context, idxSlot);
                }
                dialog.dismiss();
            }
        });

        // Opens the settings screen and then dismisses, which also triggers the playback stop
        // below.
        dialogBuilder.setNegativeButton(R.string.auto_holiday_popup_setting, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                moveToAutoHolidaySetting(context);
                dialog.dismiss();
            }
        });

        RNAlertDialog alertDialog = dialogBuilder.createDialog();
        // Touches outside the dialog do not dismiss it.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on every dismissal, whichever button caused it, so preview audio stops when
                // the popup closes.
                SimpleMediaPayer.stop();
            }
        });

        // Exceptions from show, such as a bad window token when the hosting activity is finishing,
        // are printed and swallowed so the caller carries on.
        try {
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private static void moveToAutoHolidaySetting(Context context) {
        // Starts the activity with the given context as-is and adds no intent flags.
        context.startActivity(new Intent(context, AutoHolidayActivity.class));
    }

    private static void moveToPeopleDetail(Context context, int idxSlot) {
        PeopleDetailActivity.showDetail(context, idxSlot);
    }

    /**
     * Does nothing without a slot manager or a slot for others. Otherwise it passes the slot's
     * three assigned tone ID lists and three shuffle flags as extras to MusicForDefaultActivity.
     */
    private static void moveToDefaultMusic(Context context) {
        ISlotManager slotManager = ListenApp.instance().slotManager();
        if( slotManager == null ) {
            return;
        }
        if ( slotManager.getSlotForOthers() == null ) {
            return;
        }
        ISlot slot = slotManager.getSlotForOthers();
        Intent intent = new Intent(context, MusicForDefaultActivity.class);

        // The casts require getRbtIdList to return an ArrayList at run time; any other List type
        // throws ClassCastException here.
        intent.putStringArrayListExtra("KEY_SELECTED_DEFAULT_MUSIC_LIST", (ArrayList<String>)slot.getAssignedRbtList().getRbtIdList());
        intent.putStringArrayListExtra("KEY_SELECTED_DEFAULT_STATUS_LIST", (ArrayList<String>)slot.getAssignedStatusRbtList().getRbtIdList());
        intent.putStringArrayListExtra("KEY_SELECTED_DEFAULT_UGC_LIST", (ArrayList<String>)slot.getAssignedUgcRbtList().getRbtIdList());

        intent.putExtra("KEY_SELECTED_SHUFFLE_MUSIC", slot.isShuffleActivated());
        intent.putExtra("KEY_SELECTED_SHUFFLE_STATUS", slot.isShuffleStatusToneActivated());
        intent.putExtra("KEY_SELECTED_SHUFFLE_UGC", slot.isShuffleUgcToneActivated());

        context.startActivity(intent);
    }
}
