/*
 * Shows the app's avatars in a three-column grid and returns the one the user confirms. onCreate
 * inflates the layout and onResume wires the title bar. The grid itself is built on the first
 * window-focus change, because its cell size comes from the root view's measured width. Tapping a
 * cell opens a preview dialog, and OK finishes the activity with RESULT_OK and the avatar's id
 * under KEY_SELECTED_AVATAR_ID.
 */
package com.valsaro.metrorbt.ui.main.people;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.model.avatar.IAvatar;
import com.valsaro.metrorbt.domain.model.avatar.IAvatarList;
import com.valsaro.metrorbt.domain.model.avatar.impl.AvatarList;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;

public class ListenAvatarsActivity extends BaseActivity
{
    /**
     * A minimal ListAdapter over an IAvatarList. Items have no objects or ids, there is one view
     * type, and observers are not kept, so list changes show only when the grid next asks for
     * views.
     */
    class ListenImagesAdapter implements android.widget.ListAdapter
    {

        public boolean areAllItemsEnabled() {
            return true;
        }

        public int getCount() {
            // The constructor makes sure mAvatarList is never null, so this count cannot fail on a
            // missing list.
            return mAvatarList.getAvatarCount();
        }

        public Object getItem(int i) {
            return null;
        }

        public long getItemId(int i) {
            return 0L;
        }

        public int getItemViewType(int i) {
            return 0;
        }

        /**
         * Reuses the view it is given when there is one; a new cell is sized from the width and
         * height passed to the constructor, which are square in this activity.
         */
        public View getView(int i, View view, ViewGroup viewgroup) {
            View view1 = view;
            ImageView imageview;
            try {
                if (view == null) {
                    view1 = mInflater.inflate(R.layout.layout_listen_images_item, null);
                    view1.setLayoutParams(new android.widget.AbsListView.LayoutParams(mWidth, mHeight));
                }

                imageview = (ImageView)view1.findViewById(R.id.albumImage);

                // The drawing cache is turned off before the avatar draws into the reused
                // ImageView.
                imageview.setDrawingCacheEnabled(false);
                IAvatar iavatar = mAvatarList.getAvatar(i);
                iavatar.drawImage(imageview);
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            return view1;
        }

        public int getViewTypeCount() {
            return 1;
        }

        public boolean hasStableIds() {
            return false;
        }

        public boolean isEmpty() {
            return getCount() == 0;
        }

        public boolean isEnabled(int i) {
            return true;
        }

        public void registerDataSetObserver(android.database.DataSetObserver datasetobserver) {
        }

        public void unregisterDataSetObserver(android.database.DataSetObserver datasetobserver) {
        }

        private Context mContext;
        private int mHeight;
        private LayoutInflater mInflater;
        private int mWidth;
        private IAvatarList mAvatarList;

        public ListenImagesAdapter(Context context, int width, int height,IAvatarList avatarList) {
            super();
            mContext = context;
            // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
            mInflater = (LayoutInflater)mContext.getSystemService("layout_inflater");
            mWidth = width;
            mHeight = height;
            mAvatarList = avatarList;
            // A null list is replaced, so every later call can use mAvatarList without a null
            // check.
            if(mAvatarList == null)
                mAvatarList = new AvatarList();
        }
    }


    public ListenAvatarsActivity()
    {
        mRootView = null;
        mListenImagesAdapter = null;
    }

    private int convertDpToPixels(float f)
    {
        // This is the same dp scaling as elsewhere: at 320 dpi the factor is 2, so 30 dp gives 60
        // px.
        float f1 = getResources().getDisplayMetrics().densityDpi / 160.0F;
        int i = (int)(f * f1);
        return i;
    }

    private void initContentView()
    {
        // The title bar and grid layouts are inflated into the root, and the later findViewById
        // calls for the title views and the grid depend on this.
        mRootView = (ViewGroup)getLayoutInflater().inflate(R.layout.layout_default_view, null);
        getLayoutInflater().inflate(R.layout.layout_title_bar_default, mRootView);
        getLayoutInflater().inflate(R.layout.activity_listen_lmages, mRootView);
        setContentView(mRootView);
    }

