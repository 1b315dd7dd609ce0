/*
 * Shows the privacy policy web page in a WebView under a title bar, with a slide-in animation on
 * open and a slide-out animation on close. onCreate builds one root view from three layouts, wires
 * the back button, and then sets up the WebView. The WebView is configured, loads the page, and
 * shows a progress dialog that the page-finished callback hides. Downloads and new-window requests
 * are handed to whatever external app handles ACTION_VIEW.
 */
package com.valsaro.metrorbt.ui.sub;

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

public class PrivacyPolicyActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order matters: the title bar and WebView lookups in the next two calls only find
        // their views after initContentView has set the content.
        initContentView();
        initTitleBar();
        initWidget();
        
        overridePendingTransition(R.anim.translation_from_right_to_left, R.anim.translation_none);
    }

	private void initContentView() {
        // The root is inflated with no parent, and the next two inflates attach the title bar and
        // then the policy body as its children, in that order.
        ViewGroup rootView = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_default_view, null);
        getLayoutInflater().inflate(R.layout.layout_title_bar_default, rootView);
        getLayoutInflater().inflate(R.layout.activity_privacy_policy, rootView);
        setContentView(rootView);
    }

    private void initTitleBar() {
        ((TextView)findViewById(R.id.tv_title_bar_title)).setText(getString(R.string.privacy_policy_title));
        final Button btnBack = (Button)findViewById(R.id.btn_title_bar_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This goes through onBackPressed rather than finish so that the slide-out
                // transition also runs when the title bar button is used.
                onBackPressed();
            }
        });
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// This is called after super.onBackPressed has finished the activity, so that this exit
		// animation replaces the default one.
		overridePendingTransition(R.anim.translation_none, R.anim.translation_from_left_to_right);
	}
	
	private void initWidget() {
		final WebView wvPrivacyPolicy = (WebView)findViewById(R.id.webView);
		wvPrivacyPolicy.setVerticalScrollbarOverlay(true);  // 스크롤바 말고 gone 시키고 전체를 채움
		WebSettings setting = wvPrivacyPolicy.getSettings();
		setWebSettings(setting);
		ListenApp.instance().isAccessProductionServer();
		wvPrivacyPolicy.loadUrl("https://www.carrier.example/content/terms-conditions/privacy.html");
		// Downloads are not handled inside the WebView; the URL is passed as an ACTION_VIEW intent
		// to another app.
		wvPrivacyPolicy.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			}
		});
		// The client below captures this dialog, and the null check there covers a factory that
		// returns null.
		final DialogProgress progress = DialogProgress.createAndShowDialogWithMessage(this, R.string.loading);
		wvPrivacyPolicy.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if(progress != null) {
					progress.hide();
				}
			}
		});
		wvPrivacyPolicy.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
					// getExtra on the hit test result gives the URL of the link that was last
					// touched, or null when the touch was not on a link; null leaves everything as
					// it was.
					String url = view.getHitTestResult().getExtra();
					if (url == null) {
						return false;
					}
					view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					// Returning false tells the WebView that no window was created, so resultMsg
					// is never sent and the current page stays loaded.
					return false;
			}
		});
	}
	
	/**
	 * This runs before loadUrl, so the settings apply to the first load; multiple-window support
	 * together with script window opening routes window.open calls to onCreateWindow above.
	 */
	private void setWebSettings(WebSettings setting) {
		setting.setJavaScriptEnabled(true);     // 웹페이지 자바스크립트 허용 여부
		setting.setAllowFileAccess(true);       // 웹페이지 로컬 파일에 접근 허용 여부 
		setting.setBuiltInZoomControls(false);  // 웹페이지 줌 허용 여부
		setting.setJavaScriptCanOpenWindowsAutomatically(true); // 자바스크립트로 새창 여는 것 허용 여부
		setting.setDomStorageEnabled(true);     //HTML5 스토리지 활성화 여부
		setting.setSupportMultipleWindows(true); // 멀티윈도우 허용 여부
		setting.setAppCacheEnabled(true);       //캐시 설정값으로, 앱 캐시 파일을 설정하는 역할을 합니다.
		setting.setCacheMode(WebSettings.LOAD_DEFAULT);
		
	}


}
