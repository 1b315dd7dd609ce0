/*
 * Shows a modal dialog listing the RBTs contained in a jukebox item, with select and cancel
 * buttons that call the listeners the caller passes in. A static flag keeps a second dialog from
 * opening over the first. The dismiss listener stops preview playback and releases the flag for
 * the next call. The list view's height is set by hand from a fixed row height and divider height.
 */
package com.valsaro.metrorbt.ui.sub;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbtList;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;
import com.valsaro.metrorbt.foundation.unit.IUnit;
import com.valsaro.metrorbt.foundation.unit.Unit;
import com.valsaro.metrorbt.ui.common.SimpleMediaPayer;

public class PopupJukeboxList {
	
	private final static IUnit JUKEBOX_ITEM_HEIGHT = Unit.defineDP(66.0F);
	private final static IUnit JUKEBOX_ITEM_DIVIDER_HEIGHT = Unit.defineDP(1.0F);
	/**
	 * Allows one popup at a time. The flag is set when showing and cleared in the dismiss
	 * listener, or at once if showing fails.
	 */
	private static boolean isShown = false;
	
	public static void show(Context ctx, IRbt jukeBox, DialogInterface.OnClickListener okClickListener, DialogInterface.OnClickListener cancelClickListener) {
		try {
			if (isShown) {
				return;
			}
			
			isShown = true;
			RNAlertDialog.Builder builder = new RNAlertDialog.Builder(ctx);
			builder.setTitle(jukeBox.getTitle());
			
			LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup rootLayout = (ViewGroup) layoutInflater.inflate(R.layout.layout_default_view, null);
			layoutInflater.inflate(R.layout.dialog_jukebox_list, rootLayout);
			
			IRbtList containedRbtList = jukeBox.getContainedRbtList();
			JukeboxListAdapter jukeboxListAdapter = new JukeboxListAdapter(ctx, containedRbtList);
			
			ListView jukeboxList = (ListView) rootLayout.findViewById(R.id.lvJukebox);    
			jukeboxList.setAdapter(jukeboxListAdapter);
			
			// The list is sized for at most three rows. For 5 contained items that gives 3 rows
			// and a height of 3 × 66 + 2 × 1 = 200, in the units getValue returns.
			int listItemCount = Math.min(3, containedRbtList.getCount());
			if (listItemCount > 6) {
				listItemCount = 6;
			}
			int listHeight = (int)(listItemCount * JUKEBOX_ITEM_HEIGHT.getValue() + (listItemCount - 1) * JUKEBOX_ITEM_DIVIDER_HEIGHT.getValue());
			
			ViewGroup.LayoutParams layoutParams = jukeboxList.getLayoutParams();
			layoutParams.height = listHeight;
			jukeboxList.setLayoutParams(layoutParams);
			
			builder.setView(rootLayout);
			builder.setPositiveButton(R.string.common_btn_select_title, okClickListener);
			builder.setNegativeButton(R.string.common_btn_cancel_title, cancelClickListener);
			
			RNAlertDialog dialog = builder.createDialog();
			// Touching outside does not close the dialog, so it closes through its buttons or
			// other dismissal, each of which runs the listener below.
			dialog.setCanceledOnTouchOutside(false);
			
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					SimpleMediaPayer.stop();
					isShown = false;
				}
			});

			dialog.show();
		}
		catch (Exception e) {
			// Without this reset a failed attempt would leave every later call returning early.
			isShown = false;
			e.printStackTrace();
		}
	}

}
