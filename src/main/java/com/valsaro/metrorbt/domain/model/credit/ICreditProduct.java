/*
 * Contract for a credit product: id, name, description, credit amount, price and currency, display
 * strings for them, a GIAB product id, and a copy operation.
 */
package com.valsaro.metrorbt.domain.model.credit;

public interface ICreditProduct {

	public String getId();

	public String getName();

	public String getDescription();

	public int getCredit();

	public double getPrice();

	public String getPrice2DigitBelowDecimalPoint();

	public String getCurrencySymbol();

	public String getCurrencySymbolAndFormattedPrice();
	
	public String getCurrency();
	
	public String getGiabProductId();

	public ICreditProduct clone();

}
