/*
 * Lets the user pick the default tones in three sections (music, status and UGC), each with a
 * shuffle flag, and saves them through the slot manager when the user leaves. onCreate reads the
 * starting ids and flags from the intent into fields, and initWidget builds the expandable list
 * adapter from them; that adapter then holds the live selection. Pressing back runs
 * isToneSelectedForSave, which either lets the save go ahead or asks whether to stay or leave when
 * nothing is chosen. The activity registers as a purchase observer in onCreate and unregisters in
 * onDestroy, and each purchase rebuilds the list.
 */
package com.valsaro.metrorbt.ui.main.people;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManagerCallback;
import com.valsaro.metrorbt.domain.components.slot_manager.SlotManagerError;
import com.valsaro.metrorbt.domain.components.slot_manager.SlotManagerRequest;
import com.valsaro.metrorbt.domain.components.store.IStoreRbtProductPurchaseObserver;
import com.valsaro.metrorbt.domain.components.store.ProductType;
import com.valsaro.metrorbt.domain.model.rbt.IRbtList;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProduct;
import com.valsaro.metrorbt.foundation.activity.BaseFragmentActivity;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;
import com.valsaro.metrorbt.ui.common.DialogGenericError;
import com.valsaro.metrorbt.ui.common.DialogMyToneNotFoundError;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.DialogTokenExpire;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.common.SimpleMediaPayer;
import com.valsaro.metrorbt.ui.intro.ExceptionCasesActivity;

import java.util.ArrayList;

public class MusicForDefaultActivity extends BaseFragmentActivity implements IStoreRbtProductPurchaseObserver {
	/**
	 * Callback from isToneSelectedForSave: (true, true) means save and then close, (false, true)
	 * means close without saving, and (false, false) means stay on the screen.
	 */
	private static interface IFinishCallback {
		void onResult(boolean isContinue, boolean isFinish);
	}
	
	/**
	 * Intent extra keys for the starting selection; the lists hold tone id strings.
	 */
	public static final String KEY_SELECTED_DEFAULT_MUSIC_LIST = "KEY_SELECTED_DEFAULT_MUSIC_LIST";
	public static final String KEY_SELECTED_DEFAULT_STATUS_LIST = "KEY_SELECTED_DEFAULT_STATUS_LIST";
	public static final String KEY_SELECTED_DEFAULT_UGC_LIST = "KEY_SELECTED_DEFAULT_UGC_LIST";
	public static final String KEY_SELECTED_SHUFFLE_MUSIC = "KEY_SELECTED_SHUFFLE_MUSIC";
	public static final String KEY_SELECTED_SHUFFLE_STATUS = "KEY_SELECTED_SHUFFLE_STATUS";
	public static final String KEY_SELECTED_SHUFFLE_UGC = "KEY_SELECTED_SHUFFLE_UGC";
	
	private ViewGroup mRootView;
	private ArrayList<String> mDefaultMusicRbtListId;
	private boolean mSelectedShuffleMusic;
	private ArrayList<String> mDefaultStatusRbtListId;
	private boolean mSelectedShuffleStatus;
	private ArrayList<String> mDefaultUgcRbtListId;
	private boolean mSelectedShuffleUgc;
	
	/**
	 * Created in initWidget and replaced on every purchase; a null value makes back close the
	 * screen at once.
	 */
	private SetExpandableShuffleMusicListAdapter adpSetMusicList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		finishIfListenAppNotInitialized();
			
