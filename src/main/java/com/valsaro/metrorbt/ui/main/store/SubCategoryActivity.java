/*
 * Lists the child categories of a category passed in through the Intent and lets the user drill
 * into them. A leaf child opens a tone list. A non-leaf child is fetched first, and then another
 * instance of this screen starts for it. showActivity writes the category as a JSON string plus a
 * product-type string into the Intent, and readProductTypeAndCategoryFromIntent reads them back.
 * On create and on each store change, the screen re-reads the Intent, sets the title, wires the
 * list and fetches the category, and the adapter is set in the fetch callback. Store errors go to
 * the token-expiry dialog, one of two suspension screens or the generic error dialog.
 */
package com.valsaro.metrorbt.ui.main.store;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.store.IStoreObserver;
import com.valsaro.metrorbt.domain.components.store.IStoreResultCallback;
import com.valsaro.metrorbt.domain.components.store.ProductType;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.domain.model.category.ICategory;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.foundation.persistent.json.StructuredStorageJSON;
import com.valsaro.metrorbt.ui.common.DialogGenericError;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.DialogTokenExpire;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.intro.ExceptionCasesActivity;
import com.valsaro.metrorbt.ui.sub.SearchActivity;

public class SubCategoryActivity extends BaseActivity implements IStoreObserver {
    
	/**
	 * These extra keys are shared by the writer, showActivity, and the reader,
	 * readProductTypeAndCategoryFromIntent.
	 */
	private static final String PARAM_CATEGORY = "category";
	private static final String PARAM_PRODUCT_TYPE = "productType";
	
    /**
     * The fetched category; its sub-category list backs the list rows. mOriginalCategory is the
     * one decoded from the Intent and is used for the title and the fetch request.
     */
    private ICategory mCategory;
    private AdapterCategory mAdapter;
    private View mContentView;
    private ListView mListView;
	private View mHeaderView;    
    
    private ProductType mProductType;
    private ICategory mOriginalCategory;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate sits inside the try, so any failure during setup is printed and the
        // activity is finished.
        try {
            super.onCreate(savedInstanceState);
            finishIfListenAppNotInitialized();
            initContentView();
            initTitleBar();
            ListenApp.instance().store().registerStoreChangeObserver(this);
            initializeCategoryListView();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ListenApp.instance().store().unregisterStoreChangeObserver(this);
    }
    
    private void initContentView() {
    	ViewGroup rootView = (ViewGroup)getLayoutInflater().inflate(R.layout.layout_default_view, null);
    	// inflate with a root attaches the layout and returns the root itself. mHeaderView and
    	// mContentView therefore both refer to rootView, and lookups through either search the
    	// whole tree.
    	mHeaderView = getLayoutInflater().inflate(R.layout.layout_title_bar_with_search, rootView);
    	mContentView = getLayoutInflater().inflate(R.layout.activity_moretones_subcategory_view, rootView);
        setContentView(rootView);
    }
    
