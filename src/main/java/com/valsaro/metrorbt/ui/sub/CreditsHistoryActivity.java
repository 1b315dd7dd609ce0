/*
 * Shows the signed-in account's remaining credit and a paged list of its purchase and credit-use
 * records fetched from the store. Each time the screen resumes, initContent writes the credit
 * count and calls loadPurchaseHistory. That method shows a progress dialog and asks the store for
 * records, passing a count of 10. On success the records go to HistoryListAdapter, and a scroll
 * listener asks for the next page once the last row is on screen, with mIsLoading keeping requests
 * to one at a time. On failure the error selects a token-expiry dialog, a suspended-account screen
 * or a generic error dialog.
 */
package com.valsaro.metrorbt.ui.sub;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.store.IPagedPurchaseHistoryList;
import com.valsaro.metrorbt.domain.components.store.IStoreResultCallback;
import com.valsaro.metrorbt.domain.components.store.ProductType;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.domain.model.purchase.IPurchaseHistory;
import com.valsaro.metrorbt.domain.model.purchase.IPurchaseProduct;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.ui.common.DialogGenericError;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.DialogTokenExpire;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.intro.ExceptionCasesActivity;

import java.text.SimpleDateFormat;

public class CreditsHistoryActivity extends BaseActivity
{
	/**
	 * Created only after a successful, non-empty first page; each finished next-page request
	 * refreshes it through notifyDataSetChanged.
	 */
	private HistoryListAdapter mHistoryListAdapter;
	
