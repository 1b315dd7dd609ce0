/*
 * Lets the user pick the tones for a group in three sections (music, status and UGC), each with a
 * shuffle flag, and hands the choice back to the calling activity rather than saving it. The
 * starting ids and flags come in through intent extras, the expandable list adapter is built from
 * them, and the adapter holds the live selection. On back, isToneSelectedForSave either lets the
 * result go ahead or asks whether to stay or leave when nothing is chosen. The result intent uses
 * the same keys as the incoming extras.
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
import com.valsaro.metrorbt.domain.components.store.IStoreRbtProductPurchaseObserver;
import com.valsaro.metrorbt.domain.components.store.ProductType;
import com.valsaro.metrorbt.domain.model.rbt.IRbtList;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProduct;
import com.valsaro.metrorbt.foundation.activity.BaseFragmentActivity;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;
import com.valsaro.metrorbt.ui.common.SimpleMediaPayer;

import java.util.ArrayList;
import java.util.List;

public class MusicForGroupActivity extends BaseFragmentActivity implements IStoreRbtProductPurchaseObserver {
	/**
	 * Callback from isToneSelectedForSave: (true, true) means return the selection and close,
	 * (false, true) means close with no result, and (false, false) means stay.
	 */
	private static interface IFinishCallback {
		void onResult(boolean isContinue, boolean isFinish);
	}
	
	/**
	 * These keys are read from the incoming intent and written again into the result intent.
	 */
	public static final String KEY_SELECTED_DEFAULT_MUSIC_LIST = "KEY_SELECTED_DEFAULT_MUSIC_LIST";
	public static final String KEY_SELECTED_DEFAULT_STATUS_LIST = "KEY_SELECTED_DEFAULT_STATUS_LIST";
	public static final String KEY_SELECTED_DEFAULT_UGC_LIST = "KEY_SELECTED_DEFAULT_UGC_LIST";
	public static final String KEY_SELECTED_SHUFFLE_MUSIC = "KEY_SELECTED_SHUFFLE_MUSIC";
	public static final String KEY_SELECTED_SHUFFLE_STATUS = "KEY_SELECTED_SHUFFLE_STATUS";
	public static final String KEY_SELECTED_SHUFFLE_UGC = "KEY_SELECTED_SHUFFLE_UGC";
	
	private ViewGroup mRootView;
	/**
	 * These are typed as List because Bundle.getStringArrayList returns an ArrayList, which is
	 * stored here as it is.
	 */
	private List<String> mDefaultMusicRbtListId;
	private boolean mSelectedShuffleMusic;
	private List<String> mDefaultStatusRbtListId;
	private boolean mSelectedShuffleStatus;
	private List<String> mDefaultUgcRbtListId;
	private boolean mSelectedShuffleUgc;
	
	private SetExpandableShuffleMusicListAdapter adpSetMusicList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		finishIfListenAppNotInitialized();
			
		// The layout must be set before the title bar views are found, and the fields must be read
		// from the intent before initWidget builds the adapter from them.
		initContentView(); 
		initTitleBar();
		this.handleIntent();
		this.initWidget();
		this.initObserver();
	}

	private void initContentView() {
		mRootView = (ViewGroup)getLayoutInflater().inflate(R.layout.layout_default_view, null);
		getLayoutInflater().inflate(R.layout.layout_title_bar_default, mRootView);
		// This screen reuses the body layout of the default tone screen, so the list view id is
		// the same in both.
		getLayoutInflater().inflate(R.layout.activity_music_for_default, mRootView);
		
		setContentView(mRootView);
	}
	
	private void initTitleBar() {
		TextView tv_title_bar_title = (TextView) findViewById(R.id.tv_title_bar_title);
		tv_title_bar_title.setText(getString(R.string.please_status_popup_title));

		Button btn_title_bar_back = (Button) findViewById(R.id.btn_title_bar_back);
		btn_title_bar_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MusicForGroupActivity.this.onBackPressed();
			}
		});
	}

	private void initObserver() {
		ListenApp.instance().store().registerRbtProductPurchaseObserver(this);
	}

	private void handleIntent() {
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// Keys that are missing leave the lists null and the flags false for the adapter.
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
		// Playback is stopped on every stop, so a preview does not keep playing after the screen
		// is left.
		SimpleMediaPayer.stop(); // Stop media when this activity goes to 'background'

		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Pairs with the registration in onCreate, so the store drops this activity when it is
		// destroyed.
		ListenApp.instance().store().unregisterRbtProductPurchaseObserver(this);
	}

	@Override
	public void onBackPressed() {
		if (adpSetMusicList == null) {
			this.finish();
			return;
		}

		this.isToneSelectedForSave(new IFinishCallback() {
			@Override
			public void onResult(boolean isContinue, boolean isFinish) {
				if (isContinue) {
					Intent data = new Intent();
					// The casts need getRbtIdList to return an ArrayList; any other List type
					// throws ClassCastException here. putStringArrayListExtra accepts only an
					// ArrayList.
					data.putStringArrayListExtra(KEY_SELECTED_DEFAULT_MUSIC_LIST, (ArrayList<String>)adpSetMusicList.getSelectedMusicRbtList().getRbtIdList());
					data.putStringArrayListExtra(KEY_SELECTED_DEFAULT_STATUS_LIST, (ArrayList<String>)adpSetMusicList.getSelectedStatusRbtList().getRbtIdList());
					data.putStringArrayListExtra(KEY_SELECTED_DEFAULT_UGC_LIST, (ArrayList<String>)adpSetMusicList.getSelectedUgcRbtList().getRbtIdList());
					data.putExtra(KEY_SELECTED_SHUFFLE_MUSIC, adpSetMusicList.isSelectedShuffleMusic());
					data.putExtra(KEY_SELECTED_SHUFFLE_STATUS, adpSetMusicList.isSelectedShuffleStatus());
					data.putExtra(KEY_SELECTED_SHUFFLE_UGC, adpSetMusicList.isSelectedShuffleUgc());
					// RESULT_OK is set only on this path; leaving through the dialog finishes the
					// activity without calling setResult.
					setResult(RESULT_OK, data);
					
					MusicForGroupActivity.this.finish();
				} else if (isFinish) {
					MusicForGroupActivity.this.finish();
				}
			}
		});
	}

	/**
	 * Decides whether the selection may be returned and reports the choice only through
	 * finishCallback. It continues at once when at least one tone is selected; otherwise a
	 * dialog's stay or leave button gives the result later.
	 */
	private void isToneSelectedForSave(final IFinishCallback finishCallback) {
		if (adpSetMusicList == null) {
			if (finishCallback != null) finishCallback.onResult(false, false);
			return;
		}
		IRbtList rbtList = adpSetMusicList.getSelectedRbtList();
		// A null list and a zero count are handled the same way and show the dialog.
		if (rbtList != null && rbtList.getCount() > 0) {
			finishCallback.onResult(true, true);
			return;
		}

		RNAlertDialog.Builder alertBuilder = new RNAlertDialog.Builder(this);
		alertBuilder.setTitle(R.string.group_popup_music_is_not_selected_title);
		alertBuilder.setMessage(R.string.group_popup_music_is_not_selected_msg);

		alertBuilder.setPositiveButton(R.string.people_btn_stay, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (finishCallback != null) finishCallback.onResult(false, false);
			}
		});
		
		alertBuilder.setNegativeButton(R.string.people_btn_leave, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Leave closes the screen without a result, so the caller keeps its previous group
				// tones.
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
        	// Every group is expanded so all three sections are visible at once.
        	lvSetMusicList.expandGroup(i);
        }
	}
	
	@Override
	public void onPurchaseRbtProduct(ProductType productType, IRbtProduct rbtProduct) {
		// After a purchase the list is rebuilt from the ids and flags read from the intent, so
		// newly bought products can be shown.
		this.initWidget();
	}
}
