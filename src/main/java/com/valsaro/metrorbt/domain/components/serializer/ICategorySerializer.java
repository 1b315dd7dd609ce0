/*
 * Declares category reads and writes, the category list through IIndexedStorage and a single
 * category through IStructuredStorage. ISerializer extends this interface, so one implementation
 * serves categories together with every other domain here.
 */
package com.valsaro.metrorbt.domain.components.serializer;

import com.valsaro.metrorbt.domain.model.category.ICategory;
import com.valsaro.metrorbt.domain.model.category.ICategoryList;
import com.valsaro.metrorbt.foundation.persistent.IIndexedStorage;
import com.valsaro.metrorbt.foundation.persistent.IStructuredStorage;

public interface ICategorySerializer {

    // MARK: - Reads

    ICategoryList readCategoryList(IIndexedStorage indexedStorage);

    ICategory readCategory(IStructuredStorage structuredStorage);

    // MARK: - Writes

    boolean writeCategoryList(ICategoryList categoryList, IIndexedStorage indexedStorage);

    boolean writeCategory(ICategory category, IStructuredStorage structuredStorage);

}
