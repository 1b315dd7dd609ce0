/*
 * Shows a floating overlay window with the ringback tone that plays for the current caller, then
 * fades it out. processCall checks the subscription and looks up the tone. It then replaces any
 * existing popup by inflating the layout, adding it to the WindowManager, starting the bounce and
 * rotation animations, and scheduling an animated close after 7.5 s. processHangUp fades the popup
 * and, if mNeedLaunchListen is set, opens SplashActivity with the caller's number. All delayed
 * work runs on one Handler built in the constructor, which is tied to the Looper of the
 * constructing thread. mPopupView holds the one attached window, or null when none is attached.
 */
package com.valsaro.metrorbt.services.call_screen_popup;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.status.IActiveStatus;
import com.valsaro.metrorbt.foundation.time.Time;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.intro.SplashActivity;

public class PopupService {

    private static final String TAG = "PopupService";
    public final static String PARAM_POPUP_SERVICE = "popup_service";
    public final static String PARAM_PHONE_NUMBER = "phone_number";
    private Context mContext;
    private WindowManager mWindowManager;
    private LayoutInflater mInflater;
    private View mPopupView = null;
    private Handler mHandler;
    /**
     * A single shared instance, so removeCallbacks can cancel the pending timed close before a new
     * popup replaces the old one.
     */
    private Runnable mPopupCloseRunnable = new Runnable() {
        @Override
        public void run() {
            closePopupView(true);
        }
    };
    private View mAnimationView;
    /**
     * Reset to false each time a popup is inflated. processHangUp reads it to decide whether to
     * open SplashActivity.
     */
    private boolean mNeedLaunchListen;
    /**
     * The last number given to processCall, used by processHangUp when the hang-up broadcast has
     * no number.
     */
    private String mPhoneNumber;

    public PopupService() {
        // Uses the application-wide context, because this object outlives any single broadcast.
        // The same context later starts the activity.
        mContext = ListenApp.instance().context();
        mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The no-argument Handler binds to the Looper of the constructing thread, so every posted
        // close and animation runs there.
        mHandler = new Handler();
    }

    private Context getContext() {
        return mContext;
    }

    @Override
    protected void finalize() throws Throwable {
        mHandler.removeCallbacks(mPopupCloseRunnable);
        closePopupView(false);
    }

    public void processCall(String number, boolean needPopup) {
        try {
            // Saved before the subscription and tone checks, so a later hang-up can fall back to
            // it even if no popup was shown.
            mPhoneNumber = number;

            if (!isSubscribedUser())
                return;

            IRbt rbt = ListenApp.instance().findRbtThatIsPlayingFor(number);
            // Stops when no tone is known for the number or the tone has no id.
            if (rbt == null || TextUtils.isEmpty(rbt.getId())) {
                return;
            }

            // Without this cancel, an old timer would fade the new popup early. The close below
            // detaches the previous window at once, so at most one overlay stays attached.
            mHandler.removeCallbacks(mPopupCloseRunnable);
            closePopupView(false);
            showPopupView(rbt);

            GAUtils.sendEventToGA(mContext, "General", "CallScreen", "Popup", null, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void processHangUp(String number) {
        closePopupView(true);
        if (needLaunchListen()) {
            GAUtils.sendEventToGA(mContext, "General", "CallScreen", "PopupCheck", null, null);
            // TextUtils.isEmpty treats null as empty, so either a null or an empty number falls
            // back to mPhoneNumber.
            launchListen(TextUtils.isEmpty(number) ? mPhoneNumber : number);
        }
    }

    private boolean needLaunchListen() {
        return mNeedLaunchListen;
    }

    private void launchListen(String number) {
        Intent intent = new Intent(getContext(), SplashActivity.class);
        // An application context can only start an activity in a new task. CLEAR_TOP removes any
        // activities above an existing SplashActivity in that task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(PARAM_PHONE_NUMBER, number);
        intent.putExtra(PARAM_POPUP_SERVICE, true);
        getContext().startActivity(intent);
    }

    private void scheduleCloseOfPopup() {
        // Timing example: the bounce starts at 2000 ms and ends at 2500 ms. The fade starts at
        // 7500 ms, and the window is removed at 9500 ms.
        mHandler.postDelayed(mPopupCloseRunnable, 7500L);
    }

    /**
     * With no animation, the window is removed right away. With animation, mPopupView is cleared
     * at once so a new popup can be assigned, while the local popupView keeps the old window for
     * removal later.
     */
    private void closePopupView(boolean doAnimate) {
        if (mPopupView == null) {
            return;
        }

        if (!doAnimate) {
            mWindowManager.removeView(mPopupView);
            mPopupView = null;
            return;
        }

        final View popupView = mPopupView;
        View animatedView = popupView.findViewById(R.id.root);
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(2000L);
        // Fill-after holds the faded alpha of 0 until the window is removed, so it does not flash
        // back to full opacity.
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        // Removal is timed to the 2000 ms fade on the Handler, not done in onAnimationEnd.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mWindowManager.removeView(popupView);
            }
        }, 2000L);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                UiUtils.log(TAG, "Close popup animation is started...");
                ViewCompat.postInvalidateOnAnimation(popupView);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        animatedView.clearAnimation();
        animatedView.startAnimation(animation);
        mPopupView = null;
    }

