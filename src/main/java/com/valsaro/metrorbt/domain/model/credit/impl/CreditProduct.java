package com.valsaro.metrorbt.domain.model.credit.impl;

import com.valsaro.metrorbt.domain.model.credit.ICreditProduct;
import com.valsaro.metrorbt.foundation.currency.CurrencyUtils;

/**
 * Credit product representation.
 */
public class CreditProduct implements ICreditProduct {
	/**
	 * Credit product id.
	 */
	private String mId;
	/**
	 * Credit product name.
	 */
	private String mName;
	/**
	 * Credit product description.
	 */
	private String mDescription;
	/**
	 * Credit.
	 */
	private int mCredit;
	/**
	 * Currency.
	 */
	private String mCurrency;
	/**
	 * Price.
	 */
	private double mPrice;
	
	/**
	 * GIAB product id.
	 */
	private String mGiabProductId;
	
	/**
	 * Constructor.
	 * @param id product id
	 * @param name product name
	 * @param description product description
	 * @param credit credit for this product
	 * @param currency currency for this product price
	 * @param price price of this product
	 * @param giabProductId GIAB product id
	 */
	private CreditProduct(
			String id, 
			String name, 
			String description,
			int credit,
			String currency, 
			double price, 
			String giabProductId
		) {
		// All fields are set once here, and there are no setters, so a product never changes after
		// create.
		mId = id;
		mName = name;
		mDescription = description;
		mCredit = credit;
		mCurrency = currency;
		mPrice = price;
		mGiabProductId = giabProductId;
	}
	
	/**
	 * Static factory method to create new {@link CreditProduct} object.
	 * @param id product id
	 * @param name product name
	 * @param description product description
	 * @param credit credit for this product
	 * @param currency currency for this product price
	 * @param price price of this product
	 * @param giabProductId GIAB product id
	 * @return {@link CreditProduct} on success, null - otherwise
	 */
	public static CreditProduct create(
			String id, 
			String name, 
			String description,
			int credit,
			String currency, 
			double price, 
			String giabProductId
	) {
		// A null id or name, or a negative credit or price, gives null. Zero is accepted.
		// Description, currency and GIAB product id are not checked and may be null.
		if (id == null || name == null || credit < 0 || price < 0) {
			return null;
		}
		return new CreditProduct(id, name, description, credit, currency, price, giabProductId);
	}
	
	@Override
	public String getId() {
		return mId;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public String getDescription() {
		return mDescription;
	}

	@Override
	public int getCredit() {
		return mCredit;
	}

	@Override
	public double getPrice() {
		return mPrice;
	}
	
	@Override
	public String getPrice2DigitBelowDecimalPoint() {
		return CurrencyUtils.getPrice2DigitBelowDecimalPoint(mPrice);
	}

	@Override
	public String getCurrencySymbol() {
		// The currency was not checked in create, so it may be null when it is passed on here.
		return CurrencyUtils.getCurrencySymbol(mCurrency);
	}
	
	@Override
	public String getCurrencySymbolAndFormattedPrice() {
		return CurrencyUtils.getCurrencySymbolAndFormattedPrice(mCurrency, mPrice);
	}
	
	@Override
	public String getCurrency() {
		return mCurrency;
	}

	@Override
	public String getGiabProductId() {
		return mGiabProductId;
	}

	@Override
	public ICreditProduct clone() {
		// This goes through create again. Because this object already passed its checks, the
		// result is never null.
		return CreditProduct.create(mId, mName, mDescription, mCredit, mCurrency, mPrice, mGiabProductId);
	}

}
