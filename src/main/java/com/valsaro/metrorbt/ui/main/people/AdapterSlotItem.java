/*
 * Backs a people list with one row per non-empty slot from an ISlotList; those slots are filtered
 * once, in the constructor, into mAssignedSlots. getView inflates or reuses a row, and
 * inflateSlotView fills it with the contact's picture and name and the slot's display tone. It
 * also wires a remove button that asks the app's slot manager to empty the slot, and an album
 * image that opens the detail screen for that row. Separate helpers read the account's billing
 * plan to decide whether a row should show an upgrade message or open an upgrade popup.
 */
package com.valsaro.metrorbt.ui.main.people;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManagerCallback;
import com.valsaro.metrorbt.domain.components.slot_manager.SlotManagerError;
import com.valsaro.metrorbt.domain.components.slot_manager.SlotManagerRequest;
import com.valsaro.metrorbt.domain.model.billing.BillingPlanType;
import com.valsaro.metrorbt.domain.model.people.IPeople;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.slot.ISlot;
import com.valsaro.metrorbt.domain.model.slot.ISlotList;
import com.valsaro.metrorbt.domain.model.slot.impl.Slot;
import com.valsaro.metrorbt.domain.model.slot.impl.SlotList;
import com.valsaro.metrorbt.ui.common.CheckingBuildVersionUtils;
import com.valsaro.metrorbt.ui.common.DialogGenericError;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.DialogTokenExpire;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.intro.ExceptionCasesActivity;

import java.util.ArrayList;
import java.util.List;

