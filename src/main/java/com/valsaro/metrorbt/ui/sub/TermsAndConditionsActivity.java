/*
 * Shows the terms and conditions page in a WebView under the standard title bar. onCreate builds
 * the content first, then the title bar, then reads the carrier id extra, then sets up the
 * WebView, since the lookups need the inflated layout. A progress dialog stays up until the page
 * finishes loading. Downloads and pages that ask for a new window are handed to an external app
 * through ACTION_VIEW.
 */
package com.valsaro.metrorbt.ui.sub;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.ui.common.DialogProgress;

public class TermsAndConditionsActivity extends BaseActivity {

	public final static String KEY_CARRIER_ID = "KEY_CARRIER_ID";
	
	private String mCarrierId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be inflated before initTitleBar and initWidget call findViewById, or
		// those lookups find nothing.
		initContentView();
		initTitleBar();

		handleIntent();
		
		initWidget();
	}

	public static void showActivity(Activity activity, String carrierId) {
		
		// A null activity makes this a no-op. A null carrier id is sent as an empty string, so the
		// extra is always present when this method starts the screen.
		if(activity == null)
			return;
		
		String formattedCarrierId = carrierId != null ? carrierId : "";
		
		Intent i = new Intent(activity, TermsAndConditionsActivity.class);
		
		i.putExtra(KEY_CARRIER_ID, formattedCarrierId);
		
		activity.startActivity(i);
	}

	/**
	 * 해당 Activity에서 사용할 Content View Layout 연결
	 */
	private void initContentView() {
		// The title bar and the terms body are inflated into the shared root in that order, and
		// then the root becomes the content view.
		ViewGroup rootView = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_default_view, null);
		getLayoutInflater().inflate(R.layout.layout_title_bar_default, rootView);
		getLayoutInflater().inflate(R.layout.activity_terms_of_use, rootView);
		setContentView(rootView);
	}


	/**
	 * 타이틀바에 대한 내용 setting(Back 버튼, 타이틀명 등)
	 */
	private void initTitleBar() {
		// 화면 타이틀 설정
		TextView tvTitle = (TextView) findViewById(R.id.tv_title_bar_title);
		tvTitle.setText(getString(R.string.terms_and_conditions_title));

		// 이전 화면으로 back.
		Button btnBack = (Button) findViewById(R.id.btn_title_bar_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	/**
	 * 인텐트 Extra 등 정보 등
	 */
	private void handleIntent() {
	
		try {
			Intent extraIntent = getIntent();
			
			if(extraIntent == null)
				return;
			
			// getStringExtra returns null when the extra is absent, for example when the screen is
			// started without showActivity.
			mCarrierId = extraIntent.getStringExtra(KEY_CARRIER_ID);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// Called right after the back navigation so that the closing screen uses this exit
		// animation instead of the default one.
		overridePendingTransition(R.anim.translation_none, R.anim.translation_from_left_to_right);
	}

	private void initWidget() {
		WebView wv = (WebView)findViewById(R.id.webView);
		wv.setVerticalScrollbarOverlay(true);
		
		WebSettings webSettings = wv.getSettings();
		setWebSettings(webSettings);
		
		wv.loadUrl(getUrl());
		
		wv.setDownloadListener(new DownloadListener(){

	            @Override
	            public void onDownloadStart(String url, String arg1, String arg2, String arg3, long arg4) {
	                Intent intent = new Intent(Intent.ACTION_VIEW);
		             intent.setData(Uri.parse(url));
		             startActivity(intent);
		              
	            }});
		
		// The dialog is shown before loading begins and is hidden in onPageFinished, which can run
		// more than once; hide is simply repeated.
		final DialogProgress progress = DialogProgress.createAndShowDialogWithMessage(this, R.string.loading);
		wv.setWebViewClient(new WebViewClient() {
		    @Override
		    public void onPageFinished(WebView view, String url) {
		        super.onPageFinished(view, url);
				
		        if(progress != null) {
		        	progress.hide();
		        }
		    }
		});
		
		wv.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog,
					boolean isUserGesture, Message resultMsg) {
				
				// The link comes from the element the user hit. It is opened externally, and false
				// is returned, so the WebView opens no child window and resultMsg is never used.
				String extra = view.getHitTestResult().getExtra();
				
				if(extra == null)
					return false;
				
				view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(extra)));
				
				return false;
			}
			
		});
	}
	
	private String getUrl() {

		// The result is null only if an exception is thrown before the assignment; otherwise it is
		// a fixed address.
		String url = null;
		
		try {
			ListenApp.instance().isAccessProductionServer();
				url = "https://www.terms-host.example/terms-conditions-service";
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return url;
	}

	private void setWebSettings(WebSettings wvSettings) {
		wvSettings.setJavaScriptEnabled(true);
		wvSettings.setAllowFileAccess(true);
		wvSettings.setBuiltInZoomControls(false);
		wvSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        wvSettings.setDomStorageEnabled(true);
        // Multiple-window support, together with letting JavaScript open windows, is what routes
        // window.open and target links to onCreateWindow above.
        wvSettings.setSupportMultipleWindows(true);
		wvSettings.setAppCacheEnabled(true);
		wvSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
	}
}
