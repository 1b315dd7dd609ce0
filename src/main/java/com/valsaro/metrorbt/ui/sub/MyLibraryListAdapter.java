/*
 * Feeds a list view with purchased ringback tones, one row per IPurchasedRbt, showing title,
 * artist, expiry text, album art and action controls. Each row wires four actions. Renew fetches
 * the product from the store, then opens the purchase dialog. Play preview is delegated to a
 * SimpleMediaPlayerUiController, whose callback calls notifyDataSetChanged so rows re-render on
 * playback changes. Jukebox opens an info dialog. Remove first checks locally whether the tone is
 * referenced by slots, groups or statuses, then asks for confirmation, calls the store, and routes
 * the returned StoreError to a matching dialog or screen.
 */
package com.valsaro.metrorbt.ui.sub;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.store.IStore;
import com.valsaro.metrorbt.domain.components.store.IStoreResultCallback;
import com.valsaro.metrorbt.domain.components.store.ProductType;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbt;
import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbtList;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProduct;
import com.valsaro.metrorbt.domain.model.rbt.RbtType;
import com.valsaro.metrorbt.domain.model.rbt.impl.PurchasedRbtList;
import com.valsaro.metrorbt.domain.model.status.IActiveStatus;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;
import com.valsaro.metrorbt.foundation.layout.IndicatorView;
import com.valsaro.metrorbt.ui.common.DialogGenericError;
import com.valsaro.metrorbt.ui.common.DialogJukeboxInfo;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.DialogRbtPurchase;
import com.valsaro.metrorbt.ui.common.DialogTokenExpire;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.common.SimpleMediaPayer;
import com.valsaro.metrorbt.ui.common.SimpleMediaPlayerUiController;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.intro.ExceptionCasesActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

/******************************************************************************
 List Adapter for My Library List.
 ******************************************************************************/
public class MyLibraryListAdapter extends BaseAdapter {
    Context mCtx;
    LayoutInflater mInflater;
    /**
     * Never null after construction, because a null list passed to the constructor is replaced by
     * a new PurchasedRbtList. getCount, getItem and getView can therefore dereference it directly.
     */
    IPurchasedRbtList mMyLibraryList;
    /**
     * Holds playback state keyed by row position. Its OnDataChanged callback triggers
     * notifyDataSetChanged so the play toggles and indicators are redrawn.
     */
    SimpleMediaPlayerUiController mSimpleMediaPlayerUiController;

    public MyLibraryListAdapter(Context ctx, IPurchasedRbtList myLibraryList) {
        mCtx = ctx;
        mInflater = (LayoutInflater)mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMyLibraryList = myLibraryList;

        if (mMyLibraryList == null) {
            mMyLibraryList = new PurchasedRbtList();
        }

        mSimpleMediaPlayerUiController = new SimpleMediaPlayerUiController(new SimpleMediaPlayerUiController.OnDataChanged() {
            @Override
            public void onDataChanged() {
                notifyDataSetChanged();
            }
        });
    }

    @Override public int getCount() {
        return mMyLibraryList.getPurchasedRbtCount();
    }

    @Override public Object getItem(int position) {
        return mMyLibraryList.getPurchasedRbt(position);
    }

    @Override public long getItemId(int position) {
        // The position doubles as the id, so ids describe slots in the list rather than particular
        // tones.
        return position;
    }

    @Override public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not used. As a result, each
        // listener below is bound to this call's purchasedRbt and position.
        View view = mInflater.inflate(R.layout.layout_my_library_list_item, parent, false);

        final IPurchasedRbt purchasedRbt = mMyLibraryList.getPurchasedRbt(position);

