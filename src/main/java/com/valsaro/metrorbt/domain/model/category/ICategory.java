/*
 * Contract for a category with an id, a name, a leaf flag and a nested list of sub-categories,
 * which can copy itself.
 */
package com.valsaro.metrorbt.domain.model.category;

public interface ICategory {

	public static final String CATEGORY_FREEMIUM = "FREEMIUM";
	
	public String getId();

	public String getName();

	public ICategoryList getSubCategoryList();

	public boolean setSubCategoryList(ICategoryList subCategoryList);

	public boolean isLeaf();

	public boolean hasSubCategory();

	public ICategory clone();
}
