/*
 * Shows a transparent, title-less popup where the user picks one of the favourite statuses, sets a
 * duration with a draggable selector and asks the server to start that status. onCreate builds the
 * layout first, then waits for ListenApp to start before filling the list; if start-up fails,
 * SplashActivity is opened instead. The duration track is laid out in onWindowFocusChanged, once
 * view widths are known. Dragging the selector and tapping a list row both write the chosen index
 * into mStatusDurationLevel, which the Start button turns into minutes. Preview audio is stopped
 * when the popup pauses, is closed or starts a status successfully.
 */
package com.valsaro.metrorbt.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.domain.components.starter.IStarterCallback;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManagerCallback;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerError;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerRequest;
import com.valsaro.metrorbt.domain.model.slot.ISlot;
import com.valsaro.metrorbt.domain.model.status.IStatus;
import com.valsaro.metrorbt.domain.model.status.IStatusList;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.foundation.layout.IndicatorView;
import com.valsaro.metrorbt.ui.common.DialogGenericError;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.DialogTokenExpire;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.common.SimpleMediaPayer;
import com.valsaro.metrorbt.ui.common.SimpleMediaPlayerUiController;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.intro.ExceptionCasesActivity;
import com.valsaro.metrorbt.ui.intro.SplashActivity;

public class AppWidgetStatusPopupActivity extends BaseActivity
{
    /**
     * Index into mDurationLevel for the chosen duration; it starts at 0. The last index means a
     * duration of 0 minutes, both when starting a status and in durationMinuteToLevel.
     */
    private int mStatusDurationLevel;
    /**
     * Labels added to the duration track, one per entry in mDurationLevel. They are created only
     * on the first call of initDurationSeek and reused after that, so repeated focus changes do
     * not add more labels.
     */
    private TextView[] mTvDurationSelectorBgLevel = null;
    private ViewGroup mLlDurationSelector;
    /**
     * Floating bubble that shows the current duration while the selector is dragged. It is created
     * on ACTION_DOWN and dismissed and cleared on ACTION_UP.
     */
    private PopupWindow mDurationPopupWindow;
    /**
     * Duration labels read from R.array.durationLevel; they stay null until initDurationSeek first
     * runs.
     */
    private String[] mDurationLevel = null;
    private ViewGroup mRootView;
    private IStatusList mStatusList;
    private StatusListAdapter mStatusListAdapter;
    
	/**
	 * Scales by densityDpi / 160, the baseline density. For example, at 480 dpi the factor is 3,
	 * so 35 dp becomes 105 px; the cast truncates any fraction.
	 */
	private int convertDpToPixels(float dp)
	{
		Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return (int) (dp * (metrics.densityDpi / 160f));
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The content view must exist before the start callback runs, because initStatusList looks
        // up the list view through mRootView.
        initContentView();
        
        final DialogProgress dialog = DialogProgress.createAndShowDialogWithMessage(this, R.string.common_indicator_please_wait_msg);
        
        // App start-up completes asynchronously; the progress dialog stays up until onComplete
        // hides it, whatever the result.
        ListenApp.instance().start(new IStarterCallback()
		{
			@Override
			public void onComplete(boolean success)
			{
				dialog.hide();
				
				if (!success)
				{
					/**
					 * App configurations failed. Start the splash screen to handle
					 * it accordingly.
					 */
		        	Intent intent = new Intent(AppWidgetStatusPopupActivity.this, SplashActivity.class);
		        	startActivity(intent);
		        	finish();
		        	return;
				}
				
				// The list is filled only after a successful start, since the favourite statuses
				// come from the status manager.
				initStatusList();
			}
		});
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
    	/**
    	 * Note. Duration seek area layout initialization strongly depends on Duration seek area
    	 * screen size. Because of that it must only be initialized when layout is built
    	 * and it's is width is defined.
    	 */
    	try
    	{
    		// Runs on every focus change, gain or loss. Exceptions are caught here so that a
    		// layout that is not ready yet cannot stop the super call below.
    		initDurationSeek();
		}
    	catch (Exception e)
		{
			e.printStackTrace();
		}
    	super.onWindowFocusChanged(hasFocus);
    }
    
