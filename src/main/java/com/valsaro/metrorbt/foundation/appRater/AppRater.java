/*
 * Decides on each launch whether to show a rating dialog, keeping its state in the "apprater"
 * SharedPreferences. app_launched resets that state when the stored build code is below 96. It
 * enforces a seven-day gap between prompts and the don't-show-again period, then counts the launch
 * and shows the dialog once both thresholds are met. The rate and decline buttons set a 90-day
 * don't-show-again expiry, while the remind button only dismisses.
 */
package com.valsaro.metrorbt.foundation.appRater;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.valsaro.metrorbt.R;

public class AppRater {
    private final static String APP_TITLE = "CallerTunes";
    private final static String APP_PNAME = "com.valsaro.callertunes";
    private final static String KEY_PREFS_COUNT_LAUNCH = "countlaunch";
    private final static String KEY_PREFS_DATE_DONT_SHOW_AGAIN = "dontshowagain";
    private final static String KEY_PREFS_DATE_FIRST_LAUNCH = "datefirstlaunch";
    private final static String KEY_PREFS_DATE_LAST_SHOW_PROMPT = "datelastshowprompt";
    private final static String KEY_PREFS_APP_BUILD_CODE = "appbuildcode";
    private static final int LAUNCHES_UNTIL_PROMPT = 10;
    private static final int DAYS_UNTIL_PROMPT = 7;
    private static final int NAVER_SHOW_MORE_UNTIL_PROMPT = 7;
    private static final int DAYS_DONT_SHOW_AGAIN_CLEAR = 90;
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long DayTimeMillis = 24 * 60 * 60 * 1000;

    public static void app_launched(Context context) {
        SharedPreferences apprater_prefsPreferences = context.getSharedPreferences("apprater", 0);
        SharedPreferences.Editor editor = apprater_prefsPreferences.edit();

        // Read before the build-code reset below, so a reset on this launch still leaves this
        // launch's seven-day check using the old value.
        long datelastshowprompt = apprater_prefsPreferences.getLong(KEY_PREFS_DATE_LAST_SHOW_PROMPT, 0);

        int currentBuildCode = apprater_prefsPreferences.getInt(KEY_PREFS_APP_BUILD_CODE, 0);
        // A missing build code reads as 0, so a fresh install or an older stored code clears all
        // counters once and records 96.
        if (96 > currentBuildCode) {
            clear(editor);
            editor.putInt(KEY_PREFS_APP_BUILD_CODE, 96);
            editor.commit();
        }

        // Do not prompt again within 7 days of the previous prompt
        if (( System.currentTimeMillis() + 0 )  <  ( datelastshowprompt + ( 7 * DayTimeMillis ) ) ) {
            return;
        }


        // Holds a future time (setDateDontShowAgain stores now plus 90 days), or 0 when no such
        // period is set.
        long dontShowAgainDate = apprater_prefsPreferences.getLong(KEY_PREFS_DATE_DONT_SHOW_AGAIN, 0);
        // Don't-show-again period has expired: reset the counters and skip this launch
        if ((dontShowAgainDate != 0) && (System.currentTimeMillis() + 0) >= dontShowAgainDate) {
            clear(editor);
            return;
        }
        // Don't-show-again period is still running: skip this launch
        if (dontShowAgainDate != 0) {
            return;
        }

        // Increment launch counter
        long launch_count = apprater_prefsPreferences.getLong(KEY_PREFS_COUNT_LAUNCH, 0) + 1;

        editor.putLong(KEY_PREFS_COUNT_LAUNCH, launch_count);

        // Get date of app first launch
        Long date_firstLaunch = apprater_prefsPreferences.getLong(KEY_PREFS_DATE_FIRST_LAUNCH, 0);
        // 0 means no first launch has been recorded, so the current time becomes the start of the
        // seven-day wait.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong(KEY_PREFS_DATE_FIRST_LAUNCH, date_firstLaunch);
        }

        // Wait at least n days before opening
        if(launch_count >= LAUNCHES_UNTIL_PROMPT && (System.currentTimeMillis() + 0) >= (date_firstLaunch + DAYS_UNTIL_PROMPT * DayTimeMillis)) {
            showRateDialog(context, editor);
        }
        // Commits the launch count and first-launch time; showRateDialog has already committed its
        // last-prompt time on the same editor.
        editor.commit();
    }

    /**
     * Zeroes the four rating keys and commits, but leaves the build code as it is.
     */
    public static void clear(SharedPreferences.Editor editor) {
        editor.putLong(KEY_PREFS_DATE_DONT_SHOW_AGAIN, 0);
        editor.putLong(KEY_PREFS_COUNT_LAUNCH, 0);
        editor.putLong(KEY_PREFS_DATE_FIRST_LAUNCH, 0);
        editor.putLong(KEY_PREFS_DATE_LAST_SHOW_PROMPT, 0);
        editor.commit();
    }

    public static void setDateDontShowAgain(SharedPreferences.Editor editor) {
        if(editor == null) return;
        // Example: now plus 90 * 86,400,000 = now plus 7,776,000,000 ms.
        editor.putLong(KEY_PREFS_DATE_DONT_SHOW_AGAIN, (System.currentTimeMillis() + 0) + (DAYS_DONT_SHOW_AGAIN_CLEAR * DayTimeMillis));
        editor.commit();
    }

    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
        // Written before the dialog appears, so the seven-day gap starts even if the user just
        // backs out.
        editor.putLong(KEY_PREFS_DATE_LAST_SHOW_PROMPT, (System.currentTimeMillis() + 0));
        editor.commit();

        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.dialog_rate, null);

        dialog.setCancelable(true);
        dialog.setContentView(v);
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        Button btnRate = (Button)v.findViewById(R.id.btnRateThisApp);
        Button btnRemind = (Button)v.findViewById(R.id.btnRemindMeLater);
        Button btnNo = (Button)v.findViewById(R.id.btnNoThanks);

        btnRate.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                try {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+APP_PNAME)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                setDateDontShowAgain(editor);
                dialog.dismiss();
            }
        });

        btnRemind.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v ){
                // Leaves counters untouched, so with the launch count already at 10 or more, the
                // dialog returns on the first launch seven days after this prompt.
                dialog.dismiss();
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                setDateDontShowAgain(editor);
                dialog.dismiss();
            }
        });
    }
}
