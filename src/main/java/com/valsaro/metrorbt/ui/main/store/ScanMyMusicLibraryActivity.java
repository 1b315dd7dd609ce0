/*
 * Reads title and artist pairs from the device's audio library on a background AsyncTask, once
 * storage read permission is granted. It then asks the app store for ringback-tone products
 * matching them and shows the matches in a grid. One state field decides what the start button,
 * the back key and a progress-dialog cancel do. onCreate starts a library-only scan. A button
 * press in IDLE rescans and then continues to the server, and in META_SEARCHED it goes straight to
 * the server. If the server finds nothing, up to ten top tracks taken from a random start are
 * shown instead, and tapping a cell opens a purchase dialog.
 */
package com.valsaro.metrorbt.ui.main.store;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.api.MusicMeta;
import com.valsaro.metrorbt.domain.components.store.IStoreResultCallback;
import com.valsaro.metrorbt.domain.components.store.ProductType;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProduct;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProductList;
import com.valsaro.metrorbt.domain.model.rbt.impl.RbtProductList;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.foundation.layout.IndicatorView;
import com.valsaro.metrorbt.ui.common.DialogGenericError;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.DialogRbtPurchase;
import com.valsaro.metrorbt.ui.common.DialogTokenExpire;
import com.valsaro.metrorbt.ui.common.SimpleMediaPayer;
import com.valsaro.metrorbt.ui.common.SimpleMediaPlayerUiController;
import com.valsaro.metrorbt.ui.intro.ExceptionCasesActivity;

