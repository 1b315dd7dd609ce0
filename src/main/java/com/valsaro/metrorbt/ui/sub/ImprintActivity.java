/*
 * Shows an imprint web page in a WebView below the standard title bar. The URL is a domain chosen
 * by region plus a fixed path. A progress dialog stays up until the WebView reports that the page
 * has finished. JavaScript, zoom controls, script-opened windows and multiple windows are all
 * switched off in the view's settings.
 */
package com.valsaro.metrorbt.ui.sub;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.ui.common.DialogProgress;

public class ImprintActivity extends BaseActivity
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    initContentView();
    initTitleBar();

    initWidget();

    // The screen enters from the right with no exit animation for the screen beneath.
    // onBackPressed plays the reverse.
    overridePendingTransition(R.anim.translation_from_right_to_left, R.anim.translation_none);
  }

  private void initContentView()
  {
    ViewGroup mRootView = (ViewGroup)this.getLayoutInflater().inflate(R.layout.layout_default_view, null);
    this.getLayoutInflater().inflate(R.layout.layout_title_bar_default, mRootView);
    this.getLayoutInflater().inflate(R.layout.activity_imprint, mRootView);
    this.setContentView(mRootView);
  }

  private void initTitleBar()
  {
    TextView tvTitle = (TextView) findViewById(R.id.tv_title_bar_title);
    tvTitle.setText(getString(R.string.subscription_bottom_menu_imprint));

    Button mBtnBack = (Button) findViewById(R.id.btn_title_bar_back);
    mBtnBack.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        // Sending the title-bar button through onBackPressed keeps the exit animation the same for
        // both back paths.
        ImprintActivity.this.onBackPressed();
      }
    });
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
    overridePendingTransition(R.anim.translation_none, R.anim.translation_from_left_to_right);
  }

  private void initWidget()
  {
    WebView webView = (WebView) findViewById(R.id.webView);
    webView.setVerticalScrollbarOverlay(true);
    WebSettings settings = webView.getSettings();
    setWebSettings(settings);

    String listenUrl;
    // Regions without their own site load the imprint from the server the app is set to use, as
    // the staging legacy pages do.
    String listenDomain = ListenApp.instance().getDefaultServerAddress();
    String region = ListenApp.instance().getRegion();

    // The comparison ignores case, so "uk" or "De" also select the fixed domain.
    if (region.equalsIgnoreCase("UK") || region.equalsIgnoreCase("US") || region.equalsIgnoreCase("DE"))
    {
      listenDomain = "http://www.ringback-service.example";
    }

    // The path begins with a slash, so the domain must have no trailing slash.
    listenUrl = listenDomain + "/support_mobile/de/impressum";

    webView.loadUrl(listenUrl);

    // The dialog is shown after loading has started. onPageFinished hides it and checks for null
    // in case no dialog was created.
    final DialogProgress progress = DialogProgress.createAndShowDialogWithMessage(this, R.string.loading);
    webView.setWebViewClient(new WebViewClient()
    {
      @Override
      public void onPageFinished(WebView view, String url)
      {
        super.onPageFinished(view, url);

        if (progress != null)
        {
          progress.hide();
        }
      }
    });
  }

  private void setWebSettings(WebSettings settings)
  {
    // These settings apply before any content is loaded, because initWidget calls this method
    // ahead of loadUrl.
    settings.setJavaScriptEnabled(false);
    settings.setBuiltInZoomControls(false);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setSupportMultipleWindows(false);
  }
}
