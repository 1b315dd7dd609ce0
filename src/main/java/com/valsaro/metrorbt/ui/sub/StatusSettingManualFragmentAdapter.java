/*
 * Backs the manual status settings screen: a list of statuses, each with title, artist, thumbnail,
 * favorite toggle and audio preview, plus stand-alone header and footer views built on demand. The
 * list rows come from mStatusList, and the constructor keeps a clone of it so isChanged can later
 * report whether any status differs. The header and footer builders (who hears, ringer mode, auto
 * SMS reply, auto SMS response, favorite store link) each inflate a fresh view and wire it
 * straight to the app's status manager for StatusType.Manual. Row audio state lives in one
 * SimpleMediaPlayerUiController, whose change callback makes the whole list rebind.
 */
package com.valsaro.metrorbt.ui.sub;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManager;
import com.valsaro.metrorbt.domain.model.status.IStatus;
import com.valsaro.metrorbt.domain.model.status.IStatusList;
import com.valsaro.metrorbt.domain.model.status.RingerMode;
import com.valsaro.metrorbt.domain.model.status.impl.StatusList;
import com.valsaro.metrorbt.foundation.layout.IndicatorView;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.common.SimpleMediaPlayerUiController;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.main.status_manual.StatusWhoHearsActivity;

public class StatusSettingManualFragmentAdapter extends BaseAdapter 
{
	/**
	 * Used for inflating views, permission checks, analytics and starting activities; it stays
	 * null when the constructor gets a null activity.
	 */
	private Activity mActivity;
	/**
	 * mStatusList feeds the rows and is returned by getStatusList; mPrevStatusList is the clone
	 * taken at construction that isChanged compares against.
	 */
	private IStatusList mStatusList, mPrevStatusList;
	/**
	 * Shared by every row; it tracks which position is playing, and its OnDataChanged callback
	 * calls notifyDataSetChanged so visible rows redraw their play and indicator state.
	 */
	private SimpleMediaPlayerUiController mSimpleMediaPlayerUiController;
	/**
	 * Holds the last header built by getWhoHearsView so refreshViewWhoHears can update it later;
	 * each new getWhoHearsView call replaces it.
	 */
	private View whoHearsHeaderView;
	
	
	public StatusSettingManualFragmentAdapter(Activity activity, IStatusList statusList) 
	{
		// With a null activity the constructor returns at once and every field stays null.
		if (activity==null) return;
		
		mActivity = activity;
		mStatusList = statusList;
		// A null list is replaced by an empty StatusList, so getCount and the clone below always
		// have a list to work on.
		if (mStatusList==null) {
			mStatusList = new StatusList();
		}
		mPrevStatusList = mStatusList.clone();
		
		mSimpleMediaPlayerUiController = new SimpleMediaPlayerUiController(new SimpleMediaPlayerUiController.OnDataChanged() {
			@Override
			public void onDataChanged() 
			{
				notifyDataSetChanged();
			}});
	}
	
	
	@Override
	public int getCount() 
	{
		// When UiUtils.isRegionKorea() is true the list reports zero rows, so the ListView shows
		// only its headers and footers.
		if (UiUtils.isRegionKorea()) return 0;
		else return mStatusList.getStatusCount();
	}

	@Override
	public Object getItem(int position) 
	{
		return mStatusList.getStatus(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// Matches getCount: in that region there are no rows, so the ListView does not ask for a
		// row view.
		if (UiUtils.isRegionKorea()) return convertView; 
		
		View v = convertView;
		// A recycled convertView is reused as is; getViewForListViewItem rewrites every field and
		// listener, so no state from its last position remains.
		if (v==null) {
			LayoutInflater vi = (LayoutInflater)mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.layout_status_setting_list_item, null, false);
		}
		getViewForListViewItem(v, position);
		
		return v;
	}
	
	
	public View getWhoHearsView() 
	{
		LayoutInflater vi = (LayoutInflater)mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// The inflated header is stored in the field before initViewWhoHears runs, because
		// refreshViewWhoHears reads only the field and returns early when it is null.
		whoHearsHeaderView = vi.inflate(R.layout.layout_who_hears_your_status, null, false);
		initViewWhoHears();
		return whoHearsHeaderView;
	}
	
