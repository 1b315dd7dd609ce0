package com.valsaro.metrorbt.ui.main.store;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.store.ProductType;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProduct;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProductList;
import com.valsaro.metrorbt.domain.model.rbt.RbtType;
import com.valsaro.metrorbt.foundation.layout.IndicatorView;
import com.valsaro.metrorbt.ui.common.DialogRbtPurchase;
import com.valsaro.metrorbt.ui.common.SimpleMediaPlayerUiController;

/**
 * Store product rows: thumbnail, title and artist, a preview button, and a tap that opens the
 * purchase dialog. This one shows a fixed list of products of one product type, such as the top
 * tones offered when a search finds nothing; purchases it opens are reported as "Match".
 */
public class AdapterMatchedRbtProductList extends BaseAdapter {
    final int mLayout = R.layout.layout_search_list_item;

    protected final Activity mActivity;
    private final LayoutInflater mInflater;
    private final IRbtProductList mRbtProductList;
    /**
     * Null means each product's own type is used.
     */
    private final ProductType mProductType;
    private final String mOpener;
    private final SimpleMediaPlayerUiController mSimpleMediaPlayerUiController;

    public AdapterMatchedRbtProductList(Activity activity, ProductType productType, IRbtProductList rbtProductList) {
        this(activity, productType, rbtProductList, DialogRbtPurchase.OPENER_NAME_MATCH);
    }

    protected AdapterMatchedRbtProductList(Activity activity, ProductType productType, IRbtProductList rbtProductList, String opener) {
        mActivity = activity;
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mProductType = productType;
        mRbtProductList = rbtProductList;
        mOpener = opener;
        // Redraws rows when the player's state changes, so play buttons and indicators stay
        // current.
        mSimpleMediaPlayerUiController = new SimpleMediaPlayerUiController(new SimpleMediaPlayerUiController.OnDataChanged() {
            @Override
            public void onDataChanged() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        // Read live, so products appended to the list show after notifyDataSetChanged.
        return mRbtProductList == null ? 0 : mRbtProductList.getRbtProductCount();
    }

    @Override
    public Object getItem(int position) {
        return mRbtProductList == null ? null : mRbtProductList.getRbtProduct(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh row for every call, as the other product lists do, so listeners and the tag
        // always belong to this position.
        final View view = mInflater.inflate(mLayout, parent, false);
        final IRbtProduct rbtProduct = (IRbtProduct) getItem(position);
        if (rbtProduct == null || rbtProduct.getRbt() == null) {
            return view;
        }

        final TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        final TextView tvArtist = (TextView) view.findViewById(R.id.tvArtist);
        final TextView tvCredit = (TextView) view.findViewById(R.id.tvCredit);

        try {
            tvTitle.setText(String.valueOf(rbtProduct.getRbt().getTitle()));
            tvArtist.setVisibility(View.VISIBLE);
            tvArtist.setText(String.valueOf(rbtProduct.getRbt().getArtist()));
            // The price is shown in the purchase dialog, as in the other product lists.
            tvCredit.setVisibility(View.GONE);

            final ImageView ivThumbnail = (ImageView) view.findViewById(R.id.ivThumbnail);
            ivThumbnail.setDrawingCacheEnabled(false);
            rbtProduct.drawImage(ivThumbnail, false);

            final ToggleButton btnAudioPlay = (ToggleButton) view.findViewById(R.id.btnAudioPlay);
            final IndicatorView ivIndicator = (IndicatorView) view.findViewById(R.id.ivIndicator);
            // Jukebox products have no single preview.
            if (rbtProduct.getRbt().getType() == RbtType.Jukebox) {
                btnAudioPlay.setVisibility(View.GONE);
                ivIndicator.setVisibility(View.GONE);
            } else {
                btnAudioPlay.setVisibility(View.VISIBLE);
                mSimpleMediaPlayerUiController.setAudioUrl(position, rbtProduct.getRbt().getAudioUrl(), rbtProduct.getRbt().getId());
                btnAudioPlay.setChecked(mSimpleMediaPlayerUiController.isPlayButtonEnabled(position));
                ivIndicator.setEnabled(mSimpleMediaPlayerUiController.isIndicatorEnabled(position));
                btnAudioPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSimpleMediaPlayerUiController.setOnPlayButtonClickListener(position, btnAudioPlay);
                    }
                });
            }

            view.setTag(position);
            view.setOnClickListener(mItemClickListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * The product type for the purchase: the fixed one, or the product's own type.
     */
    private ProductType productTypeOf(IRbtProduct rbtProduct) {
        if (mProductType != null) {
            return mProductType;
        }
        ProductType productType = null;
        if (rbtProduct.getType() != null) {
            productType = ProductType.parse(rbtProduct.getType().toString());
        }
        return productType != null ? productType : ProductType.Music;
    }

    private final View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The position is read back from the row's tag against the current list.
            int position = Integer.parseInt(v.getTag().toString());
            IRbtProduct rbtProduct = (IRbtProduct) getItem(position);
            if (rbtProduct == null) {
                return;
            }
            DialogRbtPurchase.show(mActivity, productTypeOf(rbtProduct), rbtProduct, mOpener);
        }
    };
}
