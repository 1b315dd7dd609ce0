package com.valsaro.metrorbt.ui.intro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.initializer.IInitializationObserver;
import com.valsaro.metrorbt.foundation.activity.BaseFragmentActivity;
import com.valsaro.metrorbt.foundation.network.NetworkUtil;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.common.IntroAniViewPager;
import com.valsaro.metrorbt.ui.common.NotificationOnGoing;
import com.valsaro.metrorbt.ui.common.ToastMsgToCloseListen;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.main.MainActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class SplashActivity extends BaseFragmentActivity implements IInitializationObserver {

	private final static int PROGRESS_REFRESH_INTERVAL = 100;

	private static final int INITIAL_PROGRESS = 0;
	
	private ViewGroup mProgressLayout;
	private ProgressBar mProgressBar;
	private TextView mPercentage;
	private Handler mHandler;

	private float mProgressForWaitingInstallReferrer;
	private boolean mStartedInitializer;
	private boolean mBackKeyPressed;

	private String mNotiValue = "";
	private String mNoticationId = "0";
	private long mPidFromUri = -1;
	private String mRegionFromUri;

	private int mCountTapChangeServer = 0;

	private boolean isMoveDisabled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		parseIntent();
		// parseIntent must run first. mNoticationId stays "0" unless the intent carries a
		// non-empty "notificationId" extra, so the cancel call gets a number even without a
		// notification.
		NotificationOnGoing.cancelGCM(Integer.valueOf(mNoticationId));

		initalizeLayout();

		// register splash activity as initialization observer
		ListenApp.instance().registerObserver(this);

		// This must run before sendGAEventForSKT and setPushNotificationAndRbtInfo, because both
		// read LISTEN_IS_FIRST_LAUNCH, which is set here.
		updateLaunchCount();

		sendGAEventForSKT();

		setPushNotificationAndRbtInfo();
		showProgressBarForFirstLoading();

		// Each launch clears the flag so onResume shows the progress bar until onEndInitialization
		// starts the intro animation.
		ListenAppConfig.Preference.SHOWING_INTRO_ANIMATION.setValue(false);
		initIntroAnimationLayout();
	}

	private void sendGAEventForSKT() {
		if (!UiUtils.isRegionKorea()) {
			return;
		}
		if(!ListenAppConfig.Preference.ACCESS_TOKEN.isExist()
				&& ListenAppConfig.Preference.LISTEN_IS_FIRST_LAUNCH.getValue()) {
			GAUtils.sendEventToGA(this, "Subscription_SKT", "View", "Intro", null, null);
		}
	}

	/**
	 * receive intent data
	 */
	private void parseIntent() {
		if(getIntent() == null) {
			return;
		}

		if(getIntent().hasExtra("gcmType")) {
			String type = getIntent().getStringExtra("gcmType");
			if(!TextUtils.isEmpty(type)) {
				mNotiValue = type;
			}
		}

		if(getIntent().hasExtra("notificationId")) {
			String id = getIntent().getStringExtra("notificationId");
			if(!TextUtils.isEmpty(id)) {
				mNoticationId = id;
			}
		}

		// This runs after the "gcmType" check, so a non-empty phone number replaces any gcmType
		// value in mNotiValue.
		if(getIntent().hasExtra("popup_service")) {
			String phone = getIntent().getStringExtra("phone_number");
			if(!TextUtils.isEmpty(phone)) {
				mNotiValue = phone;
			}
		}

		Uri uri = getIntent().getData();
		// The path form is tried first and the query form only if fewer than two path segments
		// matched. A pid or region already found in the path stays set even when the query form
		// then runs.
		if (!parseUriForDeepLinkNew(uri)) {
			parseUriForDeepLinkOld(uri);
		}
	}

	@Override
	public void onBackPressed() {
		// A second press while the toast is shown, or within 2000 ms of the first, closes the app.
		// Otherwise the first press only shows the toast.
		if (ToastMsgToCloseListen.getInstance().isShown() || mBackKeyPressed) {
			ToastMsgToCloseListen.getInstance().dismiss();
			ListenApp.instance().getPreviewPlayCountManager().close();
			ListenApp.instance().finish();
			super.onBackPressed();
		} else {
			ToastMsgToCloseListen.getInstance().show();

			// This clears the flag after 2 s, so a later press needs to be confirmed again.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mBackKeyPressed = false;
				}
			}, 2000);

			mBackKeyPressed = true;
		}
	}

	private boolean parseUriForDeepLinkOld(Uri uri) {

		boolean result = false;

		if(uri != null) {
			String strUri = uri.toString();
			Log.e("Link","parseUriForDeepLinkOld strUri = "+strUri);
			int count = 0;
			// Only the text after the first '?' is read. For "...?r=US&pid=123" this gives r=US
			// and pid=123, so count is 2.
			String[] urls = strUri.split("\\?");
			if(urls.length > 1) {
				String[] paramUrls = urls[1].split("&");
				for(String url : paramUrls) {
					String[] values = url.split("=");
					if( values.length != 0) {
						try {
							String name = URLDecoder.decode( values[0], "UTF-8" );
							if(name.equalsIgnoreCase("r")) {
								if(values.length > 1) {
									String region = URLDecoder.decode( values[1], "UTF-8" );
									if(!TextUtils.isEmpty(region)) {
										mRegionFromUri = region;
										count++;
									}
								}
							} else if(name.equalsIgnoreCase("pid")) {
								if(values.length > 1) {
									String pidString = URLDecoder.decode( values[1], "UTF-8" );
									// isDigitsOnly keeps signs and letters away from Long.parseLong.
									// Pairs that fail this check are ignored.
									if(!TextUtils.isEmpty(pidString) && TextUtils.isDigitsOnly(pidString)) {
										long pid = Long.parseLong(pidString);
										mPidFromUri = pid;
										count++;
									}
								}
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
			}

			// Two matches are needed, but a repeated key also counts twice. Two "r" parameters
			// give true with no pid.
			if (count >= 2) {
				result = true;
			}
		}
		return result;
	}

	private boolean parseUriForDeepLinkNew(Uri uri) {

		boolean result = false;

		if(uri != null) {

			String pathUri = uri.getPath();
			Log.e("Link", "parseUriForDeepLinkNew pathUri = " + pathUri);

			int count = 0;
			// "/US/12345" splits into "", "US" and "12345". The empty first segment is skipped.
			// Only DE, KR, UK and US are taken as regions.
			String[] paths = pathUri.split("/");
			for(String path : paths) {
				Log.e("Link", "path = " + path);

				if(!TextUtils.isEmpty(path)) {
					if (TextUtils.isDigitsOnly(path)) {
						mPidFromUri = Long.parseLong(path);
						count++;
					} else if (path.equalsIgnoreCase("DE") || path.equalsIgnoreCase("KR")
							|| path.equalsIgnoreCase("UK") || path.equalsIgnoreCase("US")) {
						mRegionFromUri = path;
						count++;
					}
				}
			}

			if (count >= 2) {
				result = true;
			}
		}
		return result;
	}
	
	private void initalizeLayout() {
		final ImageView mainLogo = (ImageView)findViewById(R.id.imageViewLogo);
		ImageView mainLogoDemo = (ImageView)findViewById(R.id.imageViewLogoDemo);

		mProgressBar = (ProgressBar)findViewById(R.id.progressBar);
		mPercentage = (TextView) findViewById(R.id.progressPercentage);
		mProgressLayout = (ViewGroup)findViewById(R.id.progressLayout);
		mProgressLayout.setVisibility(View.INVISIBLE);
		mHandler = new Handler();

		mainLogo.setVisibility(View.VISIBLE);

		Button changeServer = (Button) findViewById(R.id.btnChangeServer);
		changeServer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCountTapChangeServer++;
				// The third and each later tap opens server settings, because the counter is never
				// reset.
				if(mCountTapChangeServer >= 3) {
					moveToChangeServer();
				}
			}
		});
	}

	public void moveToChangeServer() {
		// This stops onEndInitialization from leaving the splash screen while server settings are
		// open.
		isMoveDisabled = true;
		SubscriptionActivity.setShowDisable();
		Intent intent = new Intent(this, ServerAddressSettingActivity.class);
		startActivity(intent);
	}

	/**
	 * start authentication if application is ready
	 */
	private void startAuthenticationIfApplicationIsReady() {
		if (ListenApp.instance().authentication() == null) {
			return;
		}
		if (ListenApp.instance().authentication().isAuthenticating())
			return;

		if (!NetworkUtil.isNetworkConnected(this )) {
			NetworkErrorPopup.show(this );
			return;
		}

		// The minimum splash time is handed to Authenticator together with the start time: 3 s
		// normally, 1 s for region KR.
		long minDuration = 3 * 1000;  // 3 sec
		if (ListenApp.instance().getRegion().equalsIgnoreCase("KR")) {
			minDuration = 1 * 1000;
		}

		Authenticator.start(this , System.currentTimeMillis(), minDuration);
	}

	private void updateLaunchCount() {
		long launchCount = ListenAppConfig.Preference.LISTEN_LAUNCH_COUNT.getValue();
		// A stored count of 0 means first launch. The check happens before the increment, so the
		// second launch sees 1.
		if (launchCount == 0) {
			ListenAppConfig.Preference.LISTEN_IS_FIRST_LAUNCH.setValue(true);
		} else {
			ListenAppConfig.Preference.LISTEN_IS_FIRST_LAUNCH.setValue(false);
		}

		++launchCount;
		ListenAppConfig.Preference.LISTEN_LAUNCH_COUNT.setValue(launchCount);
	}

	private void setPushNotificationAndRbtInfo() {
		if (!ListenAppConfig.Preference.LISTEN_IS_FIRST_LAUNCH.getValue()) {
			return;
		}
		ListenAppConfig.Preference.IS_PUSH_NOTIFICATION.setValue(true);
		ListenAppConfig.Preference.IS_ALLOWED_TO_SHOW_RBT_INFO.setValue(true);
	}
	
	@Override
	protected void onResume() {

		// While the intro animation is showing, the progress bar stays hidden.
		if (!ListenAppConfig.Preference.SHOWING_INTRO_ANIMATION.getValue()) {
			showProgress(INITIAL_PROGRESS);
		}

		// This runs on every resume, including after the network error popup. A run already in
		// progress is not started twice.
		startAuthenticationIfApplicationIsReady();

		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		ListenApp.instance().unregisterObserver(this);
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	} 
		
	
	/**
	 * update progress bar and percentage
	 * 
	 * @param value percent value of initialization progress
	 */
	private void showProgress(int value) {
		if(mProgressBar == null || mProgressLayout == null) {
			return;
		}
		
		// Values are percentages from 0 to 100.
		mProgressBar.setMax(100);
		mProgressBar.setProgress(value);
		mPercentage.setText(String.format("%d%%", value));
		mProgressLayout.setVisibility(View.VISIBLE);
	}

	private void showProgressBarForFirstLoading() {

		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {

				// Each 100 ms tick adds 1/3, so the bar reaches 10% after about 30 ticks, about 3
				// s.
				mProgressForWaitingInstallReferrer += 0.33333334f;

				if(mProgressForWaitingInstallReferrer <= 10) {
					showProgress(Math.round(mProgressForWaitingInstallReferrer));
				}

				// The ticker stops once initialization has begun or it passes 10. From 10 onward,
				// onBeginInitialization drives the bar.
				if(!mStartedInitializer) { // Install referrer 로직영역 (callback)
					if (mProgressForWaitingInstallReferrer <= 10) {
						mHandler.postDelayed(this, 100L);
					}
				}
			}
		}, 100L);
	}

	/**
	 * called when initialization begins
	 */
	@Override
	public void onBeginInitialization() {
		mStartedInitializer = true;
		// The bar continues from 10, where the first-loading ticker stops.
		showProgress(10);
		if(mHandler == null) {
			return;
		}
		
		// This repeats every 100 ms until onEndInitialization removes all callbacks.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateInitializationStatus();
				mHandler.postDelayed(this, PROGRESS_REFRESH_INTERVAL);
			}
		}, PROGRESS_REFRESH_INTERVAL);
	}
	
	/**
	 * update progress status to the ui layer
	 */
	private void updateInitializationStatus() {
		float status = ListenApp.instance().getStatus();
		// The status is rounded to a whole percent, e.g. 42.6 becomes 43.
		int progress = Math.round(status);
		showProgress(progress);
	}
	
	
	/**
	 * called when initialization ends
	 */
	@Override
	public void onEndInitialization() {
		updateInitializationStatus();
		// stop the periodic progress refresh posted in onBeginInitialization
		mHandler.removeCallbacksAndMessages(null);
		
        // Once the user has moved to server settings, the splash screen stays and does not
        // navigate.
        if (isMoveDisabled) {
            return;
        }

        // The intro animation is shown only until it has been completed once. After that, launches
        // go straight to MainActivity.
        if (ListenAppConfig.Preference.SHOW_INTRO_ANIMATION_DONE.getValue()) {
			startMainActivityAndListenService();
		} else {
			startIntroAnimation(true);
			// Setting this flag keeps onResume from showing the progress bar over the animation.
			ListenAppConfig.Preference.SHOWING_INTRO_ANIMATION.setValue(true);
		}
	}

	/**
	 * 스플래시 애니메이션
	 */
	private void startIntroAnimation(boolean start) {
		final ViewGroup llIntroAnimation = (ViewGroup) findViewById(R.id.llIntroAnimation);

		final ViewGroup progressLayout = (ViewGroup)findViewById(R.id.progressLayout);
		final ImageView mainLogo = (ImageView)findViewById(R.id.imageViewLogo);

		if (start) {
			mainLogo.setVisibility(View.GONE);
			progressLayout.setVisibility(View.GONE);
			llIntroAnimation.setVisibility(View.VISIBLE);
		} else {
			mainLogo.setVisibility(View.VISIBLE);
			progressLayout.setVisibility(View.VISIBLE);
			llIntroAnimation.setVisibility(View.GONE);
		}
	}

	private void initIntroAnimationLayout() {
		ViewGroup llIntroAni = (ViewGroup) findViewById(R.id.llIntroAnimation);

		IntroAniViewPager aniPager = new IntroAniViewPager(this, llIntroAni, new IntroAniViewPager.IntroAniViewPageListener() {
			@Override
			public void onPageChanged(int position) {
				// A position of -1 marks the end of the intro pager.
				if (position == -1) {
					startMainActivityAndListenService();
				}
			}
		});

	}

	private void startMainActivityAndListenService() {

		// The deep link is used only when both region and pid were parsed. Otherwise the
		// notification value is used, or "NotNotificationLaunch" when there is none.
		if (!TextUtils.isEmpty(mRegionFromUri) && mPidFromUri >= 0) {
			MainActivity.showSpecificMusicContent(SplashActivity.this, mRegionFromUri, mPidFromUri);
		} else {
			if (TextUtils.isEmpty(mNotiValue)) {
				mNotiValue = "NotNotificationLaunch";
			}

			MainActivity.show(SplashActivity.this, mNotiValue, true);
		}

		// This marks the intro as done, so later launches skip the animation.
		ListenAppConfig.Preference.SHOW_INTRO_ANIMATION_DONE.setValue(true);

		finish();
	}
}
