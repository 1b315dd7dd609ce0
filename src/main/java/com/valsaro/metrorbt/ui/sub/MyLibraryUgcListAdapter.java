/*
 * Backs a list of purchased user-created ringback items in the library screen. The constructor
 * wraps the given list, or an empty one when it is null, and creates a media-player UI controller
 * whose change callback redraws the whole list. getView builds each row, registers its audio with
 * the controller, and wires the play toggle and the remove button. Removing runs a local in-use
 * check first, then shows either an in-use notice or a confirm dialog. That dialog's positive
 * button calls the store to delete and maps the returned StoreError to a dialog or an exception
 * screen. Playback is stopped before each of these dialogs appears.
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
import com.valsaro.metrorbt.domain.model.rbt.impl.PurchasedRbtList;
import com.valsaro.metrorbt.domain.model.status.IActiveStatus;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;
import com.valsaro.metrorbt.foundation.layout.IndicatorView;
import com.valsaro.metrorbt.ui.common.DialogGenericError;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.DialogRbtPurchase;
import com.valsaro.metrorbt.ui.common.DialogTokenExpire;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.common.SimpleMediaPayer;
import com.valsaro.metrorbt.ui.common.SimpleMediaPlayerUiController;
import com.valsaro.metrorbt.ui.intro.ExceptionCasesActivity;

import java.text.SimpleDateFormat;

public class MyLibraryUgcListAdapter extends BaseAdapter {
	Context mCtx;			
	LayoutInflater mInflater;
	
	/**
	 * Never null after the constructor, so getCount, getItem and getView use it without checks; a
	 * null list passed in becomes an empty PurchasedRbtList.
	 */
	IPurchasedRbtList mMyLibraryList;
	
	public MyLibraryUgcListAdapter(Context context, IPurchasedRbtList 	myLibraryList) {
		mCtx = context;
		mInflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		mMyLibraryList = myLibraryList;
		
		if (mMyLibraryList == null) {
			mMyLibraryList = new PurchasedRbtList();
		}
		
		// Whenever the controller reports a change in playback state, the whole list is redrawn,
		// so each row's toggle and indicator re-read their state in getView.
		mSimpleMediaPlayerUiController = new SimpleMediaPlayerUiController(new SimpleMediaPlayerUiController.OnDataChanged() {
			@Override
			public void onDataChanged() {
				MyLibraryUgcListAdapter.this.notifyDataSetChanged();
			}
		});
	}

	@Override
	public int getCount() {
        return mMyLibraryList.getPurchasedRbtCount();
	}
	
	@Override
	public Object getItem(int position) {
		return mMyLibraryList.getPurchasedRbt(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The id is the row position, not any value taken from the item.
		return position;
	}

	/**
	 * Shared by every row; it tracks playback per position, and getView registers each position
	 * through setAudioUrl.
	 */
	SimpleMediaPlayerUiController mSimpleMediaPlayerUiController;
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not reused, so every listener and
		// state below is set on a fresh view.
		View view = mInflater.inflate(R.layout.layout_my_library_list_item, parent, false);
		
		final IPurchasedRbt ugcRbt = mMyLibraryList.getPurchasedRbt(position);
		// A missing item yields the bare inflated layout with its default texts and no listeners
		// attached.
		if (ugcRbt == null) {
			return view;
		}
		
		TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		TextView tvArtist = (TextView) view.findViewById(R.id.tvArtist);
		TextView tvExpiresOn = (TextView) view.findViewById(R.id.tvExpiresOn);
		Button btnRenew = (Button) view.findViewById(R.id.btnRenew);
		
		// Renewing fetches the product by the item's type and id, and opens the purchase dialog
		// only when the store returns no error and a product; otherwise nothing is shown.
		btnRenew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IStore store = ListenApp.instance().store();
				if (store == null) {
					return;
				}
				
				store.product(ugcRbt.getType().toString(), ugcRbt.getId(), new IStoreResultCallback<IRbtProduct>() {
					@Override
					public void onComplete(StoreRequest request, StoreError error, IRbtProduct object) {
						if (error == StoreError.NONE && 
							object != null) {
							DialogRbtPurchase.show(mCtx, ProductType.parse(object.getType().toString()), object, "Content Renewal My Library");
						}
					}
				});
			}
		});
		
		// String.valueOf turns a null title into the text "null" instead of throwing.
		tvTitle.setText(String.valueOf(ugcRbt.getRbt().getTitle()));
		
		// Only the title is shown for these items; artist, expiry and renew are hidden, and the
		// thumbnail is a fixed icon.
		tvArtist.setVisibility(View.GONE);
		
		new SimpleDateFormat(ListenApp.instance().context().getString(R.string.common_date_format));
		tvExpiresOn.setVisibility(View.GONE);
		
		btnRenew.setVisibility(View.GONE);

		ImageView ivThumnail = (ImageView) view.findViewById(R.id.ivThumbnail);
		ivThumnail.setDrawingCacheEnabled(false);;
		ivThumnail.setBackgroundResource(R.drawable.icon_status_rec);
		
		final ToggleButton btnAudioPlay = (ToggleButton) view.findViewById(R.id.btnAudioPlay);
		IndicatorView indicatorView = (IndicatorView) view.findViewById(R.id.ivIndicator);
		
		// The audio is registered for this position before the play and indicator states are read,
		// since those queries are keyed by the same position.
		mSimpleMediaPlayerUiController.setAudioUrl(position, 
												   ugcRbt.getRbt().getAudioUrl(), 
												   ugcRbt.getId());
		btnAudioPlay.setChecked(mSimpleMediaPlayerUiController.isPlayButtonEnabled(position));
		indicatorView.setEnabled(mSimpleMediaPlayerUiController.isIndicatorEnabled(position));
		
		// The click passes the position and this toggle to the controller, which drives playback
		// and later triggers the list redraw set up in the constructor.
		btnAudioPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// simple UI controller
				mSimpleMediaPlayerUiController.setOnPlayButtonClickListener(position, btnAudioPlay);
			}
		});
		
		ImageView jukeboxButton = (ImageView) view.findViewById(R.id.ivJukebox);
		jukeboxButton.setVisibility(View.GONE);
		
		Button btnRemove = (Button) view.findViewById(R.id.btnRemove);
		// The item is captured when the row is built, so removal acts on the item this row shows.
		btnRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deletePurchasedRbt(ugcRbt);
			}
		});
		
		return view;
	}
	
	/**
	 * Returns true only when the item is non-null, none of the slot, group or status managers
	 * report its RBT in use, and it is not the RBT of the active status. Any exception during
	 * these checks returns false, so the user sees the in-use dialog rather than a delete prompt.
	 */
	private boolean checkIfDeletePurchasedRbtIsPossible(IPurchasedRbt myLibraryUgc) {
		if (myLibraryUgc == null) {
			return false;
		}
		
		try {
			if (ListenApp.instance().slotManager().checkRbtIsInUse(myLibraryUgc.getRbt())) {
				return false;
			}
			if (ListenApp.instance().groupManager().checkRbtIsInUse(myLibraryUgc.getRbt())) {
				return false;
			}
			if (ListenApp.instance().statusManager().checkRbtIsInUse(myLibraryUgc.getRbt())) {
				return false;
			}
			IActiveStatus activeStatus = ListenApp.instance().statusManager().getActiveStatus();
			if (activeStatus != null 
					&& activeStatus.getStatus().getRbt().isEqual(myLibraryUgc.getRbt())) {
				return false;
			}
			
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	private void deletePurchasedRbt(IPurchasedRbt  myLibraryUgc) {
		// The decision is made locally before any store call; the store may still answer
		// CONTENT_IS_USE, which leads to the same in-use dialog.
		if (checkIfDeletePurchasedRbtIsPossible(myLibraryUgc)) {
			showDeleteConfirmDialog(myLibraryUgc);
		}
		else {
			showRbtIsInUseDialog();
		}
	}
	
	private void showDeleteConfirmDialog(final IPurchasedRbt myLibraryUgc) {
		// Stops any preview so it does not keep playing behind the dialog.
		SimpleMediaPayer.stop();
		
		RNAlertDialog.Builder builder = new RNAlertDialog.Builder(mCtx);
		
		builder.setTitle(R.string.purchased_rbt_delete_title);
		builder.setMessage(R.string.purchased_rbt_ugc_delete_msg);
		builder.setPositiveButton(R.string.common_btn_delete_title, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The progress dialog stays up until the store callback, which hides it before
				// handling the outcome.
				final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(mCtx, R.string.common_indicator_please_wait_msg);
				ListenApp.instance().store().deletePurchasedRbt(myLibraryUgc, new IStoreResultCallback<IPurchasedRbt>() {
					@Override
					public void onComplete(StoreRequest request, StoreError error, IPurchasedRbt object) {
						SimpleMediaPayer.stop();
						dialogProgress.hide();
						
						// On success only an analytics event is sent; this method removes no row
						// from the adapter's list.
						if (error == StoreError.NONE) {
							GAUtils.sendEventToGA(mCtx, "General", "MyLibrary", "Delete", null, null);
						}
						else if (error == StoreError.CONTENT_IS_USE) {
							showRbtIsInUseDialog();
						}
						else if (error == StoreError.INVALID_TOKEN) {
							DialogTokenExpire.show(mCtx);
							return;
						}
						else if (error == StoreError.INVALID_SUBSCRIPTION_STATUS) {
							ExceptionCasesActivity.suspendedCustomerException(mCtx);
						}
						else if (error == StoreError.SUSPENDED_MSISDN) {
							ExceptionCasesActivity.suspendedMsisdnException(mCtx);
						}
						else {
							// Any other error falls through to a generic dialog showing the
							// error's string form.
							showErrorDialog(error);
						}
					}
				});
			}
		});
		
		builder.setNegativeButton(R.string.common_btn_cancel_title, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// nothing
			}
		});
		
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		
		builder.show();
	}
	
	/**
	 * Used both after the local in-use check and when the store answers CONTENT_IS_USE; it only
	 * informs and takes no action.
	 */
	private void showRbtIsInUseDialog() {
		SimpleMediaPayer.stop();
		
		RNAlertDialog.Builder builder = new RNAlertDialog.Builder(mCtx);
		
		builder.setTitle(R.string.purchased_rbt_delete_error_title);
		builder.setMessage(R.string.purchased_rbt_delete_error_msg);
		builder.setPositiveButton(R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// nothing
			}
		});
		
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		
		builder.show();
	}
	
	private void showErrorDialog(StoreError storeError) {
		DialogGenericError.show(mCtx, storeError.toString());		
	}
	
}
