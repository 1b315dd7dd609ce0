/*
 * Declares billing plan reads and writes in both directions. A whole plan list pairs with
 * IIndexedStorage and one plan pairs with IStructuredStorage. ISerializer inherits these, so its
 * implementation provides them alongside the other domain serializers.
 */
package com.valsaro.metrorbt.domain.components.serializer;

import com.valsaro.metrorbt.domain.model.billing.IBillingPlan;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlanList;
import com.valsaro.metrorbt.foundation.persistent.IIndexedStorage;
import com.valsaro.metrorbt.foundation.persistent.IStructuredStorage;

public interface IBillingPlanSerializer {

    // MARK: - Reads

    IBillingPlanList readBillingPlanList(IIndexedStorage indexedStorage);

    IBillingPlan readBillingPlan(IStructuredStorage structuredStorage);

    // MARK: - Writes

    boolean writeBillingPlanList(IBillingPlanList billingPlanList, IIndexedStorage indexedStorage);

    boolean writeBillingPlan(IBillingPlan billingPlan, IStructuredStorage structuredStorage);

}
