/*
 * Iterable collection of Rbt products with copy, count, read by position, append and clear.
 */
package com.valsaro.metrorbt.domain.model.rbt;

public interface IRbtProductList extends Iterable<IRbtProduct>
{
    public IRbtProductList clone();

    public int getRbtProductCount();

    public IRbtProduct getRbtProduct(int position);

    public boolean addRbtProduct(IRbtProduct product);

    public void removeAllRbtProduct();
}
