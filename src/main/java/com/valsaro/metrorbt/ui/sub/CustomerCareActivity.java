/*
 * Shows a customer-care message under the shared title bar, with a back button that calls
 * onBackPressed. After building the layout, onCreate fills one of two panels by region. In the
 * Korean region a text view shows a string resource and the web panel is hidden. In other regions
 * a WebView renders an HTML string resource and the text panel is hidden.
 */
package com.valsaro.metrorbt.ui.sub;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.ui.common.UiUtils;

public class CustomerCareActivity extends BaseActivity
{
	private ViewGroup mRootView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		finishIfListenAppNotInitialized();
		initContentView();
		initTitleBar();
		initWidget();
	}

	private void initContentView()
	{
		mRootView = (ViewGroup)getLayoutInflater().inflate(R.layout.layout_default_view, null);

		LayoutInflater inflater = getLayoutInflater();
		inflater.inflate(R.layout.layout_title_bar_default, mRootView);
		inflater.inflate(R.layout.activity_customer_care, mRootView);

		setContentView(mRootView);
	}

	private void initTitleBar()
	{
		TextView titleView = (TextView)findViewById(R.id.tv_title_bar_title);
		titleView.setText(getString(R.string.customer_care_title));

		Button backBtn = (Button)findViewById(R.id.btn_title_bar_back);
		backBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private void setWebSettings(WebSettings settings)
	{
		// Turns off JavaScript, the zoom controls, script-opened windows and multiple windows; the
		// page rendered here is a string resource, not a remote address.
		settings.setJavaScriptEnabled(false);
		settings.setBuiltInZoomControls(false);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		settings.setSupportMultipleWindows(false);
	}

	private void initWidget()
	{
		ViewGroup llWebView = (ViewGroup) findViewById(R.id.llWebView);
		WebView webView = (WebView) findViewById(R.id.wvMessage);
		ViewGroup llMessage = (ViewGroup) findViewById(R.id.llMessage);
		TextView tvMessage = (TextView) findViewById(R.id.tvMessage);

		// Korea shows a plain text message, other regions an HTML message.
		if(UiUtils.isRegionKorea())
		{
			llWebView.setVisibility(View.GONE);
			llMessage.setVisibility(View.VISIBLE);
			tvMessage.setText(R.string.customer_care_message);
		}
		else
		{
			llWebView.setVisibility(View.VISIBLE);
			llMessage.setVisibility(View.GONE);
			WebSettings webSettings = webView.getSettings();
			setWebSettings(webSettings);
			// loadData reads the markup directly from the string resource, declared as text/html
			// in UTF-8, with no base URL.
			webView.loadData(getString(R.string.customer_care_message_html), "text/html", "utf-8");
		}
	}
}
