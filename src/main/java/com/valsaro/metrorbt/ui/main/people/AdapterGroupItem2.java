/*
 * Supplies list rows for a set of groups. Each row shows the group name, the group's display
 * ringback tone as a bold title with an optional artist line plus artwork, and a remove button.
 * The adapter stores the caller's list reference and reads it directly on every bind. Remove shows
 * a progress dialog, asks the app's group manager to delete the group, and then either refreshes
 * the list or routes the error to a token, suspension or generic dialog.
 */
package com.valsaro.metrorbt.ui.main.people;

import android.content.Context;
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
import com.valsaro.metrorbt.domain.components.group_manager.GroupManagerError;
import com.valsaro.metrorbt.domain.components.group_manager.GroupManagerRequest;
import com.valsaro.metrorbt.domain.components.group_manager.IGroupManagerCallback;
import com.valsaro.metrorbt.domain.model.group.IGroup;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.ui.common.CheckingBuildVersionUtils;
import com.valsaro.metrorbt.ui.common.DialogGenericError;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.DialogTokenExpire;
import com.valsaro.metrorbt.ui.intro.ExceptionCasesActivity;

import java.util.List;

public class AdapterGroupItem2 extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private List<IGroup> mGroupList;
	
	public AdapterGroupItem2(Context context, List<IGroup> list) {
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mGroupList = list;
	}
	
	public int getCount() {
		return mGroupList.size();
	}
	
	/**
	 * An out-of-range position is caught here and returns null instead of throwing.
	 */
	public IGroup getItem(int position) {
		try {
			return mGroupList.get(position);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Every row reports id 0 and view type 0, so rows are one recyclable kind with no stable ids.
	 */
	public long getItemId(int arg0) {
		return 0;
	}

	public int getItemViewType(int arg0) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are rebound in full by inflateSlotView, which replaces the text, image and
		// remove listener each time.
		View view =  (convertView == null) ? mInflater.inflate(R.layout.layout_group_item, null) : convertView;
		return inflateSlotView(view, position);
	}
	
	private View inflateSlotView(View view, int position) {
		final IGroup group = mGroupList.get(position);
		if (group == null) {
			return view;
		}
		
		final IRbt rbt = group.getAssignedRbtForDisplay();
		
		ImageView ivPeopleImage = (ImageView) view.findViewById(R.id.peopleImage);
		
		// setLayerType exists only from API level 11, hence the version guard before forcing
		// software rendering.
		if (CheckingBuildVersionUtils.hasHoneycomb()) {
    		ivPeopleImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    	}
		
		ivPeopleImage.setDrawingCacheEnabled(false);
		
		TextView tvPeopleName = (TextView) view.findViewById(R.id.peopleName);
		String groupName = group.getGroupName();
		// A null group name is shown as an empty string, so a recycled row does not keep the
		// previous group's name.
		tvPeopleName.setText(groupName != null ? groupName : "");
		
		final TextView tvAlbumTitle = (TextView) view.findViewById(R.id.albumTitle);
		final ImageView ivAlbumImage = (ImageView) view.findViewById(R.id.albumImage);
		
		if (CheckingBuildVersionUtils.hasHoneycomb()) {
			ivAlbumImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		ivAlbumImage.setDrawingCacheEnabled(false);
		
		String title = rbt.getTitle();
		if (title == null) title = "";
		final String artist = rbt.getArtist();
		// For title "Song" and artist "X" this builds "<b>Song</b> " plus the formatted by-artist
		// string; with an empty artist only the bold title remains. Html.fromHtml renders the bold
		// markup.
		final String albumTitle = "<b>" + title + "</b> " + ((TextUtils.isEmpty(artist)) ? "" : String.format(mContext.getString(R.string.people_by_artist), artist));
		// The ring-ring-ring tone always shows its fixed title, whatever the tone's own title and
		// artist are.
		if (rbt.isRingRingRingRbt()) {
			tvAlbumTitle.setText(R.string.ring_ring_ring_title);
		} else {
			tvAlbumTitle.setText(Html.fromHtml(albumTitle));
		}
		
		// Shuffle is checked before ring-ring-ring, and only other tones load their own album art.
		if (rbt.isShuffleRbt()) {
			ivAlbumImage.setImageResource(R.drawable.thumbnail_shuffle);
		} else if (rbt.isRingRingRingRbt()) {
			ivAlbumImage.setImageResource(R.drawable.icon_ring_ring);
		} else {
			rbt.drawAlbumImage(ivAlbumImage, false);
		}
		
		Button btnRemove = (Button) view.findViewById(R.id.btnRemove);
		
		btnRemove.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The progress dialog stays up until the manager calls back; it is hidden before
				// any result is handled.
				final DialogProgress dialogWaiting = DialogProgress.createAndShowDialogWithMessage(mContext, R.string.common_indicator_please_wait_msg);
				ListenApp.instance().groupManager().deleteGroup(group, new IGroupManagerCallback() {
					
					public void onComplete(GroupManagerRequest request, GroupManagerError error) {
						dialogWaiting.hide();
						if (error == GroupManagerError.NONE) {
							Toast.makeText(mContext, R.string.toast_msg_group_removed, Toast.LENGTH_SHORT).show();
							// The adapter's list is not changed here; the refresh redraws from
							// whatever the shared list holds after the delete.
							notifyDataSetChanged();
						} else if (error == GroupManagerError.INVALID_TOKEN) {
							DialogTokenExpire.show(mContext);
						} else if (error == GroupManagerError.INVALID_SUBSCRIPTION_STATUS) {
							ExceptionCasesActivity.suspendedCustomerException(mContext);
						} else {
							// The generic error dialog gets an empty action, so closing it does
							// nothing further.
							DialogGenericError.show(mContext, error.toString(), new Runnable() {
								
								@Override
								public void run() {
								}
							});
						}
					}
				});
				
			}
		});
			
		return view;
	}

}
