/*
 * Lists the store's banners, each row showing the banner's image, and opens a purchase dialog when
 * a row is tapped. onCreate reads the banner list once, passes it to EventsListAdapter and
 * attaches that adapter to the list view. A tap passes the banner's product to DialogRbtPurchase
 * as a Music product with the "New" argument. Opening the screen and leaving it with back each
 * override the window transition with a pair of translation animations.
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
import android.widget.ListView;
import android.widget.TextView;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.store.ProductType;
import com.valsaro.metrorbt.domain.model.banner.IBanner;
import com.valsaro.metrorbt.domain.model.banner.IBannerList;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.ui.common.DialogRbtPurchase;

public class EventsActivity extends BaseActivity
{
	private EventsListAdapter mEventsListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		finishIfListenAppNotInitialized();
		initContentView();
		initTitleBar();

		// Read only once here; the adapter keeps this reference and is not rebuilt when the screen
		// resumes.
		IBannerList bannerList = ListenApp.instance().store().getBanners();
		mEventsListAdapter = new EventsListAdapter(this, bannerList);

		ListView list = (ListView) findViewById(R.id.lvEvents);
		list.setAdapter(mEventsListAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// getItemAtPosition returns the adapter's getItem result, the banner at that row;
				// a null banner ignores the tap.
				IBanner selected = (IBanner) parent.getItemAtPosition(position);
				if(selected == null) return;

				DialogRbtPurchase.show(EventsActivity.this, ProductType.Music, selected.getProduct(), "New");
			}
		});

		// Set in onCreate so it replaces the transition of the opening that started this activity.
		overridePendingTransition(R.anim.translation_from_right_to_left, R.anim.translation_none);
	}
	
	private void initContentView()
	{
		ViewGroup vg = (ViewGroup)getLayoutInflater().inflate(R.layout.layout_default_view, null);

		LayoutInflater inflater = getLayoutInflater();
		inflater.inflate(R.layout.layout_title_bar_default, vg);
		inflater.inflate(R.layout.activity_events, vg);

		setContentView(vg);
	}
	
	private void initTitleBar()
	{
		TextView titleView = (TextView)findViewById(R.id.tv_title_bar_title);
		titleView.setText(getString(R.string.events_title));
		
		Button backBtn = (Button)findViewById(R.id.btn_title_bar_back);
		backBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Called after the super call, so the new animations apply to the closing that the back
		// press started.
		overridePendingTransition(R.anim.translation_none, R.anim.translation_from_left_to_right);
	}

	/**
	 * Count and items come straight from the banner list it is given, so that list must not be
	 * null.
	 */
	class EventsListAdapter extends BaseAdapter
	{
		Context mContext;
		final int mLayout = R.layout.layout_events_list_item;
		LayoutInflater mInflater;
		IBannerList mBannerList;

		public EventsListAdapter(Context context, IBannerList bannerList)
		{
			mContext = context;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mBannerList = bannerList;
		}

		@Override
		public int getCount()
		{
			return mBannerList.getBannerCount();
		}

		@Override
		public Object getItem(int position)
		{
			return mBannerList.getBanner(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new row is inflated on every call rather than reusing convertView, so nothing
			// carries over between rows.
			convertView = mInflater.inflate(mLayout, parent, false);

			IBanner banner = mBannerList.getBanner(position);
			if(banner == null)
				return convertView;

			ImageView bannerImg = (ImageView) convertView.findViewById(R.id.bannerImage);
			// The banner puts its own image into the row's ImageView.
			banner.drawImage(bannerImg);

			return convertView;
		}
	}
}
