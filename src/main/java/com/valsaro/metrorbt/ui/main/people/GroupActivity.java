/*
 * Screen for creating or editing one group: onCreate asks the group manager for the group whose id
 * arrives in EXTRA_ID, using an empty id when the extra is absent, and every later handler reads
 * and mutates that same object. The user edits the name inline, adds members from a contact picker
 * or by hand, and picks tones in a separate activity whose result comes back through
 * onActivityResult. After each edit refreshLayout redraws button visibility, the save button's
 * enabled state and the member list from the group. Save sends the group to createGroup or
 * updateGroup depending on whether it has an id. Back first runs a completeness check that may
 * warn before leaving.
 */
package com.valsaro.metrorbt.ui.main.people;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.SwipeListViewListener;
import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.group_manager.GroupManagerError;
import com.valsaro.metrorbt.domain.components.group_manager.GroupManagerRequest;
import com.valsaro.metrorbt.domain.components.group_manager.IGroupManager;
import com.valsaro.metrorbt.domain.components.group_manager.IGroupManagerCallback;
import com.valsaro.metrorbt.domain.components.list.MergedRbtList;
import com.valsaro.metrorbt.domain.model.group.IGroup;
import com.valsaro.metrorbt.domain.model.people.IContact;
import com.valsaro.metrorbt.domain.model.people.IPeopleList;
import com.valsaro.metrorbt.domain.model.people.impl.People;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbtList;
import com.valsaro.metrorbt.domain.model.rbt.impl.Rbt;
import com.valsaro.metrorbt.domain.model.rbt.impl.RbtList;
import com.valsaro.metrorbt.foundation.activity.BaseFragmentActivity;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialogNotDismiss;
import com.valsaro.metrorbt.foundation.layout.IndicatorView;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.common.PhoneNumberUtilsByRN;
import com.valsaro.metrorbt.ui.common.SimpleMediaPayer;
import com.valsaro.metrorbt.ui.common.SimpleMediaPlayerUiController;
import com.valsaro.metrorbt.ui.common.UiUtils;

import java.util.ArrayList;

public class GroupActivity extends BaseFragmentActivity {
	/**
	 * Intent extra with the id of the group to edit. An empty id later hides the delete button and
	 * makes save call createGroup instead of updateGroup.
	 */
	public static final String EXTRA_ID = "extra_id";
	/**
	 * onActivityResult matches this code to read the picked contact's "id" and "phone_number"
	 * extras.
	 */
	public static final int REQUEST_GET_CONTACT = 100;
	/**
	 * Used by moveToMusicForDefault; the result for this code replaces all of the group's tone
	 * lists and shuffle flags.
	 */
	public static final int REQUEST_GET_RBT = 200;
	private static final String TAG = "GroupActivity";

	/**
	 * refreshPeopleList uses these dp values to give the member list a fixed height and margins
	 * that fit all of its rows.
	 */
	private static final int LIST_ITEM_HEIGHT_DP = 80;
	private static final int LIST_ITEM_MARGIN_LEFT_DP = 8;
	private static final int LIST_ITEM_MARGIN_RIGHT_DP = 8;
	private static final int LIST_ITEM_MARGIN_BOTTOM_DP = 9;
	private static final int LIST_VIEW_DIVIDER_HEIGHT_DP = 8;

	/**
	 * Set once in onCreate. Every listener and callback below works on this single instance, and
	 * refreshLayout redraws from it.
	 */
	private IGroupManager groupManager;
	private IGroup group;

	/**
	 * Created once in onCreate and reused. The save button shows it, and it is hidden in the
	 * create or update callback whatever error comes back.
	 */
	DialogProgress mDialogProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.finishIfListenAppNotInitialized();

		Intent intent = this.getIntent();
		String groupId = "";

		if ( intent.hasExtra(EXTRA_ID)) {
			groupId = intent.getStringExtra(EXTRA_ID);
		}

		// Without a group manager nothing can be loaded or saved. The return stops the view setup
		// below from running on a screen that is already finishing.
		this.groupManager = ListenApp.instance().groupManager();
		if (this.groupManager == null) {
			this.finish();
			return;
		}

		this.group = this.groupManager.getGroup(groupId);
		// The dialog is created here so the save handler's callbacks can hide the same instance
		// they showed.
		mDialogProgress = DialogProgress.createDialogWithMessage(this, R.string.common_indicator_please_wait_msg);