public class AdapterSlotItem extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Never null after construction: a null argument is replaced by an empty SlotList, so the loop
	 * and getSlotCount calls below need no null checks.
	 */
	private ISlotList mSlots;
	/**
	 * Holds the non-empty slots of mSlots in iteration order, and row positions index this list,
	 * not mSlots. It is built only in the constructor, so later changes to the slot list need a
	 * new adapter.
	 */
	private List<ISlot> mAssignedSlots;
	/**
	 * Cached size of mAssignedSlots, returned by getCount.
	 */
	private int mAssignedSlotCount;

	public AdapterSlotItem(Context context, ISlotList slots) {
		this.mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mSlots = slots;
		if (this.mSlots == null) {
			this.mSlots = new SlotList();
		}
		buildAssignedSlotList();
	}
	
	private void buildAssignedSlotList() {
		mAssignedSlots = new ArrayList<ISlot>();
		for (ISlot slot : mSlots) {
			// Slots whose isEmpty is true are dropped here, so an in-range position in
			// inflateSlotView refers to an assigned slot.
			if (slot.isEmpty() == false) {
				mAssignedSlots.add(slot);
			}
		}
		mAssignedSlotCount = mAssignedSlots.size();
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getCount() {
		return mAssignedSlotCount;
	}

	@Override
	public ISlot getItem(int position) {
		return getAssignedSlot(position);
	}

	/**
	 * Every row reports id 0, which matches hasStableIds returning false.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Recycled rows are passed to inflateSlotView as they are. When that method returns early
		// for a missing or empty slot, the view keeps whatever a previous row set on it.
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.layout_people_slot_item, null);
		return inflateSlotView(convertView, position);
	}

	/**
	 * Bounds-checks position against the filtered list and hands back a new Slot rather than
	 * throwing when it is out of range, e.g. position 3 when there are two assigned slots.
	 */
	private ISlot getAssignedSlot(int position) {
		Slot slot = new Slot();
		if (position < 0) {
			return slot;
		}
		if (position >= mAssignedSlots.size()) {
			return slot;
		}
		return mAssignedSlots.get(position);
	}
	
	private View inflateSlotView(View retval, final int position) {
		final ISlot slot = getAssignedSlot(position);
		if (slot == null) {
			return retval;
		}
		if (slot.isEmpty()) {
			// 'EMPTY' slots are not allowed to be appeared to UI, so if we got an empty slot, we just don't do anything. 
			return retval;
		} 
		final IPeople assignedPeople = slot.getAssignedPeople();
		// A slot with no person or no phone number gets a freshly inflated, unfilled row instead
		// of the recycled one.
		if (assignedPeople == null || TextUtils.isEmpty(assignedPeople.getPhoneNumber())) {
			return mInflater.inflate(R.layout.layout_people_slot_item, null);
		}
		final IRbt assignedRbt = slot.getAssignedRbtForDisplay();
		
        ImageView imgvContactImage = (ImageView) retval.findViewById(R.id.peopleImage);
        // On Honeycomb and later the contact image view is switched to a software layer before the
        // slot draws into it; the album image gets the same treatment below.
        if(CheckingBuildVersionUtils.hasHoneycomb()) {
            imgvContactImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        imgvContactImage.setDrawingCacheEnabled(false);
        
		final TextView tv = (TextView) retval.findViewById(R.id.peopleName);
        slot.drawImage(imgvContactImage);
		final String peopleName = assignedPeople.getName();
		if(peopleName != null) {
			tv.setText(peopleName);
		}

		final TextView tvAlbumTitle = (TextView) retval.findViewById(R.id.albumTitle);
        
        ImageView albumImage = (ImageView) retval.findViewById(R.id.albumImage);
        if(CheckingBuildVersionUtils.hasHoneycomb()) {
            albumImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        albumImage.setDrawingCacheEnabled(false);
        
        // A null title becomes empty so the HTML built below never contains the text null.
        String title = assignedRbt.getTitle();
        if (title == null) {
            title = "";
        }
        
        String artist = assignedRbt.getArtist();
        // Builds a bold title followed by a space; the localized by-artist format is appended only
        // when artist is non-empty, so a title with no artist renders as bold title alone.
        String html = "<b>" + title + "</b> ";
        if (TextUtils.isEmpty(artist) == false) {
            String byArtist = mContext.getString(R.string.people_by_artist);
            html += String.format(byArtist, artist);
        }
        tvAlbumTitle.setText(Html.fromHtml(html));
        assignedRbt.drawAlbumImage(albumImage, false);

		final Button removeButton = (Button) retval.findViewById(R.id.btnRemove);
		removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        GAUtils.sendEventToGA(mContext, "People", "Person", "Delete", null, null);

				final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(mContext,
						R.string.common_indicator_please_wait_msg);
				// The progress dialog is hidden in the callback on every outcome. No error shows a
				// toast, an invalid token shows the expiry dialog, and an invalid subscription
				// status routes to the suspended-customer screen. Any other error is shown by its
				// name in a generic error dialog whose action does nothing.
				ListenApp.instance().slotManager().makeSlotEmpty(slot, new ISlotManagerCallback() {
					@Override
					public void onComplete(SlotManagerRequest request, SlotManagerError error) {
						dialogProgress.hide();
						if (error == SlotManagerError.NONE) {
							Toast.makeText(mContext, R.string.toast_msg_slot_removed, Toast.LENGTH_SHORT).show();
						} else if (error == SlotManagerError.INVALID_TOKEN) {
							DialogTokenExpire.show(mContext);
						} else if (error == SlotManagerError.INVALID_SUBSCRIPTION_STATUS){
							ExceptionCasesActivity.suspendedCustomerException(mContext);
						}
						else {
							DialogGenericError.show(mContext, error.toString(), new Runnable() {
								@Override
								public void run() {
									// Nothing to do here.
								}
							});
						}
					}
				});
			}
		});
        
        albumImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        GAUtils.sendEventToGA(mContext, "People", "Person", "Access", null, null);
				// position is the row index in the filtered assigned list, so the detail screen
				// receives that index rather than an index into mSlots.
				PeopleDetailActivity.showDetail(mContext, position);
			}
		});
		
		return retval;
	}
	
    /**
     * Each plan check returns false when there is no account.
     */
    public boolean isPremiumUser() {
        IAccount account = ListenApp.instance().getAccount();
        return (account != null && account.getBillingPlanType() == BillingPlanType.PREMIUM);
    }
    
    public boolean isStandardUser() {
        IAccount account = ListenApp.instance().getAccount();
        return (account != null && account.getBillingPlanType() == BillingPlanType.STANDARD);
    }
    
    public boolean isFreemiumUser() {
        IAccount account = ListenApp.instance().getAccount();
        return (account != null && account.getBillingPlanType() == BillingPlanType.FREEMIUM);
    }
    
    /**
     * True only for freemium users and only on the second-to-last row: with getCount 5, position 3
     * matches.
     */
    public boolean isFreemiumUpgradeMsgSlot(int position) {
    	if (isFreemiumUser()) {
    		if (position+2 == getCount()) {
    			return true;
    		}
    	}
    	return false;
    }
    
	/**
	 * Premium users never get the popup. For others only the last row, where position equals
	 * getCount minus one, can trigger it, and only if that position is outside
	 * mSlots.getSlotCount() or the device has no contacts. For example, count 3, position 2 and a
	 * slot count of 2 gives true.
	 */
	public boolean isNeededToOpenUpgradePopup(int position) {
		boolean retval = false;

		if (isPremiumUser()) {
			return retval; 
		}

		if (position+1 == getCount()) {
			if (isAssignableSlotIndex(position) == false || thereIsNoContact()) {
				retval = true;
			}
		}
		
		return retval;
	}

	/**
	 * Starts from true, so both a contact count of zero and an exception while counting report no
	 * contacts; the exception is only printed.
	 */
	private boolean thereIsNoContact() {
		boolean retval = true; 
		
		try {
			int contactCount = FragmentPeopleUtils.getContactCount(mContext);
			if (contactCount > 0) {
				retval = false;
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return retval;
	}
	
	/**
	 * Valid indexes run from 0 to mSlots.getSlotCount() minus one, measured against all slots
	 * including empty ones.
	 */
	private boolean isAssignableSlotIndex(int index) {
		if (index < 0) {
			return false;
		}
		if (index >= mSlots.getSlotCount()) {
			return false;
		}
		return true;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}
}
