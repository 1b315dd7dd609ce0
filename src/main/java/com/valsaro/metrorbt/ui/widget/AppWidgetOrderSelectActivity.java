/*
 * Lets the user pick, in tap order, which assigned slots a home-screen widget shows, then stores
 * that order and refreshes the widget. onCreate sets up a titleless, transparent window and, if
 * ListenApp is not yet initialized, starts it behind a progress dialog. initialize then reads the
 * slot limit from the launching intent and builds the views. mSelectedSlots is shared by the
 * list's click handler, the adapter's check marks and the Save button, which saves only once the
 * limit is reached.
 */
package com.valsaro.metrorbt.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.data_cache.IDataCache;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManager;
import com.valsaro.metrorbt.domain.components.starter.IStarterCallback;
import com.valsaro.metrorbt.domain.model.slot.ISlot;
import com.valsaro.metrorbt.domain.model.slot.ISlotList;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.NotificationOnGoing;
import com.valsaro.metrorbt.ui.intro.SplashActivity;

import java.util.ArrayList;
import java.util.List;

public class AppWidgetOrderSelectActivity extends BaseActivity {

	/**
	 * List positions in the order they were tapped, and that order is what Save hands to the slot
	 * list. It holds no duplicates, since a second tap on a position removes it.
	 */
	private List<Integer> mSelectedSlots;
	/**
	 * How many slots must be chosen. Below 4 selects the 4x2 order, otherwise the 4x3 one.
	 */
	private int mMaxSelectedSlots;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initContentView();