		// Order matters: initRootView must inflate the layouts before initTitleBar and initLayout
		// look views up by id.
		this.initRootView();
		this.initTitleBar();
		this.initLayout();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Redraws on every resume so changes made while another activity was in front show up.
		// After a picker returns, onActivityResult runs before this, so the layout is redrawn
		// twice.
		this.refreshLayout();
	}

	@Override
	public void onBackPressed() {
		// Back goes through the same completeness check as the title-bar back button instead of
		// closing at once.
		this.showAlertMsgBeforeFinishing();
	}

	/**
	 * Recomputes every state-dependent view from the group: the tone panel, the add-member
	 * buttons, delete and save, and then the member list. It runs after each edit, including from
	 * the name watcher and the member adapter's observer, so it must not assume it is called only
	 * once.
	 */
	private void refreshLayout() {
		UiUtils.log(TAG, "refreshLayout()");
		View llSelectStatusBtnOn = this.findViewById(R.id.llSelectStatusBtnOn);
		View llSelectStatusBtnOff = this.findViewById(R.id.llSelectStatusBtnOff);

		// The "on" panel showing the chosen tone appears when any of the three tone lists has an
		// entry or any shuffle flag is set. Otherwise the "off" panel shows, and tapping either
		// panel opens the tone picker.
		if (this.group.getAssignedRbtList().getCount() > 0
				|| this.group.getAssignedStatusRbtList().getCount() > 0
				|| this.group.getAssignedUgcRbtList().getCount() > 0) {
			llSelectStatusBtnOn.setVisibility(View.VISIBLE);
			llSelectStatusBtnOff.setVisibility(View.GONE);
			this.drawSelectedRbtInfoView();
		} else if (this.group.isShuffleActivated() || this.group.isShuffleStatusToneActivated() || this.group.isShuffleUgcToneActivated()) {
			llSelectStatusBtnOn.setVisibility(View.VISIBLE);
			llSelectStatusBtnOff.setVisibility(View.GONE);
			this.drawSelectedRbtInfoView();
		} else {
			llSelectStatusBtnOn.setVisibility(View.GONE);
			llSelectStatusBtnOff.setVisibility(View.VISIBLE);
		}

		View btnChooseFromContacts = this.findViewById(R.id.btnChooseFromContacts);
		View btnAddPerson = this.findViewById(R.id.btnAddPerson);

		// With a contact count of zero, manual entry replaces the contact picker.
		if (this.isContactListEmpty()) {
			btnChooseFromContacts.setVisibility(View.GONE);
			btnAddPerson.setVisibility(View.VISIBLE);
		} else {
			btnAddPerson.setVisibility(View.GONE);
			btnChooseFromContacts.setVisibility(View.VISIBLE);
		}

		// Checked after the choice above so it overrides it. For example, with a limit of 10 and
		// 10 members, both add buttons hide.
		if (this.group.getPeopleList().getPeopleCount() >= this.groupManager.getMaxPeopleCount()) {
			btnChooseFromContacts.setVisibility(View.GONE);
			btnAddPerson.setVisibility(View.GONE);
		}

		Button btnTitleBarDelete = (Button) this.findViewById(R.id.btn_title_bar_delete);
		// A group without an id has not been created through the manager yet, so delete is hidden.
		if (TextUtils.isEmpty(this.group.getId())) {
			btnTitleBarDelete.setVisibility(View.GONE);
		} else {
			btnTitleBarDelete.setVisibility(View.VISIBLE);
		}

		Button btnSave = (Button) this.findViewById(R.id.btnSave);
		// Save needs a name, at least one tone or shuffle flag, and at least two members. A named
		// group with a tone but only one member keeps save disabled.
		if (!TextUtils.isEmpty(this.group.getGroupName())
				&& this.checkBtnSaveEnable()
				&& this.group.getPeopleList() != null
				&& this.group.getPeopleList().getPeopleCount() > 1) {
			btnSave.setEnabled(true);

		} else {
			btnSave.setEnabled(false);
		}

		this.refreshPeopleList();
	}

	/**
	 * True when any of the three tone lists is non-empty or any of the three shuffle flags is set.
	 * refreshLayout and showAlertMsgBeforeFinishing both use it as the "tone chosen" test.
	 */
	private boolean checkBtnSaveEnable() {
		if(this.group.isShuffleActivated() || this.group.isShuffleStatusToneActivated()
				|| this.group.isShuffleUgcToneActivated()
				|| this.group.getAssignedRbtList().getCount() > 0
				|| this.group.getAssignedStatusRbtList().getCount() > 0
				|| this.group.getAssignedUgcRbtList().getCount() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Builds a new adapter and observer on every call. The observer calls refreshLayout, which
	 * comes back here and replaces the adapter, so each adapter instance reports at most the
	 * changes made while it is attached.
	 */
	private void refreshPeopleList() {
		UiUtils.log(TAG, "refreshPeopleList()");

		SwipeListView lvGroupList = (SwipeListView) this.findViewById(R.id.lvGroupList);
		IPeopleList peopleList = this.group.getPeopleList();

		// Null or empty hides the list. No adapter is set in that case, so the previous adapter
		// stays attached but invisible.
		if (peopleList == null || peopleList.getPeopleCount() == 0) {
			lvGroupList.setVisibility(View.GONE);

		} else {
			lvGroupList.setVisibility(View.VISIBLE);

			AdapterGroupMemberItem adapter = new AdapterGroupMemberItem(this, peopleList);
			lvGroupList.setAdapter(adapter);

			// Whenever the member adapter reports a data change, the whole screen is refreshed, so
			// member changes it makes also update the add buttons and save state.
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					UiUtils.log(TAG, "onChanged()");

					super.onChanged();
					refreshLayout();
				}
			});

			// The height fits every row plus dividers between them. For 3 members it is 3 × 80 dp
			// + 2 × 8 dp, each part converted to pixels separately. The count is at least 1 on
			// this branch, so the divider factor is never negative.
			int height = UiUtils.dipsToPixels(this, LIST_ITEM_HEIGHT_DP) * adapter.getCount() + UiUtils.dipsToPixels(this, LIST_VIEW_DIVIDER_HEIGHT_DP) * (adapter.getCount() - 1);
			UiUtils.log(TAG, "height = " + height + " count = " + adapter.getCount());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
			params.setMargins(UiUtils.dipsToPixels(this, LIST_ITEM_MARGIN_LEFT_DP), 0, UiUtils.dipsToPixels(this, LIST_ITEM_MARGIN_RIGHT_DP), UiUtils.dipsToPixels(this, LIST_ITEM_MARGIN_BOTTOM_DP));
			lvGroupList.setLayoutParams(params);

			// Forces rows to redraw with the new adapter and height.
			lvGroupList.invalidateViews();
		}
	}

	private boolean isContactListEmpty() {
		if (FragmentPeopleUtils.getContactCount(this) > 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Fills the "on" panel with the tone the group reports for display and wires its preview
	 * button. It is only called from refreshLayout, when a tone list has entries or a shuffle flag
	 * is set.
	 */
	private void drawSelectedRbtInfoView() {
		final IRbt assignedRbtForDisplay = this.group.getAssignedRbtForDisplay();

		ImageView ivThumbnail = (ImageView) this.findViewById(R.id.ivThumbnail);
		ivThumbnail.setDrawingCacheEnabled(false);
		assignedRbtForDisplay.drawAlbumImage(ivThumbnail, false);

		TextView tvTitle = (TextView) this.findViewById(R.id.tvTitle);
		tvTitle.setText(assignedRbtForDisplay.getTitle());

		TextView tvArtist = (TextView) this.findViewById(R.id.tvArtist);
		if (!TextUtils.isEmpty(assignedRbtForDisplay.getArtist())) {
			tvArtist.setText(assignedRbtForDisplay.getArtist());
			tvArtist.setVisibility(View.VISIBLE);
		} else {
			tvArtist.setVisibility(View.GONE);
		}

		final ToggleButton btnAudioPlay = (ToggleButton) this.findViewById(R.id.btnAudioPlay);

		final IndicatorView ivIndicator = (IndicatorView) this.findViewById(R.id.ivIndicator);

		final SimpleMediaPlayerUiController simpleMediaPlayerUiController = new SimpleMediaPlayerUiController();
		// The panel holds a single tone, so slot 0 is used for the url, for both state queries and
		// for the click handler alike. A new controller is made on every redraw.
		simpleMediaPlayerUiController.setAudioUrl(0, assignedRbtForDisplay.getAudioUrl(), assignedRbtForDisplay.getId());
		btnAudioPlay.setChecked(simpleMediaPlayerUiController.isPlayButtonEnabled(0));
		ivIndicator.setEnabled(simpleMediaPlayerUiController.isIndicatorEnabled(0));
		btnAudioPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The controller handles the toggle itself; the click also sends a preview
				// analytics event.
				simpleMediaPlayerUiController.setOnPlayButtonClickListener(0, btnAudioPlay);
				GAUtils.sendEventToGA(GroupActivity.this, "Status", "Status", "PreListen", null, null);
			}
		});

		// Preview is hidden when the displayed entry is a shuffle entry.
		if (assignedRbtForDisplay.isShuffleRbt()) {
			btnAudioPlay.setVisibility(View.GONE);
		} else {
			btnAudioPlay.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The branches depend only on the request code and the extras present, not on resultCode, and
	 * the layout is refreshed at the end except when a picked contact cannot be found.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_GET_CONTACT && data != null && data.hasExtra("id") && data.hasExtra("phone_number")) {
			// The presence check above already requires "id", so the -1 default only applies if
			// the extra is not an int.
			int id = data.getIntExtra("id", -1);
			String phoneNumber = data.getStringExtra("phone_number");

			// A contact that cannot be found is dropped silently, and the method returns before
			// refreshLayout.
			IContact contact = ListenApp.instance().contactFinder().findContactByIdAndPhoneNumber(id, phoneNumber);

			if (contact == null) {
				return;
			}

			People people = People.createFromContact(contact);
			this.group.putPeople(people);

		} else if (requestCode == REQUEST_GET_RBT && data != null && data.hasExtra("KEY_SELECTED_DEFAULT_MUSIC_LIST")) {

			// This branch requires only the music-list extra. The status and UGC lists are read
			// without a presence check.
			ArrayList<String> rbtList = data.getStringArrayListExtra("KEY_SELECTED_DEFAULT_MUSIC_LIST");
			ArrayList<String> rbtStatusList = data.getStringArrayListExtra("KEY_SELECTED_DEFAULT_STATUS_LIST");
			ArrayList<String> rbtUgcList = data.getStringArrayListExtra("KEY_SELECTED_DEFAULT_UGC_LIST");

			Boolean isShuffleActivated = data.getBooleanExtra("KEY_SELECTED_SHUFFLE_MUSIC", false);
			Boolean isShuffleStatusToneActivated = data.getBooleanExtra("KEY_SELECTED_SHUFFLE_STATUS", false);
			Boolean isShuffleUgcToneActivated = data.getBooleanExtra("KEY_SELECTED_SHUFFLE_UGC", false);

			IRbtList rbtIds = UiUtils.getRbtListFromRbtIds(rbtList);
			IRbtList rbtStatusIds = UiUtils.getRbtListFromRbtIds(rbtStatusList);
			IRbtList rbtUgcIds = UiUtils.getRbtListFromRbtIds(rbtUgcList);

			// The single assigned tone is reset to an empty one, and all three lists and flags are
			// replaced wholesale, so the picker's result fully overrides the previous selection
			// rather than merging with it.
			this.group.assignRbt(Rbt.createEmpty());
			this.group.assignRbtList(rbtIds);
			this.group.assignStatusRbtList(rbtStatusIds);
			this.group.assignUgcRbtList(rbtUgcIds);
			this.group.setShuffleActivated(isShuffleActivated);
			this.group.setShuffleStatusToneActivated(isShuffleStatusToneActivated);
			this.group.setShuffleUgcToneActivated(isShuffleUgcToneActivated);
		}

		this.refreshLayout();
	}

	/**
	 * Inflates the title bar and then the screen body into the default container, so they are
	 * attached in that order.
	 */
	private void initRootView() {
		ViewGroup rootView = (ViewGroup) this.getLayoutInflater().inflate(R.layout.layout_default_view, null);
		this.getLayoutInflater().inflate(R.layout.layout_title_bar_default, rootView);
		this.getLayoutInflater().inflate(R.layout.activity_group, rootView);
		this.setContentView(rootView);
	}

	private void initTitleBar() {
		TextView tvTitle = (TextView) this.findViewById(R.id.tv_title_bar_title);
		tvTitle.setText(R.string.group_title);

		Button btnBack = (Button) this.findViewById(R.id.btn_title_bar_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAlertMsgBeforeFinishing();
			}
		});

		// Shown here unconditionally. refreshLayout runs afterwards (from the name watcher and
		// onResume) and hides it again for a group without an id.
		Button btnDelete = (Button) this.findViewById(R.id.btn_title_bar_delete);
		btnDelete.setText("");
		btnDelete.setBackgroundResource(R.drawable.selector_btn_top_delete);
		btnDelete.setVisibility(View.VISIBLE);
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RNAlertDialog.Builder builder = new RNAlertDialog.Builder(GroupActivity.this);

				builder.setTitle(R.string.delete_confirmation);
				builder.setMessage(R.string.delete_confirmation_msg);

				builder.setPositiveButton(R.string.common_btn_delete_title, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Playback stops before deletion starts.
						SimpleMediaPayer.stop();

						// The screen closes whatever error the delete reports.
						groupManager.deleteGroup(group, new IGroupManagerCallback() {
							@Override
							public void onComplete(GroupManagerRequest request, GroupManagerError error) {
								GroupActivity.this.finish();
							}
						});
					}
				});
				builder.setNegativeButton(R.string.common_btn_cancel_title, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SimpleMediaPayer.stop();
					}
				});

				builder.show();
			}
		});
	}

	/**
	 * Decides whether leaving needs a warning. The checks run in order and the first match wins:
	 * missing name, then fewer than two members, then no tone. Each warning offers Stay (positive,
	 * only dismisses) or Leave (negative, finishes). Playback always stops first.
	 */
	private void showAlertMsgBeforeFinishing() {
		SimpleMediaPayer.stop();

		if (this.group == null) {
			this.finish();
			return;
		}

		// A group left untouched closes silently. That means an empty name, no members, and no
		// assigned tone or shuffle flag.
		if (TextUtils.isEmpty(this.group.getGroupName()) && (this.group.getPeopleList() == null || this.group.getPeopleList().getPeopleCount() == 0) && !this.checkBtnSaveEnable()) {
			this.finish();

		} else if (TextUtils.isEmpty(this.group.getGroupName())) {
			RNAlertDialog.Builder builder = new RNAlertDialog.Builder(this);
			builder.setTitle(R.string.group_alert_notice);
			builder.setMessage(R.string.group_alert_notice_msg_group_name);
			builder.setPositiveButton(R.string.people_btn_stay, null);
			builder.setNegativeButton(R.string.people_btn_leave, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					GroupActivity.this.finish();
				}
			});
			builder.show();

		} else if (this.group.getPeopleList() == null || this.group.getPeopleList().getPeopleCount() < 2) {
			RNAlertDialog.Builder builder = new RNAlertDialog.Builder(this);
			builder.setTitle(R.string.group_alert_notice);
			builder.setMessage(R.string.group_alert_notice_msg_people_list);
			builder.setPositiveButton(R.string.people_btn_stay, null);
			builder.setNegativeButton(R.string.people_btn_leave, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					GroupActivity.this.finish();
				}
			});
			builder.show();

		} else if (!this.checkBtnSaveEnable() && this.group.getAssignedRbt().isEmpty()) {
			RNAlertDialog.Builder builder = new RNAlertDialog.Builder(this);
			builder.setTitle(R.string.group_alert_notice);
			builder.setMessage(R.string.group_alert_notice_msg_select_music);
			builder.setPositiveButton(R.string.people_btn_stay, null);
			builder.setNegativeButton(R.string.people_btn_leave, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					GroupActivity.this.finish();
				}
			});
			builder.show();

		} else {
			// A group passing every check closes without a prompt and without calling the manager.
			this.finish();
		}
	}

	private void initLayout() {
		EditText etGroupName = (EditText) this.findViewById(R.id.etGroupName);
		etGroupName.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Empty or null text stores an empty string rather than null, so TextUtils.isEmpty
				// checks on the name behave the same either way.
				if (s != null && s.length() > 0) {
					GroupActivity.this.group.setGroupName(s.toString());
				} else {
					GroupActivity.this.group.setGroupName("");
				}

				// The screen is redrawn on every keystroke, so the save button tracks the name as
				// it is typed.
				GroupActivity.this.refreshLayout();
			}
		});
		// Set after the watcher is attached, so loading the existing name also runs the watcher
		// and one refreshLayout during onCreate.
		etGroupName.setText(this.group.getGroupName());

		ViewGroup btnChooseFromContacts = (ViewGroup) this.findViewById(R.id.btnChooseFromContacts);
		btnChooseFromContacts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showContactList();
			}
		});

		ViewGroup btnAddPerson = (ViewGroup) this.findViewById(R.id.btnAddPerson);
		btnAddPerson.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPersonAddManually();
			}
		});

		ViewGroup llSelectStatusBtnOff = (ViewGroup) this.findViewById(R.id.llSelectStatusBtnOff);
		llSelectStatusBtnOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRbtList();
			}
		});

		ViewGroup llSelectStatusBtnOn = (ViewGroup) this.findViewById(R.id.llSelectStatusBtnOn);
		llSelectStatusBtnOn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRbtList();
			}
		});

		Button btnCancel = (Button) this.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel skips the completeness check and the manager: it stops playback and
				// closes.
				SimpleMediaPayer.stop();
				GroupActivity.this.finish();
			}
		});

		Button btnSave = (Button) this.findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The progress dialog hides in the callback on any outcome. The screen closes only
				// on GroupManagerError.NONE, so on failure the user stays with the edits intact.
				mDialogProgress.show();
				SimpleMediaPayer.stop();

				UiUtils.log(TAG, "btnSave click() getGroup = " + String.valueOf(GroupActivity.this.group));
				// No id means the group has never been created, so create is used; otherwise the
				// existing group is updated.
				if (TextUtils.isEmpty(GroupActivity.this.group.getId())) {
					GroupActivity.this.groupManager.createGroup(GroupActivity.this.group, new IGroupManagerCallback() {
						@Override
						public void onComplete(GroupManagerRequest request, GroupManagerError error) {
							mDialogProgress.hide();
							if (error == GroupManagerError.NONE) {
								GroupActivity.this.finish();
							}
						}
					});
				} else {
					GroupActivity.this.groupManager.updateGroup(GroupActivity.this.group, new IGroupManagerCallback() {
						@Override
						public void onComplete(GroupManagerRequest request, GroupManagerError error) {
							mDialogProgress.hide();
							if (error == GroupManagerError.NONE) {
								GroupActivity.this.finish();
							}
						}
					});
				}
			}
		});

		SwipeListView lvGroupList = (SwipeListView) this.findViewById(R.id.lvGroupList);

		lvGroupList.setDrawingCacheEnabled(false);
		// Only onChangeSwipeMode does anything; every other swipe callback is empty.
		lvGroupList.setSwipeListViewListener(new SwipeListViewListener() {
			@Override
			public void onOpened(int position, boolean toRight) {
			}

			@Override
			public void onClosed(int position, boolean fromRight) {
			}

			@Override
			public void onListChanged() {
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
			}

			@Override
			public void onClickBackView(int position) {
			}

			@Override
			public void onDismiss(int[] reverseSortedPositions) {
			}

			@Override
			public int onChangeSwipeMode(int position) {
				// Every row gets this same swipe mode, whatever its position.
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
			public void onFirstListItem() {
			}

			@Override
			public void onLastListItem() {
			}

			@Override
			public void onTouchAction(int motion) {
			}
		});
		// The offset is the device width minus 100 dp. For example, on a 1080 px screen where 100
		// dp converts to 300 px, it is 780 px.
		lvGroupList.setOffsetLeft(UiUtils.getDeviceWidthPixels(this) - UiUtils.dipsToPixels(this, 100));
	}

	/**
	 * Add does not dismiss the dialog itself: handlePeopleAddEvent dismisses it only after a valid
	 * entry, so invalid input leaves the dialog open behind a toast. Cancel dismisses it
	 * explicitly.
	 */
	private void showPersonAddManually() {
		RNAlertDialogNotDismiss.Builder builder = new RNAlertDialogNotDismiss.Builder(this);
		builder.setTitle(R.string.people_add_a_person);

		View view = this.getLayoutInflater().inflate(R.layout.layout_popup_people_add, null);

		final EditText etName = (EditText) view.findViewById(R.id.etName);
		final EditText etPhoneNumber = (EditText) view.findViewById(R.id.etPhoneNumber);

		builder.setView(view);

		builder.setPositiveButton(R.string.people_btn_add, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Hiding the keyboard is posted 10 ms later instead of running inline.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						UiUtils.hideKeyboard(GroupActivity.this);
					}
				}, 10);

				String name = "";
				String phoneNumber = "";

				// Both fields are trimmed, so whitespace-only input becomes empty and fails the
				// required-field check.
				if (etName.getText() != null && etName.getText().toString() != null) {
					name = etName.getText().toString().trim();
				}

				if (etPhoneNumber.getText() != null && etPhoneNumber.getText().toString() != null) {
					phoneNumber = etPhoneNumber.getText().toString().trim();
				}

				handlePeopleAddEvent(dialog, name, phoneNumber);
			}
		});
		builder.setNegativeButton(R.string.common_btn_cancel_title, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				// Toggling the soft input and dismissing both run in the same delayed runnable,
				// after 10 ms.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

						dialog.dismiss();
					}
				}, 10);
			}
		});

		builder.createDialog().show();

		// The focus listener is attached after show. The requestFocus below then fires it, and the
		// keyboard opens for the name field once the dialog is visible.
		etName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							UiUtils.showKeyboard(GroupActivity.this, etName);
						}
					}, 10);
				}
			}
		});

		etName.requestFocus();
	}

	/**
	 * Validates in order: both fields are required, then the digit-count check runs on the number
	 * as typed. Only after both pass are non-digits stripped, so "12-34 56" is stored as "123456".
	 */
	private void handlePeopleAddEvent(DialogInterface dialog, String name, String phoneNumber) {
		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(phoneNumber)) {
			Toast.makeText(this, R.string.activity_people_add_toast_error_msg, Toast.LENGTH_SHORT).show();

		} else if (PhoneNumberUtilsByRN.isUnderMinDigitOrUpperMaxDigit(phoneNumber)) {
			Toast.makeText(this, R.string.activity_people_add_invalid_phone_number_message, Toast.LENGTH_SHORT).show();

		} else {
			phoneNumber = phoneNumber.replaceAll("[^0-9]", "");
			People people = People.createWithNameAndPhoneNumber(name, phoneNumber);
			this.group.putPeople(people);

			// The dialog is dismissed only here, on success.
			dialog.dismiss();

			this.refreshLayout();
		}
	}

	private void showContactList() {
		// The analytics event is sent before the contact picker starts.
		GAUtils.sendEventToGA(this, "People", "MorePeople", "Contacts", null, null);

		Intent intent = new Intent(this, PeopleContactListActivityForGroup.class);
		this.startActivityForResult(intent, REQUEST_GET_CONTACT);
	}

	/**
	 * Sends the group's three current id lists and three shuffle flags under the same keys
	 * onActivityResult reads back, so the picker can start from the existing selection.
	 */
	private void moveToMusicForDefault() {
		ArrayList<String> rbtList = (ArrayList<String>) this.group.getAssignedRbtList().getRbtIdList();
		ArrayList<String> rbtStatusList = (ArrayList<String>) this.group.getAssignedStatusRbtList().getRbtIdList();
		ArrayList<String> rbtUgcList = (ArrayList<String>) this.group.getAssignedUgcRbtList().getRbtIdList();

		Intent intent = new Intent(this, MusicForGroupActivity.class);
		intent.putStringArrayListExtra("KEY_SELECTED_DEFAULT_MUSIC_LIST", rbtList);
		intent.putStringArrayListExtra("KEY_SELECTED_DEFAULT_STATUS_LIST", rbtStatusList);
		intent.putStringArrayListExtra("KEY_SELECTED_DEFAULT_UGC_LIST", rbtUgcList);

		intent.putExtra("KEY_SELECTED_SHUFFLE_MUSIC", this.group.isShuffleActivated());
		intent.putExtra("KEY_SELECTED_SHUFFLE_STATUS", this.group.isShuffleStatusToneActivated());
		intent.putExtra("KEY_SELECTED_SHUFFLE_UGC", this.group.isShuffleUgcToneActivated());
		this.startActivityForResult(intent, REQUEST_GET_RBT);
	}

	private void showRbtList() {
		moveToMusicForDefault();
	}

