/*
 * Shows the members of a people list as rows with a photo, a name and a remove button. Removing a
 * row deletes that position from the shared list and refreshes the adapter. Entries without a
 * phone number are given a blanked row.
 */
package com.valsaro.metrorbt.ui.main.people;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.model.people.IPeople;
import com.valsaro.metrorbt.domain.model.people.IPeopleList;
import com.valsaro.metrorbt.ui.common.CheckingBuildVersionUtils;
import com.valsaro.metrorbt.ui.common.UiUtils;

public class AdapterGroupMemberItem extends BaseAdapter {
	
	private static final String TAG = "AdapterGroupItem";

	private IPeopleList peopleList;
	private LayoutInflater mInflater;
	
	/**
	 * Both fields are set only when context and list are both non-null.
	 */
	public AdapterGroupMemberItem(Context context, IPeopleList list) {
		if (context != null && list != null) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			peopleList = list;
		}
	}
	
	public int getCount() {
		UiUtils.log(TAG, "getCount() = " + peopleList.getPeopleCount());
		return peopleList.getPeopleCount();
	}
	
	public IPeople getItem(int position) {
		return peopleList.getPeople(position);
	}

	public long getItemId(int arg0) {
		return 0;
	}

	public int getItemViewType(int arg0) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view =  (convertView == null) ? mInflater.inflate(R.layout.layout_people_group_item, null) : convertView;
		return inflateSlotView(view, position);
	}
	
	private View inflateSlotView(View view, final int position) {
		// Lookup goes through getItem, so the list's own getPeople decides what an unknown
		// position returns.
		final IPeople people = getItem(position);
		// Entries with no phone number are not drawn; the row's name, image and remove listener are cleared.
		if (people == null || TextUtils.isEmpty(people.getPhoneNumber())) {
			((TextView) view.findViewById(R.id.peopleName)).setText("");
			((ImageView) view.findViewById(R.id.peopleImage)).setImageDrawable(null);
			view.findViewById(R.id.btnRemove).setOnClickListener(null);
			return view;
		}
		
		ImageView ivPeopleImage = (ImageView) view.findViewById(R.id.peopleImage);
		
		if (CheckingBuildVersionUtils.hasHoneycomb()) {
    		ivPeopleImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    	}
		
		ivPeopleImage.setDrawingCacheEnabled(false);
		
		TextView tvPeopleName = (TextView) view.findViewById(R.id.peopleName);
		people.drawImage(ivPeopleImage);
		   
		String name = people.getName();
        // A null name leaves the text view unchanged.
        if (name != null) {
        	tvPeopleName.setText(name);
        }
        
        Button btnRemove = (Button) view.findViewById(R.id.btnRemove);
		// The position is captured at bind time; because every rebind installs a new listener, a
		// recycled row always removes its current position.
		btnRemove.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				UiUtils.log(TAG, "btnRemove clicked() position =  " + position);
				peopleList.removePeople(position);
				notifyDataSetChanged();
			}
		});
		
		return view;
	}

	/**
	 * Empty is derived from the live count, so the list view's empty state follows removals.
	 */
	public boolean isEmpty() {
		return (getCount() == 0);
	}
}