import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScanMyMusicLibraryActivity extends BaseActivity {
    private final static String TAG = "ScanMyMusicLibActivity";

    // view
    private ViewGroup mRootView;

    /**
     * Set to this activity in initLayout and passed to the adapters and the progress dialog.
     */
    private Context mContext;
    private Button mBtnStartStop;
    private ViewGroup mInfoView;
    private TextView mGuideView;
    private TextView mSearchResult;
    private TextView mNoResultView;

    private DialogProgress mDialogProgress;
    /**
     * Filled by MediaGetTask on its background thread and read on the main thread by the server
     * search after onPostExecute; it is cleared before each new scan and in onDestroy.
     */
    private List<MusicMeta> mListMusicMeta = new LinkedList<MusicMeta>();
    private BaseAdapter mAdapter;

    private GridView mGridView;

    // async task for reading the music library
    private MediaGetTask mMediaGetTask;

    // screen state
    private enum STATE { IDLE, SEARCHING_META, META_SEARCHED, SEARCHING_IN_SERVER }
    /**
     * Moves IDLE to SEARCHING_META when a scan starts, then to META_SEARCHED if any row was read
     * (else back to IDLE), then to SEARCHING_IN_SERVER, and back to IDLE when the server callback
     * arrives.
     */
    private STATE mSTATE = STATE.IDLE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finishIfListenAppNotInitialized();
        initContentView();
        initTitleBar();
        initLayout();

        // start media file list search
        handleMetaSearchState(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops any preview playback started from the grid once the screen is no longer visible.
        SimpleMediaPayer.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        SimpleMediaPayer.stop();
        if(mMediaGetTask != null) {
            // Setting the stop flag ends the cursor loop at its next check; cancel(true) also
            // makes AsyncTask call onCancelled instead of onPostExecute.
            mMediaGetTask.setStopFlag(true);
            mMediaGetTask.cancel(true);
        }
        // Clearing the list and resetting to IDLE leaves nothing from this scan behind.
        mListMusicMeta.clear();
        mSTATE = STATE.IDLE;
    }

    public static boolean permissionCheck(){
        // Uses the application context, so it can be called statically without an activity.
        Context context = ListenApp.instance().context();
        return  PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context,Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public void getPermissions(){
        // The request code 2214 is matched in onRequestPermissionsResult to resume the scan.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                2214);
    }

    /**
     * Initialize content view to make flexibility.
     *
     * Title bar and content body could be applied independently.
     */
    private void initContentView() {
        // The root is inflated with no parent, and the title bar and body layouts are then
        // inflated into it as children before it becomes the content view.
        this.mRootView = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_default_view, null);
        getLayoutInflater().inflate(R.layout.layout_title_bar_default, this.mRootView);
        getLayoutInflater().inflate(R.layout.activity_scan_my_music_library, this.mRootView);
        setContentView(this.mRootView);
    }

    private void initTitleBar() {
        ((TextView)findViewById(R.id.tv_title_bar_title)).setText(R.string.music_from_my_phone_title);
        ((Button)findViewById(R.id.btn_title_bar_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back goes through the state handler, so during a library scan it only stops the scan
        // instead of leaving the screen.
        handleCancelState();
    }

    /**
     * handle cancel state
     */
    private void handleCancelState() {
        // In SEARCHING_META the loop stops early and the task still posts what it read, so a
        // non-zero count still reaches META_SEARCHED. In SEARCHING_IN_SERVER back is ignored. In
        // any other state the activity goes back normally.
        switch(mSTATE) {
        case SEARCHING_META:
            if(mMediaGetTask != null)
                mMediaGetTask.setStopFlag(true); // stops the library scan loop
            break;
        case SEARCHING_IN_SERVER:
            // not supported yet
            break;
        default:
            // Qualified super call so the base back behaviour runs rather than this class's
            // override.
            ScanMyMusicLibraryActivity.super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == 2214){
            // Permission is checked again instead of reading grantResults. On success the scan
            // restarts library-only; on denial the state is still IDLE, so onBackPressed falls
            // through to the default back behaviour.
            if(permissionCheck()){
                handleMetaSearchState(false);
            }else {
                onBackPressed();
            }
        }

    }

    /**
     * handle meta search state
     */
    private void handleMetaSearchState(boolean flagSearchOnServer) {

        // check storage read permission
        if(!permissionCheck()){
            // The scan is not retried here. It resumes from onRequestPermissionsResult with the
            // server flag false, so a button press that caused the request does not go on to the
            // server.
            getPermissions();
            return;
        }

        // Only IDLE starts a scan, so repeated calls while scanning or searching do nothing.
        switch(mSTATE) {
        case IDLE:
            // An AsyncTask instance can be executed only once, so a new task is created only when
            // none exists or the previous one was cancelled or has finished.
            if(mMediaGetTask == null // first time
               || mMediaGetTask.isCancelled() // canceled or failed
               || mMediaGetTask.getStatus() == AsyncTask.Status.FINISHED // finished normally
               ) {
                // The state is set before execute so that clicks and back presses during the scan
                // see SEARCHING_META. The list is cleared so entries from an earlier scan are not
                // sent twice.
                mSTATE = STATE.SEARCHING_META;
                mListMusicMeta.clear();
                mDialogProgress.show();
                if(flagSearchOnServer) {
                    // music search on server
                    mMediaGetTask = new MediaGetTask();
                    // With true, onPostExecute goes straight on to handleRbtProductMatched after a
                    // non-empty scan.
                    mMediaGetTask.setFlagToSearchMusicOnServer(true); // search music on server if asyntask was finished successfully
                    mMediaGetTask.execute(); // start music library search
                } else {
                    // only media file list search
                    mMediaGetTask = new MediaGetTask();
                    // With false, onPostExecute only hides the progress dialog and waits for a
                    // button press.
                    mMediaGetTask.setFlagToSearchMusicOnServer(false); // don't search music on server
                    mMediaGetTask.execute(); // start music library search
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * handle rbt product matched handle state
     */
    private void handleRbtProductMatched() {
        // The server search runs only after a scan that read at least one row.
        switch(mSTATE) {
        case META_SEARCHED:
            mDialogProgress.show();
            // While in this state, back and dialog cancel do nothing until the callback resets to
            // IDLE.
            mSTATE = STATE.SEARCHING_IN_SERVER;
            // start searching on server
            ListenApp.instance().store().searchRbtProductMatchesWithArtistAndTitle(
                    mListMusicMeta, new IStoreResultCallback<IRbtProductList>() {
                        @Override
                        public void onComplete(StoreRequest request, StoreError error, IRbtProductList productList) {
                            mDialogProgress.hide();
                            // Every outcome returns to IDLE, so the next button press rescans the
                            // library before searching again.
                            mSTATE = STATE.IDLE;
                            try {
                                if (error == StoreError.NONE) {
                                    if (productList != null) {
                                        // With zero matches, the no-result text and the grid are
                                        // both shown, and the grid is filled with random top
                                        // tracks.
                                        if (productList.getRbtProductCount() > 0) {
                                            mAdapter = new MusicListAdapter(mContext, productList);
                                            mGridView.setAdapter(mAdapter);
                                            mNoResultView.setVisibility(View.GONE);
                                            mGridView.setVisibility(View.VISIBLE);
                                        } else {
                                            mNoResultView.setVisibility(View.VISIBLE);
                                            mGridView.setVisibility(View.VISIBLE);
                                            showRandomRbtMusicList(); // replace showing zero result message
                                        }
                                        // The info panel is hidden for any non-null result,
                                        // including zero matches.
                                        mInfoView.setVisibility(View.GONE);
                                    } else {
                                        // No error but a null list counts as a server error and is
                                        // shown in the guide text.
                                        mGuideView.setText(R.string.common_string_server_error);
                                    }
                                } else if (error == StoreError.INVALID_TOKEN) {
                                    DialogTokenExpire.show(ScanMyMusicLibraryActivity.this);
                                } else if (error == StoreError.INVALID_SUBSCRIPTION_STATUS) {
                                    ExceptionCasesActivity.suspendedCustomerException(ScanMyMusicLibraryActivity.this);
                                } else if (error == StoreError.SUSPENDED_MSISDN) {
                                    ExceptionCasesActivity.suspendedMsisdnException(ScanMyMusicLibraryActivity.this);
                                } else {
                                    DialogGenericError.show(ScanMyMusicLibraryActivity.this, error.toString());
                                }
                            } catch (Exception e) {
                                // Exceptions while updating the views are only printed, so the
                                // screen stays as it was.
                                e.printStackTrace();
                            }
                        } // onComplete()
                    });
            break;
        default:
            break;
        }
    }

    /**
     * Show random rbt music list on the screen.
     */
    private void showRandomRbtMusicList() {
        IRbtProductList rbtProductList = ListenApp.instance().store().getTopMusics();

        IRbtProductList randomRbtProductList = new RbtProductList();
        SecureRandom rand = new SecureRandom();
        // The top list must be non-empty here, because nextInt needs a positive bound.
        int randomStart = rand.nextInt(rbtProductList.getRbtProductCount());
        // Takes at most ten: 25 top tracks give 10, and 4 give 4.
        int randomCount = rbtProductList.getRbtProductCount() < 10 ? rbtProductList.getRbtProductCount() : 10;
        // Takes consecutive entries and wraps past the end. With 25 tracks and start 20, it takes
        // indices 20 to 24 and then 0 to 4. A null entry does not move the index and still uses up
        // an iteration, so fewer items may result.
        for(int c=0; c< randomCount; ++c) {
            IRbtProduct rbtProduct = rbtProductList.getRbtProduct(randomStart);
            if(rbtProduct != null) {
                randomRbtProductList.addRbtProduct(rbtProduct);
                ++randomStart;
            }
            if(randomStart >= rbtProductList.getRbtProductCount()) {
                randomStart = 0;
            }
        }
        // Replaces any adapter already on the grid.
        mAdapter = new MusicListAdapter(mContext, randomRbtProductList);
        mGridView.setAdapter(mAdapter);
    }

    /**
     * Initialize layout
     */
    private void initLayout() {
        mContext = this;

        // search button
        mBtnStartStop = (Button) mRootView.findViewById(R.id.btnStartCancel);
        // startClickListener is a field initializer, so it already exists when initLayout runs
        // from onCreate.
        mBtnStartStop.setOnClickListener(startClickListener);

        // image grid view
        mGridView = (GridView) mRootView.findViewById(R.id.gridView);

        // information layout
        mInfoView = (ViewGroup) mRootView.findViewById(R.id.llInfo);
        mGuideView = (TextView) mRootView.findViewById(R.id.tvGuide);
        mSearchResult = (TextView) mRootView.findViewById(R.id.tvSearchResult);
        mSearchResult.setVisibility(View.VISIBLE);
        mNoResultView = (TextView) mRootView.findViewById(R.id.tvNoResult);

        // dialog
        mDialogProgress = DialogProgress.createDialogWithMessage(
                mContext, // Context
                R.string.common_indicator_processing_msg, // resource id
                new DialogInterface.OnCancelListener() { // callback delegate
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog follows the same state rules as the back
                        // key.
                        handleCancelState(); // invoke cancel state handle method
                    }
                });
    }

    /**
     * Start, Cancel button click listener.
     */
    final View.OnClickListener startClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // IDLE rescans and then searches the server. META_SEARCHED searches the server with
            // the current list. Taps during a scan or server search are ignored.
            switch(mSTATE) {
            case IDLE: // search for matched rbt products on server
                handleMetaSearchState(true); // search music on server if meta search was successfully finished.
                break;
            case META_SEARCHED: // search for matched rbt products on server
                handleRbtProductMatched();
                break;
            default:
                break;
            }
        }
    };

    private void showSearchResult(int count) {
        // The resource is a format string that takes the row count.
        String message = String.format(getString(R.string.recommendation_msg_2), count);
        // The first run of digits in the formatted text is coloured. For "found 42", characters 6
        // to 8 get the span. A digit in the resource before the count would be coloured instead.
        Matcher matcher = Pattern.compile("\\d+").matcher(message);
        if (matcher.find()) {
            int startIndex = matcher.start();
            int endIndex = matcher.end();

            // highlight the count in the message
            Spannable sb = new SpannableString(message);
            ForegroundColorSpan fcsBlack = new ForegroundColorSpan(getResources().getColor(R.color.recommendation_text_highlight_color));
            sb.setSpan(fcsBlack, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            mSearchResult.setText(sb);
        } else {
            // With no digits in the message, the text is shown without a span.
            mSearchResult.setText(message);
        }
    }

    /**
     * Do music library search on android device
     */
    private class MediaGetTask extends AsyncTask<Integer, Integer, Integer> {


        /**
         * Read in onPostExecute to decide whether to chain into the server search; it is set
         * before execute.
         */
        private boolean mFlagToSearchMetaOnServer = false;
        /**
         * Volatile because the main thread writes it while doInBackground reads it in the loop
         * condition.
         */
        private volatile boolean mStopFlag = false;

        @Override
        protected Integer doInBackground(Integer... params) {
            Cursor mediaCursor = null;
            int returnValue = 0;
            try {
                // get music library
                mediaCursor = getMediaCursor();
                // A null cursor fails here and is caught, so the task returns 0.
                mediaCursor.moveToFirst();

                // The count check skips the loop for an empty library, so no row is read.
                if (mediaCursor.getCount() > 0 && mediaCursor.moveToFirst()) {
                    // The loop ends when the cursor is exhausted, the stop flag is set or 300 rows
                    // are read. The condition is checked after each row, so at least one row is
                    // read, and a 500-song library yields 300.
                    do {
                        log("returnValue = " + returnValue + " mStopFlag = " + mStopFlag);
                        ++returnValue;
                        // Column indexes come from the two-column projection of getMediaCursor.
                        // Null titles or artists are passed through unchanged.
                        MusicMeta mMusicMeta = MusicMeta.create(mediaCursor.getString(mediaCursor.getColumnIndex(MediaStore.Audio.Media.TITLE)),
                                mediaCursor.getString(mediaCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
                        mListMusicMeta.add(mMusicMeta);
                    } while (mediaCursor.moveToNext() && ! mStopFlag && returnValue < 300);
                }
            } catch(Exception e) {
                e.printStackTrace();
                // On any failure the count becomes 0, so onPostExecute treats the scan as failed
                // even if some entries were already added to the list.
                returnValue = 0;
            } finally {
                // The cursor is closed in finally on every path, including a stop mid-loop.
                if (mediaCursor != null)
                    mediaCursor.close();
            }

            return returnValue;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer returnValue) {
            super.onPostExecute(returnValue);
            // A positive count moves to META_SEARCHED, and the dialog stays up when the server
            // search follows.
            if(returnValue > 0) {
                mSTATE = STATE.META_SEARCHED;
                showSearchResult(returnValue);
                if(mFlagToSearchMetaOnServer == true) {
                    // continue search on server
                    handleRbtProductMatched();
                } else {
                    mDialogProgress.hide();
                }
            } else {
                // A zero count, from an empty library or a failure, returns to IDLE so the button
                // can rescan.
                mSTATE = STATE.IDLE;
                mDialogProgress.hide();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Runs instead of onPostExecute after cancel(true) and leaves the screen idle with the
            // dialog hidden.
            mSTATE = STATE.IDLE;
            mDialogProgress.hide();
        }

        public void setStopFlag(boolean flag) {
            log("setStopFlag flag = " + flag);
            mStopFlag = flag;
        }

        public void setFlagToSearchMusicOnServer(boolean flag) {
            mFlagToSearchMetaOnServer = flag;
        }

    }

    /**
     * Sorted by date added, newest first, so the 300-row limit keeps the most recent entries. The
     * query result may be null, which doInBackground's catch absorbs.
     */
    private Cursor getMediaCursor() {
        String[] projection = {
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.TITLE
        };
        // music library, newest first; the scan reads at most the latest 300 entries
        Cursor cursor = getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, null, null,
                MediaStore.Audio.Media.DATE_ADDED + " DESC");

        return cursor;
    }

    /**
     * An empty body, so the log calls in the task have no output.
     */
    private void log(String msg) {
    }

    /**
     * CollectionView RbtProduct MusicListAdapter
     */
    class MusicListAdapter extends BaseAdapter {

        Context mCtx;
        LayoutInflater mInflater;
        final int mLayout = R.layout.layout_search_list_item;
        private IRbtProductList mRbtProductList;
        /**
         * One controller per adapter. It tracks per-position audio URLs and play state and calls
         * notifyDataSetChanged when that state changes.
         */
        SimpleMediaPlayerUiController mSimpleMediaPlayerUiController;

        // rbtPurchase Dialog Thumbnail Image click Action
        final View.OnClickListener itemClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                // The tag is the Integer position set in getView and is read back through
                // toString.
                int idx = Integer.parseInt((v.getTag()).toString());
                IRbtProduct rbtProduct = mRbtProductList.getRbtProduct(idx);
                // Opens a purchase dialog for the tapped product, using the root view's context.
                DialogRbtPurchase.show(mRootView.getContext(), ProductType.Music, rbtProduct, "More");

            }
        };

        // ScanMyMusicList Container Construct.
        public MusicListAdapter(Context c, IRbtProductList mRbtProductList) {
            mCtx = c;
            mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.mRbtProductList = mRbtProductList;
            mSimpleMediaPlayerUiController = new SimpleMediaPlayerUiController(new SimpleMediaPlayerUiController.OnDataChanged() {
                @Override
                public void onDataChanged() {
                    // Rebuilds all visible cells so play buttons and indicators reflect the
                    // controller's current state.
                    notifyDataSetChanged();
                }

            });
        }

        // RbtList size.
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
            // The position is the id, so ids are stable only while the same product list is shown.
            return position;
        }

        // CollectionView Child Items Set, RbtData Mapping.
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new view is inflated on every call and convertView is never reused, so each cell
            // is rebound from scratch.
            View view = mInflater.inflate(mLayout, parent, false);
            // Mapping by flag to DataSet.
            final IRbtProduct rbtProduct = mRbtProductList.getRbtProduct(position);
            final TextView titleView = (TextView) view.findViewById(R.id.tvTitle);
            final TextView artistView = (TextView) view.findViewById(R.id.tvArtist);
            final TextView creditView = (TextView) view.findViewById(R.id.tvCredit);

            try {
                // String.valueOf shows a null title or artist as the text "null" instead of
                // throwing.
                titleView.setText(String.valueOf(rbtProduct.getRbt().getTitle()));
                artistView.setVisibility(View.VISIBLE);
                artistView.setText(String.valueOf(rbtProduct.getRbt().getArtist()));
                creditView.setVisibility(View.GONE);

                final ImageView pictureView = (ImageView) view.findViewById(R.id.ivThumbnail);
                pictureView.setDrawingCacheEnabled(false);
                rbtProduct.drawImage(pictureView,false);

                ToggleButton mTogglePlayButton = (ToggleButton) view.findViewById(R.id.btnAudioPlay);
                IndicatorView mIndicatorView = (IndicatorView) view.findViewById(R.id.ivIndicator);

                // register the audio url for this position before restoring the play state
                mSimpleMediaPlayerUiController.setAudioUrl(position,rbtProduct.getRbt().getAudioUrl(), rbtProduct.getRbt().getId());
                // The toggle and indicator are restored from the controller by position, so
                // rebuilt cells show the current playback.
                mTogglePlayButton.setChecked(mSimpleMediaPlayerUiController.isPlayButtonEnabled(position));
                mIndicatorView.setEnabled(mSimpleMediaPlayerUiController.isIndicatorEnabled(position));


                mTogglePlayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The controller handles play or stop for this position and receives the
                        // toggle that was clicked.
                        mSimpleMediaPlayerUiController.setOnPlayButtonClickListener(position, mTogglePlayButton);
                    }
                });

                // assign tag and Onclick Listener into linked layout item.
                view.setTag(position);
                // The whole cell, not only the thumbnail, opens the purchase dialog.
                view.setOnClickListener(itemClickListener);
            } catch (Exception e) {
                // A binding failure is only printed, and the partly bound view is still returned.
                e.printStackTrace();
            }
            return view;
        }

    }
}