/**
 * List adapter over a MergedRbtList in which each tone's enable flag is its selection state.
 * Shuffle and ring-ring-ring entries exclude other tones: selecting one clears the rest through
 * the selected* helpers. mIsShuffleActivated and mIsRingRingRingActivated choose which branch
 * getView uses to draw the check marks.
 */
private class RbtListAdapter extends BaseAdapter {
		Context mCtx;
		int mLayout = R.layout.layout_people_shuffle_music_list_item;
		LayoutInflater mInflater;
		MergedRbtList mMergedRbtList;
		SimpleMediaPlayerUiController mSimpleMediaPlayerUiController;
		IRbtList mAssignedRbtList;
		boolean mIsShuffleActivated = false;
		boolean mIsRingRingRingActivated = false;

		public RbtListAdapter(Context ctx, ArrayList<String> previouslySelectedRbt) {
			this.mCtx = ctx;

			this.mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			this.mMergedRbtList = new MergedRbtList();

			// Clears every selection first, then re-enables tones whose id matches a previously
			// selected id, ignoring case.
			for (IRbt rbt : this.mMergedRbtList) {
				rbt.setEnable(false);
			}

			if (previouslySelectedRbt != null) {
				for (int i = 0; i < this.mMergedRbtList.size(); i++) {
					for (int j = 0; j < previouslySelectedRbt.size(); j++) {
						if (this.mMergedRbtList.get(i).getId().equalsIgnoreCase(previouslySelectedRbt.get(j).toString())) {
							this.mMergedRbtList.get(i).setEnable(true);

							// A shuffle or ring-ring-ring match disables other tones enabled by
							// earlier matches. Matches later in list order are still enabled
							// afterwards.
							if (this.mMergedRbtList.get(i).isShuffleRbt()) {
								this.mIsShuffleActivated = true;
								this.selectedShuffleRbt(true);
							} else if (this.mMergedRbtList.get(i).isRingRingRingRbt()) {
								this.mIsRingRingRingActivated = true;
								selectedRingRingRingRbt(true);
							}
						}
					}
				}
			}

			// Any playback state change redraws the list.
			this.mSimpleMediaPlayerUiController = new SimpleMediaPlayerUiController(new SimpleMediaPlayerUiController.OnDataChanged() {
				@Override
				public void onDataChanged() {
					RbtListAdapter.this.notifyDataSetChanged();
				}
			});
		}

