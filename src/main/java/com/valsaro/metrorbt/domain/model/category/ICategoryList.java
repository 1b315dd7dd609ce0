/*
 * Iterable, ordered collection of categories that can be counted, read by index, searched by id,
 * emptied and copied.
 */
package com.valsaro.metrorbt.domain.model.category;

public interface ICategoryList extends Iterable<ICategory> {

	public int getCategoryCount();

	public ICategory getCategory(int index);

	public boolean addCategory(ICategory category);

	public void removeAllCategory();

	public ICategory findCategoryById(String id);

	public ICategoryList clone();
}
