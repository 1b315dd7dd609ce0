/*
 * Shows the people assigned to slots as a checkable list and texts the ones the user ticks.
 * Tapping a row flips its flag in mSmsEnabled and redraws the list. The send button opens a
 * confirm dialog. Confirming collects the non-empty phone numbers of ticked rows and hands them to
 * SendSmsTask. That task sends each SMS off the UI thread, then shows a toast and closes the
 * screen. mIsRunning is shared between the UI thread and the task so that only one batch runs at a
 * time.
 */
package com.valsaro.metrorbt.ui.main.people;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.model.people.IPeople;
import com.valsaro.metrorbt.domain.model.slot.ISlotList;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.foundation.phonenumber.PhoneUtil;
import com.valsaro.metrorbt.ui.common.DialogMessage;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.common.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 
 *	Activity below shows people who will receive message
 */
public class WhoReceivesMessageActivity extends BaseActivity {
	
	/**
	 * Slots with assigned people; the adapter and the send step both read it by row position.
	 */
	private ISlotList mSlotList;
	/**
	 * One send flag per list row, indexed by adapter position; sized from the assigned-slot count
	 * when the view is built, and all false at start.
	 */
	private boolean[] mSmsEnabled;
	private WhoReceivesMessageListAdapter mWhoReceivesMessageListAdapter; 
	/**
	 * Set while a SendSmsTask is sending so a second confirm cannot start another batch; cleared
	 * when the task completes or when both send attempts fail for a number.
	 */
	private AtomicBoolean mIsRunning = new AtomicBoolean();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        finishIfListenAppNotInitialized();
		// The content view must be in place before initTitleBar and initMainView, because both
		// look up their views with findViewById.
		initContentView();
		initTitleBar();
		initMainView();
		overridePendingTransition(R.anim.translation_from_right_to_left, R.anim.translation_none);
	}

	/**
	 * Sends every phone number passed to execute on the task's worker thread, then returns to the
	 * UI thread to confirm and close the screen.
	 */
	private class SendSmsTask extends AsyncTask<String, Void, Void> {
		/**
		 * Becomes true only when at least one number was passed; with an empty call the task ends
		 * without a toast or finish.
		 */
		private Boolean isSendAnyone = false;
		
		@Override
		protected Void doInBackground(String... params) {
			mIsRunning.set(true);
			
			if(params.length>0){
				isSendAnyone = true;
				// Numbers are sent one after another; one failure does not stop the rest, because
				// sendSms catches its own exceptions.
				for (int i = 0; i < params.length; i++) {
					sendSms(params[i]);
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mIsRunning.set(false);
			// The success toast and finish depend only on numbers having been passed, not on each
			// send succeeding.
			if(isSendAnyone){
				Toast.makeText(WhoReceivesMessageActivity.this, R.string.who_receives_message_toast_send_message, Toast.LENGTH_SHORT).show();
				WhoReceivesMessageActivity.this.finish();
				
			}
		}
		
		/**
		 * Sends the full message, falling back to the short message if that fails
		 */
		private void sendSms(String phone)
		{
			try
			{
				String number = PhoneUtil.replace44to0IfLengthIs12(phone);
				// The message template takes the shared link as its single format argument.
				String msg = String.format(getString(R.string.who_receives_message_sms_msg), getString(R.string.common_listen_link));
				SmsManager.getDefault().sendTextMessage(number, null, msg, null, null);
			}catch(Exception ex)
			{
				ex.printStackTrace();
				try
				{
					// The retry converts the number again and sends the short template instead.
					String number = PhoneUtil.replace44to0IfLengthIs12(phone);
					String msg = String.format(getString(R.string.who_receives_message_sms_short_msg), getString(R.string.common_listen_link));
					SmsManager.getDefault().sendTextMessage(number, null, msg, null, null);
				}catch(Exception ex2)
				{
					ex2.printStackTrace();
					// Clears the guard at once, before onPostExecute would clear it.
					mIsRunning.set(false);
					// sendSms runs on the task's worker thread; the toast and finish belong on the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(WhoReceivesMessageActivity.this, R.string.sms_error_toast_msg, Toast.LENGTH_SHORT).show();
							WhoReceivesMessageActivity.this.finish();
						}
					});
				}
			}
		}		
	}
	
	/**
	 * Display list of people who can receive the message
	 */
	private void initMainView()
	{
		try
		{
			mSlotList = ListenApp.instance().slotManager().getPeopleAssignedSlots();
			// Every flag starts false, so nobody is ticked until rows are tapped.
			mSmsEnabled = new boolean[mSlotList.getAssignedSlotCount()];
			mWhoReceivesMessageListAdapter = new WhoReceivesMessageListAdapter(this, R.layout.layout_status_play_to_item,
					mSlotList);
			ListView lv = (ListView) findViewById(R.id.lvWhoReceivesMessage);
			lv.setAdapter(mWhoReceivesMessageListAdapter);
			lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					changeIsWhoReceivesMessage(position);
				}
			});
			Button btnSendMessage = (Button) findViewById(R.id.btnSendMessage);
			btnSendMessage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showPopupMsgToSendMessage();
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}    
	}
	
	/**
	 * Show popup to send message 
	 */
	private void showPopupMsgToSendMessage()
	{
		DialogMessage.show(this, R.string.person_send_sms, R.string.person_send_sms_msg_who_receives_message,
				R.string.common_btn_send_title, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendSmsToAssignedPeople();
					}
				},
				R.string.common_btn_cancel_title, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
	}
	
	/**
	 * Send message to assigned people
	 */
	private void sendSmsToAssignedPeople()
	{
		// Ignores the request while an earlier batch is still sending.
		if(mIsRunning.get())
			return;
		
		GAUtils.sendEventToGA(this, "People", "LetThemPlayToMe", "SendMessage", null, null);
		List<String> phoneList = new ArrayList<String>(); 
		try
		{
			// Walks every slot position so flags and slots line up by index; a ticked person with
			// an empty number is skipped. For example, with flags {true,false,true} and no number
			// for the third person, only the first person's number is collected.
			int size = mSlotList.getSlotCount();
			for (int i = 0; i < size; i++) {
				if(mSmsEnabled[i])
				{
					IPeople item = mSlotList.getSlot(i).getAssignedPeople();
					if(!TextUtils.isEmpty(item.getPhoneNumber()))
					{
						phoneList.add(item.getPhoneNumber());
					}
				}
			}
			// With no numbers collected, no task is started and the nobody-message toast is shown
			// instead.
			if(phoneList.size()>0)
				new SendSmsTask().execute(phoneList.toArray(new String[phoneList.size()]));
			else
				Toast.makeText(WhoReceivesMessageActivity.this, R.string.who_receives_message_toast_nobody_message, Toast.LENGTH_SHORT).show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		} 
		
	}
	
	/**
	 * Toggles whether the item at the given position receives the message
	 * @param position index of the item
	 */
	private synchronized void changeIsWhoReceivesMessage(final int position)
	{
		// Logs the value before it flips; synchronized serialises toggles on this activity.
		UiUtils.log("WhoReceivesMessageActivity","changeIsWhoReceivesMessage() position = " + position + " value = " + mSmsEnabled[position]);
		mSmsEnabled[position] = !mSmsEnabled[position];
		
		// Redraws the rows so getView picks up the new check icon.
		mWhoReceivesMessageListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Init main content view
	 */
	private void initContentView()
	{
		// The title bar and this screen's layout are added, in that order, under the default root
		// view.
		ViewGroup rootView = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_default_view, null);
		getLayoutInflater().inflate(R.layout.layout_title_bar_default, rootView);
		getLayoutInflater().inflate(R.layout.activity_who_receives_message, rootView);
		setContentView(rootView);
	}
	
	/**
	 * Init title bar
	 */
	private void initTitleBar()
	{
		TextView tvTitle = (TextView) findViewById(R.id.tv_title_bar_title);        
		tvTitle.setText(R.string.who_receives_message_title);   
		Button btnBack = (Button) findViewById(R.id.btn_title_bar_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after super so that the slide-out animation replaces the default exit transition.
		overridePendingTransition(R.anim.translation_none, R.anim.translation_from_left_to_right);
	}
	
	/**
	 * Rows mirror the slot list by position; each row's check icon is read from the outer
	 * mSmsEnabled array.
	 */
	class WhoReceivesMessageListAdapter extends BaseAdapter
	{	
		Context mContext;
		LayoutInflater mInflater;
		int mLayout;
		ISlotList mPlayToList;
		
		public WhoReceivesMessageListAdapter(Context context, int textViewResourceId, ISlotList ac) {
			mContext = context;
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mLayout = textViewResourceId;
			mPlayToList = ac;
		}
		
		@Override
		public int getCount() {
			return mPlayToList.getSlotCount();
		}
		
		@Override
		public Object getItem(int position) {
			return mPlayToList.getSlot(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View itemView;
			final int pos = position;
			
			// Reuses a recycled row when one is offered and inflates one otherwise; the name and
			// icon are always rebound, so no stale content remains.
			if (view == null) {
				itemView = mInflater.inflate(mLayout, parent, false);
			}else{
				itemView = view;
			}
			
			String text = mPlayToList.getSlot(position).getAssignedPeople().getName();
			TextView tv = (TextView)itemView.findViewById(R.id.tvTitle);
			tv.setText(text);
			
			ImageView iv = (ImageView)itemView.findViewById(R.id.ivIsPlayTo);
			if(mSmsEnabled[pos] == true){
				iv.setImageResource(R.drawable.icon_check_normal);
			}else{
				iv.setImageResource(R.drawable.icon_check_disable);
			}

			return itemView;
		}
	}
}
