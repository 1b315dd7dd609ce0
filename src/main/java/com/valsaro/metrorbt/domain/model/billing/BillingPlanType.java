/*
 * Kinds of billing plan that findBillingPlanByType matches on.
 */
package com.valsaro.metrorbt.domain.model.billing;

public enum BillingPlanType {
    FREEMIUM,
    STANDARD,
    PREMIUM,

    FREE,

    UNKNOWN
}
