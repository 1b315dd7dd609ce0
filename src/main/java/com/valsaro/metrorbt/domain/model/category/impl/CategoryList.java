package com.valsaro.metrorbt.domain.model.category.impl;

import com.valsaro.metrorbt.domain.model.category.ICategory;
import com.valsaro.metrorbt.domain.model.category.ICategoryList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link ICategoryList}.
 */
public class CategoryList implements ICategoryList {
	/**
	 * list.
	 */
	private List<ICategory> mCategories = new ArrayList<ICategory>();

	/**
	 * map.
	 */
	private Map<String, ICategory> mCategoryMap = new HashMap<String, ICategory>();

	/**
	 * @return the count of items.
	 */
	@Override
	public int getCategoryCount() {
		return mCategories.size();
	}

	/**
	 * @param index the index.
	 * @return the item.
	 */
	@Override
	public ICategory getCategory(int index) {
		// An out-of-range index returns null instead of throwing.
		if (index < 0 || index >= mCategories.size()) {
			return null;
		}

		return mCategories.get(index);
	}

	/**
	 * @param category the add category.
	 * @return result.
	 */
	@Override
	public boolean addCategory(ICategory category) {
		if (category == null) {
			return false;
		}

		// A clone is stored, so getCategory and findCategoryById return the stored copy, never the
		// caller's object.
		ICategory clonedCategory = category.clone();

		mCategories.add(clonedCategory);

		// With a duplicate id the list keeps both entries, but the map keeps only the last one, so
		// findCategoryById returns the latest.
		mCategoryMap.put(clonedCategory.getId(), clonedCategory);

		return true;
	}

	/**
	 * remove all items.
	 */
	@Override
	public void removeAllCategory() {
		// Both structures are cleared together so that the list and the map stay in step.
		mCategories.clear();
		mCategoryMap.clear();
	}

	/**
	 * @param id the id.
	 * @return the category.
	 */
	@Override
	public ICategory findCategoryById(String id) {
		return mCategoryMap.get(id);
	}

	/**
	 * @return the cloned list.
	 */
	@Override
	public ICategoryList clone() {
		CategoryList clonedList = new CategoryList();

		for (ICategory category : mCategories) {
			// addCategory clones each element again, so the new list shares no categories with
			// this one.
			clonedList.addCategory(category);
		}

		return clonedList;
	}

	/**
	 * @return the iterator.
	 */
	@Override
	public Iterator<ICategory> iterator() {
		return mCategories.iterator();
	}
}
