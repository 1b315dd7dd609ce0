/*
 * Lets store internals open the store over a given cache, close it, add categories, and apply
 * local changes after deletes, uploads, billing upgrades and purchases. Each of these changes
 * returns a boolean.
 */
package com.valsaro.metrorbt.domain.components.store;

import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlan;
import com.valsaro.metrorbt.domain.model.category.ICategory;
import com.valsaro.metrorbt.domain.model.credit.ICreditProduct;
import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProduct;

public interface IStoreController {

	void open(IStoreCache storeCache);
	void close();
	
	boolean addCategory(ProductType productType, ICategory category);

	boolean handleDeletedPurchasedRbt(IPurchasedRbt purchasedRbt);
	boolean handleUploadUgc(IPurchasedRbt purchasedRbt);
	boolean handleBillingPlanUpgrade(IAccount authAccount, IBillingPlan billingPlan);
	/**
	 * Overload without an account, beside the one that takes an IAccount.
	 */
	boolean handleBillingPlanUpgrade(IBillingPlan billingPlan);
	boolean handleProductPurchase(ProductType productType, IRbtProduct rbtProduct);
	boolean handleCreditPurchase(ICreditProduct creditProduct);

}
