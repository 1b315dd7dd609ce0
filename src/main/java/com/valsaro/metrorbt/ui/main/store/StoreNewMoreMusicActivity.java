/*
 * Shows the new-music store list as one featured product on top and the rest in a grid. The
 * featured block is the first product from getNewMusics: its album art, a blurred copy, its title,
 * its artist, a preview button and a tap target that opens the purchase dialog as a Music item.
 * The remaining products feed MusicListAdapter. onCreate builds the views, then registers for
 * store and billing-plan changes, and onDestroy stops playback and unregisters. Every change
 * notification re-runs initLayout, which rebuilds the adapter from current store data and resizes
 * the grid.
 */
package com.valsaro.metrorbt.ui.main.store;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.store.IStoreBillingPlanObserver;
import com.valsaro.metrorbt.domain.components.store.IStoreObserver;
import com.valsaro.metrorbt.domain.components.store.ProductType;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlan;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProduct;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProductList;
import com.valsaro.metrorbt.domain.model.rbt.RbtType;
import com.valsaro.metrorbt.domain.model.rbt.impl.RbtProductList;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.foundation.layout.IndicatorView;
import com.valsaro.metrorbt.ui.common.DialogRbtPurchase;
import com.valsaro.metrorbt.ui.common.SimpleMediaPayer;
import com.valsaro.metrorbt.ui.common.SimpleMediaPlayerUiController;
import com.valsaro.metrorbt.ui.sub.SearchActivity;

/**
 * New Music More Section
 */
public class StoreNewMoreMusicActivity extends BaseActivity implements IStoreObserver, IStoreBillingPlanObserver {

	final static private String TAG = "StoreNewMoreMusicActivity";
	
	/**
	 * Root view created in initContentView. Later lookups go through it, so it must exist before
	 * initTitleBar and initLayout run.
	 */
	private ViewGroup mRootView;
	/**
	 * Reassigned on each initLayout call. updateListViewLayout reads its count, so it must run
	 * after setAdapter.
	 */
	private GridView mGridView;
	/**
	 * Replaced with a new adapter on every rebuild.
	 */
	private MusicListAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If ListenApp is not initialized yet, finish this activity.
		finishIfListenAppNotInitialized();
		
		// Views must be inflated before the title bar and the content can be wired.
		initContentView();
		initTitleBar();
		initLayout();
		
		// Registration is undone in onDestroy.
		ListenApp.instance().store().registerStoreChangeObserver(this);
		ListenApp.instance().store().registerBillingPlanObserver(this);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		
		// Stops the static player so no preview continues once this screen is destroyed.
		SimpleMediaPayer.stop();
		
