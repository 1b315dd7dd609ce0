/*
 * Presents the special-occasion tone of a single slot as a list with at most one row. getCount
 * returns 1 only when the slot has an enabled special occasion. inflateSlotView fills that row
 * with the formatted date the tone will play, its title, artist and album art. Taps on the remove
 * button are forwarded to a RemoveListener that callers set with setRemoveListener.
 */
package com.valsaro.metrorbt.ui.main.people;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.slot.ISlot;
import com.valsaro.metrorbt.domain.model.slot.ISpecialOccasion;
import com.valsaro.metrorbt.domain.model.slot.impl.Slot;
import com.valsaro.metrorbt.ui.common.UiUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AdapterSpecialDayRbtItem extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context mContext;
	private ISlot mSlot;
	/**
	 * Optional; while unset, taps on the remove button do nothing.
	 */
	private RemoveListener removeListener;

	public AdapterSpecialDayRbtItem(Context ctx, ISlot slot) {
		mContext = ctx;
		mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSlot = slot;
		// A null slot is replaced by a new Slot so later calls on mSlot need no null check.
		if (mSlot == null) {
			mSlot = new Slot();
		}
	}
	
	public interface RemoveListener {
		public void onRemoveBtnClicked();
	}
	
	public void setRemoveListener(RemoveListener listener) {
		this.removeListener = listener;
	}

	@Override
	public int getCount() {
        if (mSlot == null) {
            return 0;
        }
        
        ISpecialOccasion specialOccasion = mSlot.getSpecialOccasion();
        if (specialOccasion == null) {
            return 0;
        }
        // The row count is 0 or 1: one row only when the occasion exists and is enabled.
        if (specialOccasion.isEnabled()) {
            return 1;
        }
        return 0;
	}

	@Override
	public ISlot getItem(int position) {
		// Every position returns the same slot, since there is at most one row.
		return mSlot;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.layout_special_day_rbt_item, null);
		return inflateSlotView(convertView, position);
	}
	
	private View inflateSlotView(View retval, final int position) {        
        String dateFormat;
        
        // In the Korean region the day number is followed by a localized day suffix from
        // resources; elsewhere the pattern is the month abbreviation, a comma and a two-digit day.
        if (UiUtils.isRegionKorea()) {
            dateFormat = "MMM d" + mContext.getString(R.string.common_string_day);
        }
        else {
            dateFormat = "MMM, dd";
        }
        
        ISpecialOccasion specialOccasion = mSlot.getSpecialOccasion();
        if (specialOccasion == null) {
            return retval;
        }
        
        if (specialOccasion.isEnabled() == false) {
            return retval;
        }
        
        IRbt rbt = specialOccasion.getRbt();
        // These early returns for a missing, disabled or tone-less occasion hand back the row as
        // inflated or recycled, without filling it.
        if (rbt == null || TextUtils.isEmpty(rbt.getId())) {
            return retval;
        }

        TextView tvDateWillBe = (TextView) retval.findViewById(R.id.tvSpecialDayDateWillBe);

        // Starts from the current date and time, so the year is the current one. getMonth is
        // treated as 1-based and converted to Calendar's 0-based months, e.g. month 3, day 5
        // becomes index 2 and prints as Mar, 05 with the default pattern in an English locale.
        Calendar calendar = Calendar.getInstance();
        int month = specialOccasion.getMonth();
        int day = specialOccasion.getDay();
        calendar.set(Calendar.MONTH, month -1);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        // The formatter uses the device's default locale for the month name.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
        String date = simpleDateFormat.format(calendar.getTime());
        
        String format = mContext.getString(R.string.people_it_will_be_playing);
        tvDateWillBe.setText(String.format(format, date));

        ((TextView) retval.findViewById(R.id.tvAlbumTitle)).setText(rbt.getTitle());
        ((TextView) retval.findViewById(R.id.tvArtist)).setText(rbt.getArtist());
        
        ImageView albumArt = (ImageView) retval.findViewById(R.id.ivAlbum);
        albumArt.setDrawingCacheEnabled(false);
        rbt.drawAlbumImage(albumArt, false);
        
        ImageView albumArtBg = (ImageView) retval.findViewById(R.id.ivAlbumBackground);
        albumArtBg.setDrawingCacheEnabled(false);
        
        // The same album image is drawn a second time, into the background view, with the flag set
        // to true.
        rbt.drawAlbumImage(albumArtBg, true);

		final Button removeButton = (Button) retval.findViewById(R.id.btnRemove);
		removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (removeListener != null) {
					removeListener.onRemoveBtnClicked();
				}
			}
		});

		return retval;
	}

	/**
	 * Always 1, even when no occasion is shown.
	 */
	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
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
	
	@Override
	public boolean hasStableIds() {
		return false;
	}
}
