/*
 * Manual status page: a drag-sortable list of the status manager's status list, headed by fixed
 * rows for who hears, the ringer, auto SMS reply and response, and, outside the Korea region, a
 * favorite status. Public fields, set by the host before the view exists, decide how
 * buildController sets up drag and remove. A drop reorders the adapter's list in place. onStop and
 * onBackPressed both go through saveAndFinish, which sends the list to the status manager only
 * when the adapter reports a change, and finishes the activity when the save succeeds. While a
 * status is active, onResume lays an alert over the page.
 */
package com.valsaro.metrorbt.ui.sub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManager;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManagerCallback;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerError;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerRequest;
import com.valsaro.metrorbt.domain.model.status.IStatusList;
import com.valsaro.metrorbt.ui.common.DialogGenericError;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.DialogTokenExpire;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.common.SimpleMediaPayer;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.intro.ExceptionCasesActivity;

public class StatusSettingManualFragment extends ListFragment {

	public StatusSettingManualFragmentAdapter mStatusSettingListAdt;
	private ViewGroup mRootViewGroup;

	private DragSortListView mDslv;
	/**
	 * Defaults are a drag on touch-down and fling-to-remove with removal off; the host activity
	 * overrides them to long press and click-remove.
	 */
	public int dragStartMode = DragSortController.ON_DOWN;
	public boolean removeEnabled = false;
	public int removeMode = DragSortController.FLING_REMOVE;
	public boolean sortEnabled = true;
	public boolean dragEnabled = true;