		// While the app is not initialized, onResume skips initialize, so this callback runs it
		// once startup succeeds. On failure the user is sent to SplashActivity and this screen
		// closes.
		if (ListenApp.instance().isInitialized() == false) {
			final DialogProgress dialog = DialogProgress.createAndShowDialogWithMessage(this,
					R.string.common_indicator_please_wait_msg);

			ListenApp.instance().start(new IStarterCallback() {

				@Override
				public void onComplete(boolean succeed) {

					dialog.hide();

					if (!succeed) {

						// /////////////////////////////////
						// On Fail to Initialize Listen App...
						// /////////////////////////////////

						NotificationOnGoing.cancel();

						Intent myIntent = new Intent(AppWidgetOrderSelectActivity.this, SplashActivity.class);
						AppWidgetOrderSelectActivity.this.startActivity(myIntent);
						AppWidgetOrderSelectActivity.this.finish();
					}
					else {

						ListenApp.updateAppWidget(AppWidgetOrderSelectActivity.this);
						AppWidgetOrderSelectActivity.this.initialize();
					}
				}
			});
		}
	}

	protected void onResume() {
		super.onResume();

		if (ListenApp.instance().isInitialized() == false) {
			return;
		}

		// Runs on every resume, so any selection made before the activity went to the background
		// is discarded and the list is rebuilt.
		initialize();
	}

	private void initialize() {

		mSelectedSlots = new ArrayList<Integer>();
		// A missing extra gives 3, which later picks the 4x2 widget order.
		mMaxSelectedSlots = getIntent().getIntExtra("com.realnetworks.listen.ui.widget.EXTRA_ITEM", 3);

		initLayouts();
	}

	private void initContentView() {

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		Window window = this.getWindow();
		if (window != null) {
			// Colour 0 is fully transparent, so only the dialog layout is visible over whatever
			// lies behind it.
			window.setBackgroundDrawable(new ColorDrawable(0));
		}

		this.setContentView(R.layout.dialog_layout_widget_order_select_popup_activity);
	}

	public boolean onTouchEvent(MotionEvent event) {
		// Touches outside the window are consumed and do nothing else, while other events return
		// false.
		if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
			return true;
		}
		return false;
	}

	private void initLayouts() {

		TextView tv_people_num = (TextView) findViewById(R.id.tvPeopleNum);
		tv_people_num.setText(String.valueOf(mMaxSelectedSlots));

		Button save = (Button) findViewById(R.id.btnSave);
		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Save needs exactly the limit. The item click handler stops the list growing past
				// it, so only a shorter list is refused here. For example, with a limit of 3 and
				// two slots chosen, the please-select toast appears and nothing is stored.
				if (mSelectedSlots.size() < mMaxSelectedSlots) {
					String message = String.format(getString(R.string.widget_toast_please_select), mMaxSelectedSlots);
					Toast.makeText(AppWidgetOrderSelectActivity.this, message, Toast.LENGTH_SHORT).show();
					return;
				}

				ISlotManager slotMgr = ListenApp.instance().slotManager();
				if (slotMgr != null) {

					ISlotList slotList = slotMgr.getSlots();
					if (slotList != null) {
						// For example, a limit of 3 stores the order for the 4x2 widget, and a
						// limit of 4 or more stores it for the 4x3 widget.
						if (mMaxSelectedSlots < 4) {
							slotList.setOrderForWidget4by2(mSelectedSlots);
						}
						else {
							slotList.setOrderForWidget4by3(mSelectedSlots);
						}
					}
				}

				Toast.makeText(AppWidgetOrderSelectActivity.this, R.string.widget_toast_saved, Toast.LENGTH_SHORT).show();

				ListenApp.updateAppWidget(AppWidgetOrderSelectActivity.this);

				finish();
			}
		});

		Button cancel = (Button) findViewById(R.id.btnCancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				AppWidgetOrderSelectActivity.this.onBackPressed();
			}
		});

		IDataCache dataCache = ListenApp.instance().dataCache();
		// Without a cache or slot list the buttons are still wired but the list stays empty, so
		// Save can only show the please-select toast unless the limit is 0.
		if (dataCache == null) {
			return;
		}

		ISlotList slotList = dataCache.getSlots();
		if (slotList == null) {
			return;
		}

		WidgetOrderListAdapter adapter = new WidgetOrderListAdapter(this, slotList);
		final ListView list = (ListView) findViewById(R.id.lvSideStatus);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

				// A tap toggles a position. An unchosen one is appended if room remains, otherwise
				// the already-selected toast appears. A chosen one is removed, which shifts later
				// taps up one place in the saved order.
				if (mSelectedSlots.contains(position) == false) {

					if (mSelectedSlots.size() < mMaxSelectedSlots) {
						mSelectedSlots.add(position);
					}
					else {
						// show error message
						String message = String.format(getString(R.string.widget_toast_already_selected), mMaxSelectedSlots);
						Toast.makeText(AppWidgetOrderSelectActivity.this, message, Toast.LENGTH_SHORT)
								.show();
					}
				}
				else {
					// The Integer cast makes remove match by value, whereas passing the int would
					// remove by index instead.
					mSelectedSlots.remove((Integer) position);
				}

				// Redraws the rows so getView re-reads mSelectedSlots and updates each check mark.
				list.invalidateViews();
			}
		});
	}

	/**
	 * Lists the first getAssignedSlotCount slots of the slot list by position, which is the same
	 * position the click handler stores.
	 */
	private class WidgetOrderListAdapter extends BaseAdapter {

		private ISlotList mSlotList;
		private int mLayout = R.layout.layout_widget_order_list_item;
		private LayoutInflater mInflater;

		public WidgetOrderListAdapter(Context context, ISlotList slotList) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mSlotList = slotList;
		}

		@Override
		public int getCount() {
			return mSlotList.getAssignedSlotCount();
		}

		@Override
		public Object getItem(int position) {
			return mSlotList.getSlot(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Each row is inflated anew, with its check icon shown only when its position is in
			// mSelectedSlots.
			View itemView = mInflater.inflate(mLayout, parent, false);

			ISlot slot = mSlotList.getSlot(position);

			ImageView ivIconCheck = (ImageView) itemView.findViewById(R.id.ivIconCheck);
			if (mSelectedSlots.contains(position)) {
				ivIconCheck.setVisibility(View.VISIBLE);
			}
			else {
				ivIconCheck.setVisibility(View.GONE);
			}

			ImageView ivThumbnail = (ImageView) itemView.findViewById(R.id.ivThumbnail);
			ivThumbnail.setDrawingCacheEnabled(false);

			slot.drawImage(ivThumbnail);

			TextView tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
			tvTitle.setText(slot.getAssignedPeople().getName());

			return itemView;
		}
	}
}
