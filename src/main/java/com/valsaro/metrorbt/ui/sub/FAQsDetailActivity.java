/*
 * Shows a single FAQ detail screen. The default title bar and the FAQ detail layout are inflated
 * into a shared base layout, the title bar's back button is wired up, and a text view is filled
 * from a string resource. The screen slides in from the right when it opens and slides back out to
 * the right on back.
 */
package com.valsaro.metrorbt.ui.sub;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;

public class FAQsDetailActivity extends BaseActivity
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
        
        overridePendingTransition(R.anim.translation_from_right_to_left, R.anim.translation_none);
    }
    
    private void initContentView() {
        mRootView = (ViewGroup)this.getLayoutInflater().inflate(R.layout.layout_default_view, null);
        // The title bar and the content are added to the root as children in this order.
        // setContentView has to run before initTitleBar and initWidget look up their views by id.
        this.getLayoutInflater().inflate(R.layout.layout_title_bar_default, mRootView);
    	this.getLayoutInflater().inflate(R.layout.activity_faqs_detail, mRootView);
        this.setContentView(mRootView);
    }
    
    private void initTitleBar() {
    	TextView tvTitle = (TextView)findViewById(R.id.tv_title_bar_title);
    	tvTitle.setText(getString(R.string.faqs_detail_title));
    	
        Button btnBack = (Button)findViewById(R.id.btn_title_bar_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sends the title-bar button through onBackPressed, so both ways of going back
				// play the same exit animation.
				FAQsDetailActivity.this.onBackPressed();
			}
		});
    }
    
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
        // On exit the revealed screen gets no entry animation and this screen slides away to the
        // right, mirroring the animation used in onCreate.
        overridePendingTransition(R.anim.translation_none, R.anim.translation_from_left_to_right);
	}
	
	private void initWidget() {
		TextView tv = (TextView)this.findViewById(R.id.tvContent);
		tv.setText(getString(R.string.TESTLongString));
	}
}