	/**
	 * Binds the drag handle and the click-remove view by id inside each row, then applies the mode
	 * fields. It is called from onCreateView, so later changes to the fields have no effect.
	 */
	public DragSortController buildController(DragSortListView dslv) {
		DragSortController controller = new DragSortController(dslv);
		controller.setDragHandleId(R.id.drag_handle);
		controller.setRemoveEnabled(removeEnabled);
		controller.setClickRemoveId(R.id.click_remove);
		controller.setSortEnabled(sortEnabled);
		controller.setDragInitMode(dragStartMode);
		controller.setRemoveMode(removeMode);
		return controller;
	}
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// Drops in place are ignored. Dragging row 2 to row 0 calls changeOrder(2, 0) on the
			// shared status list and then redraws. Exceptions are printed so that a bad drop does
			// not end the screen.
			if (from != to) {
				try {
					if (mStatusSettingListAdt.getItem(to) != null) {
						mStatusSettingListAdt.getStatusList().changeOrder(from, to);
						mStatusSettingListAdt.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};


	private DragSortListView.StartListener onStart = new DragSortListView.StartListener() {

		@Override
		public void start() {
			// Stops any preview sound as soon as a drag begins.
			SimpleMediaPayer.stop();
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result for the who-hears request refreshes the header row; other results are
		// ignored.
		if (requestCode == REQ_CODE_WHO_HEARS && resultCode == Activity.RESULT_OK) {
			if (mStatusSettingListAdt != null) {
	  			mStatusSettingListAdt.refreshViewWhoHears();
	  		}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		GAUtils.sendEventToGA(getActivity(), "General", "SSM", "Access", null, null);
		
		// The container is kept so that blockAndShowMessage can attach its overlay to it later.
		mRootViewGroup = container;
		mDslv = (DragSortListView) inflater.inflate(getLayout(), mRootViewGroup, false);
		DragSortController controller = buildController(mDslv);
		// The same controller both draws the floating row and receives the list's touches.
		mDslv.setFloatViewManager(controller);

		mDslv.setOnTouchListener(controller);
		mDslv.setDragEnabled(dragEnabled);

		setListAdapter();
		return mDslv;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Fetches the list again through ListFragment and attaches the drop and start listeners
		// once the activity exists.
		mDslv =  (DragSortListView) getListView();
		mDslv.setDropListener(onDrop);
		mDslv.setStartListener(onStart);
	}

	private void setListAdapter() {
		IStatusManager statusManager = ListenApp.instance().statusManager();
		// Without a status manager no adapter is made, so the later null checks skip refreshes and
		// saveAndFinish simply finishes.
		if (statusManager == null) {
			return;
		}

		IStatusList list = statusManager.getStatusList();
		mStatusSettingListAdt = new StatusSettingManualFragmentAdapter(getActivity(), list);
		// Headers are added before the adapter is set, which older ListView versions require.
		setHeaderViews();
		setListAdapter(mStatusSettingListAdt);
	}

	private void setHeaderViews() {
		if(mStatusSettingListAdt == null) {
			return;
		}
		mDslv.setDividerHeight(0);
		// Adding the headers with isSelectable false keeps them from acting as list items when
		// tapped.
		mDslv.addHeaderView(mStatusSettingListAdt.getWhoHearsView(), null, false);

		mDslv.addHeaderView(mStatusSettingListAdt.getSelectRingerView(), null, false);
		mDslv.addHeaderView(mStatusSettingListAdt.getAutoSmsReplyView(), null, false);
		mDslv.addHeaderView(mStatusSettingListAdt.getAutoSmsReponseView(), null, false);
		if (!UiUtils.isRegionKorea()) {
			mDslv.addHeaderView(mStatusSettingListAdt.setFavoriteStatusView(), null, false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		UiUtils.log(StatusSettingManualFragment.class.getSimpleName(), "onResume()");
  		if(mStatusSettingListAdt != null) {
  			mStatusSettingListAdt.refreshViewWhoHears();
  		}
		IStatusManager statusManager = ListenApp.instance().statusManager();
		if(statusManager != null && statusManager.getActiveStatus() != null) {
			blockAndShowMessage();
		}
	}

	private void blockAndShowMessage() {
		if(mRootViewGroup == null) {
			return;
		}
		// Inflating with the container as root attaches the alert on top of the page, and the
		// clickable background takes taps so they do not reach the views beneath.
		ViewGroup popupViewGroup = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.layout_status_setting_alert, mRootViewGroup);
		final View background = popupViewGroup.findViewById(R.id.view_background);
		background.setClickable(true);
	}


	@Override
	public void onStop() {
		super.onStop();
		SimpleMediaPayer.stop();
		// Leaving the screen in any way that stops the fragment triggers the save-and-finish flow.
		saveAndFinish();
	}
	
	public static StatusSettingManualFragment newInstance() {
		return new StatusSettingManualFragment();
	}
	
	
	public void onBackPressed() {
		saveAndFinish();
	}

	private void saveAndFinish() {
		if (mStatusSettingListAdt == null) {
			getActivity().finish();
			return;
		}

		// Unchanged lists finish at once; changed ones are saved first, with a progress dialog
		// shown until the callback arrives.
		if (mStatusSettingListAdt.isChanged()) {
			final DialogProgress dialog = DialogProgress.createAndShowDialogWithMessage(getActivity(), R.string.common_indicator_please_wait_msg);
			IStatusManager statusManager = ListenApp.instance().statusManager();
			statusManager.updateStatusList(mStatusSettingListAdt.getStatusList(), new IStatusManagerCallback() {
				@Override
				public void onComplete(StatusManagerRequest request, StatusManagerError e) {
					dialog.hide();
					// Only success shows the saved toast and finishes. An expired token and a bad
					// subscription each have their own screen, and any other error shows its name
					// with a runnable that finishes the activity.
					if (e == StatusManagerError.NONE) {
						
						Toast.makeText(getActivity(), R.string.toast_msg_status_setting_saved, Toast.LENGTH_SHORT).show();
						getActivity().finish();
					}
					else if (e == StatusManagerError.INVALID_TOKEN) {
						DialogTokenExpire.show(getActivity());
					}
					else if (e == StatusManagerError.INVALID_SUBSCRIPTION_STATUS) {
						ExceptionCasesActivity.suspendedCustomerException(getActivity());
					}
					else {
						DialogGenericError.show(getActivity(), e.toString(), new Runnable() {
							@Override
							public void run() {
								getActivity().finish();
					}
				});
				}
				}
			});
		}
		else {
			getActivity().finish();
		}
	}

	protected int getLayout() {
		return R.layout.dslv_fragment_main;
	}

	/**
	 * Shared with the location page when it opens the who-hears screen.
	 */
	public static final int REQ_CODE_WHO_HEARS = 100;
}