    /**
     * Used when the user touches outside the popup. It detaches the window with no fade, but
     * leaves the timed close scheduled.
     */
    private void closeImmediatelyPopupView() {
        if (mPopupView == null) {
            return;
        }
        mWindowManager.removeView(mPopupView);
        mPopupView = null;
    }

    private void inflatePopupView(IRbt rbt) {
        mNeedLaunchListen = false;
        // Inflated with no parent, because the view becomes a window root of its own.
        // mAnimationView must be set here before the animations use it.
        mPopupView = mInflater.inflate(R.layout.layout_popup, null);
        mAnimationView = mPopupView.findViewById(R.id.root);

        ImageView albumImage = (ImageView) mPopupView.findViewById(R.id.albumImage);
        // A null tone gets the default image and leaves the layout's own text unchanged.
        if (rbt != null) {
            rbt.drawAlbumImage(albumImage, false);
        } else {
            albumImage.setImageResource(R.drawable.icon_everybody_default);
        }

        if (rbt != null) {
            TextView desc = (TextView) mPopupView.findViewById(R.id.rbtDesc);
            desc.setText(rbt.getTitle());

            TextView title = (TextView) mPopupView.findViewById(R.id.rbtTitle);
            // When this tone is the one set by the active status, the title line shows the
            // status's remaining time instead of the artist.
            if (isActiveStatusRbt(rbt)) {
                String remainingTimeString = getRemainingTimeOfActiveStatusWithFormat("H'h':mm'm'");
                // If the remaining time cannot be read, an empty string is passed in, so the
                // message is still built.
                String msg = String.format(getContext().getString(R.string.call_popup_status_remains_msg), remainingTimeString);
                title.setText(msg);
            } else {
                title.setText(rbt.getArtist());
            }
        }

        mPopupView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // ACTION_OUTSIDE arrives only because the window sets FLAG_WATCH_OUTSIDE_TOUCH.
                // Returning false lets other touch handling continue.
                if ((motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE)) {
                    closeImmediatelyPopupView();
                }
                return false;
            }
        });
    }

    private boolean isActiveStatusRbt(IRbt rbt) {
        if (rbt == null) {
            return false;
        }

        // Any exception, such as a status with no inner status object, gives false instead of
        // stopping the popup.
        try {
            IActiveStatus activeStatus = ListenApp.instance().dataCache().getActiveStatus();
            if (activeStatus == null) {
                return false;
            }

            IRbt rbtFromActiveStatus = activeStatus.getStatus().getRbt();
            if (rbtFromActiveStatus == null) {
                return false;
            }

            return (rbtFromActiveStatus.isEqual(rbt));

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean isSubscribedUser() {
        if (ListenApp.instance() == null)
            return false;

        // A null app or account counts as not subscribed, so processCall shows nothing.
        IAccount account = ListenApp.instance().dataCache().getAccount();
        if (account == null)
            return false;

        if (account.isSubscribed()) {
            return true;
        }
        return false;
    }

    /**
     * Returns an empty string for a null format, a missing status or time, a null result or an
     * exception, so callers always get a non-null String.
     */
    private String getRemainingTimeOfActiveStatusWithFormat(String format) {
        if (format == null) {
            return "";
        }

        try {
            IActiveStatus activeStatus = ListenApp.instance().dataCache().getActiveStatus();
            if (activeStatus == null) {
                return "";
            }

            Time remainingTime = activeStatus.getRemainingTime();
            if (remainingTime == null) {
                return "";
            }

            String timeString = remainingTime.format(format);
            return (timeString == null) ? "" : timeString;

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private void makePopupAsRootView() {

        int type;
        // API 26 and later require TYPE_APPLICATION_OVERLAY for app overlays. Older levels use the
        // phone overlay type, which still receives touch events.
        if (Build.VERSION.SDK_INT < 26) {
            type = WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        // Not focusable and not touch-modal, so keys go to the call screen and touches outside the
        // popup reach other windows. The screen and lock flags let the popup appear and wake the
        // display over the lock screen while the phone rings.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                PixelFormat.TRANSLUCENT);

        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;

        // Moves the window 70 dp above the centre. For example, at a density of 3.0 that is y =
        // -210 px.
        params.y = -(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70.0f, metrics);
        try {
            mWindowManager.addView(mPopupView, params);
        } catch (RuntimeException e) {
            mPopupView = null;
            throw e;
        }
    }

    private void makeAlbumImageRotateToMakeItLooksLikeRecordPlate() {
        ImageView albumImageView = (ImageView) mPopupView.findViewById(R.id.albumImage);
        startRotationAnimation(albumImageView);
    }

    private void makePopupBouncing() {
        View view = mAnimationView;
        startTranslateAnimation(view);
    }

    /**
     * The animated root is hidden here and made visible only when the delayed bounce starts.
     */
    private void prepareForAnimation() {
        ((ViewGroup) mPopupView).setAnimationCacheEnabled(false);
        mAnimationView.setVisibility(View.INVISIBLE);
    }

    private void showPopupWithAnimation() {
        prepareForAnimation();
        makePopupBouncing();
        makeAlbumImageRotateToMakeItLooksLikeRecordPlate();
    }

    /**
     * The order is required: inflate sets mPopupView and mAnimationView, the window must be
     * attached before the animations start, and the close is scheduled last.
     */
    private void showPopupView(IRbt rbt) {
        inflatePopupView(rbt);
        makePopupAsRootView();
        showPopupWithAnimation();
        scheduleCloseOfPopup();
    }

    private void startRotationAnimation(View view) {
        // Turns around its own centre, one full turn every 2000 ms, with no end until the window
        // is removed.
        RotateAnimation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(2000L);
        anim.setFillAfter(true);
        anim.setFillEnabled(true);
        anim.setRepeatCount(Animation.INFINITE);
        view.startAnimation(anim);
    }

    private void startTranslateAnimation(final View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
        // Start offset is 90% of the screen width. On a 1080 px screen this is 972, so the view
        // slides in from 972 px left of its place to 1 px right of it, bouncing over 500 ms.
        final int pos = (int) (displayMetrics.widthPixels * 0.90f);
        // Runs 2000 ms after the popup is attached, so until then the window is present but its
        // root is invisible.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.clearAnimation();
                view.bringToFront();
                view.setVisibility(View.VISIBLE);
                view.setDrawingCacheEnabled(false);
                view.requestLayout();

                TranslateAnimation anim = new TranslateAnimation(-pos, 1, 0, 0);
                anim.setInterpolator(new BounceInterpolator());
                anim.setDuration(500L);
                anim.setFillAfter(true);
                // Fill-before with fill-enabled draws the view at the off-screen start position
                // before the first frame, so it does not appear in place and then jump.
                anim.setFillBefore(true);
                anim.setFillEnabled(true);
                anim.setZAdjustment(Animation.ZORDER_TOP);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        ViewCompat.postInvalidateOnAnimation(view);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        view.clearAnimation();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                view.setAnimation(anim);
                view.invalidate();

                // Posting the start as a separate Handler message means it runs after this
                // runnable returns, not inline.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.startAnimation(anim);
                    }
                });
            }
        }, 2000L);
    }

}
