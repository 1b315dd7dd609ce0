/*
 * Shows one notice's title, time and HTML content. The notice travels as a JSON string in the
 * intent: showNotice serializes it with the app serializer and starts this activity, and onCreate
 * reads it back before building the views. If no notice is read back, initWidget leaves the
 * widgets unfilled.
 */
package com.valsaro.metrorbt.ui.sub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.model.notice.INotice;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.foundation.persistent.json.StructuredStorageJSON;

public class NoticeDetailActivity extends BaseActivity {
	private static final String PARAM_NOTICE = "notice";

	private INotice mNotice;
	private ViewGroup mRootView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishIfListenAppNotInitialized();
        
        // Must run before initWidget, which returns early while mNotice is still null.
        readNoticeFromIntent();
        
        initContentView();
        initTitleBar();
        initWidget();
        
        overridePendingTransition(R.anim.translation_from_right_to_left, R.anim.translation_none);
	}

	private void initContentView() {
		mRootView = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_default_view, null);
		getLayoutInflater().inflate(R.layout.layout_title_bar_default, mRootView);
		getLayoutInflater().inflate(R.layout.activity_notice_detail, mRootView);

		setContentView(mRootView);
	}

	private void initTitleBar() {
		TextView tvTitle;
		
		tvTitle = (TextView) findViewById(R.id.tv_title_bar_title);
		tvTitle.setText(getString(R.string.notice_detail_title));
		
		Button btnBack = (Button) findViewById(R.id.btn_title_bar_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	private void readNoticeFromIntent() {
		Intent intent = getIntent();
		if (intent == null) {
			return;
		}
		StructuredStorageJSON json = StructuredStorageJSON.createFromString(intent.getStringExtra(PARAM_NOTICE));
		mNotice = ListenApp.instance().serializer().readNotice(json);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.translation_none, R.anim.translation_from_left_to_right);
	}
	
	private void initWidget() {
		if (mNotice == null) {
			return;
		}
		
		TextView titleLabel = (TextView) findViewById(R.id.noticeTitle);
		titleLabel.setText(mNotice.getTitle());

		TextView timeLabel = (TextView) findViewById(R.id.noticeTime);
		timeLabel.setText(mNotice.getTime().toString());

		WebView noticeContent = (WebView) findViewById(R.id.noticeContent);

		WebSettings webSettings = noticeContent.getSettings();
		setWebSettings(webSettings);
		// The content is loaded as HTML text with no base URL and rendered with the settings
		// applied above.
		noticeContent.loadDataWithBaseURL(null, mNotice.getContent(), "text/html", "utf-8", null);
	}
	
	private void setWebSettings(WebSettings webSettings) {
		// Script, zoom controls and extra windows are all turned off, so the content is shown as
		// static HTML.
		webSettings.setJavaScriptEnabled(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
		webSettings.setSupportMultipleWindows(false);
	}
	
	public static void showNotice(Activity activity, INotice notice) {
		if (activity == null || notice  == null) {
			return;
		}
		StructuredStorageJSON json = new StructuredStorageJSON();
		// If serialization fails, no screen is started and the tap has no visible effect.
		if (ListenApp.instance().serializer().writeNotice(notice, json) == false) {
			return;
		}
		
		Intent intent = new Intent(activity, NoticeDetailActivity.class);
		intent.putExtra(PARAM_NOTICE, json.toString());
		activity.startActivity(intent);
	}
	
}