    private void initGridView()
    {
        int cellMargin = convertDpToPixels(14F);
        int topMargin = convertDpToPixels(30F);
        int sideMargin = convertDpToPixels(29F);
        // Two side margins and two gaps between three columns are removed, then the rest is split
        // three ways. For example, width 1080 at 480 dpi gives 1080 − (84 + 174) = 822, so cells
        // of 274 px. An unmeasured width of 0 would give a negative size, so this method must run
        // after layout.
        int cellSize = (mRootView.getMeasuredWidth() - (cellMargin * 2 + sideMargin * 2)) / 3;
        GridView gridview = (GridView)mRootView.findViewById(R.id.gvListenImages);
        try
        {
            // -1 is MATCH_PARENT for both width and height, and the margins sit around the grid.
            android.widget.LinearLayout.LayoutParams layoutparams = new android.widget.LinearLayout.LayoutParams(-1, -1);
            layoutparams.setMargins(sideMargin, topMargin, sideMargin, topMargin);
            gridview.setLayoutParams(layoutparams);
            gridview.setHorizontalSpacing(cellMargin);
            gridview.setVerticalSpacing(cellMargin);
            // mAvatars and the adapter start from the same list, so grid position i maps to
            // getAvatar(i) in the popup.
            IAvatarList iavatarlist = ListenApp.instance().getAvatars();
            mAvatars = iavatarlist;
            mListenImagesAdapter = new ListenImagesAdapter(mRootView.getContext(), cellSize, cellSize,iavatarlist);
            gridview.setAdapter(mListenImagesAdapter);
            gridview.setFocusable(false);
            gridview.clearFocus();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }

        // The listener is attached outside the try, so taps are handled even if adapter setup
        // threw.
        gridview.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> adapterview, View view, int position, long id)
            {
                openSelectImagePopup(position);
            }
        });
    }

    private void initTitleBar()
    {
        ((TextView)findViewById(R.id.tv_title_bar_title)).setText(R.string.listen_images_title);
        ((Button)findViewById(R.id.btn_title_bar_back)).setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View view)
            {
                onBackPressed();
            }
        });
    }

    private void handleIntent()
    {
        if(getIntent().getExtras() == null);
    }

    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        finishIfListenAppNotInitialized();
        initContentView();
    }

    protected void onResume()
    {
        super.onResume();
        handleIntent();
        // The title bar is wired on every resume, while the grid is built only once.
        initTitleBar();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        // The adapter field also acts as a built-once flag. If initGridView fails before the
        // adapter is assigned, the next focus change tries again.
        if(mListenImagesAdapter == null)
            initGridView();

    }

    public void openSelectImagePopup(final int index)
    {
        try {
            RNAlertDialog.Builder builder = new RNAlertDialog.Builder(this);
            View view = ((LayoutInflater) getSystemService("layout_inflater")).inflate(R.layout.dialog_listen_images_select_image, null);
            ImageView imageview = (ImageView) view.findViewById(R.id.ivSelectedImage);
            imageview.setDrawingCacheEnabled(false);
            // index is the tapped grid position. Any exception while building the dialog is caught
            // below, and then no dialog appears.
            final IAvatar avatar = mAvatars.getAvatar(index);
            avatar.drawImage(imageview);
            builder.setView(view);
            builder.setPositiveButton(getString(R.string.common_btn_ok_title), new android.content.DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialoginterface, int which) {
                    Intent intent = new Intent();
                    // -1 is Activity.RESULT_OK, and the caller reads the id back under this key.
                    intent.putExtra("KEY_SELECTED_AVATAR_ID", avatar.getId());
                    setResult(-1, intent);
                    finish();
                }
            });
            builder.setNegativeButton(getString(R.string.common_btn_cancel_title), new android.content.DialogInterface.OnClickListener() {

                // Cancel does nothing here, so the activity stays open and another avatar can be
                // chosen.
                public void onClick(DialogInterface dialoginterface, int i) {
                }

            });
            builder.show();
        } catch(Exception exception) {
                exception.printStackTrace();
        }
    }
    private static final int DP_POPUP_IMAGE_SIZE = 250;
    private static final int COLUMN_COUNT = 3;
    private static final float SIDE_MARGIN = 29F;
    private static final float TOP_MARGIN = 30F;
    private static final float CELL_MARGIN = 14F;
    /**
     * This is the extra key for the returned avatar id; openSelectImagePopup writes the same
     * string as a literal.
     */
    public static final String KEY_SELECTED_AVATAR_ID = "KEY_SELECTED_AVATAR_ID";
    private ViewGroup mRootView;
    private ListenImagesAdapter mListenImagesAdapter;
    private IAvatarList mAvatars;
}