		@Override
		public int getCount() {
			return this.mMergedRbtList.size();
		}

		@Override
		public Object getItem(int pos) {
			return this.mMergedRbtList.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		/**
		 * One list object is reused across calls: it is emptied and refilled with the enabled
		 * tones in list order, so a list returned earlier changes too.
		 */
		public IRbtList getSelectedRbtList() {
			if (this.mAssignedRbtList != null) {
				this.mAssignedRbtList.removeAllRbt();
			} else {
				this.mAssignedRbtList = new RbtList();
			}

			for (IRbt rbt : this.mMergedRbtList) {
				if (rbt.isEnable()) {
					this.mAssignedRbtList.addRbt(rbt);
				}
			}

			return this.mAssignedRbtList;
		}

		@Override
		public View getView(final int index, View convertView, ViewGroup parent) {
			// A fresh row is inflated every time and convertView is ignored, so no state from a
			// recycled row carries over.
			View layoutMember = this.mInflater.inflate(this.mLayout, parent, false);

			ImageView ivThumbnail = (ImageView) layoutMember.findViewById(R.id.ivThumbnail);
			ivThumbnail.setDrawingCacheEnabled(false);

			TextView tvTitle = (TextView) layoutMember.findViewById(R.id.tvTitle);
			ImageView ivJukebox = (ImageView) layoutMember.findViewById(R.id.ivJukebox);

			ImageView ivCheckbox = (ImageView) layoutMember.findViewById(R.id.ivCheckbox);
			ImageView ivBtnToggle = (ImageView) layoutMember.findViewById(R.id.ivBtnToggle);

			final IndicatorView ivIndicator = (IndicatorView) layoutMember.findViewById(R.id.ivIndicator);
			final ToggleButton btnAudioPlay = (ToggleButton) layoutMember.findViewById(R.id.btnAudioPlay);
			final TextView tvArtist = (TextView) layoutMember.findViewById(R.id.tvArtist);

			ivCheckbox.setSelected(false);
			ivBtnToggle.setSelected(false);

			final IRbt rbt = this.mMergedRbtList.get(index);

			// Empty entries return a bare row with nothing bound and no click handler.
			if (rbt.isEmpty()) {
				return layoutMember;
			}

			// The drawing mode follows the adapter flags. In every mode the shuffle entry shows
			// its state on the toggle and other entries use the checkbox.
			if (this.mIsShuffleActivated) {
				if (rbt.isEnable()) {
					if (rbt.isShuffleRbt()) {
						ivBtnToggle.setSelected(true);
					} else {
						ivCheckbox.setSelected(false);
						ivCheckbox.setEnabled(true);
					}
				} else if (rbt.isShuffleRbt()) {
					ivBtnToggle.setSelected(false);
				} else if (rbt.isRingRingRingRbt()) {
					ivCheckbox.setSelected(true);
					ivCheckbox.setEnabled(false);
				} else {
					ivCheckbox.setSelected(false);
					ivCheckbox.setEnabled(true);
				}
			} else if (this.mIsRingRingRingActivated) {
				if (rbt.isEnable()) {
					if (rbt.isShuffleRbt()) {
						ivBtnToggle.setSelected(true);
					} else {
						ivCheckbox.setSelected(true);
						ivCheckbox.setEnabled(true);
					}
				} else if (rbt.isShuffleRbt()) {
					ivBtnToggle.setSelected(false);
				} else {
					ivCheckbox.setSelected(true);
					ivCheckbox.setEnabled(false);
				}
			} else {
				if (rbt.isEnable()) {
					if (rbt.isShuffleRbt()) {
						ivBtnToggle.setSelected(true);
					} else {
						ivCheckbox.setSelected(true);
						ivCheckbox.setEnabled(true);
					}
				} else {
					if (rbt.isShuffleRbt()) {
						ivBtnToggle.setSelected(false);
					} else {
						ivCheckbox.setSelected(false);
						ivCheckbox.setEnabled(true);
					}
				}
			}

			// The artist is shown only when it is non-null. The branches below may hide it again
			// or overwrite it.
			if(rbt.getArtist() != null) {
				tvArtist.setText(rbt.getArtist());
				tvArtist.setVisibility(View.VISIBLE);
			}

			// Ring-ring-ring rows use a fixed icon and title but can still be previewed.
			if (rbt.isRingRingRingRbt()) {
				ivThumbnail.setImageResource(R.drawable.icon_ring_ring);
				tvTitle.setText(GroupActivity.this.getApplicationContext().getString(R.string.music_for_list_ring_ring_ring_title));

				ivIndicator.setVisibility(View.GONE);
				btnAudioPlay.setVisibility(View.VISIBLE);
				ivJukebox.setVisibility(View.GONE);
				tvArtist.setVisibility(View.GONE);

				this.mSimpleMediaPlayerUiController.setAudioUrl(index, rbt.getAudioUrl(), rbt.getId());
				btnAudioPlay.setChecked(this.mSimpleMediaPlayerUiController.isPlayButtonEnabled(index));
				ivIndicator.setEnabled(this.mSimpleMediaPlayerUiController.isIndicatorEnabled(index));
				btnAudioPlay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						RbtListAdapter.this.mSimpleMediaPlayerUiController.setOnPlayButtonClickListener(index, btnAudioPlay);
					}
				});
			} else if (rbt.isShuffleRbt()) {
				// The shuffle row has no preview and shows a toggle instead of the checkbox.
				layoutMember.setBackgroundColor(Color.WHITE);
				ivThumbnail.setImageResource(R.drawable.thumbnail_shuffle);
				tvTitle.setText(GroupActivity.this.getApplicationContext().getString(R.string.music_for_list_shuffle_all));
				ivIndicator.setVisibility(View.GONE);
				btnAudioPlay.setVisibility(View.GONE);
				ivJukebox.setVisibility(View.GONE);
				tvArtist.setVisibility(View.GONE);
				ivCheckbox.setVisibility(View.GONE);
				ivBtnToggle.setVisibility(View.VISIBLE);

			} else {
				tvTitle.setVisibility(View.VISIBLE);
				tvTitle.setText(rbt.getTitle());

				tvArtist.setVisibility(View.VISIBLE);
				tvArtist.setText(rbt.getArtist());

				rbt.drawAlbumImage(ivThumbnail, false);

				btnAudioPlay.setVisibility(View.VISIBLE);
				ivJukebox.setVisibility(View.GONE);

				this.mSimpleMediaPlayerUiController.setAudioUrl(index, rbt.getAudioUrl(), rbt.getId());
				btnAudioPlay.setChecked(this.mSimpleMediaPlayerUiController.isPlayButtonEnabled(index));
				ivIndicator.setEnabled(this.mSimpleMediaPlayerUiController.isIndicatorEnabled(index));
				btnAudioPlay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						RbtListAdapter.this.mSimpleMediaPlayerUiController.setOnPlayButtonClickListener(index, btnAudioPlay);
					}
				});
			}

			layoutMember.setTag(Integer.valueOf(index));
			layoutMember.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping shuffle flips it and clears ring mode. Turning shuffle on disables
					// every other entry; turning it off re-enables every ordinary tone. The mode
					// flag is computed from the state before the flip.
					if (rbt.isShuffleRbt()) {
						RbtListAdapter.this.mIsRingRingRingActivated = false;
						RbtListAdapter.this.mIsShuffleActivated = !rbt.isEnable();
						RbtListAdapter.this.selectedShuffleRbt(!rbt.isEnable());
						RbtListAdapter.this.mMergedRbtList.get(index).setEnable(!rbt.isEnable());
					} else if (rbt.isRingRingRingRbt()) {
						RbtListAdapter.this.mIsShuffleActivated = false;
						RbtListAdapter.this.mIsRingRingRingActivated = !rbt.isEnable();
						RbtListAdapter.this.selectedRingRingRingRbt(!rbt.isEnable());
						RbtListAdapter.this.mMergedRbtList.get(index).setEnable(!rbt.isEnable());
					} else {
						// Ordinary tones toggle only while shuffle is off, and toggling one
						// disables every ring-ring-ring entry.
						if (!RbtListAdapter.this.mIsShuffleActivated) {
							RbtListAdapter.this.mMergedRbtList.get(index).setEnable(!rbt.isEnable());
							RbtListAdapter.this.mIsRingRingRingActivated = false;
							RbtListAdapter.this.selectedNormalRbt(true);
						}
					}

					// Every tap redraws all rows so the check marks reflect the changed flags.
					RbtListAdapter.this.notifyDataSetChanged();
				}
			});

			return layoutMember;
		}

		/**
		 * When passed true, disables every ring-ring-ring entry; false does nothing.
		 */
		private void selectedNormalRbt(boolean isChecked) {
			UiUtils.log("sam", "selectedShuffleRbt = " + isChecked);

			for (IRbt rbt : this.mMergedRbtList) {
				if (isChecked) {
					if (rbt.isRingRingRingRbt()) {
						rbt.setEnable(false);
					}
				}
			}
		}

		/**
		 * When passed true, disables everything except ring-ring-ring entries; false does nothing.
		 */
		private void selectedRingRingRingRbt(boolean isChecked) {
			UiUtils.log("sam", "selectedShuffleRbt = " + isChecked);

			for (IRbt rbt : this.mMergedRbtList) {
				if (isChecked) {
					if (!rbt.isRingRingRingRbt()) {
						rbt.setEnable(false);
					}
				}
			}
		}

		/**
		 * True disables all non-shuffle entries. False re-enables every entry that is neither
		 * shuffle nor ring-ring-ring. The shuffle entry's own flag is left to the caller.
		 */
		private void selectedShuffleRbt(boolean isChecked) {
			UiUtils.log("sam", "selectedShuffleRbt = " + isChecked);

			for (IRbt rbt : this.mMergedRbtList) {
				if (isChecked) {
					if (!rbt.isShuffleRbt()) {
						rbt.setEnable(false);
					}
				} else {
					if (!rbt.isShuffleRbt()) {
						if (!rbt.isRingRingRingRbt()) {
							rbt.setEnable(true);
						}
					}
				}
			}
		}
	}
}
