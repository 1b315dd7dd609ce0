/*
 * Iterable, ordered collection of credit products that can be counted, read by index, appended to
 * and copied.
 */
package com.valsaro.metrorbt.domain.model.credit;

public interface ICreditProductList extends Iterable<ICreditProduct> {

	public int getCreditProductCount();

	public ICreditProduct getCreditProduct(int index);

	public boolean addCreditProduct(ICreditProduct creditProduct);
	
	public ICreditProductList clone();

}
