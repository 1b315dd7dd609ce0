/*
 * Shows at most the first five people of a list as rows with a photo, a name and a remove button.
 * A null list is replaced by an empty PeopleList, so counting never fails on null. Remove deletes
 * that index from the shared list and refreshes the adapter.
 */
package com.valsaro.metrorbt.ui.main.people;

import android.content.Context;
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
import com.valsaro.metrorbt.domain.model.people.impl.PeopleList;

public class AdapterMorePeopleItem extends BaseAdapter {

	private LayoutInflater mInflater;
	private IPeopleList mPeopleList;
	
	public AdapterMorePeopleItem(Context context, IPeopleList peopleList) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mPeopleList = peopleList;
		if ( mPeopleList == null ) {
			mPeopleList = new PeopleList();
		}
	}
	
	public int getCount() {
		// The count is capped at 5: with 7 people five rows show, and after one removal leaves 6,
		// five rows still show.
		return Math.min(mPeopleList.getPeopleCount(), 5);
	}

	public IPeople getItem(int position) {
		return mPeopleList.getPeople(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public int getItemViewType(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view =  (convertView == null) ? mInflater.inflate(R.layout.layout_people_more_item2, null) : convertView;
		return inflateSlotView(view, position);
	}
	
	private View inflateSlotView(View view, final int index) {
		IPeople people = mPeopleList.getPeople(index);
		// A null entry returns the row without rebinding it.
		if (people == null) {
			return view;
		}
		
		ImageView ivPeopleImage = (ImageView) view.findViewById(R.id.peopleImage);
		people.drawImage(ivPeopleImage);
		
		TextView tvPeopleName = (TextView) view.findViewById(R.id.peopleName);
		String name = people.getName();
        // The name is set only when it is non-null.
        if (name != null) {
        	tvPeopleName.setText(people.getName());
        }
		
		Button btnRemove = (Button) view.findViewById(R.id.btnRemove);
		
		btnRemove.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The index is captured at bind time; each rebind installs a new listener, so it
				// matches the row's current position.
				mPeopleList.removePeople(index);
				notifyDataSetChanged();
			}
		});
		
		return view;
	}
}
