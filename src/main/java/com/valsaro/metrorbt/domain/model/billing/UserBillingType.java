/*
 * Five user billing kinds, NONE among them.
 */
package com.valsaro.metrorbt.domain.model.billing;

public enum UserBillingType {
    POSTPAID,
    PREPAID,
    METROPCS,
    FAMILY_ALLOWANCE,

    NONE
}