	public View getSelectRingerView()
	{
		LayoutInflater vi = (LayoutInflater)mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View v = vi.inflate(R.layout.layout_select_ringer_while, null, false);
		
		// Without a status manager the view is returned with no buttons selected and no click
		// handling.
		final IStatusManager statusManager = ListenApp.instance().statusManager();
		if ( statusManager == null)
			return v;
		
		final ViewGroup llBtnRingerMute = (ViewGroup) v.findViewById(R.id.llBtnRingerMute);
		final ViewGroup llBtnRingerVibrate = (ViewGroup) v.findViewById(R.id.llBtnRingerVibrate);
		final ViewGroup llBtnRingerRing = (ViewGroup) v.findViewById(R.id.llBtnRingerRing);
		
		// Only the button matching the stored mode starts selected; any other mode leaves all
		// three unselected.
		final RingerMode mode = statusManager.getRingerMode(StatusType.Manual);
		switch ( mode )
		{
		case Silent:
			llBtnRingerMute.setSelected(true);
			break;
		case Vibrate:
			llBtnRingerVibrate.setSelected(true);
			break;
		case Sound:
			llBtnRingerRing.setSelected(true);
			break;
		default:
			break;
		}
		
		llBtnRingerMute.setOnClickListener( new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Silent mode requires a permission check first
				if (!UiUtils.checkSilentModePermission(mActivity)) return;
				
				// The three buttons act as a radio group: each handler selects itself and clears
				// the other two before storing the mode.
				llBtnRingerMute.setSelected(true);
				llBtnRingerVibrate.setSelected(false);
				llBtnRingerRing.setSelected(false);
				
				statusManager.setRingerMode(StatusType.Manual, RingerMode.Silent);
				GAUtils.sendEventToGA(mActivity, "General", "SSM", "Ringer", RingerMode.Silent.toString(), null);
			}
			
		});
		
		llBtnRingerVibrate.setOnClickListener( new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Vibrate needs no permission check, unlike the mute button.
				llBtnRingerMute.setSelected(false);
				llBtnRingerVibrate.setSelected(true);
				llBtnRingerRing.setSelected(false);
				
				statusManager.setRingerMode(StatusType.Manual, RingerMode.Vibrate);
				GAUtils.sendEventToGA(mActivity, "General", "SSM", "Ringer", RingerMode.Vibrate.toString(), null);	
			}
			
		});

		llBtnRingerRing.setOnClickListener( new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				llBtnRingerMute.setSelected(false);
				llBtnRingerVibrate.setSelected(false);
				llBtnRingerRing.setSelected(true);
				// Sound mode is stored, then the choice is sent to analytics as its enum name.
				statusManager.setRingerMode(StatusType.Manual, RingerMode.Sound);
				
				GAUtils.sendEventToGA(mActivity, "General", "SSM", "Ringer", RingerMode.Sound.toString(), null);
			}
			
		});

		return v;
	}
	
	public View getAutoSmsReplyView() 
	{
		LayoutInflater vi = (LayoutInflater)mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		final View v = vi.inflate(R.layout.layout_status_setting_auto_sms_reply, null, false);
		
		final IStatusManager statusManager = ListenApp.instance().statusManager();
		if (statusManager==null) return v;
		
		final EditText etAutoSmsReply = (EditText) v.findViewById(R.id.etAutoSmsReply);
		// The stored message is set before the TextWatcher is added below, so filling the field
		// does not write the same text straight back to the status manager.
		String smsReplyMsg = statusManager.getSmsReplyMsg(StatusType.Manual);
		if (!TextUtils.isEmpty(smsReplyMsg)) {
			etAutoSmsReply.setText(smsReplyMsg);
		}
		// Focus switches between the input drawable with dark text and the plain drawable with
		// grey text.
		etAutoSmsReply.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if (hasFocus) {
					etAutoSmsReply.setBackgroundResource(R.drawable.message_text_box_input);
					etAutoSmsReply.setTextColor(Color.parseColor("#333333"));
				} else {
					etAutoSmsReply.setBackgroundResource(R.drawable.message_text_box);
					etAutoSmsReply.setTextColor(Color.parseColor("#888888"));
				}
			}});
		etAutoSmsReply.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
			}
			public void afterTextChanged(Editable s) 
			{
				// Every edit stores the whole current text, so the status manager always holds
				// what is shown, including an empty string after clearing.
				if (s!=null && s.toString()!=null) {
					statusManager.setSmsReplyMsg(StatusType.Manual, s.toString());
				}
			}});
		
		final Button btnOnOffAutoSmsReply = (Button) v.findViewById(R.id.btnOnOffAutoSmsReply);
		// The button's selected state mirrors the stored enabled flag, and the click handler below
		// reads it as the current on or off state.
		btnOnOffAutoSmsReply.setSelected(statusManager.isEnabledAutoSmsReply(StatusType.Manual));
		if (statusManager.isEnabledAutoSmsReply(StatusType.Manual)) {	//	on
			etAutoSmsReply.setBackgroundResource(R.drawable.message_text_box);
			etAutoSmsReply.setTextColor(Color.parseColor("#888888"));
			etAutoSmsReply.setEnabled(true);
		} else {	// off
			etAutoSmsReply.setBackgroundResource(R.drawable.message_text_box);
			etAutoSmsReply.setTextColor(Color.parseColor("#cccccc"));
			etAutoSmsReply.setEnabled(false);
		}
		
		btnOnOffAutoSmsReply.setOnClickListener( new View.OnClickListener() 
		{
			@Override
			public void onClick(View clicked) 
			{
				// isSelected still holds the old state here, so the stored flag becomes its
				// opposite; for example a selected (on) button stores false, takes the on to off
				// branch, and ends unselected with the description suffix Off.
				statusManager.enableAutoSmsReply(StatusType.Manual, !btnOnOffAutoSmsReply.isSelected());
				if (btnOnOffAutoSmsReply.isSelected()) {	// on -> off
					etAutoSmsReply.setBackgroundResource(R.drawable.message_text_box);
					etAutoSmsReply.setTextColor(Color.parseColor("#cccccc"));
					etAutoSmsReply.setEnabled(false);
					GAUtils.sendEventToGA(mActivity, "General", "SSM", "AutoSmsReplyOff", null, null);
				} else {	// off -> on
					etAutoSmsReply.setBackgroundResource(R.drawable.message_text_box);
					etAutoSmsReply.setTextColor(Color.parseColor("#888888"));
					etAutoSmsReply.setEnabled(true);
					GAUtils.sendEventToGA(mActivity, "General", "SSM", "AutoSmsReplyOn", null, null);
				}
				
				// value names the new state; the selected flag and the accessibility description
				// are updated last, after the old state has been used for every decision above.
				String value = (!btnOnOffAutoSmsReply.isSelected()) ? "On": "Off";
				btnOnOffAutoSmsReply.setSelected(value.equals("On"));
				btnOnOffAutoSmsReply.setContentDescription(
					v.getContext().getResources().getString(R.string.status_setting_auto_sms_reply)
					+ " " +value);
			}});
		
		return v;
	}
	
	
	public View getAutoSmsReponseView() 
	{
		LayoutInflater vi = (LayoutInflater)mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		final View v = vi.inflate(R.layout.layout_status_setting_auto_sms_response, null, false);
		
		final IStatusManager statusManager = ListenApp.instance().statusManager();
		if (statusManager==null) return v;
		
		final EditText etAutoSmsResponse = (EditText) v.findViewById(R.id.etAutoSmsResponse);
		// Same flow as the auto SMS reply view, but reading and writing the response message and
		// its own enabled flag.
		String smsReplyMsg = statusManager.getSmsResponseMsg(StatusType.Manual);
		if (!TextUtils.isEmpty(smsReplyMsg)) {
			etAutoSmsResponse.setText(smsReplyMsg);
		}
		etAutoSmsResponse.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if (hasFocus) {
					etAutoSmsResponse.setBackgroundResource(R.drawable.message_text_box_input);
					etAutoSmsResponse.setTextColor(Color.parseColor("#333333"));
				} else {
					etAutoSmsResponse.setBackgroundResource(R.drawable.message_text_box);
					etAutoSmsResponse.setTextColor(Color.parseColor("#888888"));
				}
			}});
		// Each edit is stored at once through setSmsResponseMsg.
		etAutoSmsResponse.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
			}
			public void afterTextChanged(Editable s) 
			{
				if (s!=null && s.toString()!=null) {
					statusManager.setSmsResponseMsg(StatusType.Manual, s.toString());
				}
			}});
		
		final Button btnOnOffAutoSmsResponse = (Button) v.findViewById(R.id.btnOnOffAutoSmsResponse);
		btnOnOffAutoSmsResponse.setSelected(statusManager.isEnabledAutoSmsResponse(StatusType.Manual));
		
		// Initial field state follows the stored flag: enabled with grey text when on, disabled
		// with lighter text when off.
		if (statusManager.isEnabledAutoSmsResponse(StatusType.Manual)) {	//	on
			etAutoSmsResponse.setBackgroundResource(R.drawable.message_text_box);
			etAutoSmsResponse.setTextColor(Color.parseColor("#888888"));
			etAutoSmsResponse.setEnabled(true);
		} else {	// off
			etAutoSmsResponse.setBackgroundResource(R.drawable.message_text_box);
			etAutoSmsResponse.setTextColor(Color.parseColor("#cccccc"));
			etAutoSmsResponse.setEnabled(false);
		}
		
		btnOnOffAutoSmsResponse.setOnClickListener( new View.OnClickListener() 
		{
			@Override
			public void onClick(View clicked) 
			{
				// The old selected state decides both the stored flag and the branch, exactly as
				// in the reply toggle.
				statusManager.enableAutoSmsResponse(StatusType.Manual, !btnOnOffAutoSmsResponse.isSelected());
				if (btnOnOffAutoSmsResponse.isSelected()) {	// on -> off
					etAutoSmsResponse.setBackgroundResource(R.drawable.message_text_box);
					etAutoSmsResponse.setTextColor(Color.parseColor("#cccccc"));
					etAutoSmsResponse.setEnabled(false);
					GAUtils.sendEventToGA(mActivity, "General", "SSM", "AutoSmsResponseOff", null, null);
				} else {	// off -> on
					etAutoSmsResponse.setBackgroundResource(R.drawable.message_text_box);
					etAutoSmsResponse.setTextColor(Color.parseColor("#888888"));
					etAutoSmsResponse.setEnabled(true);
					GAUtils.sendEventToGA(mActivity, "General", "SSM", "AutoSmsResponseOn", null, null);
				}
				
				String value = (!btnOnOffAutoSmsResponse.isSelected()) ? "On": "Off";
				btnOnOffAutoSmsResponse.setSelected(value.equals("On"));
				
				// The description uses a different string resource from the reply toggle, followed
				// by On or Off.
				btnOnOffAutoSmsResponse.setContentDescription(
					v.getContext().getResources().getString(R.string.status_setting_auto_response_incoming_call)
					+ " " +value);
			}});
		
		return v;
	}
	
	/**
	 * Despite its name it builds and returns a new view rather than setting one.
	 */
	public View setFavoriteStatusView() 
	{
		LayoutInflater vi = (LayoutInflater)mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View v = vi.inflate(R.layout.layout_your_favorite_status, null, false);
		
		initViewFavoriteStatus(v);
		
		return v;
	}

	private void initViewWhoHears() 
	{
		refreshViewWhoHears();
	}
	
	public void refreshViewWhoHears() 
	{
		// Does nothing until getWhoHearsView has built the header.
		if ( whoHearsHeaderView == null )
			return;
		
		TextView tvCallersName = (TextView) whoHearsHeaderView.findViewById(R.id.tvCallersName);
		TextView tvStatus = (TextView) whoHearsHeaderView.findViewById(R.id.tvWhoHearsStatus);
		ImageView ivIcon = (ImageView) whoHearsHeaderView.findViewById(R.id.ivIconCaller);
		
		Button btnWhoHears = (Button) whoHearsHeaderView.findViewById(R.id.btnWhoHears);
		// The click listener is set again on every refresh; it opens StatusWhoHearsActivity for
		// the manual status with request code 100.
		btnWhoHears.setOnClickListener( new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				StatusWhoHearsActivity.show(mActivity, 100, StatusType.Manual);
				
				GAUtils.sendEventToGA(mActivity, "General", "SSM", "WhoHears", null, null);	//who hears button
			}});
		
		// When every slot is enabled the header shows the regular callers label and everyone text;
		// otherwise it shows the specific callers label with a summary string from UiUtils.
		if (UiUtils.isAllSlotsStatusEnabled(StatusType.Manual)) {
			tvCallersName.setText(R.string.status_settings_people_regular_callers);
			ivIcon.setBackgroundResource(R.drawable.icon_caller_regular_teal_01);
			tvStatus.setText(R.string.status_settings_people_everyone_hear);
		} else {
			tvCallersName.setText(R.string.status_settings_people_specific_callers);
			ivIcon.setBackgroundResource(R.drawable.icon_caller_specific_teal_01);
			tvStatus.setText(UiUtils.getWhoHearsStatusStr(mActivity, StatusType.Manual));
		}
	}
	
	private void initViewFavoriteStatus(View v) 
	{
		Button btnGetMore = (Button) v.findViewById(R.id.btnGetMore);
		btnGetMore.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// The preference is written before the main activity starts.
				ListenAppConfig.Preference.ON_RESUME_MAIN_ACTIVITY_MOVE_TO_STORE_FOR_STATUS.setValue(true);
				
				Intent intent = new Intent(mActivity, UiUtils.getMainActivityClass());
				// FLAG_ACTIVITY_CLEAR_TOP brings an existing main activity instance to the front,
				// closing the activities above it in the task.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mActivity.startActivity(intent);
			}
		});
	}
	
	private void getViewForListViewItem(View v, final int position) 
	{
		final IStatus status = mStatusList.getStatus(position);
		
		TextView tvTitle = (TextView) v.findViewById(R.id.tvTitle);
		tvTitle.setText(status.getRbt().getTitle());
		TextView tvArtist = ((TextView) v.findViewById(R.id.tvArtist));
		// Both branches set text and visibility, because a recycled row may still show the
		// previous artist or be hidden.
		if (status.getRbt().getArtist() != null) {
			tvArtist.setText(status.getRbt().getArtist());
			tvArtist.setVisibility(View.VISIBLE);
		} else {
			tvArtist.setText("");
			tvArtist.setVisibility(View.GONE);
		}
		ImageView ivThumbnail = (ImageView) v.findViewById(R.id.ivThumbnail);
		// Drawing cache is turned off before drawImage loads the thumbnail for this status.
		ivThumbnail.setDrawingCacheEnabled(false);
		status.drawImage(ivThumbnail, false);
		
		ImageView ivFavorite = (ImageView)v.findViewById(R.id.ivFavorite);
		ivFavorite.setSelected(status.isFavorite());
		// The listener is replaced on each bind so it points at this position's status; flipping
		// the view's selection updates the status object itself, which isChanged can later detect.
		ivFavorite.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				boolean selected = !v.isSelected();
				v.setSelected(selected);
				status.setFavorite(selected);
			}});
				
		final ToggleButton btnAudioPlay = (ToggleButton) v.findViewById(R.id.btnAudioPlay);
		final IndicatorView listenIndicatorView = (IndicatorView) v.findViewById(R.id.ivIndicator);
		
		// Registers this row's audio URL and id under its position, then restores play button and
		// indicator from the controller, so a recycled row shows the state of its new position.
		mSimpleMediaPlayerUiController.setAudioUrl(position, status.getRbt().getAudioUrl(), status.getRbt().getId());
		btnAudioPlay.setChecked(mSimpleMediaPlayerUiController.isPlayButtonEnabled(position));
		listenIndicatorView.setEnabled(mSimpleMediaPlayerUiController.isIndicatorEnabled(position));
		
		btnAudioPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				// The controller handles the play or stop for this position; its change callback
				// then triggers notifyDataSetChanged to redraw the rows.
				mSimpleMediaPlayerUiController.setOnPlayButtonClickListener(position, btnAudioPlay);
			}});
		
	}

	/**
	 * Returns true at the first index where the current status is not isEqual to the snapshot; for
	 * example, if index 1 differs, the loop returns at i=1 without checking later entries.
	 */
	public boolean isChanged() 
	{
		if (mPrevStatusList == null) {
			return false;
		}
		
		// The loop is bounded by the snapshot's count, so statuses beyond that count are not
		// compared.
		for (int i=0; i<mPrevStatusList.getStatusCount(); i++) {
			IStatus status = mPrevStatusList.getStatus(i);
			if (!mStatusList.getStatus(i).isEqual(status)) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Returns the live list behind the rows, not the snapshot.
	 */
	public IStatusList getStatusList() {
		return mStatusList;
	}
}
