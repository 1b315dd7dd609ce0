/*
 * Shows the store's top-music products. The first product is featured in a header with album art,
 * title, artist, a purchase tap target and a preview button, and the other products fill a
 * three-column grid. onCreate inflates the layout, wires the title bar, builds everything in
 * initLayout and then registers for store and billing-plan changes. Both callbacks rerun
 * initLayout, which rebuilds the list, the adapter and the header from the store's current data.
 * onDestroy stops preview playback and unregisters both observers. Tapping a grid cell or the
 * header opens the purchase dialog for that product.
 */
package com.valsaro.metrorbt.ui.main.store;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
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

public class StoreTopMoreMusicActivity extends BaseActivity implements IStoreObserver, IStoreBillingPlanObserver {
	
	private static final String TAG = "StoreTopMusicActivity";

    /**
     * Scales dp by densityDpi/160, where 160 dpi is the baseline density. At 480 dpi, 8 dp gives 3
     * × 8 = 24 px. The int cast truncates, so 167.7 dp at 240 dpi gives 251.55, which becomes 251.
     */
    private int convertDpToPixels(float dp){
    	float density = getResources().getDisplayMetrics().densityDpi;
    	float pixels = (density / 160f) * dp;
        return (int)pixels;    	
    }
    
    /**
     * Holds the default view with the title bar and the content layout inflated into it.
     * initLayout does all its view lookups through it.
     */
    private ViewGroup mRootView;
    private GridView mGridView;
    private MusicListAdapter mAdapter;    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        finishIfListenAppNotInitialized();
        initContentView();
        initTitleBar();
        initLayout();
        // Registration happens after the first initLayout, so the first build is never a callback.
        // onDestroy removes both registrations.
        ListenApp.instance().store().registerStoreChangeObserver(this);
        ListenApp.instance().store().registerBillingPlanObserver(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Stops preview playback through the static SimpleMediaPayer before the observers are
        // released.
        SimpleMediaPayer.stop();	
        ListenApp.instance().store().unregisterStoreChangeObserver(this);
        ListenApp.instance().store().unregisterBillingPlanObserver(this);
	}
	@Override 
    public void onUpgradeBillingPlan(IBillingPlan billingPlan) {
		// initLayout already catches its own exceptions, so this catch only prints whatever
		// escapes it.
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
    	// The root is inflated with no parent. The title bar and then the content layout are
    	// attached to it in that order, so findViewById on the activity reaches both.
    	mRootView = (ViewGroup)getLayoutInflater().inflate(R.layout.layout_default_view, null);
    	getLayoutInflater().inflate(R.layout.layout_title_bar_with_search, mRootView);
    	getLayoutInflater().inflate(R.layout.activity_store_top_more_music, mRootView);
        setContentView(mRootView);
    }
    
