/*
 * Shows the ringback tone products of one category and product type, which arrive as intent extras
 * written by searchTones. On creation the category is rebuilt from JSON and a first page is
 * requested from the store behind a progress dialog. A successful result drives initGridView, and
 * each store error leads to a token, suspension or generic error screen. The first product is
 * shown as a featured header with its own purchase and preview controls, and the adapter shows the
 * rest in a grid whose height is set from the item count. Scrolling to the bottom loads the next
 * page, then refreshes the adapter and the grid height, and onStoreChanged and
 * onUpgradeBillingPlan rebuild everything from the current paged list.
 */
package com.valsaro.metrorbt.ui.main.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.store.IPagedRbtProductList;
import com.valsaro.metrorbt.domain.components.store.IStoreBillingPlanObserver;
import com.valsaro.metrorbt.domain.components.store.IStoreObserver;
import com.valsaro.metrorbt.domain.components.store.IStoreResultCallback;
import com.valsaro.metrorbt.domain.components.store.ProductType;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlan;
import com.valsaro.metrorbt.domain.model.category.ICategory;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProduct;
import com.valsaro.metrorbt.domain.model.rbt.RbtType;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.foundation.layout.IndicatorView;
import com.valsaro.metrorbt.foundation.persistent.json.StructuredStorageJSON;
import com.valsaro.metrorbt.ui.common.DialogGenericError;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.DialogRbtPurchase;
import com.valsaro.metrorbt.ui.common.DialogTokenExpire;
import com.valsaro.metrorbt.ui.common.SimpleMediaPayer;
import com.valsaro.metrorbt.ui.common.SimpleMediaPlayerUiController;
import com.valsaro.metrorbt.ui.intro.ExceptionCasesActivity;
import com.valsaro.metrorbt.ui.sub.SearchActivity;

public class RbtProductListActivity extends BaseActivity implements IStoreObserver, IStoreBillingPlanObserver {
	/**
	 * Intent extra keys shared by searchTones, which writes them, and handleIntent, which reads
	 * them; the category travels as serialized JSON text and the product type as its string form,
	 * parsed back by ProductType.parse.
	 */
	private static final String PARAM_CATEGORY = "category";
	private static final String PARAM_PRODUCT_TYPE = "productType";
	/**
	 * Null until the first store request succeeds; the adapter holds this same reference, so pages
	 * added by loadNextPage show up after notifyDataSetChanged.
	 */
	private IPagedRbtProductList mPageRbtProductList;
	private View mHeaderView;
	private View mContentView;
	private GridView mGridView;
	private MusicListAdapter mAdapter;
	private ICategory mCategory;
	private ProductType mProductType;
	/**
	 * Set when a next-page load starts and cleared in its completion callback, so repeated scroll
	 * events at the bottom do not start overlapping loads.
	 */
	private boolean mIsLoading;