	/**
	 * True from the moment a next-page request is sent until its Runnable runs, so the many
	 * onScroll calls during a fling start only one request.
	 */
	private boolean mIsLoading;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		finishIfListenAppNotInitialized();
		initContentView();
		initTitleBar();
	}

	/**
	 * Inflates the shared container and then adds the title bar and the history layout into it, in
	 * that order; initTitleBar and initContent find their views by id, so they must run after
	 * setContentView.
	 */
	private void initContentView()
	{
		ViewGroup vg = (ViewGroup)getLayoutInflater().inflate(R.layout.layout_default_view, null);

		LayoutInflater inflater = getLayoutInflater();
		inflater.inflate(R.layout.layout_title_bar_default, vg);
		inflater.inflate(R.layout.activity_purchased_history, vg);

		setContentView(vg);
	}
	
	private void initTitleBar()
	{
		TextView titleView = (TextView)findViewById(R.id.tv_title_bar_title);
		titleView.setText(getString(R.string.credit_history_title));
		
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
	protected void onResume()
	{
		super.onResume();
		// Building content here rather than in onCreate reloads the credit count and the history
		// each time the screen comes back to the foreground.
		initContent();
	}

	private void initContent()
	{
		// TODO on item click
		ListView list = (ListView) findViewById(R.id.lvHistory);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			}
		});

		// With no account, the credit field and list keep their inflated state and no store
		// request is made.
		if(ListenApp.instance().getAccount() == null)
			return;

		int availableCredits = ListenApp.instance().getAccount().getRemainingCredit();
		TextView availableCreditTV = (TextView)findViewById(R.id.tvMyCredits);
		availableCreditTV.setText(String.valueOf(availableCredits));

		loadPurchaseHistory();
	}

	private void loadPurchaseHistory()
	{
		// The dialog stays up until the store callback hides it, whether the request succeeds or
		// fails.
		final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(this, R.string.common_indicator_loading_msg);

		int maxPurchaseHistoryCount = 10;
		ListenApp.instance().store().getPurchaseHistories(maxPurchaseHistoryCount, new IStoreResultCallback<IPagedPurchaseHistoryList>()
		{
			@Override
			public void onComplete(StoreRequest request, StoreError error, final IPagedPurchaseHistoryList purchaseHistories)
			{
				dialogProgress.hide();
				ListView list = (ListView) findViewById(R.id.lvHistory);

				// An empty first page with no error also falls to the else branch: NONE matches
				// none of the special errors, so the generic dialog shows and the list is hidden;
				// short-circuiting means purchaseHistories is only read when error is NONE.
				if(error == StoreError.NONE && purchaseHistories.getPurchaseHistoryCount() > 0)
				{
					mHistoryListAdapter =  new HistoryListAdapter(CreditsHistoryActivity.this, purchaseHistories);
					list.setAdapter(mHistoryListAdapter);
					list.setOnScrollListener(new AbsListView.OnScrollListener()
					{
						@Override
						public void onScrollStateChanged(AbsListView view, int scrollState)
						{

						}

						@Override
						public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
						{
							// One past the last visible row: with rows 5 to 14 on screen, 5 + 10 =
							// 15, which equals a totalItemCount of 15 once the last loaded row is
							// visible.
							int lastInScreen = visibleItemCount + firstVisibleItem;

							try {
								// Needs all three at once: the store reports more pages, the last
								// loaded row is visible and no request is in flight.
								if(purchaseHistories.hasMore() && (lastInScreen == totalItemCount) && !mIsLoading)
								{
									mIsLoading = true;
									final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(CreditsHistoryActivity.this, R.string.common_indicator_loading_msg);
									// The Runnable runs when the page request ends; it clears the
									// flag, hides this request's dialog and makes the adapter
									// re-read its count, which getCount takes live from
									// purchaseHistories.
									purchaseHistories.loadNextPage(new Runnable()
									{
										@Override
										public void run()
										{
											mIsLoading = false;
											dialogProgress.hide();
											mHistoryListAdapter.notifyDataSetChanged();
										}
									});
								}
							}catch(Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
				else
				{
					// These three errors return early and leave the list visible; every other
					// error shows the generic dialog with the error's text and hides the list.
					if(error == StoreError.INVALID_TOKEN)
					{
						DialogTokenExpire.show(CreditsHistoryActivity.this);
						return;
					}
					else if(error == StoreError.INVALID_SUBSCRIPTION_STATUS){
						ExceptionCasesActivity.suspendedCustomerException(CreditsHistoryActivity.this);
						return;
					}
					else if(error == StoreError.SUSPENDED_MSISDN){
						ExceptionCasesActivity.suspendedMsisdnException(CreditsHistoryActivity.this);
						return;
					}
					DialogGenericError.show(CreditsHistoryActivity.this, error.toString());
					list.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Reads rows straight from the paged list, so count and items follow pages added later.
	 * ProductType decides each row's wording and colours: Credit rows use the plus-amount strings
	 * and the cyan style, and every other type uses the minus or free strings and the white style.
	 */
	private class HistoryListAdapter extends BaseAdapter
	{
		Context mContext;
		LayoutInflater mInflater;
		IPagedPurchaseHistoryList mPurchaseHistories;

		public HistoryListAdapter(Context context, IPagedPurchaseHistoryList purchaseHistories)
		{
			mContext = context;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mPurchaseHistories = purchaseHistories;
		}

		@Override
		public int getCount()
		{
			return (mPurchaseHistories != null) ? mPurchaseHistories.getPurchaseHistoryCount() : 0;
		}

		@Override
		public Object getItem(int position)
		{
			return (mPurchaseHistories != null) ? mPurchaseHistories.getPurchaseHistory(position) : null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Reuses a recycled row when one is given; for a non-null record, every field below is
			// set or hidden on each call.
			if(convertView == null)
			{
				convertView = mInflater.inflate(R.layout.layout_purchased_history_list_item, parent, false);
			}

			if(mPurchaseHistories == null)
				return convertView;

			IPurchaseHistory history = mPurchaseHistories.getPurchaseHistory(position);

			if(history == null)
				return convertView;

			ProductType productType = ProductType.parse(history.getProductType());
			IPurchaseProduct product = history.getProduct();

			UiUtils.log("dev", "isPurchasedCredit = " + history.getIsPurchasedCredit());

			// Event time
			String strEventTime = null;
			// With no pattern, SimpleDateFormat formats purchase times in the default pattern of
			// the default locale.
			SimpleDateFormat formatter = new SimpleDateFormat();
			// The default branch covers every non-Credit type and chooses the used-credits or
			// used-monthly text by getIsPurchasedCredit. A Credit row with a charged price of 0
			// gets the monthly subscription text, any other price the purchased-on text.
			switch(productType)
			{
			default:
				if(history.getIsPurchasedCredit()) {
					strEventTime = String.format(getString(R.string.credits_history_used_credits_on), formatter.format(history.getPurchaseTime()));
				} else {
					strEventTime = String.format(getString(R.string.credits_history_used_monthly_on), formatter.format(history.getPurchaseTime()));
				}
				break;

			case Credit:
				if(history.getChargedPrice() == 0)
					strEventTime = String.format(getString(R.string.credits_history_monthly_subscription_credit), formatter.format(history.getPurchaseTime()));
				else
					strEventTime = String.format(getString(R.string.credits_history_purchased_on), formatter.format(history.getPurchaseTime()));					
				break;
			}

			// Promotion case (Korea, SK plan)
			if(UiUtils.isRegionKorea() && isSktPlan(productType, product)) {

				// Replaces the text chosen above when isSktPlan holds in the Korean region.
				strEventTime = String.format(getString(R.string.credits_history_promotion_on), formatter.format(history.getPurchaseTime()));
			}

			
			final TextView fieldEventTime = (TextView) convertView.findViewById(R.id.tvEventTime);
			fieldEventTime.setText(strEventTime);

			// Credit amount
			String strCredit = null;
			switch(productType)
			{
			default:
				// A charged credit of 0 gives the free text, 1 the singular minus text and 3 the
				// plural minus text with 3 filled in.
				if(history.getChargedCredit() == 0)
					strCredit = getString(R.string.credits_history_credit_info_free);
				else
					strCredit = ((history.getChargedCredit()) > 1) ? String.format(getString(R.string.credits_history_credits_info_minus), history.getChargedCredit()) : String.format(getString(R.string.credits_history_credit_info_minus), history.getChargedCredit());
				break;
			case Credit:
				// getCreditAmount is a String that is parsed only to choose singular or plural,
				// while the string itself fills the format; Integer.parseInt throws
				// NumberFormatException if it is not a whole number.
				strCredit = (Integer.parseInt(product.getCreditAmount()) > 1) ? String.format(getString(R.string.credits_history_credits_info_plus), product.getCreditAmount()) : String.format(getString(R.string.credits_history_credit_info_plus), product.getCreditAmount());
				break;
			}

			final TextView fieldCreditsInfo = (TextView) convertView.findViewById(R.id.tvCreditInfo);
			fieldCreditsInfo.setText(strCredit);

			// Song information
			String strSongInfo = null;

			switch(productType)
			{
			default:
				// Types without a song, such as Credit, show a fixed coin text in Korea and the
				// record's price text in other regions.
				strSongInfo = UiUtils.isRegionKorea() ? getString(R.string.credits_history_coin_info) : history.getCurrencySymbolAndFormattedPrice();
				break;

			case Jukebox:
				strSongInfo = String.format(getString(R.string.credits_history_jukebox_info), product.getTitle(), product.getArtist());
				break;

			case Status:
				strSongInfo = String.format(getString(R.string.credits_history_status_info), product.getTitle(), product.getArtist());
				break;

			case Music:
				strSongInfo = String.format(getString(R.string.credits_history_music_info), product.getTitle(), product.getArtist());
				break;
			}

			// For SK products, strSongInfo becomes “Listen 플러스” or “Listen”.
			if(UiUtils.isRegionKorea() && isSktPlan(productType, product)) {
				// A title equal to the first literal is shown as that literal; any other title
				// shows the shorter literal.
				if (product.getTitle().equals("Listen 플러스")) {
					strSongInfo = "Listen 플러스";
				} else
					strSongInfo = "Listen";
			}

			final TextView fieldSongInfo = (TextView) convertView.findViewById(R.id.tvInfo);
			// Rows with neither a charged price nor a charged credit hide the info line, so they
			// show only the time and the amount.
			if((history.getChargedPrice() == 0) && (history.getChargedCredit() == 0))
			{
				fieldSongInfo.setVisibility(View.GONE);
			}
			else
			{
				fieldSongInfo.setText(strSongInfo);
				fieldSongInfo.setVisibility(View.VISIBLE);
			}



			// Background
			final ViewGroup backgroundView =  (ViewGroup) convertView.findViewById(R.id.rlItemBg);
			// Credit rows get white text on the cyan background with a 0.7-alpha white badge, and
			// all others get grey text on white with a fully opaque cyan badge. Both branches set
			// the alpha, so a recycled row never keeps the other style.
			if(productType == ProductType.Credit)
			{
				fieldEventTime.setTextColor(Color.parseColor("#ffffff"));
				fieldSongInfo.setTextColor(Color.parseColor("#ffffff"));
				backgroundView.setBackgroundDrawable(ContextCompat.getDrawable(CreditsHistoryActivity.this, R.drawable.border_credit_history_bg_cyan));
				fieldCreditsInfo.setBackgroundDrawable(ContextCompat.getDrawable(CreditsHistoryActivity.this, R.drawable.btn_round_white));
				fieldCreditsInfo.setAlpha(0.7f);
			}
			else
			{
				fieldEventTime.setTextColor(Color.parseColor("#9f9f9f"));
				fieldSongInfo.setTextColor(Color.parseColor("#9f9f9f"));
				backgroundView.setBackgroundDrawable(ContextCompat.getDrawable(CreditsHistoryActivity.this, R.drawable.border_credit_history_bg_white));
				fieldCreditsInfo.setBackgroundDrawable(ContextCompat.getDrawable(CreditsHistoryActivity.this, R.drawable.btn_round_cyan));
				fieldCreditsInfo.setAlpha(1.0f);
			}

			return convertView;
		}
	}

	/**
	 * True only when the type is Credit and a non-null product has a price of 0; a null product
	 * gives false.
	 */
	private boolean isSktPlan(ProductType productType, IPurchaseProduct product) {
		// A credit product with a price of 0 marks an SKT plan.
		if(productType == ProductType.Credit && (product != null && product.getPrice() == 0)) {
			return true;
		}

		return false;
	}
}