    /**
     * Checks whether at least one slot has manual status play enabled
     */
    private boolean isPeopleAssignToPlayTo()
    {
    	try
    	{
    		// Counts slots rather than returning at the first match. The result is true as soon as
    		// any one slot qualifies.
    		int cntOfSlotsWithEnabledStatusPlay = 0;
    		
    		/**
    		 * Groups handling
    		 */
    		for (ISlot slot : ListenApp.instance().slotManager().getSlots())
    		{
    			/**
    			 * Empty slots are skipped
    			 */
    			if (slot.isEmpty())
    				continue;
    			
    			if (slot.isStatusPlayEnabled(StatusType.Manual))
    				++cntOfSlotsWithEnabledStatusPlay;
    		}
    		
    		/**
    		 * All others slot handling
    		 */
    		ISlot slotForOthers = ListenApp.instance().slotManager().getSlotForOthers();
    		// The slot for others is checked without the isEmpty skip that grouped slots get.
    		if (slotForOthers.isStatusPlayEnabled(StatusType.Manual))
    			++cntOfSlotsWithEnabledStatusPlay;
    		
    		if (cntOfSlotsWithEnabledStatusPlay != 0)
    			return true;
    		else
    			return false;
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		// Any failure while reading slots is treated as nobody to play to, so Start then shows
    		// the nobody-will-hear toast.
    		return false;
    	}
    }
    