		// The content view must be set before initTitleBar looks up its views, and handleIntent
		// must run before initWidget because the adapter is built from the fields it fills.
		initContentView(); 
		initTitleBar();
		this.handleIntent();
		this.initWidget();
		this.initObserver();
	}

	private void initContentView() {
		mRootView = (ViewGroup)getLayoutInflater().inflate(R.layout.layout_default_view, null);
		// The title bar and the screen body are inflated into the root container in that order, so
		// they stack in the default container.
		getLayoutInflater().inflate(R.layout.layout_title_bar_default, mRootView);
		getLayoutInflater().inflate(R.layout.activity_music_for_default, mRootView);
		
		setContentView(mRootView);
	}
	
	private void initTitleBar() {
		TextView tv_title_bar_title = (TextView) findViewById(R.id.tv_title_bar_title);
		tv_title_bar_title.setText(getString(R.string.music_for_default_title));

		Button btn_title_bar_back = (Button) findViewById(R.id.btn_title_bar_back);
		btn_title_bar_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MusicForDefaultActivity.this.onBackPressed();
			}
		});
	}

	private void initObserver() {
		ListenApp.instance().store().registerRbtProductPurchaseObserver(this);
	}

	private void handleIntent() {
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// With no extras, the lists stay null and the shuffle flags stay false, and the adapter is
		// built from those values.
		if (bundle == null) return;

		if (bundle.containsKey(KEY_SELECTED_DEFAULT_MUSIC_LIST)) {
			mDefaultMusicRbtListId = bundle.getStringArrayList(KEY_SELECTED_DEFAULT_MUSIC_LIST);
		}
		if (bundle.containsKey(KEY_SELECTED_DEFAULT_STATUS_LIST)) {
			mDefaultStatusRbtListId = bundle.getStringArrayList(KEY_SELECTED_DEFAULT_STATUS_LIST);
		}
		if (bundle.containsKey(KEY_SELECTED_DEFAULT_UGC_LIST)) {
			mDefaultUgcRbtListId = bundle.getStringArrayList(KEY_SELECTED_DEFAULT_UGC_LIST);
		}
		if (bundle.containsKey(KEY_SELECTED_SHUFFLE_MUSIC)) {
			mSelectedShuffleMusic = bundle.getBoolean(KEY_SELECTED_SHUFFLE_MUSIC);
		}
		if (bundle.containsKey(KEY_SELECTED_SHUFFLE_STATUS)) {
			mSelectedShuffleStatus = bundle.getBoolean(KEY_SELECTED_SHUFFLE_STATUS);
		}
		if (bundle.containsKey(KEY_SELECTED_SHUFFLE_UGC)) {
			mSelectedShuffleUgc = bundle.getBoolean(KEY_SELECTED_SHUFFLE_UGC);
		}
	}
	
	@Override
	protected void onStop() {
		SimpleMediaPayer.stop(); // Stop media when this activity goes to 'background'

		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Pairs with initObserver, so the store stops calling onPurchaseRbtProduct on a destroyed
		// activity.
		ListenApp.instance().store().unregisterRbtProductPurchaseObserver(this);
	}

	@Override
	public void onBackPressed() {
		// No adapter means there is no selection to save, so the screen just closes.
		if (adpSetMusicList == null) {
			this.finish();
			return;
		}

		this.isToneSelectedForSave(new IFinishCallback() {
			@Override
			public void onResult(boolean isContinue, boolean isFinish) {
				if (isContinue) {
					// The progress dialog covers the asynchronous save and is hidden first in
					// onComplete, whatever the result.
					final DialogProgress dialog = DialogProgress.createAndShowDialogWithMessage(
							MusicForDefaultActivity.this, R.string.common_indicator_please_wait_msg);
					// The six values come from the adapter's current state, not from the fields
					// filled from the intent, so they carry the user's edits.
					ListenApp.instance().slotManager().changeDefaultRbtList(
							adpSetMusicList.getSelectedMusicRbtList(), adpSetMusicList.isSelectedShuffleMusic(), 
							adpSetMusicList.getSelectedStatusRbtList(), adpSetMusicList.isSelectedShuffleStatus(),
							adpSetMusicList.getSelectedUgcRbtList(), adpSetMusicList.isSelectedShuffleUgc(),
							new ISlotManagerCallback() {
								@Override
								public void onComplete(SlotManagerRequest request, SlotManagerError error) {
									dialog.hide();
									
									if (error ==  SlotManagerError.NONE) {
										GAUtils.sendEventToGA(mRootView.getContext(), "People", "Default", "Save", null, null);
										MusicForDefaultActivity.this.finish();
									} else if (error == SlotManagerError.INVALID_TOKEN) {
										DialogTokenExpire.show(MusicForDefaultActivity.this);
									} else if (error == SlotManagerError.MYTONE_NOT_FOUND) {
										DialogMyToneNotFoundError.show(MusicForDefaultActivity.this, null);
									} else if (error == SlotManagerError.INVALID_SUBSCRIPTION_STATUS) {
										ExceptionCasesActivity.suspendedCustomerException(MusicForDefaultActivity.this);
									} else {										
										DialogGenericError.show(MusicForDefaultActivity.this, error.toString(), new Runnable() {
											@Override
											public void run() {
												MusicForDefaultActivity.this.finish();
											}
										});
									}
								}
							});
				} else if (isFinish){
					MusicForDefaultActivity.this.finish();
				}
			}
		});
	}

	/**
	 * Decides whether the save may go ahead and reports the choice only through finishCallback,
	 * sometimes later from a dialog button. With one or more selected tones it continues at once;
	 * otherwise it asks the user to stay or leave.
	 */
	private void isToneSelectedForSave(final IFinishCallback finishCallback) {
		if (adpSetMusicList == null) {
			if (finishCallback != null) finishCallback.onResult(false, false);
			return;
		}
		IRbtList rbtList = adpSetMusicList.getSelectedRbtList();
		// A null list and an empty list both count as nothing selected and lead to the dialog.
		if (rbtList != null && rbtList.getCount() > 0) {
			finishCallback.onResult(true, true);
			return;
		}

		RNAlertDialog.Builder alertBuilder = new RNAlertDialog.Builder(this);
		alertBuilder.setTitle(R.string.music_for_default_popup_music_is_not_selected_title);
		alertBuilder.setMessage(R.string.music_for_default_popup_music_is_not_selected_msg);

		alertBuilder.setPositiveButton(R.string.people_btn_stay, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Stay leaves the activity open with nothing saved, so the user can keep choosing.
				if (finishCallback != null) finishCallback.onResult(false, false);
			}
		});
		
		alertBuilder.setNegativeButton(R.string.people_btn_leave, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (finishCallback != null) finishCallback.onResult(false, true);
			}
		});
		
		alertBuilder.show();
	}
	
	private void initWidget() {
		adpSetMusicList = new SetExpandableShuffleMusicListAdapter(this, 
				mDefaultMusicRbtListId, mSelectedShuffleMusic, 
				mDefaultStatusRbtListId, mSelectedShuffleStatus,
				mDefaultUgcRbtListId, mSelectedShuffleUgc);
		ExpandableListView lvSetMusicList = (ExpandableListView) mRootView.findViewById(R.id.lvSetMusicList);
		lvSetMusicList.setAdapter(adpSetMusicList);
		// Single choice mode lets the list mark only one row at a time.
		lvSetMusicList.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
		
		// expand all groups
        for(int i=0; i < adpSetMusicList.getGroupCount(); i++) {
        	lvSetMusicList.expandGroup(i);
        }
	}
	
	@Override
	public void onPurchaseRbtProduct(ProductType productType, IRbtProduct rbtProduct) {
		// After a purchase the adapter is built again from the ids and flags read from the intent,
		// so newly bought products can appear in the list.
		this.initWidget();
	}
}