		ListenApp.instance().store().unregisterStoreChangeObserver(this);
		ListenApp.instance().store().unregisterBillingPlanObserver(this);
	}

	@Override
	public void onUpgradeBillingPlan(IBillingPlan billingPlan) {

		// Both observer callbacks fully rebuild the layout. Failures are printed and otherwise
		// ignored, leaving the earlier views in place.
		try {
			initLayout();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onStoreChanged() {
		
		try {
			initLayout();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initContentView() {

		// Inflated without a parent. The title bar and the main content are appended to it in that
		// order.
		mRootView = (ViewGroup) getLayoutInflater().inflate( R.layout.layout_default_view, null );

		// Title Bar
		getLayoutInflater().inflate(R.layout.layout_title_bar_with_search, mRootView);
		
		// Main Contents
		getLayoutInflater().inflate(R.layout.activity_store_new_more_music, mRootView);
		
		setContentView(mRootView);
	}
	
	private void initTitleBar() {

		// Back is routed through onBackPressed so the exit animation override runs.
		Button button = (Button) findViewById(R.id.btn_title_bar_back);
		button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Back
				onBackPressed();
			}
		});
		
		TextView tv = (TextView)findViewById(R.id.tv_title_bar_title);
		tv.setText(R.string.main_side_menu_title_new_music);
		
		button = (Button) findViewById(R.id.btn_title_search);
		button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(StoreNewMoreMusicActivity.this, SearchActivity.class);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Rebuilds all store-dependent views inside one try, so any exception skips whatever setup
	 * follows it and is only printed.
	 */
	private void initLayout() {

		try {
			// Index 0 becomes the featured item; the remaining products fill the grid.
			IRbtProductList rbtProductList = ListenApp.instance().store().getNewMusics();
			
			// grid data without the first element.
			IRbtProductList listData = new RbtProductList();
			// Starts at 1 to leave out the featured product and skips nulls, so grid positions are
			// contiguous. For example, 10 products with none null give 9 cells.
			for (int i = 1; i < rbtProductList.getRbtProductCount(); i++)
			{
				IRbtProduct rbtProduct = rbtProductList.getRbtProduct(i);
				if (rbtProduct != null)
				{
					listData.addRbtProduct(rbtProduct);
				}
			}
			
			mGridView = (GridView)mRootView.findViewById(R.id.gridView);
			mGridView.setDrawingCacheEnabled(false);
			mGridView.setFocusable(false);
			
			// Building a new adapter also creates a new player controller, so earlier row play
			// state is dropped.
			mAdapter = new MusicListAdapter(mRootView.getContext(), listData);
			mGridView.setAdapter(mAdapter);
			
			// update grid view height according to item count.
			updateListViewLayout();
			
			// top thumbnail image.
			ImageView ivThumbnailBlur = (ImageView) mRootView.findViewById(R.id.ivThumbnailBlur);
			ImageView ivThumbnail = (ImageView) mRootView.findViewById(R.id.ivThumbnail);
			ivThumbnailBlur.setDrawingCacheEnabled(false);
			// The same art is drawn into both views; true selects the blurred rendering for the
			// background.
			IRbt rbt = rbtProductList.getRbtProduct(0).getRbt(); // first element
			rbt.drawAlbumImage(ivThumbnail, false);
			rbt.drawAlbumImage(ivThumbnailBlur, true);
			
			// Get In Now button
			ViewGroup vgPlus = (ViewGroup) mRootView.findViewById(R.id.rlGetInNowBtn);
			
			// Made final so the listeners below can capture it.
			final IRbtProduct rbtProduct = rbtProductList.getRbtProduct(0);
			
			vgPlus.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Opens the purchase dialog for the featured product as a Music item, with
					// "More" as the source label.
					DialogRbtPurchase.show(mRootView.getContext(), ProductType.Music, rbtProduct, "More");
				}
			});
			
			// title and artist
			TextView tvTitle = (TextView)mRootView.findViewById(R.id.tvTitle);
			TextView tvArtist = (TextView)mRootView.findViewById(R.id.tvArtist);
			TextView tvCredit = (TextView)mRootView.findViewById(R.id.tvCredit);
			
			// String.valueOf shows a null title or artist as the text "null" rather than throwing.
			tvTitle.setText(String.valueOf(rbtProduct.getRbt().getTitle()));
			tvArtist.setVisibility(View.VISIBLE);
			tvArtist.setText(String.valueOf(rbtProduct.getRbt().getArtist()));
			tvCredit.setVisibility(View.GONE);
			
			// The featured preview has its own controller, independent of the grid adapter's
			// controller.
			final SimpleMediaPlayerUiController mSimpleMediaPlayerUiController = new SimpleMediaPlayerUiController();
			
			final ToggleButton btnAudioPlay = (ToggleButton)mRootView.findViewById(R.id.btnAudioPlay);
			final IndicatorView ivIndicator = (IndicatorView)mRootView.findViewById(R.id.ivIndicator);
			
			// Jukebox products hide the preview button; every other type gets a listener that
			// hands URL, id, button and indicator to the controller.
			if (rbtProduct.getRbt().getType() != RbtType.Jukebox)
			{
				btnAudioPlay.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {

						try {
							// Exceptions are caught here so a failed preview stays inside the
							// click handler.
							mSimpleMediaPlayerUiController.setOnPlayButtonClickListener(rbtProduct.getRbt().getAudioUrl(), rbtProduct.getRbt().getId(), btnAudioPlay, ivIndicator);
						} catch (Exception e) {
							e.printStackTrace();
						}						
					}
				});
				
				btnAudioPlay.setVisibility(View.VISIBLE);
			}
			else
			{
				btnAudioPlay.setVisibility(View.GONE);
			}
			
		} catch (Exception e) {e.printStackTrace();}
	}
	
	private void updateListViewLayout() {

		try {
			// Ceiling division into rows of three. For example, 9 items give exactly 3 rows, and
			// 10 items give 3 plus 1, which makes 4.
			int lineCount = mGridView.getCount() / 3;
			if (mGridView.getCount() % 3 != 0)
				lineCount++;
			
			// Zero items still keep one row of height.
			if (lineCount < 1)
				lineCount = 1;
			
			// Each row is 167.7dp, with 8dp gaps between rows. At densityDpi 480 (a factor of 3),
			// 2 rows give 503*2 + 24*1 = 1030 px.
			int height = convertDpToPixels(167.7f) * lineCount + convertDpToPixels(8.0f)*(lineCount-1);
			
			// LinearLayout.LayoutParams are used, so the grid's parent is expected to be a
			// LinearLayout. The grid gets an 8dp left margin.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
			params.setMargins(convertDpToPixels(8.0f), 0, 0, 0);
			mGridView.setLayoutParams(params);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Convert to dp to px according to density-independent pixel.
	 */
	private int convertDpToPixels(float dp) {

		Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Multiplies by densityDpi/160 and truncates. For example, 8dp at 240 dpi is exactly 12
		// px, while 167.7dp at 240 dpi is 251.55, which returns 251.
		float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}
	
	@Override
	public void onBackPressed() {

		// The transition is set after super.onBackPressed so it replaces the default closing
		// animation.
		super.onBackPressed();

		// Transition Translation Animate
		this.overridePendingTransition(R.anim.translation_none, R.anim.translation_from_left_to_right);
	}

	//===================================================================================================
	//
	//	Adapter
	//
	//===================================================================================================
	class MusicListAdapter extends BaseAdapter
    {
		/** Context */
		Context mCtx;
		
		/** Main layout of list items */
        final int mLayout;
        
        /** LayoutInflater */
        LayoutInflater mInflater;
        
        /** List data */
        private IRbtProductList mRbtProductList;
        
        /** A GUI controller for a simple media palyer used for audio ring back tones */
        SimpleMediaPlayerUiController mSimpleMediaPlayerUiController;
        
        /**
         * A null list is swapped for an empty one, so the adapter reports 0 items instead of
         * failing.
         */
        public MusicListAdapter(Context context, IRbtProductList rbtProductList) {
        	
        	mLayout = R.layout.layout_search_list_item;
        	
            mCtx = context;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            mRbtProductList = rbtProductList;
            if (mRbtProductList == null)
            	mRbtProductList = new RbtProductList();
            
            // Controller callbacks trigger notifyDataSetChanged, which redraws rows so their
            // toggle and indicator match playback.
            mSimpleMediaPlayerUiController = new SimpleMediaPlayerUiController( new SimpleMediaPlayerUiController.OnDataChanged() {
    			
    			@Override
    			public void onDataChanged() {

    				MusicListAdapter.this.notifyDataSetChanged();
    			}
    		});
        }
        
        public int getCount() {
        	
            return mRbtProductList.getRbtProductCount();
        }

        public Object getItem(int position) {
        	
            return mRbtProductList.getRbtProduct(position);
        }

        public long getItemId(int position) {
        	
            // The position is used as the id, consistent with the index-based lookups.
            return position;
        }
        
	    /** 
	     * Overrides
	     */
		public View getView(final int position, View convertView, ViewGroup parent) {

            // Every call inflates a new row, so listeners and tags are always set fresh for this
            // position.
            View v = mInflater.inflate(mLayout, parent, false);
            
            IRbtProduct rbtProduct = (IRbtProduct)mRbtProductList.getRbtProduct(position);
            
            TextView tvTitle = (TextView)v.findViewById(R.id.tvTitle);
			TextView tvArtist = (TextView)v.findViewById(R.id.tvArtist);
			TextView tvCredit = (TextView)v.findViewById(R.id.tvCredit);
			
			try {
				tvTitle.setText(String.valueOf(rbtProduct.getRbt().getTitle()));
				tvArtist.setVisibility(View.VISIBLE);
				tvArtist.setText(String.valueOf(rbtProduct.getRbt().getArtist()));
				tvCredit.setVisibility(View.GONE);
				
				ImageView ivThumbnail = (ImageView)v.findViewById(R.id.ivThumbnail);
				ivThumbnail.setDrawingCacheEnabled(false);
				rbtProduct.drawImage(ivThumbnail, false);
				
				final ToggleButton btnAudioPlay = (ToggleButton)v.findViewById(R.id.btnAudioPlay);
				final IndicatorView ivIndicator = (IndicatorView)v.findViewById(R.id.ivIndicator);
				
				// Registers this row's URL and id by position, then reads back the controller's
				// state for that position to set the toggle and the indicator.
				mSimpleMediaPlayerUiController.setAudioUrl(position, rbtProduct.getRbt().getAudioUrl(), rbtProduct.getRbt().getId());
				btnAudioPlay.setChecked (mSimpleMediaPlayerUiController.isPlayButtonEnabled(position));
				ivIndicator.setEnabled (mSimpleMediaPlayerUiController.isIndicatorEnabled(position));
				
				btnAudioPlay.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// Play and stop are handled by position, using the URL registered in
						// getView.
						mSimpleMediaPlayerUiController.setOnPlayButtonClickListener(position, btnAudioPlay);
					}
				});
				
				// click event
				v.setTag(position);
				// The tagged position is what itemClickListener uses to find the product.
				v.setOnClickListener(itemClickListener);
				
			} catch (Exception e) {e.printStackTrace();}
			
			return v;
        }
	    /** 
	     * on click list item and display purchase popup
	     */
	    final View.OnClickListener itemClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Parses back the position stored as the row's tag in getView.
				int position = Integer.parseInt(v.getTag().toString());
				
				IRbtProduct rbtProduct = (IRbtProduct)mRbtProductList.getRbtProduct(position);
				
				// Opens the same purchase dialog as the featured block, for the tapped grid
				// product.
				DialogRbtPurchase.show(mRootView.getContext(), ProductType.Music, rbtProduct, "More");
			}
		};
    }
}
