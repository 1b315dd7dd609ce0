/*
 * Shows a popup that lists the tones contained in a jukebox tone, with the jukebox title and an OK
 * button, and keeps at most one such popup open at a time. Static isRun and a weak reference to
 * the hosting context guard show. A new call returns early while an earlier popup is up, unless
 * that popup's host activity is finishing or destroyed. The dismiss listener stops preview
 * playback and clears both fields; a failed show also clears them before rethrowing.
 */
package com.valsaro.metrorbt.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;
import com.valsaro.metrorbt.foundation.unit.IUnit;
import com.valsaro.metrorbt.foundation.unit.Unit;
import com.valsaro.metrorbt.ui.sub.JukeboxListAdapter;

import java.lang.ref.WeakReference;

public class DialogJukeboxInfo {

    /**
     * Row and divider heights are used only to size the list to a fixed number of rows.
     */
    private static final IUnit JUKEBOX_ITEM_HEIGHT = Unit.defineDP(66);
    private static final IUnit JUKEBOX_ITEM_DIVIDER_HEIGHT = Unit.defineDP(1);

    /**
     * Cleared by the dismiss listener; until then, further show() calls return at once,
     * unless the screen that hosted the dialog is finishing or gone.
     */
    private static boolean isRun = false;
    /**
     * Held weakly so the static field does not keep a closed screen alive; a cleared reference
     * counts as a gone host.
     */
    private static WeakReference<Context> sHost = null;

    /**
     * A null host counts as gone. A context that is not an Activity is never treated as gone, so a
     * popup shown from one blocks new popups until it is dismissed.
     */
    private static boolean isHostGone(Context host) {
        if (host == null) return true;
        if (!(host instanceof Activity)) return false;
        Activity activity = (Activity) host;
        return activity.isFinishing() || activity.isDestroyed();
    }

    public static void show(final Context context, IRbt jukeboxRbt ) {
        // prevent showing more than one dialog at a time
        if ( isRun && !isHostGone(sHost == null ? null : sHost.get()) ) return;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );


        //custom Dialog
        RNAlertDialog.Builder dialogBuilder = new RNAlertDialog.Builder(context);
        dialogBuilder.setTitle(jukeboxRbt.getTitle());

        View popupView = inflater.inflate(R.layout.layout_popup_jukebox_info, null);

        ListView lvJukebox = (ListView)popupView.findViewById(R.id.lvJukebox);
        JukeboxListAdapter adapter = new JukeboxListAdapter(context, jukeboxRbt.getContainedRbtList());
        lvJukebox.setAdapter(adapter);

        dialogBuilder.setView(popupView);

        // The list is sized to min(3, count) rows. For 5 tones that gives 3 * 66 + 2 * 1 = 200 dp,
        // converted through getValue.
        int maxItemCountToShow = 3, listHeight = 0;
        maxItemCountToShow = Math.min(maxItemCountToShow, jukeboxRbt.getContainedRbtList().getCount());
        if(maxItemCountToShow > 6) maxItemCountToShow = 6;
        listHeight = (int)(maxItemCountToShow*JUKEBOX_ITEM_HEIGHT.getValue() + (maxItemCountToShow-1)*JUKEBOX_ITEM_DIVIDER_HEIGHT.getValue());

        // Overwrites the inflated layout height so the list shows exactly that many rows and
        // scrolls past them.
        ViewGroup.LayoutParams params = lvJukebox.getLayoutParams();
        params.height = listHeight;
        lvJukebox.setLayoutParams(params);

        // OK needs no action of its own; cleanup lives in the dismiss listener.
        dialogBuilder.setPositiveButton(context.getString(R.string.common_btn_ok_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        RNAlertDialog alertDialog = dialogBuilder.createDialog();
        alertDialog.setCanceledOnTouchOutside(false);

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SimpleMediaPayer.stop();
                isRun = false;
                sHost = null;
            }
        });

        // The guard is set before show, so any show call made while the dialog is appearing
        // already returns early. It is reset if show throws, so a failed attempt does not block
        // later ones.
        isRun = true;
        sHost = new WeakReference<Context>(context);
        try {
            alertDialog.show();
        } catch (RuntimeException e) {
            isRun = false;
            sHost = null;
            throw e;
        }
    }
}