	/**
	 * Scales dp by densityDpi/160 and truncates; e.g. 167.7 dp at 320 dpi is 335.4, giving 335 px.
	 */
	private int convertDpToPixels(float dp) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float fpixels = dp * (metrics.densityDpi / 160f);
		return (int) fpixels;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finishIfListenAppNotInitialized();
		// The order matters: initTitleBar reads mCategory, which handleIntent sets, and
		// mHeaderView, which initContentView sets.
		handleIntent();
		initContentView();
		initTitleBar();
	}

	@Override
	protected void onStop() {
		// Stops preview playback started from the header or the grid once the screen stops.
		SimpleMediaPayer.stop();
		super.onStop();
	}

	/** {@inheritDoc} */
	@Override
	public void onUpgradeBillingPlan(IBillingPlan oldBillingPlan) {
		// Exceptions from the rebuild are printed and dropped, so they do not reach the code that
		// delivers the callback.
		try {
			initGridView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onStoreChanged() {
		try {
			initGridView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private void handleIntent() {
		// get intent parameters
		Bundle params = getIntent().getExtras();
		// Without extras nothing is requested, mCategory and mProductType stay null and the grid
		// is never built.
		if (params == null)
			return;
		StructuredStorageJSON jsonStore = StructuredStorageJSON.createFromString(params.getString(PARAM_CATEGORY));
		mCategory = ListenApp.instance().serializer().readCategory(jsonStore);
		mProductType = ProductType.parse(params.getString(PARAM_PRODUCT_TYPE));

		final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(this, R.string.common_indicator_loading_msg);
		ListenApp.instance().store().findRbtProductInCategory(mProductType, mCategory, 10, new IStoreResultCallback<IPagedRbtProductList>() {
			@Override
			public void onComplete(StoreRequest request, StoreError error, IPagedRbtProductList result) {
				// The progress dialog is hidden on every outcome before the error is checked; only
				// StoreError.NONE stores the result and builds the grid.
				dialogProgress.hide();
				if (error == StoreError.NONE) {
					mPageRbtProductList = result;
					initGridView();
				} else {
					// Each error maps to one handler: the expired-token dialog, the
					// suspended-customer or suspended-number screen, or else a generic dialog
					// showing the error's string form.
					if (error == StoreError.INVALID_TOKEN) {
						DialogTokenExpire.show(RbtProductListActivity.this);
					} else if (error == StoreError.INVALID_SUBSCRIPTION_STATUS) {
                		ExceptionCasesActivity.suspendedCustomerException(RbtProductListActivity.this);
                	} else if (error == StoreError.SUSPENDED_MSISDN) {                		
                		ExceptionCasesActivity.suspendedMsisdnException(RbtProductListActivity.this);
                	} else {
						DialogGenericError.show(RbtProductListActivity.this, error.toString());
					}
				}
			}
		});
	}

	private void initContentView() {
		// Both layouts are inflated into the same container with a non-null root, so inflate
		// attaches them and returns the container itself; mHeaderView and mContentView therefore
		// both refer to containerView, and findViewById on either searches the whole screen.
		ViewGroup containerView = (ViewGroup)getLayoutInflater().inflate(R.layout.layout_default_view, null);
		mHeaderView = getLayoutInflater().inflate(R.layout.layout_title_bar_with_search, containerView);
		mContentView = getLayoutInflater().inflate(R.layout.activity_store_new_more_music, containerView);
		setContentView(containerView);
	}

	private void initTitleBar() {
		((Button) findViewById(R.id.btn_title_bar_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		TextView tvTitle = (TextView)mHeaderView.findViewById(R.id.tv_title_bar_title);
		// Keeps the layout's default title when there is no category or its name is empty.
		if (mCategory != null && !TextUtils.isEmpty(mCategory.getName()))
			tvTitle.setText(mCategory.getName());
		((Button)findViewById(R.id.btn_title_search)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RbtProductListActivity.this, SearchActivity.class);
				startActivity(intent);
			}
		});
	}

	private void initGridView(){
		try {
			// A new adapter is built on each call, so the grid and the header are rebuilt from
			// scratch after every store or billing-plan change.
			mAdapter = new MusicListAdapter(mContentView.getContext(), mPageRbtProductList);
			mGridView = (GridView)mContentView.findViewById(R.id.gridView);

			mGridView.setDrawingCacheEnabled(false);
			mGridView.setFocusable(false);
			mGridView.setAdapter(mAdapter);

			final ScrollView scrollView = (ScrollView)mContentView.findViewById(R.id.scrollView);
			mContentView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
				@Override
				public void onScrollChanged() {
					// diff is the gap between the bottom of the scroll view's last child and the
					// bottom of the visible area; it is 0 only at the very end, e.g. child bottom
					// 2000, height 800 and scrollY 1200.
					View view = (View) scrollView.getChildAt(scrollView.getChildCount() - 1);
					int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));
					if (mPageRbtProductList.hasMore() && diff == 0 && !mIsLoading) {
						mIsLoading = true;
						final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(mContentView.getContext(), R.string.common_indicator_loading_msg);
						// On completion the flag is cleared, the adapter redraws with the new
						// items, and the grid is resized so the added rows take up room in the
						// scroll view.
						mPageRbtProductList.loadNextPage(new Runnable() {
							@Override
							public void run() {
								mIsLoading = false;
								dialogProgress.hide();
								mAdapter.notifyDataSetChanged();
								updateListViewLayout();
							}
						});
					}
				}
			});
			// Sizes the grid for the first page before any scrolling happens.
			updateListViewLayout();

			// initialize top rbt
			ViewGroup llTopGetItNow = (ViewGroup)mContentView.findViewById(R.id.llTopGetItNow);
			// Hidden first so an empty result shows no featured item; it is shown only when at
			// least one product exists.
			llTopGetItNow.setVisibility(View.GONE);

			if (mPageRbtProductList.getRbtProductCount() > 0) {
				llTopGetItNow.setVisibility(View.VISIBLE);
				// initialize top rbt
				ImageView ivThumbnailBlur = (ImageView)mContentView.findViewById(R.id.ivThumbnailBlur);
				ImageView ivThumbnail = (ImageView)mContentView.findViewById(R.id.ivThumbnail);
				ivThumbnailBlur.setDrawingCacheEnabled(false);
				// Product 0 is the featured item, and the adapter offsets positions by one so it
				// does not appear in the grid too; its album art is drawn into both the blur view
				// and the thumbnail, with the flag set only for the blur view.
				IRbt rbt = mPageRbtProductList.getRbtProduct(0).getRbt();
				rbt.drawAlbumImage(ivThumbnailBlur, true);
				rbt.drawAlbumImage(ivThumbnail, false);

				ViewGroup rlGetInNowBtn = (ViewGroup) mContentView.findViewById(R.id.rlGetInNowBtn);
				final IRbtProduct rbtProduct = mPageRbtProductList.getRbtProduct(0);
				rlGetInNowBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The type is parsed from the product's own type string rather than taken
						// from mProductType.
						ProductType productType = ProductType.parse(rbtProduct.getType().toString());
						DialogRbtPurchase.show(mContentView.getContext(), productType, rbtProduct, "More");
					}
				});

				// initialize information top rbt
				TextView tvTitle = (TextView)mContentView.findViewById(R.id.tvTitle);
				TextView tvArtist = (TextView)mContentView.findViewById(R.id.tvArtist);
				TextView tvCredit = (TextView)mContentView.findViewById(R.id.tvCredit);

				tvTitle.setText(String.valueOf(rbtProduct.getRbt().getTitle()));
				tvArtist.setVisibility(View.VISIBLE);
				tvArtist.setText(String.valueOf(rbtProduct.getRbt().getArtist()));
				tvCredit.setVisibility(View.GONE);

				// initialize button play for top rbt
				final SimpleMediaPlayerUiController mSimpleMediaPlayerUiController = new SimpleMediaPlayerUiController();
				final ToggleButton btnAudioPlay = (ToggleButton) mContentView.findViewById(R.id.btnAudioPlay);
				final IndicatorView ivIndicator = (IndicatorView) mContentView.findViewById(R.id.ivIndicator);
				// Jukebox items get no preview button.
				if (rbtProduct.getRbt().getType() != RbtType.Jukebox) {
					btnAudioPlay.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								mSimpleMediaPlayerUiController.setOnPlayButtonClickListener(
										rbtProduct.getRbt().getAudioUrl(),
										rbtProduct.getRbt().getId(),
										btnAudioPlay,
										ivIndicator
										);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					btnAudioPlay.setVisibility(View.VISIBLE);
				} else {
					btnAudioPlay.setVisibility(View.GONE);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateListViewLayout() {
		try {
			// Rows are the item count divided by three, rounded up, with at least one; height is
			// 167.7 dp per row plus 8 dp between rows. E.g. 7 items at 160 dpi: 3 rows, 167*3 =
			// 501 plus 8*2 = 16, giving 517 px, since each dp value is truncated before
			// multiplying.
			int row = (mGridView.getCount() / 3);
			if (mGridView.getCount() % 3 != 0)
				row++;
			if (row < 1)
				row = 1;
			int itemHeight = convertDpToPixels(167.7f)*row;
			int padding = convertDpToPixels(8) * (row-1);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, itemHeight + padding);
			llp.setMargins(convertDpToPixels(8), 0, 0, 0);
			mGridView.setLayoutParams(llp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onBackPressed() {
		// Closes with a slide-out animation that mirrors the slide-in used by searchTones.
		finish();
		overridePendingTransition(R.anim.translation_none, R.anim.translation_from_left_to_right);
	}

	/**
	 * Does nothing if any argument is null or the category cannot be serialized; otherwise starts
	 * this screen with the category as JSON text and the product type as a string.
	 */
	public static void searchTones(Activity activity, ProductType productType, ICategory category){
		if (activity == null || category == null || productType == null)
			return;
		try {
			Intent intent = new Intent(activity, RbtProductListActivity.class);

			StructuredStorageJSON jsonStore = new StructuredStorageJSON();
			if (!ListenApp.instance().serializer().writeCategory(category, jsonStore))
				return;
			intent.putExtra(PARAM_CATEGORY, jsonStore.toString());
			intent.putExtra(PARAM_PRODUCT_TYPE, productType.toString());
			activity.startActivity(intent);
			// Applied right after startActivity so the slide-in plays for the new screen.
			activity.overridePendingTransition(R.anim.translation_from_right_to_left, R.anim.translation_none);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lists every product except the first, which initGridView shows as the featured header; grid
	 * position p maps to list index p+1.
	 */
	class MusicListAdapter extends BaseAdapter {
		final int mLayout = R.layout.layout_search_list_item;

		LayoutInflater mInflater;
		Context mCtx;
		private IPagedRbtProductList mRbtProductList;
		SimpleMediaPlayerUiController mSimpleMediaPlayerUiController;

		public MusicListAdapter(Context context, IPagedRbtProductList rbtProductList) {
			mCtx = context;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mRbtProductList = rbtProductList;
			// The controller calls back to redraw the grid when playback state changes, and
			// getView then reads each row's play and indicator state from it.
			mSimpleMediaPlayerUiController = new SimpleMediaPlayerUiController(new SimpleMediaPlayerUiController.OnDataChanged() {
				@Override
				public void onDataChanged() {
					notifyDataSetChanged();
				}
			});
		}

		@Override
		public int getCount() {
			// the first rbt in the list is skipped
			int count = mRbtProductList.getRbtProductCount();
			// E.g. 5 loaded products give 4 grid items; an empty list gives 0, not -1.
			return count > 0 ? count-1 : 0;
		}
		@Override
		public Object getItem(int position) {
			// the first rbt in the list is skipped
			return (Object) mRbtProductList.getRbtProduct(position+1);
		}
		@Override
		public long getItemId(int position) { return position; }

		public View getView(final int position, final View convertView, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.layout_search_list_item, parent, false);
			// the first rbt in the list is skipped
			int pos = position+1;
			IRbtProduct rbtProduct = mRbtProductList.getRbtProduct(pos);
			// A missing product yields the empty inflated row with no listeners.
			if (rbtProduct == null)
				return view;

			TextView tvTitle = (TextView)view.findViewById(R.id.tvTitle);
			TextView tvArtist = (TextView)view.findViewById(R.id.tvArtist);
			TextView tvCredit = (TextView)view.findViewById(R.id.tvCredit);
			try {
				tvTitle.setText(String.valueOf(rbtProduct.getRbt().getTitle()));
				tvArtist.setVisibility(View.VISIBLE);
				tvArtist.setText(String.valueOf(rbtProduct.getRbt().getArtist()));
				tvCredit.setVisibility(View.GONE);

				final ImageView ivThumbnail = (ImageView)view.findViewById(R.id.ivThumbnail);
				ivThumbnail.setDrawingCacheEnabled(false);
				rbtProduct.drawImage(ivThumbnail, false);

				final ToggleButton btnAudioPlay = (ToggleButton) view.findViewById(R.id.btnAudioPlay);
				final IndicatorView ivIndicator = (IndicatorView) view.findViewById(R.id.ivIndicator);
				// Audio state is keyed by grid position, not list index, so the checked play
				// button and enabled indicator follow the row that started playback when rows are
				// redrawn.
				mSimpleMediaPlayerUiController.setAudioUrl(position, rbtProduct.getRbt().getAudioUrl(), rbtProduct.getRbt().getId());
				btnAudioPlay.setChecked(mSimpleMediaPlayerUiController.isPlayButtonEnabled(position));
				ivIndicator.setEnabled(mSimpleMediaPlayerUiController.isIndicatorEnabled(position));
				btnAudioPlay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mSimpleMediaPlayerUiController.setOnPlayButtonClickListener(position, btnAudioPlay);
					}
				});

				// set listener to the view
				view.setTag(pos);
				view.setOnClickListener(itemClickListener);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}

		/**
		 * One listener shared by all rows; it opens the purchase dialog for the product whose list
		 * index is stored in the clicked view's tag, with the type parsed from that product.
		 */
		final View.OnClickListener itemClickListener = new View.OnClickListener () {
			public void onClick(View view) {
				// get the position selected
				int position = Integer.parseInt(view.getTag().toString());

				// get rbt selected
				IRbtProduct rbtProduct = mRbtProductList.getRbtProduct(position);

				// purchase rbt
				ProductType productType = ProductType.parse(rbtProduct.getType().toString());
				DialogRbtPurchase.show(mContentView.getContext(), productType, rbtProduct, "More");
			}
		};

	}
}