    private void initTitleBar() {
        Button btnBack = (Button)findViewById(R.id.btn_title_bar_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView tvTitleBarTitle = (TextView)findViewById(R.id.tv_title_bar_title);
    	tvTitleBarTitle.setText(R.string.main_side_menu_title_top_music);
    	
    	Button btnSettings = (Button)findViewById(R.id.btn_title_search);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StoreTopMoreMusicActivity.this, SearchActivity.class);
                startActivity(intent);
            }
        });
    }    
	
    private void initLayout() {
    	try {
    		// Index 0 is kept for the header, so the loop starts at 1, and null entries are
    		// skipped. For example, 10 products with a null at index 4 give a grid of 8.
    		IRbtProductList rbtProductMusicList = ListenApp.instance().store().getTopMusics();
    		IRbtProductList filteredRbtProductMusicList = new RbtProductList();
            for (int i = 1; i < rbtProductMusicList.getRbtProductCount(); i++) {
            	IRbtProduct rbtProduct = rbtProductMusicList.getRbtProduct(i);
            	if (rbtProduct != null) {
            		filteredRbtProductMusicList.addRbtProduct(rbtProduct);
            	};
            };
    		// Each rebuild installs a new adapter, so play state held by the previous adapter's
    		// controller is dropped.
    		mGridView = (GridView)mRootView.findViewById(R.id.gridView);
    		mGridView.setDrawingCacheEnabled(false);
    		mGridView.setFocusable(false);
            mAdapter = new MusicListAdapter(mRootView.getContext(), filteredRbtProductMusicList);
            mGridView.setAdapter(mAdapter);
            // This must run after setAdapter because it sizes the grid from the new adapter's
            // count.
            updateListViewLayout();
            
    		ImageView ivThumbnailBlur = (ImageView)mRootView.findViewById(R.id.ivThumbnailBlur);
    		ImageView ivThumbnail = (ImageView)mRootView.findViewById(R.id.ivThumbnail);
    		ivThumbnailBlur.setDrawingCacheEnabled(false);
    		// The header always uses product 0 of the unfiltered list. If anything here throws,
    		// the catch at the end of the method skips the rest of the header setup, and the grid
    		// built above stays in place.
    		IRbt rbt = rbtProductMusicList.getRbtProduct(0).getRbt();
    		rbt.drawAlbumImage(ivThumbnail, false);
    		rbt.drawAlbumImage(ivThumbnailBlur, true);
    		
    		ViewGroup rootView = (ViewGroup)mRootView.findViewById(R.id.rlGetInNowBtn);
    		// Declared final so the purchase listener and the play listener can capture it.
    		final IRbtProduct rbtProduct = rbtProductMusicList.getRbtProduct(0);
    		rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	DialogRbtPurchase.show(mRootView.getContext(), ProductType.Music, rbtProduct, "More");
                }
            });

    		final TextView tvTitle = (TextView)mRootView.findViewById(R.id.tvTitle);
    		final TextView tvArtist = (TextView)mRootView.findViewById(R.id.tvArtist);
    		final TextView tvCredit = (TextView)mRootView.findViewById(R.id.tvCredit);
    		tvTitle.setText(String.valueOf(rbtProduct.getRbt().getTitle()));
    		tvArtist.setVisibility(View.VISIBLE);
    		tvArtist.setText(String.valueOf(rbtProduct.getRbt().getArtist()));
    		tvCredit.setVisibility(View.GONE);    		
    		
    		// This controller is separate from the adapter's. It uses the no-argument constructor
    		// and receives the URL, id, button and indicator directly on each click.
    		final SimpleMediaPlayerUiController mSimpleMediaPlayerUiController = new SimpleMediaPlayerUiController();
    		final ToggleButton btnAudioPlay = (ToggleButton)mRootView.findViewById(R.id.btnAudioPlay);
    		final IndicatorView ivIndicator = (IndicatorView)mRootView.findViewById(R.id.ivIndicator);
    		// Jukebox tones get no preview button. Other types get a visible button that starts or
    		// toggles playback through the controller.
    		if (rbtProduct.getRbt().getType() != RbtType.Jukebox) {
    			btnAudioPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
        	    		try {
        	    			mSimpleMediaPlayerUiController.setOnPlayButtonClickListener(
        	    					rbtProduct.getRbt().getAudioUrl(), 
        	    					rbtProduct.getRbt().getId(), 
        	    					btnAudioPlay, 
        	    					ivIndicator);
        	    		} catch (Exception e) {
        	    			e.printStackTrace();
        	    		}
                    }
                });      
        		btnAudioPlay.setVisibility(View.VISIBLE);    			
    		} else {
    			btnAudioPlay.setVisibility(View.GONE);
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}   		    
    }

    private void updateListViewLayout() {
        try {
        	// Gives the grid an explicit height that covers every row. Rows are the item count
        	// divided by 3, rounded up: 7 items give 7/3 = 2 plus 1 for the remainder, so 3 rows.
        	// Zero items still get 1 row.
        	int mNumColumns = 3;
        	int numItems = mGridView.getCount();
        	int numRows = numItems / mNumColumns;
        	if (mGridView.getCount() % mNumColumns != 0) {
        		numRows = numRows + 1;
        	}
        	if (numRows < 1) {
        		numRows = 1;
        	}
        	
        	// Each row takes a 167.7 dp cell plus 8 dp spacing, and the last row's spacing is
        	// subtracted. At 160 dpi, 3 rows give 3 × (167 + 8) − 8 = 517 px.
        	int viewHeightSpacing = convertDpToPixels(167.7f) + convertDpToPixels(8.0f);
        	int MIN_SIZE = numRows * viewHeightSpacing - convertDpToPixels(8.0f);
        	LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MIN_SIZE);
        	// The grid also gets an 8 dp left margin.
        	params2.setMargins(convertDpToPixels(8.0f), 0, 0, 0);
        	mGridView.setLayoutParams(params2);
        } catch (Exception e) {
            e.printStackTrace();
        }     	
    }

    /**
     * An inner, non-static class, so its click listener can reach mRootView. Its
     * SimpleMediaPlayerUiController tracks play state by position. When that state changes, the
     * controller calls notifyDataSetChanged, which re-binds each row's button and indicator.
     */
    class MusicListAdapter extends BaseAdapter {
		final int mLayout = R.layout.layout_search_list_item;
	    Context mCtx;
	    LayoutInflater mInflater;	    
	    SimpleMediaPlayerUiController mSimpleMediaPlayerUiController;
	    
	    private IRbtProductList mRbtProductList;
	    
	    public MusicListAdapter(Context ctx, IRbtProductList rbtProductList) {
	        mCtx = ctx;
	        mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        mRbtProductList = rbtProductList;
	        // A null list is replaced with an empty one, so getCount returns 0 instead of failing.
	        if (mRbtProductList == null) {
	        	mRbtProductList = new RbtProductList();
	        }	        
	        mSimpleMediaPlayerUiController = new SimpleMediaPlayerUiController(new SimpleMediaPlayerUiController.OnDataChanged() {		
				@Override
				public void onDataChanged() {
					MusicListAdapter.this.notifyDataSetChanged();					
				}
			});
	    }
	    
	    @Override
	    public int getCount() {
	        return mRbtProductList.getRbtProductCount();  
	    }
	
	    @Override
	    public Object getItem(int position) {
	        return mRbtProductList.getRbtProduct(position);
	    }
	
	    @Override
	    public long getItemId(int position) {
	        // The position itself serves as the id.
	        return position;
	    }
	
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        // Inflates a fresh row on every call without reusing convertView. Each
	        // notifyDataSetChanged therefore rebuilds all rows and their listeners.
	        View view = mInflater.inflate(R.layout.layout_search_list_item, parent, false);
	        final IRbtProduct rbtProduct = mRbtProductList.getRbtProduct(position);
	        
	        TextView tvTitle = (TextView)view.findViewById(R.id.tvTitle);
			final TextView tvArtist = (TextView)view.findViewById(R.id.tvArtist);
			TextView tvCredit = (TextView)view.findViewById(R.id.tvCredit);
	        try { 	
	        	tvTitle.setText(String.valueOf(rbtProduct.getRbt().getTitle()));
	        	tvArtist.setVisibility(View.VISIBLE);
	        	tvArtist.setText(String.valueOf(rbtProduct.getRbt().getArtist()));
	        	tvCredit.setVisibility(View.GONE);
	        	ImageView ivThumbnail = (ImageView)view.findViewById(R.id.ivThumbnail);
	        	ivThumbnail.setDrawingCacheEnabled(false);    			
	        	rbtProduct.drawImage(ivThumbnail, false);
	        	final ToggleButton btnAudioPlay = (ToggleButton)view.findViewById(R.id.btnAudioPlay);
	        	final IndicatorView ivIndicator = (IndicatorView)view.findViewById(R.id.ivIndicator);
	        	// Registers this position's URL and id before reading its state, so the button's
	        	// checked state and the indicator reflect that exact position.
	        	mSimpleMediaPlayerUiController.setAudioUrl(position, rbtProduct.getRbt().getAudioUrl(), rbtProduct.getRbt().getId());
	        	btnAudioPlay.setChecked(mSimpleMediaPlayerUiController.isPlayButtonEnabled(position));
	        	ivIndicator.setEnabled(mSimpleMediaPlayerUiController.isIndicatorEnabled(position));
	        	btnAudioPlay.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	mSimpleMediaPlayerUiController.setOnPlayButtonClickListener(position, btnAudioPlay);
	                }
	            });        			
	        	
        		// The position is stored as the tag because one shared listener serves every cell.
        		view.setTag(position);
        		view.setOnClickListener(itemClickListener);
	        } catch (Exception e) {
	            e.printStackTrace();
	        } 
	        return view;
	    }
	    
	    // Set onClickListener for cell layout
	    final View.OnClickListener itemClickListener = new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
        		// Reads back the position set by getView through the tag's string form. Purchases
        		// from the grid use the same "More" label as the header.
        		int position = Integer.parseInt(v.getTag().toString());
                final IRbtProduct rbtProduct = mRbtProductList.getRbtProduct(position);
                DialogRbtPurchase.show(mRootView.getContext(), ProductType.Music, rbtProduct, "More");
	        }
	    };
	}
	
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the reverse slide animation when the screen closes.
        overridePendingTransition(R.anim.translation_none, R.anim.translation_from_left_to_right);
    }	
}