    private void initContentView()
    {
        try
        {
	        /**
	         * requestWindowFeature MUST be called before adding contents to
	         * the window.
	         */
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        
	        /**
	         * Set window background to transparent. This must be called before
	         * calling setContentView.
	         */
	        Window window = getWindow();
	        // getWindow can return null, in which case the default window background is kept.
	        if (window != null)
	        	window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	
	        /**
	         * Widget controls
	         */
	        mRootView = (ViewGroup)getLayoutInflater().inflate(R.layout.layout_default_view, null);
	        getLayoutInflater().inflate(R.layout.layout_widget_status_popup, mRootView);
	        setContentView(mRootView);
	        
	        /**
	         * Start button handling. Send status activation request to server when user pressed Start button.
	         */
			((Button)mRootView.findViewById(R.id.btnStart)).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						/**
						 * Get selected status and send a Start request to server
						 */
						final IStatus selectedStatus = mStatusListAdapter.getSelectedStatus();
						// Nothing happens without a selection. The adapter is given the first
						// status as its default selection, so a selection exists from the start.
						if (selectedStatus != null)
						{
			    			/**
							 * Ensure that user has sufficient rights
			    			 */
							if (UiUtils.checkSubscriptionPendingOrWaitingUnsubscriptionAndShowPopup(AppWidgetStatusPopupActivity.this))
			    				return;
							
							if (isPeopleAssignToPlayTo())
							{
								int minute = 0;
								// The label at the current index is read as a number of hours,
								// except for the last label. For example, a label of "1.5" gives
								// (int)(1.5 * 60) = 90 minutes, while the last index always gives
								// 0.
								String time = mDurationLevel[mStatusDurationLevel];
			        			if((mDurationLevel.length - 1) == mStatusDurationLevel)
			        				minute = 0;
			        			else
			        				minute = (int)(Float.parseFloat(time) * 60.0f);
			                    
			                    GAUtils.sendEventToGA(AppWidgetStatusPopupActivity.this, "Widget", "Widget", "StatusStart", null, (long) minute);
			                    // The duration is stored on the status object itself before the
			                    // request is sent, so the request carries it.
			                    selectedStatus.setDuration(minute);
			                	
								final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(mRootView.getContext(), R.string.common_indicator_loading_msg);
			                	
			            		/**
			            		 * Send a start request to server 
			            		 */
			            		ListenApp.instance().statusManager().activateStatus(selectedStatus, new IStatusManagerCallback()
			            		{
		            				@Override
									public void onComplete(StatusManagerRequest request, StatusManagerError error)
		            				{
		            					// The callback is filtered by request type, and only
		            					// ACTIVATE_STATUS results are acted on.
		            					if (request == StatusManagerRequest.ACTIVATE_STATUS)
		            					{
		            						dialogProgress.hide();
		            						
		            						if (error == StatusManagerError.NONE)
		            						{
		            							// Preview playback is stopped before the popup
		            							// closes, so that no audio is left running.
		            							SimpleMediaPayer.stop();
		            							
		            			        		/**
		            			        		 * Show toast message
		            			        		 */
		            			        		String txt = getString(R.string.on_going_toast_message);
		            			        		// The toast text is a format string that has the
		            			        		// status title inserted into it.
		            			        		txt = String.format(txt, selectedStatus.getTitle());
		            									
		            			        		Toast.makeText(mRootView.getContext(), txt, Toast.LENGTH_SHORT).show();
		            			    			
		            			    			finish();
		            						}
		            						else
		            						{
		            							// An expired token and a suspended subscription each
		            							// get a dedicated screen. Any other error is shown
		            							// as its toString text in the generic error dialog.
		            							if (error == StatusManagerError.INVALID_TOKEN)
		            							{
		            								DialogTokenExpire.show(mRootView.getContext());
		            							}
		            							else if (error == StatusManagerError.INVALID_SUBSCRIPTION_STATUS)
		            							{
		            								ExceptionCasesActivity.suspendedCustomerException(mRootView.getContext());
		            							}
		            							else
		            							{
		            								/**
		            								 * Show error message
		            								 */
		            								DialogGenericError.show(mRootView.getContext(), error.toString());
		            							}
		            						}
		
		            					}
		                			}
			            		});
							}
							else
							{
								// Shown when no slot has manual status play enabled, so nobody
								// would hear the status.
								Toast.makeText(mRootView.getContext(), R.string.status_msg_nobody_will_hear, Toast.LENGTH_SHORT).show();
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
	        
			/**
			 * "Close" button handling
			 */
			((Button)mRootView.findViewById(R.id.btnClose)).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Stops any preview that was started from the list before the activity
					// finishes.
					SimpleMediaPayer.stop();
					finish();
				}
			});
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
    }
    
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// A touch outside the window is reported as handled. Any other touch that reaches the
		// activity is reported as not handled.
		return event.getAction() == MotionEvent.ACTION_OUTSIDE;
	}
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    }
 
    @Override
    protected void onPause()
    {
    	super.onPause();
    	// Leaving the popup by any route stops preview audio, not only through the Close or Start
    	// buttons.
    	SimpleMediaPayer.stop();
    }

	private void initStatusList()
	{
		try
		{
	        mStatusList = ListenApp.instance().statusManager().getFavoriteStatusList();
	        // The first status in the favourite list becomes the default selection and is
	        // highlighted on the first draw.
	        mStatusListAdapter = new StatusListAdapter(mRootView.getContext(), mStatusList, mStatusList.getStatus(0));
	        ((ListView)mRootView.findViewById(R.id.lvStatusListView)).setAdapter(mStatusListAdapter);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Binds the favourite statuses to the list and tracks which one is selected. It also owns the
	 * audio preview controller, whose play and indicator states are looked up per row position.
	 */
	class StatusListAdapter extends BaseAdapter
	{
		private Context mContext;
		private LayoutInflater mInflater;
		private IStatusList mStatusList;
		private IStatus mSelectedStatus;
		int mLayout = R.layout.layout_side_status_list_item;
		private SimpleMediaPlayerUiController mSimpleMediaPlayerUiController;
		
		public StatusListAdapter(Context context, IStatusList statusList, IStatus defaultStatus)
		{
			mContext = context;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mStatusList = statusList;
			mSelectedStatus = defaultStatus;
			// When the preview controller reports a change in playback state, the whole list is
			// redrawn so that every row's play toggle and indicator are current.
			mSimpleMediaPlayerUiController = new SimpleMediaPlayerUiController(new SimpleMediaPlayerUiController.OnDataChanged()
			{
				@Override
				public void onDataChanged()
				{
					StatusListAdapter.this.notifyDataSetChanged();
				}
			});
		}
		
		public IStatus getSelectedStatus()
		{
			return mSelectedStatus;
		}

		public void setSelectedStatus(IStatus selectedStatus)
		{
			// Redrawing the list moves the highlighted background to the new selection, because
			// getView compares each row with mSelectedStatus.
			this.mSelectedStatus = selectedStatus;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount()
		{
			return mStatusList.getStatusCount();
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
		public boolean isEnabled(int position)
		{
			return true;
		}
		
		/**
		 * A single listener is shared by all rows; each row finds its own position through the
		 * view tag set in getView.
		 */
		final View.OnClickListener listItemClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				try
				{
					// The tag holds an Integer position; it is turned into a string and parsed
					// back into an int.
					int position = Integer.parseInt(String.valueOf(view.getTag()));
					setSelectedStatus(mStatusList.getStatus(position));
					
					/**
					 * Set status duration level when clicked on status item
					 */
					if (mSelectedStatus != null)
					{
						// Moves the duration selector to the saved duration of the tapped status.
						// For example, a saved duration of 0 minutes moves the selector to the
						// last level.
						int newStatusDurationLevel = durationMinuteToLevel(mSelectedStatus.getDurationInMin());
						durationSelectorMoveToLevel(newStatusDurationLevel);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View view = null;
            try
            {
		        // Recycled rows are reused, so every visual property below is set again each time
		        // to overwrite the earlier row's state.
		        if (convertView == null)
		        	view = mInflater.inflate(mLayout, parent, false);
		        else
		        	view = convertView;

				final IStatus status = mStatusList.getStatus(position);
				
				// The selected row gets the pressed background, and all other rows get the normal
				// selector.
				if (status.isEqual(mSelectedStatus))
					view.setBackgroundResource(R.drawable.menu_bg_press);
				else
					view.setBackgroundResource(R.drawable.selector_side_status_item);

				ImageView ivThumbnail = (ImageView)view.findViewById(R.id.ivThumbnail);
		        
		        ivThumbnail.setDrawingCacheEnabled(false);
		        status.drawImage(ivThumbnail, false);
				
				TextView tvTitle = (TextView)view.findViewById(R.id.tvTitle);
				tvTitle.setText(status.getRbt().getTitle());
				
				final ToggleButton btnAudioPlay = (ToggleButton)view.findViewById(R.id.btnAudioPlay);
				final IndicatorView indicator = (IndicatorView)view.findViewById(R.id.ivIndicator);
				// The controller is told which audio belongs to this position on every bind, so
				// the play toggle and indicator can be read back for the same position.
				mSimpleMediaPlayerUiController.setAudioUrl(position, status.getRbt().getAudioUrl(), status.getRbt().getId());
				btnAudioPlay.setChecked(mSimpleMediaPlayerUiController.isPlayButtonEnabled(position));
				indicator.setEnabled(mSimpleMediaPlayerUiController.isIndicatorEnabled(position));
				btnAudioPlay.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{						
						// The position and toggle are passed to the controller, which handles
						// playback; the list then refreshes through onDataChanged.
						mSimpleMediaPlayerUiController.setOnPlayButtonClickListener(position, btnAudioPlay);
					}
				});
				
				/**
	    		 * Save status item position inside view tag. We need it later when
	    		 * user clicks status item.
	    		 */
		        view.setTag(position);
	    		
	    		/**
				 * Set listener to status view
				 */
		        view.setOnClickListener(listItemClickListener);
            }
            catch(Exception e)
            {
            	e.printStackTrace();
            }
            return view;
		}
	}
	
	/**
	 * Lays out the duration track and wires up the draggable selector. Widths are read from live
	 * views, so this only gives useful values once layout has run. Each level gets a slot of
	 * llDurationBg width divided by the number of levels, and the selector is 1.5 slots wide.
	 */
	private void initDurationSeek()
	{
		try
		{
			mDurationLevel = getResources().getStringArray(R.array.durationLevel);
			final int durationLevelCnt = mDurationLevel.length;
	        final  RelativeLayout rlDurationSeek = (RelativeLayout)findViewById(R.id.rlDurationSeek);
	        LinearLayout llDurationBg = (LinearLayout)findViewById(R.id.llDurationBg);
	        final int totalWidth = rlDurationSeek.getWidth();
	        // Integer division; for example, a 600 px track with 6 labels gives 100 px per level.
	        final int levelWidth = (llDurationBg.getWidth()) / durationLevelCnt;
	        
	    	LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(levelWidth, ViewGroup.LayoutParams.MATCH_PARENT);
			if (mTvDurationSelectorBgLevel == null)
			{
				mTvDurationSelectorBgLevel = new TextView[durationLevelCnt];
			
				for (int index = 0; index < durationLevelCnt; ++index)
				{
					TextView text = new TextView(this);
					mTvDurationSelectorBgLevel[index] = text;
					text.setText(mDurationLevel[index]);
					llDurationBg.addView(text);
					text.setGravity(Gravity.CENTER);
					text.setTextColor(getResources().getColor(android.R.color.white));
	                text.setTextSize(10);
	                text.setLayoutParams(textLayoutParams);
				}
			}
			
			/**
			 * Handle Duration Selector area Touch events
			 */
			mLlDurationSelector = (ViewGroup)findViewById(R.id.llDurationSelector);
			ViewGroup.LayoutParams durationSelectorLayoutParams = mLlDurationSelector.getLayoutParams();
			// For example, a 100 px level gives a 150 px selector.
			final int selectorWidth = (int)(levelWidth * 1.5);
			durationSelectorLayoutParams.width = selectorWidth;
			mLlDurationSelector.setLayoutParams(durationSelectorLayoutParams);
			
			mLlDurationSelector.setOnTouchListener(new View.OnTouchListener()
			{
				int startX = 0;
				// The right-most left margin that still keeps the whole selector inside
				// rlDurationSeek.
				final int maxMargin = totalWidth - selectorWidth;
				RelativeLayout.LayoutParams params = null;
				TextView tvDurationTime = (TextView)findViewById(R.id.tvDurationTime);
				
				@Override
				public boolean onTouch(View view, MotionEvent event)
				{
	            	try
                	{
				        if (event.getAction() == MotionEvent.ACTION_MOVE)
			            {
	    				      if (params == null)
				        	  params = (RelativeLayout.LayoutParams) view.getLayoutParams();
	        				     
	        				  final int curX = params.leftMargin;
	        				  // event.getX is relative to the selector, which itself moves with
	        				  // its margin, so the change from startX is how far the finger has
	        				  // moved from the point where it grabbed the selector.
	        				  int deltaX = (int)event.getX();
	        				  int dragOffset = deltaX - startX;
	        				  int newLeftMargin = curX + dragOffset;
	        				  // The new margin is clamped to the range 0 to maxMargin, so the
	        				  // selector cannot leave the track.
	        				  if (newLeftMargin < 0)
	        					  newLeftMargin = 0;
	        				  if (newLeftMargin > maxMargin)
	        					  newLeftMargin = maxMargin;
	        				  
	        				  String timeStr = null;
	        				  // Picks the last level whose threshold lies left of the selector's
	        				  // centre; the threshold is the level's start plus a quarter of its
	        				  // label width. For example, with 100 px levels and labels,
	        				  // thresholds fall at 25, 125, 225 and so on, so a 150 px selector at
	        				  // margin 60 has its centre at 135 and picks level 1.
	        				  for (int index = 0; index < durationLevelCnt; ++index)
	        				  {
	    				    		if (newLeftMargin + (view.getWidth()/2) > (index * levelWidth) + (mTvDurationSelectorBgLevel[index].getWidth()/4))
	        					      {
	        						     timeStr = mDurationLevel[index];
	    				    		     mStatusDurationLevel = index;
	    				    		     // The last label is drawn one size smaller than the
	    				    		     // others.
	    				    		     if (index == (durationLevelCnt - 1))
	    				    		     {
	    				    		    	tvDurationTime.setTextSize(11);
	    				    		     }
	    				    		     else
	    				    		     {
	    				    		    	tvDurationTime.setTextSize(12);
	    				    		     }
	        					      }
	        				  }
	        				  tvDurationTime.setText(timeStr);
	        				  
	        				  // The floating bubble created on ACTION_DOWN shows the same label.
	        				  // Its hours caption is hidden for the last level, which stands for a
	        				  // duration of 0.
	        				  View v = mDurationPopupWindow.getContentView();
	        				  TextView tv = (TextView)v.findViewById(R.id.tvDurationTime);
	        				  tv.setText(timeStr);
	        				  tv = (TextView)v.findViewById(R.id.tvHours);
	        				  if (AppWidgetStatusPopupActivity.this.mStatusDurationLevel == (durationLevelCnt - 1))
	        					  tv.setVisibility(View.GONE);
	        				  else
	        					  tv.setVisibility(View.VISIBLE);

							  params.leftMargin = newLeftMargin;
							  view.setLayoutParams(params);
			            }
			            else if (event.getAction() == MotionEvent.ACTION_DOWN)
			            {
			            	((View)view).setBackgroundResource(R.drawable.btn_status_duration_control_press);
			            	// Records where inside the selector the finger landed; later
			            	// ACTION_MOVE events measure the drag from this point.
			            	startX = (int)event.getX();
			            	final LayoutInflater inflater = getLayoutInflater();
							View view2 = inflater.inflate(R.layout.layout_duration_seek_popup_window, null);
							RelativeLayout rlDurationSeek = (RelativeLayout)findViewById(R.id.rlDurationSeek);
							
							// Any bubble still showing is dismissed before a new one replaces it.
							if (mDurationPopupWindow != null && mDurationPopupWindow.isShowing())
								mDurationPopupWindow.dismiss();
							mDurationPopupWindow = new PopupWindow(view2, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	
							mDurationPopupWindow.setOutsideTouchable(true);
							// The bubble takes no touch or focus, so the drag gestures keep going
							// to the selector.
							mDurationPopupWindow.setTouchable(false);
							mDurationPopupWindow.setFocusable(false);
							mDurationPopupWindow.setAnimationStyle(-1);
							// Places the bubble around the middle of the track, 35 dp left of
							// centre, and 100 dp up, which puts it above the track.
							int x = rlDurationSeek.getWidth()/2 - convertDpToPixels(35);
							int y = convertDpToPixels(100) * -1;
							mDurationPopupWindow.showAsDropDown(rlDurationSeek, x, y);
			            }
			            else if (event.getAction() == MotionEvent.ACTION_UP)
				    	{
   	                         ((View)view).setBackgroundResource(R.drawable.btn_status_duration_control_normal);

				        	 if (mDurationPopupWindow != null && mDurationPopupWindow.isShowing())
				        	 {
				 	            mDurationPopupWindow.dismiss();
				      	        mDurationPopupWindow = null;
				        	 }
				        	 
		        	         // The snap target depends on the level: level 0 snaps to the left
		        	         // edge, the last level to the right edge, and any other level centres
		        	         // the selector on that level's label. For example, level 2 with 100
		        	         // px levels and labels and a 150 px selector gives 200 + 50 - 75 =
		        	         // 175.
		        	         final int curX = params.leftMargin;
		        	         int end = 0;
		        	         
		        	 		 if (0 == AppWidgetStatusPopupActivity.this.mStatusDurationLevel)
		        	 			end = 0;
		        	 		 else if ((mDurationLevel.length - 1) == AppWidgetStatusPopupActivity.this.mStatusDurationLevel)
		        	 			end = totalWidth - view.getWidth();
		        	 		 else
		        	 			end = AppWidgetStatusPopupActivity.this.mStatusDurationLevel * levelWidth + (mTvDurationSelectorBgLevel[AppWidgetStatusPopupActivity.this.mStatusDurationLevel].getWidth()/2) - (view.getWidth()/2);
		        	 			
		        	 		final int nextX = end;
		         		     
		            		 // The animation only shifts the drawing; the real margin is set in
		            		 // onAnimationEnd, so the selector stays at nextX after the animation
		            		 // ends.
		            		 TranslateAnimation anim = new TranslateAnimation(0, nextX - curX, 0, 0);
		            		 anim.setDuration(100);
		            		 anim.setFillEnabled(true);
		            		 anim.setAnimationListener(new Animation.AnimationListener()
		            		 {
		            			@Override
								public void onAnimationStart(Animation animation)
		            			{
		            			}
		            			@Override
								public void onAnimationRepeat(Animation animation)
		            			{
		            			}
		            			@Override
								public void onAnimationEnd(Animation animation)
		            			{
		            				params.leftMargin = nextX;
		            				mLlDurationSelector.setLayoutParams(params);
		            			}
		            		 });
		            		 mLlDurationSelector.startAnimation(anim);
				        }
                	}
	            	catch (Exception e)
					{
						e.printStackTrace();
					}
	            	return false;
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Finds the level whose label matches a duration given in minutes. Zero maps to the last
	 * level. Otherwise the minutes are turned into hours and compared as text against each label;
	 * if nothing matches, or the labels are not loaded yet, the result is 0.
	 */
	private int durationMinuteToLevel(int minute)
    {
    	try
    	{
    		// Float division, so 90 minutes gives 1.5 and 30 minutes gives 0.5.
    		float hour = minute / 60f;
    		
    		if (minute == 0)
    			return mDurationLevel.length - 1;
    		
    		for (int index = 0; index < mDurationLevel.length; ++index)
    		{
    			String str = String. valueOf(hour);
    			// Whole hours lose their ".0", so 60 minutes becomes "1" and 120 becomes "2".
    			// Values under one hour keep their form, such as "0.5".
    			if (hour >= 1)
    			{
    				str = str.replace(".0", "");
    			}
    			
    			if (str.equals(mDurationLevel[index]))
    			{
    				return index;
    			}
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	return 0;
    }
    
    /**
     * Snaps the selector straight to a level with a short animation, without a drag. Geometry is
     * recomputed from the current view widths, so it depends on initDurationSeek having run and
     * mLlDurationSelector being set.
     */
    private void durationSelectorMoveToLevel(int newLevel)
	{
		try
		{
			mStatusDurationLevel = newLevel;
			 
			 final int durationLevelCnt = mDurationLevel.length;
			 RelativeLayout rlDurationSeek = (RelativeLayout)findViewById(R.id.rlDurationSeek);
			 LinearLayout llDurationBg = (LinearLayout)findViewById(R.id.llDurationBg);
			 int totalWidth = rlDurationSeek.getWidth();
			 int levelWidth = (llDurationBg.getWidth()) / durationLevelCnt;
			 int selectorWidth = (int)(levelWidth * 1.5);
			 final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mLlDurationSelector.getLayoutParams();
			 final int curX = params.leftMargin;
			 int nextX = 0;
			 
			 // Level 0 snaps to the left edge and the last level to the right edge. Any other
			 // level centres the selector on its slot; for example, level 2 with 100 px levels and
			 // a 150 px selector gives 200 + 50 - 75 = 175.
			 if(0 == mStatusDurationLevel)
				nextX = 0;
			 else if(mDurationLevel.length - 1 == mStatusDurationLevel)
				nextX = totalWidth - selectorWidth;
			 else
				nextX = mStatusDurationLevel * levelWidth + (levelWidth/2) - (selectorWidth/2);
			 
			 TextView tv = (TextView)mLlDurationSelector.findViewById(R.id.tvDurationTime);
 			 // The selector's own label is updated at once; the position follows when the
 			 // animation ends.
 			 tv.setText(mDurationLevel[mStatusDurationLevel]);
 			 
			 TranslateAnimation anim = new TranslateAnimation(0, nextX - curX, 0, 0);
			 anim.setDuration(100);
			 anim.setFillEnabled(true);
			 final int nX = nextX;
			 anim.setAnimationListener(new Animation.AnimationListener()
			 {
				@Override
				public void onAnimationStart(Animation animation)
				{
				}
				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}
				@Override
				public void onAnimationEnd(Animation animation)
				{
					// Setting the real margin at the end keeps the layout position in line with
					// where the animation left the selector.
					params.leftMargin = nX;
					mLlDurationSelector.setLayoutParams(params);
				}
			 });
			 mLlDurationSelector.startAnimation(anim);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
