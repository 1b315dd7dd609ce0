/*
 * Shows the FAQ page in a WebView with JavaScript on, picking one of two fixed addresses by
 * ListenApp's production-server setting. onCreate builds the layout and wires the back button,
 * then loads the page and shows a progress dialog. The WebViewClient hides that dialog when a page
 * finishes, and an analytics event is sent for each creation of the screen. Downloads started by
 * the page go to the system through an ACTION_VIEW intent. Entering and leaving the screen use
 * overridden slide transitions.
 */
package com.valsaro.metrorbt.ui.sub;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.GAUtils;

import java.util.ArrayList;

public class FAQsActivity extends BaseActivity
{
	private FaqListAdapter mFaqListAdt;

	/**
	 * Holds the title of one FAQ entry for FaqListAdapter.
	 */
	class FaqListItem
	{
		public String mTitle;

		public FaqListItem(String title)
		{
			mTitle = title;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initContentView();
		initTitleBar();
		initWidget();

		overridePendingTransition(R.anim.translation_from_right_to_left, R.anim.translation_none);

		// Sends one analytics event with the General category, Help action and FAQsAccess label;
		// the last two arguments are null.
		GAUtils.sendEventToGA(this, "General", "Help", "FAQsAccess", null, null);
	}

	private void initContentView()
	{
		ViewGroup vg = (ViewGroup)getLayoutInflater().inflate(R.layout.layout_default_view, null);

		LayoutInflater inflater = getLayoutInflater();
		inflater.inflate(R.layout.layout_title_bar_default, vg);
		inflater.inflate(R.layout.activity_faqs, vg);

		setContentView(vg);
	}

	private void initTitleBar()
	{
		TextView titleView = (TextView)findViewById(R.id.tv_title_bar_title);
		titleView.setText(getString(R.string.faqs_title));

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

	private void initWidget()
	{
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.setVerticalScrollbarOverlay(true);
		WebSettings webSettings = webView.getSettings();
		setWebSettings(webSettings);
		// When isAccessProductionServer is false, the staging page loads; when it is true, the
		// production page loads.
		if (!ListenApp.instance().isAccessProductionServer()) {
			webView.loadUrl("https://www.support-portal.example/support_mobile/ct_stg/faq.html");
		}
		else
		{
			webView.loadUrl("https://www.support-portal.example/support_mobile/ct/faq.html");
		}

		webView.setDownloadListener(new DownloadListener(){
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String contentType, long contentLength) {
				// Hands any download the page starts to another app through a view intent for its
				// URL; startActivity throws ActivityNotFoundException if no app can open it.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			}
		});

		// The WebViewClient set below hides this dialog in onPageFinished, which fires after each
		// page load completes.
		final DialogProgress progress = DialogProgress.createAndShowDialogWithMessage(this, R.string.loading);

		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url){
				super.onPageFinished(view, url);

				if(progress != null)
					progress.hide();
			}
		});

	}

	private void setWebSettings(WebSettings settings)
	{
		// Unlike the customer-care page, JavaScript is enabled here, while zoom controls,
		// script-opened windows and multiple windows stay off.
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(false);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		settings.setSupportMultipleWindows(false);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Called after the super call, so the new animations replace the default transition of the
		// closing screen.
		overridePendingTransition(R.anim.translation_none, R.anim.translation_from_left_to_right);
	}

	/**
	 * List adapter over an ArrayList of FaqListItem: count and items come straight from the list,
	 * and each row is inflated fresh on every getView call with the entry's title written into
	 * tvTitle.
	 */
	class FaqListAdapter extends BaseAdapter
	{
		Context mCtx;
		final int mLayout = R.layout.layout_faqs_list_item;
		LayoutInflater mInflater;
		ArrayList<FaqListItem> mFaqList;

		public FaqListAdapter(Context context, ArrayList<FaqListItem> faqList)
		{
			mCtx = context;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mFaqList = faqList;
		}

		@Override
		public int getCount()
		{
			return mFaqList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mFaqList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			convertView = mInflater.inflate(R.layout.layout_faqs_list_item, parent, false);

			FaqListItem faq = mFaqList.get(position);
			TextView tv = (TextView) convertView.findViewById(R.id.tvTitle);
			tv.setText(String.valueOf(faq.mTitle));

			return convertView;
		}
	}
}
