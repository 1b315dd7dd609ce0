package com.valsaro.metrorbt.domain.model.category.impl;

import com.valsaro.metrorbt.domain.model.category.ICategory;
import com.valsaro.metrorbt.domain.model.category.ICategoryList;

/**
 * Implementation of {@link ICategory}.
 * <BR>The content of this category can be a leaf category or
 * another categories.
 */
public class Category implements ICategory {
	/**
	 * id. 
	 */
	private String mId;
	/**
	 * name.
	 */
	private String mName;
	/**
	 * is leaf flag.
	 */
	private boolean mIsLeaf;

	/**
	 * Sub category.
	 */
	private ICategoryList mSubCategoryList;

	/**
	 * constructor.
	 * @param id id
	 * @param name name
	 * @param isLeaf is leaf flag
	 * @param subCategoryList sub category.
	 */
	private Category(String id, String name, boolean isLeaf,
			ICategoryList subCategoryList) {
		this.mId = id;
		this.mName = name;
		this.mIsLeaf = isLeaf;
		this.mSubCategoryList = subCategoryList;

		// After construction the sub list is never null, so the other methods use it without a
		// check.
		if (this.mSubCategoryList == null) {
			this.mSubCategoryList = new CategoryList();
		}
	}

	/**
	 * Static factory.
	 * @param id id
	 * @param name name
	 * @param isLeaf is leaf flag
	 * @return instance of {@link ICategory}
	 */
	public static Category create(String id, String name, boolean isLeaf) {
		// A null id or name gives null rather than an object, so callers must check the result.
		if (id == null || name == null) {
			return null;
		}
		return new Category(id, name, isLeaf, null);
	}

	/**
	 * Static factory.
	 * @param id id
	 * @param name name
	 * @param isLeaf is leaf flag
	 * @param subCategoryList sub category
	 * @return instance of {@link ICategory}
	 */
	public static Category create(String id, String name, boolean isLeaf,
			ICategoryList subCategoryList) {
		// This has the same null rule as the other factory, and the given list is stored as is,
		// not copied.
		if (id == null || name == null) {
			return null;
		}
		return new Category(id, name, isLeaf, subCategoryList);
	}

	/**
	 * @return the id.
	 */
	@Override
	public String getId() {
		return mId;
	}

	/**
	 * @return the name.
	 */
	@Override
	public String getName() {
		return mName;
	}

	/**
	 * @return the sub category.
	 */
	@Override
	public ICategoryList getSubCategoryList() {
		return mSubCategoryList;
	}

	/**
	 * @return always true.
	 * @param subCategoryList the sub category.
	 */
	@Override
	public boolean setSubCategoryList(ICategoryList subCategoryList) {
		// Null clears the current list in place rather than storing null. Any other list is
		// cloned, so later changes to the argument are not seen here.
		if (subCategoryList == null) {
			mSubCategoryList.removeAllCategory();
		} else {
			mSubCategoryList = subCategoryList.clone();
		}

		return true;
	}

	/**
	 * @return is leaf flag.
	 */
	@Override
	public boolean isLeaf() {
		return mIsLeaf;
	}

	/**
	 * @return has sub category flag.
	 */
	@Override
	public boolean hasSubCategory() {
		// This does not depend on the leaf flag, so a category marked leaf can still report sub
		// categories.
		return mSubCategoryList.getCategoryCount() > 0;
	}

	/**
	 * @return cloned instance of {@link ICategory}.
	 */
	@Override
	public ICategory clone() {
		// The sub list clone clones every child too, so the copy shares no nodes with this
		// category. Since the id and name are non-null, create never returns null here.
		return Category.create(mId, mName, mIsLeaf,
				mSubCategoryList.clone());
	}
}
