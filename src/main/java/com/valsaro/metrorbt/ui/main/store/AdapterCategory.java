package com.valsaro.metrorbt.ui.main.store;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.model.category.ICategory;
import com.valsaro.metrorbt.domain.model.category.ICategoryList;

/**
 * Lists the direct sub categories of one store category, one name per row. Position n is
 * getSubCategoryList().getCategory(n), which is what SubCategoryActivity opens on a click. A null
 * category or sub category list gives an empty list.
 */
public class AdapterCategory extends BaseAdapter {
    private final Activity mActivity;
    private final ICategory mCategory;

    public AdapterCategory(Activity activity, ICategory category) {
        mActivity = activity;
        mCategory = category;
    }

    private ICategoryList getSubCategories() {
        if (mCategory == null) {
            return null;
        }
        return mCategory.getSubCategoryList();
    }

    @Override
    public int getCount() {
        ICategoryList subCategories = getSubCategories();
        return subCategories == null ? 0 : subCategories.getCategoryCount();
    }

    @Override
    public Object getItem(int position) {
        ICategoryList subCategories = getSubCategories();
        return subCategories == null ? null : subCategories.getCategory(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mActivity.getLayoutInflater().inflate(R.layout.layout_store_list_item, parent, false);
        }

        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        ICategory category = (ICategory) getItem(position);
        // A missing entry leaves a blank row rather than failing the list.
        tvTitle.setText(category == null ? "" : category.getName());
        return view;
    }
}