    private void initTitleBar() {
        Button btnBack = (Button)findViewById(R.id.btn_title_bar_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        
    	Button btnSettings = (Button)findViewById(R.id.btn_title_search);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SubCategoryActivity.this, SearchActivity.class);
                startActivity(intent);
            }
        });    
    }
    
    @Override
    public void onBackPressed() {
    	// Calls finish directly, then plays the reverse slide animation.
    	finish();
        overridePendingTransition(R.anim.translation_none, R.anim.translation_from_left_to_right);    	
    }
    
    private void readProductTypeAndCategoryFromIntent() {
        Intent intent = getIntent();
        // If this returns early, mOriginalCategory stays null on the first run. showCategoryInfo
        // then throws, and onCreate catches the exception and finishes the activity.
        if (intent == null) {
            return;
        }
        StructuredStorageJSON serialized = StructuredStorageJSON.createFromString(intent.getStringExtra(PARAM_CATEGORY));
        mOriginalCategory = ListenApp.instance().serializer().readCategory(serialized);
        mProductType = ProductType.parse(intent.getStringExtra(PARAM_PRODUCT_TYPE));
    }
    
    private void initializeCategoryListView() {
        // The order matters: the Intent must be read before the title uses mOriginalCategory, and
        // the click listener is set before the fetch fills the list.
        readProductTypeAndCategoryFromIntent();
        showCategoryInfo();
        initListView();
        loadCategory();
    }
    
    private void initListView() {
        // initialize Category ListView
        mListView = (ListView)mContentView.findViewById(R.id.listView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Rows exist only after the adapter is set, and that only happens with a non-null
                // mCategory, so the position indexes its sub-category list.
                ICategory category = mCategory.getSubCategoryList().getCategory(position);
                if (category == null) {
                    return;
                }
                if (category.isLeaf()) {
                    RbtProductListActivity.searchTones(SubCategoryActivity.this, mProductType, category);
                } else {
                    viewSubCategoryOf(SubCategoryActivity.this, mProductType, category);
                }
            }
        });        
    }

    private void showCategoryInfo() {
        TextView tvTitle = (TextView)mHeaderView.findViewById(R.id.tv_title_bar_title);
        tvTitle.setText(mOriginalCategory.getName());
    }
    
    private void loadCategory() {
        UiUtils.log(SubCategoryActivity.class.getSimpleName(), "loadCategory()");
        ListenApp.instance().store().findCategory(mProductType, mOriginalCategory, new IStoreResultCallback<ICategory>() {
            @Override
            public void onComplete(StoreRequest request, StoreError error, ICategory category) {
                // Only NONE updates the list. Three specific errors get dedicated screens, and
                // anything else shows the error's text.
                if (error == StoreError.NONE) {
                    try {     
                        mCategory = category;
                        // A null category leaves the adapter null, which clears the list.
                        mAdapter = null;
                        if (mCategory != null) {
                            mAdapter = new AdapterCategory(SubCategoryActivity.this, mCategory);    
                        }
                        mListView.setAdapter(mAdapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (error == StoreError.INVALID_TOKEN) {
                    DialogTokenExpire.show(SubCategoryActivity.this);
                } else if (error == StoreError.INVALID_SUBSCRIPTION_STATUS) {
                    ExceptionCasesActivity.suspendedCustomerException(SubCategoryActivity.this);
                } else if (error == StoreError.SUSPENDED_MSISDN) {
                    ExceptionCasesActivity.suspendedMsisdnException(SubCategoryActivity.this);
                } else {
                    DialogGenericError.show(SubCategoryActivity.this, error.toString());
                }
            }
        });
    }

	/**
	 * Does nothing for a null activity, a null category or a leaf category. Otherwise it shows a
	 * progress dialog, fetches the category and hides the dialog before handling the result. On
	 * success the new screen receives the fetched category and fetches it again itself in
	 * loadCategory.
	 */
	public static void viewSubCategoryOf(final Activity activity, final ProductType productType, final ICategory category) {
        if (category == null || activity == null) {
            return;
        }
        try {
	        if (category.isLeaf()) {
	            return;
	        }
	        final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(activity, R.string.loading);
	        ListenApp.instance().store().findCategory(productType, category, new IStoreResultCallback<ICategory>() {
	            @Override
	            public void onComplete(StoreRequest request, StoreError error, ICategory category) {
	                dialogProgress.hide();
	                if (error == StoreError.NONE) {
	                	SubCategoryActivity.showActivity(activity, productType, category);
	                } else if (error == StoreError.INVALID_TOKEN) {
	                    DialogTokenExpire.show(activity);
	                } else if (error == StoreError.INVALID_SUBSCRIPTION_STATUS) {
	                    ExceptionCasesActivity.suspendedCustomerException(activity);
	                } else if (error == StoreError.SUSPENDED_MSISDN) {
	                    ExceptionCasesActivity.suspendedMsisdnException(activity);
	                } else {
	                    DialogGenericError.show(activity, error.toString());
	                }
	            }
	        });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }	
	
    private static void showActivity(Activity activity, ProductType productType, ICategory category) {
        try {
            Intent intent = new Intent(activity, SubCategoryActivity.class);
            StructuredStorageJSON serialized = new StructuredStorageJSON();
            // If serialization fails, no screen starts and no error is shown.
            if (!ListenApp.instance().serializer().writeCategory(category, serialized)) {
                return;
            }
            intent.putExtra(PARAM_CATEGORY, serialized.toString());
            intent.putExtra(PARAM_PRODUCT_TYPE, productType.toString());
            activity.startActivity(intent);
            // The new screen slides in from the right, which mirrors the back animation.
            activity.overridePendingTransition(R.anim.translation_from_right_to_left, R.anim.translation_none);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStoreChanged() {
        try {
            // A store change rebuilds from the Intent and fetches again. The adapter is replaced
            // when the new result arrives.
            initializeCategoryListView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
