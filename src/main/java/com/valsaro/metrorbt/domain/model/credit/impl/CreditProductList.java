/*
 * Holds credit products in an ArrayList in insertion order, storing the result of each product's
 * clone() instead of the passed object; clone() builds its new list through the same add path.
 */
package com.valsaro.metrorbt.domain.model.credit.impl;

import com.valsaro.metrorbt.domain.model.credit.ICreditProduct;
import com.valsaro.metrorbt.domain.model.credit.ICreditProductList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Credit product list representation.
 */
public class CreditProductList implements ICreditProductList {
	/**
	 * List of {@link ICreditProduct}.
	 */
	private List<ICreditProduct> mCreditProducts = new ArrayList<ICreditProduct>();

	@Override
	public int getCreditProductCount() {
		return mCreditProducts.size();
	}

	@Override
	public ICreditProduct getCreditProduct(int index) {
		// An out-of-range index gives null instead of an exception, so index 3 on a 3-item list
		// returns null.
		if (index < 0 || index >= mCreditProducts.size()) {
			return null;
		}
		
		return mCreditProducts.get(index);
	}

	@Override
	public boolean addCreditProduct(ICreditProduct creditProduct) {
		if (creditProduct == null) {
			return false;
		}

		ICreditProduct clonedCreditProduct = creditProduct.clone();

		mCreditProducts.add(clonedCreditProduct);

		return true;
	}

	@Override
	public ICreditProductList clone() {
		CreditProductList clonedList = new CreditProductList();
		
		for (ICreditProduct creditProduct : this.mCreditProducts) {
			// Going through addCreditProduct clones each element again, so the copy gets new
			// element copies as well as a new list.
			clonedList.addCreditProduct(creditProduct);
		}
		
		return clonedList;
	}

	@Override
	public Iterator<ICreditProduct> iterator() {
		// This is the backing list's own iterator, so calling its remove() changes this list.
		return mCreditProducts.iterator();
	}

}
