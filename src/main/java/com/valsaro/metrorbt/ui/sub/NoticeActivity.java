/*
 * Shows a paged list of notices and opens a detail screen for the one tapped. onCreate builds the
 * layout, sets up the title bar and item clicks, then loadNotice asks the store for notices behind
 * a progress dialog. On success the returned paged list is wrapped in the inner adapter. On error
 * the callback shows the token-expiry dialog, an exception screen or a generic error. The adapter
 * adds a trailing "more" row while the list reports more pages, and tapping that row loads the
 * next page into the same list object and redraws.
 */
package com.valsaro.metrorbt.ui.sub;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.store.IPagedNoticeList;
import com.valsaro.metrorbt.domain.components.store.IStoreResultCallback;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.domain.model.notice.INotice;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.ui.common.DialogGenericError;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.DialogTokenExpire;
import com.valsaro.metrorbt.ui.intro.ExceptionCasesActivity;

public class NoticeActivity extends BaseActivity {
	private IPagedNoticeList mPagedNoticeList;
	private Context mContext;
	private NoticeListAdapter mNoticeListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finishIfListenAppNotInitialized();

		// The content view is set before initTitleBar and the list lookup, which find their views
		// in it.
		initContentView();
		initTitleBar();

		mContext = this;

		final ListView lvNotice = (ListView) findViewById(R.id.lvNotice);
		lvNotice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows whose lookup gives no notice are ignored, so tapping them does nothing.
				INotice notice = (INotice) lvNotice.getItemAtPosition(position);
				if (notice == null) {
					return;
				}

				NoticeDetailActivity.showNotice(NoticeActivity.this, notice);
			}
		});

		// Slides this screen in from the right; onBackPressed plays the reverse.
		overridePendingTransition(R.anim.translation_from_right_to_left, R.anim.translation_none);

		loadNotice();
	}

	private void loadNotice() {
		final DialogProgress dialogProgress = DialogProgress
				.createAndShowDialogWithMessage(this, R.string.common_indicator_loading_msg);

		// The adapter is created only after the store answers, so until then the list view has no
		// adapter.
		ListenApp.instance().store().getNotices(10, new IStoreResultCallback<IPagedNoticeList>() {
			@Override
			public void onComplete(StoreRequest request, StoreError error, IPagedNoticeList pagedNoticeList) {
				dialogProgress.hide();

				if (error == StoreError.NONE) {
					mPagedNoticeList = pagedNoticeList;

					// The adapter holds the same paged list object, so pages loaded later through
					// it appear without replacing the adapter.
					mNoticeListAdapter = new NoticeListAdapter(mContext, mPagedNoticeList);

					ListView lvNotice = (ListView) findViewById(R.id.lvNotice);
					lvNotice.setAdapter(mNoticeListAdapter);
				}
				else if (error == StoreError.INVALID_TOKEN) {
					DialogTokenExpire.show(NoticeActivity.this);
				}
				else if (error == StoreError.INVALID_SUBSCRIPTION_STATUS) {
					ExceptionCasesActivity.suspendedCustomerException(NoticeActivity.this);
				}
				else if (error == StoreError.SUSPENDED_MSISDN) {
					ExceptionCasesActivity.suspendedMsisdnException(NoticeActivity.this);
				}
				else {
					DialogGenericError.show(NoticeActivity.this, error.toString());
				}
			}
		});
	}

	private void initContentView() {
		// Root layout, title bar and notice content are stacked into one view group in that order.
		ViewGroup rootLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_default_view, null);
		getLayoutInflater().inflate(R.layout.layout_title_bar_default, rootLayout);
		getLayoutInflater().inflate(R.layout.activity_notice, rootLayout);

		setContentView(rootLayout);
	}

	private void initTitleBar() {
		TextView tvTitle;

		tvTitle = (TextView) findViewById(R.id.tv_title_bar_title);
		tvTitle.setText(getString(R.string.notice_title));

		Button btnBack = (Button) findViewById(R.id.btn_title_bar_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after super.onBackPressed so the exit animation applies to the finishing screen.
		overridePendingTransition(R.anim.translation_none, R.anim.translation_from_left_to_right);
	}

	class NoticeListAdapter extends BaseAdapter {
		final int mLayout = R.layout.layout_notice_list_item;
		Context mContext;
		LayoutInflater mInflater;
		IPagedNoticeList mNoticeList;

		public NoticeListAdapter(Context context, IPagedNoticeList noticeList) {
			mContext = context;
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mNoticeList = noticeList;
		}

		@Override
		public int getCount() {
			// With more pages available the count is one higher than the notices held; for example
			// 10 notices plus more pages gives 11 rows, the last being the "more" row.
			int extra = 0;
			if (mNoticeList.hasMore()) {
				extra++;
			}
			return mNoticeList.getNoticeCount() + extra;
		}

		@Override
		public Object getItem(int position) {
			return mNoticeList.getNotice(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = mInflater.inflate(mLayout, parent, false);

			INotice notice = mNoticeList.getNotice(position);
			// The row whose index equals the notice count is the "more" row; in the example of 10
			// notices, position 10.
			boolean isBtnMore = mNoticeList.getNoticeCount() == position;
			LinearLayout llItem = (LinearLayout) view.findViewById(R.id.llItem);
			LinearLayout llBtnMore = (LinearLayout) view.findViewById(R.id.llBtnMore);

			if (isBtnMore == false) {
				llItem.setVisibility(View.VISIBLE);
				llBtnMore.setVisibility(View.GONE);

				TextView titleLabel = (TextView) view.findViewById(R.id.tvTitle);
				titleLabel.setText(String.valueOf(notice.getTitle()));
				TextView timeLabel = (TextView) view.findViewById(R.id.tvDate);
				timeLabel.setText(String.valueOf(notice.getTime()));
				ImageView newIcon = (ImageView) view.findViewById(R.id.ivIconNew);
			}
			else {
				llItem.setVisibility(View.GONE);
				llBtnMore.setVisibility(View.VISIBLE);

				TextView tvMore = (TextView) llBtnMore.findViewById(R.id.tvMore);
				tvMore.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final DialogProgress dialogProgress = DialogProgress
								.createAndShowDialogWithMessage(mContext, R.string.common_indicator_loading_msg);

						// The runnable hides the progress dialog and redraws, so getCount and
						// getView pick up the grown list, and a new "more" row if pages remain.
						mNoticeList.loadNextPage(new Runnable() {
							@Override
							public void run() {
								dialogProgress.hide();
								notifyDataSetChanged();
							}
						});
					}
				});
			}
			return view;
		}
	}

}