        // A missing entry yields the bare inflated row with no data and no listeners attached.
        if (purchasedRbt == null) { return view; }

        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        TextView tvArtist = (TextView) view.findViewById(R.id.tvArtist);
        TextView tvExpiresOn = (TextView) view.findViewById(R.id.tvExpiresOn);
        Button btnRenew = (Button) view.findViewById(R.id.btnRenew);
        btnRenew.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Renew looks the product up again by the tone's type string and id. The purchase
                // dialog opens only when the store reports NONE and returns a product; any other
                // result just returns without feedback.
                IStore store = ListenApp.instance().store();
                if (store == null) { return; }
                store.product(purchasedRbt.getType().toString(), purchasedRbt.getId(), new IStoreResultCallback<IRbtProduct>() {
                    @Override
                    public void onComplete(StoreRequest req, StoreError error, IRbtProduct item) {
                        if (StoreError.NONE != error || null == item) { return; }
                        DialogRbtPurchase.show(mCtx, ProductType.parse(item.getType().toString()), item, "Content Renewal My Library");
                    }
                });
            }
        });

        tvTitle.setText(String.valueOf(purchasedRbt.getRbt().getTitle()));
        tvArtist.setVisibility(View.VISIBLE);
        tvArtist.setText(String.valueOf(purchasedRbt.getRbt().getArtist()));


        // The expiry text is first set to the formatted absolute date. The block below then
        // overwrites it with a day count when 0 to 30 days remain.
        Date expireDate = purchasedRbt.getExpireDate();
        long remainingDays = UiUtils.getRemainingDays(expireDate);
        SimpleDateFormat dateFormatter = new SimpleDateFormat(ListenApp.instance().context().getString(R.string.common_date_format));
        if (expireDate != null) {
            tvExpiresOn.setText(String.format(ListenApp.instance().context().getString(R.string.myLibrary_item_expires_date), dateFormatter.format(expireDate)));
            tvExpiresOn.setVisibility(View.VISIBLE);
        } else {
            tvExpiresOn.setVisibility(View.GONE);
        }

        UiUtils.log("MyLibraryListAdapter", "remainingDays = " + remainingDays);
        // For example, 12 days remaining gives the prefix plus the plural days string formatted
        // with 12. A value of 1 or 0 uses the singular string. With 31 or more days, or a negative
        // count, the absolute date text set above is kept.
        if (remainingDays <= 30 && remainingDays > 1) {
            tvExpiresOn.setText(mCtx.getString(R.string.music_for_list_prefix_expires_date) + " " + mCtx.getString(R.string.music_for_days, remainingDays));
        } else if (remainingDays == 1 || remainingDays == 0) {
            tvExpiresOn.setText(mCtx.getString(R.string.music_for_list_prefix_expires_date) + " " + mCtx.getString(R.string.music_for_day, remainingDays));
        }

        // Renew is shown only within the 0 to 30 day window, the same range that receives
        // day-count text. For example, 30 shows it and 31 or -1 hides it.
        if (remainingDays < 0 || remainingDays > 30) {
            btnRenew.setVisibility(View.GONE);
        } else {
            btnRenew.setVisibility(View.VISIBLE);
        }

        ImageView ivThumbnail = (ImageView) view.findViewById(R.id.ivThumbnail);
        ivThumbnail.setDrawingCacheEnabled(false);
        purchasedRbt.getRbt().drawAlbumImage(ivThumbnail, false);

        final ToggleButton btnPlay = (ToggleButton) view.findViewById(R.id.btnAudioPlay);
        IndicatorView ivIndicator = (IndicatorView) view.findViewById(R.id.ivIndicator);

        // Registers this row's audio URL and tone id under its position before reading back the
        // play and indicator states. That way a re-render after notifyDataSetChanged reflects the
        // controller's current playback.
        mSimpleMediaPlayerUiController.setAudioUrl(position, purchasedRbt.getRbt().getAudioUrl(), purchasedRbt.getRbt().getId());
        btnPlay.setChecked(mSimpleMediaPlayerUiController.isPlayButtonEnabled(position));
        ivIndicator.setEnabled(mSimpleMediaPlayerUiController.isIndicatorEnabled(position));
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                mSimpleMediaPlayerUiController.setOnPlayButtonClickListener(position, btnPlay);
            }
        });

        ImageView jukeBoxIcon = (ImageView) view.findViewById(R.id.ivJukebox);
        // Jukebox tones replace the play toggle with an info icon, so they have no inline preview.
        if (purchasedRbt.getRbt().getType() == RbtType.Jukebox) {
            btnPlay.setVisibility(View.GONE);
            jukeBoxIcon.setVisibility(View.VISIBLE);
        } else {
            btnPlay.setVisibility(View.VISIBLE);
            jukeBoxIcon.setVisibility(View.GONE);
        }

        // The position is stored in the view tag and parsed back on click. The entry is then
        // re-fetched from the list at click time rather than taken from the captured purchasedRbt.
        jukeBoxIcon.setTag(position);
        jukeBoxIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedPos = Integer.parseInt(v.getTag().toString());
                IPurchasedRbt selectedJukebox = mMyLibraryList.getPurchasedRbt(selectedPos);
                SimpleMediaPayer.stop();
                DialogJukeboxInfo.show(mCtx, selectedJukebox.getRbt());
            }
        });

        Button btnRemove = (Button) view.findViewById(R.id.btnRemove);
        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                deletePurchasedRbt(purchasedRbt);
            }
        });

        return view;
    }

    /**
     * Returns false for a null entry, or when the slot, group or status manager reports the tone
     * in use. It also returns false when the tone equals the rbt of the currently active status,
     * or when any of these lookups throws. It returns true only when every check passes.
     */
    private boolean checkIfDeletePurchasedRbtIsPossible(IPurchasedRbt purchasedRbt) {
        if (purchasedRbt == null) { return false; }

        try {
            if (ListenApp.instance().slotManager().checkRbtIsInUse(purchasedRbt.getRbt())) { return false; }
            if (ListenApp.instance().groupManager().checkRbtIsInUse(purchasedRbt.getRbt())) { return false; }
            if (ListenApp.instance().statusManager().checkRbtIsInUse(purchasedRbt.getRbt())) { return false; }

            IActiveStatus activeStatus = ListenApp.instance().statusManager().getActiveStatus();
            if (activeStatus != null) {
                if (activeStatus.getStatus().getRbt().isEqual(purchasedRbt.getRbt())) { return false; }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Either opens the confirmation dialog or, if the local check fails, shows the in-use dialog
     * without contacting the store.
     */
    private void deletePurchasedRbt(final IPurchasedRbt purchasedRbt) {
        if (checkIfDeletePurchasedRbtIsPossible(purchasedRbt)) {
            showDeleteConfirmDialog(purchasedRbt);
        } else {
            showRbtIsInUseDialog();
        }
    }

    private void showDeleteConfirmDialog(final IPurchasedRbt purchasedRbt) {
        SimpleMediaPayer.stop();

        RNAlertDialog.Builder builder = new RNAlertDialog.Builder(mCtx);
        builder.setTitle(R.string.purchased_rbt_delete_title);

        // Status-type tones get their own confirmation message; every other type shares the music
        // message.
        if (purchasedRbt.getRbt().getType() == RbtType.Status) {
            builder.setMessage(R.string.purchased_rbt_status_delete_msg);
        } else {
            builder.setMessage(R.string.purchased_rbt_music_delete_msg);
        }

        builder.setPositiveButton(R.string.common_btn_delete_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The progress dialog stays visible until the store callback hides it, which
                // happens before any outcome is handled.
                final DialogProgress dialog2 = DialogProgress.createAndShowDialogWithMessage(mCtx, R.string.common_indicator_please_wait_msg);

                ListenApp.instance().store().deletePurchasedRbt(purchasedRbt, new IStoreResultCallback<IPurchasedRbt>() {
                    @Override
                    public void onComplete(StoreRequest req, StoreError error, IPurchasedRbt purchased) {
                        SimpleMediaPayer.stop();

                        dialog2.hide();

                        // Each specific StoreError maps to its own dialog or exception screen, and
                        // any other value falls through to the generic error dialog.
                        // CONTENT_IS_USE reuses the same in-use dialog as the local check,
                        // covering a conflict reported only by the store.
                        if (error == StoreError.NONE) {
                            GAUtils.sendEventToGA(mCtx, "General", "MyLibrary", "Delete", null, null);
                        } else if (error == StoreError.CONTENT_IS_USE) {
                            showRbtIsInUseDialog();
                        } else if (error == StoreError.INVALID_TOKEN) {
                            DialogTokenExpire.show(mCtx);
                        } else if (error == StoreError.INVALID_SUBSCRIPTION_STATUS) {
                            ExceptionCasesActivity.suspendedCustomerException(mCtx);
                        } else if (error == StoreError.SUSPENDED_MSISDN) {
                            ExceptionCasesActivity.suspendedMsisdnException(mCtx);
                        } else {
                            showErrorDialog(error);
                        }
                    }
                });
            }
        });

        // The cancel and dismiss handlers are empty, so closing the dialog triggers no further
        // work.
        builder.setNegativeButton(R.string.common_btn_cancel_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) { }
        });

        builder.show();
    }

    private void showRbtIsInUseDialog() {
        SimpleMediaPayer.stop();

        RNAlertDialog.Builder builder = new RNAlertDialog.Builder(mCtx);
        builder.setTitle(R.string.purchased_rbt_delete_error_title);
        builder.setMessage(R.string.purchased_rbt_delete_error_msg);

        builder.setPositiveButton(R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) { }
        });

        builder.show();
    }

    private void showErrorDialog(StoreError error ) {
        // The generic dialog receives the error's string form as its message text.
        DialogGenericError.show(mCtx, error.toString());
    }
}
