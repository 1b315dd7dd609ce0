/*
 * Runs a keyword search for music ringback-tone products through the application store, shows the
 * paged results in a grid, and opens a purchase dialog when a cell is tapped. searchMusic must run
 * after onCreateView, because every step reads views through mRootView. The store callback keeps
 * the returned paged list, initListView builds the adapter and scroll paging over it, then
 * updateSearchResultStatus either hides the no-result panel or highlights the quoted keyword and
 * fills the grid with a slice of the store's top music. The fragment and its inner adapter share
 * one paged list object, so clearing or refilling it changes what the grid shows.
 */
package com.valsaro.metrorbt.ui.sub;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.store.IPagedRbtProductList;
import com.valsaro.metrorbt.domain.components.store.IStoreResultCallback;
import com.valsaro.metrorbt.domain.components.store.ProductType;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProduct;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProductList;
import com.valsaro.metrorbt.domain.model.rbt.impl.RbtProductList;
import com.valsaro.metrorbt.foundation.layout.IndicatorView;
import com.valsaro.metrorbt.ui.common.DialogGenericError;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.DialogRbtPurchase;
import com.valsaro.metrorbt.ui.common.DialogTokenExpire;
import com.valsaro.metrorbt.ui.common.SimpleMediaPlayerUiController;
import com.valsaro.metrorbt.ui.intro.ExceptionCasesActivity;

