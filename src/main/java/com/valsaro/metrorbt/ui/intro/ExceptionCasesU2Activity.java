/*
 * Shows a simple error page for two account states, user in migration and suspended, chosen by a
 * case code in the launching intent. Both static helpers funnel into one show method that puts the
 * case, error code, message and a close-app flag into extras. onCreate then has handleIntent load
 * these into fields before initializeView builds the message and the OK handler. The close-app
 * flag decides whether OK ends the whole app or acts as the back key.
 */
package com.valsaro.metrorbt.ui.intro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.foundation.activity.BaseFragmentActivity;

public class ExceptionCasesU2Activity extends BaseFragmentActivity {

	public static final int CASE_USER_IN_MIGRATION = 1;
	public static final int CASE_SUSPENDED = 2;

	private static final String KEY_EXCEPTION_CASE = "key_exception_case";
	private static final String KEY_CLOSE_APP = "key_close_app";
	private static final String KEY_ERROR_CODE = "key_error_code";
	private static final String KEY_ERROR_MESSAGE = "key_error_message";

    private int mExceptionCase;
	private String mErrorMessage;
	private boolean mIsCloseApp;

	public static void suspendedException(Context context, String errorCode, String message, boolean isCloseApp){
		show(context, CASE_SUSPENDED, errorCode, message, isCloseApp);
	}

	public static void userInMigration(Context context, String errorCode, String message, boolean isCloseApp){
		show(context, CASE_USER_IN_MIGRATION, errorCode, message, isCloseApp);
	}

	/**
	 * All four extras are written on every call, so handleIntent finds each key it checks.
	 */
	private static void show(Context context, int caseSubscribeFailure, String errorCode, String message, boolean isCloseApp) {
        Intent intent = new Intent(context, ExceptionCasesU2Activity.class);
        intent.putExtra(KEY_EXCEPTION_CASE, caseSubscribeFailure);
        intent.putExtra(KEY_ERROR_CODE, errorCode);
		intent.putExtra(KEY_ERROR_MESSAGE, message);
		intent.putExtra(KEY_CLOSE_APP, isCloseApp);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exception_cases_u2);

        handleIntent();
        initializeView();
    }

	private void handleIntent() {
    	Bundle extras = getIntent().getExtras();

		if(null == extras)
		{
			return;
		}
		if(extras.containsKey(KEY_EXCEPTION_CASE)){
			// No default is given, so a missing value reads as 0, which matches no case and
			// produces the generic error text.
			mExceptionCase = extras.getInt(KEY_EXCEPTION_CASE);
		}

		if (extras.containsKey(KEY_ERROR_MESSAGE)) {
			mErrorMessage = extras.getString(KEY_ERROR_MESSAGE);
		}

		if (extras.containsKey(KEY_CLOSE_APP)) {
			mIsCloseApp = extras.getBoolean(KEY_CLOSE_APP);
		}
    }

	private void initializeView() {
		String resultMessage;
		if (mExceptionCase == CASE_USER_IN_MIGRATION) {
			// The message extra fills the placeholder in the migration text.
			resultMessage = String.format(getString(R.string.exception_cases_u2_msg_user_in_migration), mErrorMessage);
		} else if (mExceptionCase == CASE_SUSPENDED) {
			resultMessage = getString(R.string.exception_cases_u2_msg_suspended);
		} else {
			resultMessage = getString(R.string.exception_cases_msg_error);
		}

		TextView tvMsg = findViewById(R.id.tvMsg);
		tvMsg.setText(resultMessage);

		Button btn = findViewById(R.id.btnOk);
		btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// With the flag false, OK goes through this class's onBackPressed, which also
            	// calls close().
            	if (mIsCloseApp) {
					ListenApp.instance().finish();
				} else {
					onBackPressed();
				}
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Runs the default back handling first, then close() from the base activity.
        super.onBackPressed();
		close();
    }
    
}
