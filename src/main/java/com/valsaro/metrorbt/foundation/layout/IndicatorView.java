/*
 * Shows a fixed progress image that spins while the view is enabled and is removed from layout
 * while disabled, with setEnabled as the only switch between the two states.
 */
package com.valsaro.metrorbt.foundation.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.valsaro.metrorbt.R;

/**
 *
 * Progress indicator view that shows a rotating image while enabled and hides it while disabled
 */
public class IndicatorView extends ImageView {

	private Animation mRotation;

	private static final int RES_ID = R.anim.rotate;

	private Context mContext;

	public IndicatorView(Context context) {
		super(context);
		initView(context);
	}

	public IndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public IndicatorView(Context context, AttributeSet attrs, int defStyleRes) {
		super(context, attrs, defStyleRes);
		initView(context);
	}

	/**
	 * Initializes instance members
	 * @param context
	 */
	private void initView(Context context) {
		mContext = context;

		setBackgroundResource(R.drawable.progress_ani_01);

		// Loaded once here and reused every time the view is enabled.
		mRotation = AnimationUtils.loadAnimation(mContext, RES_ID);
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (enabled) {
			startAnimation();
		}
		else {
			stopAnimation();
		}

		super.setEnabled(enabled);
	}

	/**
	 * Starts the rotation animation
	 */
	private void startAnimation() {
		setVisibility(View.VISIBLE);
		startAnimation(mRotation);
	}

	/**
	 * Stops the rotation animation
	 */
	private void stopAnimation() {
		clearAnimation();
		// GONE rather than INVISIBLE, so a disabled indicator takes no space in its parent.
		setVisibility(View.GONE);
	}
}