import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchMusicFragment extends Fragment {
    // fields ----------------------------------------------------------------------

    private ViewGroup mRootView;
    /**
     * Looked up from mRootView at the start of each search, not at inflation, so it stays null
     * until the first search runs.
     */
    private GridView mGridView;
    /**
     * Paged result of the latest successful search; on an empty result it is cleared and refilled
     * with top music entries, which the adapter then shows.
     */
    private IPagedRbtProductList mPageRbtProductList;
    /**
     * True while a next-page load is in flight; set in onScroll and cleared by the load's
     * completion runnable, so repeated scroll events at the bottom start only one load.
     */
    private boolean mIsLoading;
    /**
     * Adapter attached to the grid; its count decides whether the no-result panel is shown.
     */
    private BaseAdapter mAdapter;
    /**
     * Kept so the no-result message can quote the keyword once the asynchronous search returns.
     */
    private String mKeyword;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // If inflation throws, the stack trace is printed and null is returned as the
            // fragment's view.
            mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_layout_search_music, container, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void searchMusic(String keyword) {
        try {
            // Stored before the search starts because the callback reads it later when building
            // the no-result message.
            mKeyword = keyword;
            searchTones(keyword);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void searchTones(String keyword) {

        try {
            mGridView = (GridView) mRootView.findViewById(R.id.gridView);

            // The dialog is captured by the callback below and hidden there whatever the outcome.
            final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(mRootView.getContext(),
                    R.string.loading);

            // search tone
            ListenApp.instance().store().searchRbtProduct(ProductType.Music, keyword, 10, new IStoreResultCallback<IPagedRbtProductList>() {
                @Override
                public void onComplete(StoreRequest request, StoreError error, IPagedRbtProductList data) {
                    // Hidden before branching so the dialog closes on success and on every error.
                    dialogProgress.hide();

                    // Only on NONE is the list replaced; the other branches leave the previous
                    // results in place.
                    if (error == StoreError.NONE) {
                        try {
                            mPageRbtProductList = data;
                            // If this throws, the trace is printed and updateSearchResultStatus
                            // still runs against whatever adapter state was reached.
                            initListView();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        updateSearchResultStatus();
                    } else if (error == StoreError.INVALID_TOKEN) {
                        // An expired token gets its own dialog, subscription and MSISDN states
                        // open dedicated screens, and any other error shows its string in a
                        // generic dialog.
                        DialogTokenExpire.show(mRootView.getContext());
                    } else if (error == StoreError.INVALID_SUBSCRIPTION_STATUS) {
                        ExceptionCasesActivity.suspendedCustomerException(mRootView.getContext());
                    } else if (error == StoreError.SUSPENDED_MSISDN) {
                        ExceptionCasesActivity.suspendedMsisdnException(mRootView.getContext());
                    } else {
                        DialogGenericError.show(mRootView.getContext(), error.toString());
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateSearchResultStatus() {
        // Both views are looked up from the root on each call, not cached.
        TextView noResultMessage = (TextView) mRootView.findViewById(R.id.noResultMessage);
        ViewGroup noResultLayout = (ViewGroup) mRootView.findViewById(R.id.llNoResult);

        try {
            // Zero items means the search found nothing; that branch shows the message and then
            // swaps in top music.
            if (mAdapter.getCount() <= 0) {
                // The keyword is inserted into the localized template through String.format.
                String stringResultMessage = String.format(getString(R.string.search_music_no_result_msg), mKeyword);
                // Set keyword color
                String regex = "'.*'"; // pattern of text value in single quotes(')
                // Greedy pattern: the match runs from the first single quote to the last, so a
                // message such as "No result for 'love'" colors "'love'" with its quotes, and a
                // keyword containing quotes widens or shifts that span.
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(stringResultMessage);

                if (matcher.find()) {
                    int pos0 = matcher.start();
                    int pos1 = matcher.end();
                    Spannable spannable = new SpannableString(stringResultMessage);
                    // Exclusive-exclusive flags keep text later inserted at either edge from
                    // taking the highlight color.
                    spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.recommendation_text_highlight_color)), pos0, pos1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    noResultMessage.setText(spannable);
                } else {
                    // With no quoted part the message is shown uncolored.
                    noResultMessage.setText(stringResultMessage);
                }

                // The grid stays visible under the no-result panel because it is about to be
                // filled with top music.
                mGridView.setVisibility(View.VISIBLE);
                noResultLayout.setVisibility(View.VISIBLE);
                // Runs after the message is set; it replaces mAdapter, so the adapter's count is
                // no longer zero afterwards.
                showRandomRbtMusicList();
            } else {
                mGridView.setVisibility(View.VISIBLE);
                noResultLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showRandomRbtMusicList() {
        // The top music list is read from the store as it stands; this method fetches nothing
        // itself.
        IRbtProductList rbtProductList = ListenApp.instance().store().getTopMusics();
        IRbtProductList tmpRbtProductList = new RbtProductList();
        SecureRandom random = new SecureRandom();
        int topRbtProductCount = rbtProductList.getRbtProductCount();
        // Random starting offset in the range 0 to count minus one.
        int randomIndex = random.nextInt(topRbtProductCount);

        // At most ten entries are taken, or every entry when the top list is shorter.
        int rankCount = 10;
        if (rbtProductList.getRbtProductCount() < 10) {
            rankCount = rbtProductList.getRbtProductCount();
        }

        // Walks forward from the random start and wraps to index 0 past the end; with 25 top
        // items, start 20 and rankCount 10, it takes entries 20 to 24 then 0 to 4.
        for (int i = 0; i < rankCount; i++) {
            IRbtProduct item = rbtProductList.getRbtProduct(randomIndex);
            if (item != null) {
                tmpRbtProductList.addRbtProduct(item);
                randomIndex++;
            }

            if (randomIndex >= rbtProductList.getRbtProductCount()) {
                randomIndex = 0;
            }
        }

        // The search's list object is reused, cleared and then refilled with the picked entries
        // rather than replaced.
        if (mPageRbtProductList != null) {
            mPageRbtProductList.removeAllRbtProduct();
        }

        for (int i = 0; i < tmpRbtProductList.getRbtProductCount(); i++) {
            if (tmpRbtProductList.getRbtProduct(i) != null) {
                mPageRbtProductList.addRbtProduct(tmpRbtProductList.getRbtProduct(i));
            }
        }

        // A new adapter is built over the refilled list; the scroll listener set in initListView
        // stays on the grid and still asks this same list for more pages.
        mAdapter = new MusicListAdapter(mRootView.getContext(), mPageRbtProductList);
        if (mAdapter != null) {
            mGridView.setAdapter(mAdapter);
        }
    }

    private void initListView() {
        try {
            // The adapter wraps the paged list directly, so pages appended by loadNextPage appear
            // once notifyDataSetChanged runs.
            mAdapter = new MusicListAdapter(mRootView.getContext(), mPageRbtProductList);
            mGridView.setAdapter(mAdapter);
            mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Triggers when the last item is on screen: first visible 6 plus 4 visible
                    // equals a total of 10, so a load starts; it can also trigger on first layout
                    // when every item fits.
                    if (mPageRbtProductList.hasMore() && firstVisibleItem + visibleItemCount == totalItemCount) {
                        if (!mIsLoading) {
                            mIsLoading = true;
                            final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(mRootView
                                            .getContext(),
                                    R.string.common_indicator_loading_msg);
                            // The completion runnable resets the loading flag, hides this progress
                            // dialog and redraws the grid with the appended items.
                            mPageRbtProductList.loadNextPage(new Runnable() {
                                @Override
                                public void run() {
                                    mIsLoading = false;
                                    dialogProgress.hide();
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Grid adapter over a paged ringback-tone list; each cell shows title, artist, thumbnail and a
     * play toggle driven by one media controller shared by all cells, and a tap opens the purchase
     * dialog for that position.
     */
    class MusicListAdapter extends BaseAdapter {
        Context mCtx;
        LayoutInflater mInflater;
        SimpleMediaPlayerUiController mSimpleMediaPlayerUiController;
        private IPagedRbtProductList mRbtProductList;
        final int mLayout = R.layout.layout_search_list_item;

        public MusicListAdapter(Context ctx, IPagedRbtProductList list) {
            mCtx = ctx;
            mInflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mRbtProductList = list;

            // The controller reports playback state changes here, and the whole grid is redrawn so
            // every cell reloads its play button and indicator state.
            mSimpleMediaPlayerUiController = new SimpleMediaPlayerUiController(new SimpleMediaPlayerUiController.OnDataChanged() {
                @Override
                public void onDataChanged() {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getCount() {
            // Read live from the list, so appended pages and cleared entries are reflected at
            // once.
            return mRbtProductList.getRbtProductCount();
        }

        @Override
        public Object getItem(int position) {
            return mRbtProductList.getRbtProduct(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is not reused, so each bind
            // rebuilds the cell and its listeners.
            final View view = mInflater.inflate(mLayout, parent, false);
            final IRbtProduct rbtProduct = mRbtProductList.getRbtProduct(position);

            final TextView title = (TextView) view.findViewById(R.id.tvTitle);
            final TextView artist = (TextView) view.findViewById(R.id.tvArtist);
            final TextView credit = (TextView) view.findViewById(R.id.tvCredit);

            try {
                // set text to controls
                title.setText(String.valueOf(rbtProduct.getRbt().getTitle()));
                // Artist is forced visible and credit hidden on each bind.
                artist.setVisibility(View.VISIBLE);
                artist.setText(String.valueOf(rbtProduct.getRbt().getArtist()));
                credit.setVisibility(View.GONE);

                // set tone image
                final ImageView thumbnail = (ImageView) view.findViewById(R.id.ivThumbnail);
                thumbnail.setDrawingCacheEnabled(false);
                rbtProduct.drawImage(thumbnail, false);

                // UI for audio player
                final ToggleButton btnAudioPlay = (ToggleButton) view.findViewById(R.id.btnAudioPlay);
                final IndicatorView ivIndicator = (IndicatorView) view.findViewById(R.id.ivIndicator);

                // The audio URL and id are registered for this position before its button and
                // indicator state is queried below.
                mSimpleMediaPlayerUiController.setAudioUrl(position, rbtProduct.getRbt().getAudioUrl(),
                        rbtProduct.getRbt().getId());
                // set button state
                btnAudioPlay.setChecked(mSimpleMediaPlayerUiController.isPlayButtonEnabled(position));
                ivIndicator.setEnabled(mSimpleMediaPlayerUiController.isIndicatorEnabled(position));

                btnAudioPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Play clicks are handed to the controller with the position and the
                        // button it should update.
                        mSimpleMediaPlayerUiController.setOnPlayButtonClickListener(position, btnAudioPlay);
                    }
                });

                // set tag value
                view.setTag(position);
                // The shared listener below reads the position back from the tag set just above.
                view.setOnClickListener(itemClickListener);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return view;
        }

        /**
         * One listener shared by every row: it parses the tag back into a position, looks up that
         * product and opens the purchase dialog as a music product with the "More" label.
         */
        final View.OnClickListener itemClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int position = Integer.parseInt(v.getTag().toString());
                IRbtProduct rbtProduct = mRbtProductList.getRbtProduct(position);
                DialogRbtPurchase.show(mRootView.getContext(), ProductType.Music, rbtProduct,"More");
            }
        };
    }
}
