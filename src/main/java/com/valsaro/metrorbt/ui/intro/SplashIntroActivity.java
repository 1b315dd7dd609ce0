package com.valsaro.metrorbt.ui.intro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.foundation.activity.BaseFragmentActivity;
import com.valsaro.metrorbt.ui.common.IntroAniViewPager;
import com.valsaro.metrorbt.ui.main.MainActivity;

/**
 * This screen replays the intro pager without running initialization. At the end it opens
 * MainActivity as a non-notification launch.
 */
public class SplashIntroActivity extends BaseFragmentActivity {

	public static void show(Context context) {
		
		if(context == null)
			return;
		
		Intent intent = new Intent(context, SplashIntroActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_intro);
		initIntroAnimationLayout();
	}

	private void initIntroAnimationLayout() {
		ViewGroup llIntroAni = (ViewGroup) findViewById(R.id.llIntroAnimation);

		IntroAniViewPager aniPager = new IntroAniViewPager(this, llIntroAni, new IntroAniViewPager.IntroAniViewPageListener() {
			@Override
			public void onPageChanged(int position) {
				// A position of -1 marks the end of the pager. This screen is then finished so
				// back does not return to it.
				if (position == -1) {
					MainActivity.show(SplashIntroActivity.this, "NotNotificationLaunch", true);
					finish();
				}
			}
		});

	}

}
