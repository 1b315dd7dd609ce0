package com.valsaro.metrorbt.util;

/** Reaches the billing helper stand-in's test-only switch from tests in other packages. */
public final class BillingControl {
    private BillingControl() {
    }

    /** Lets every purchase flow go through (true) or end unpaid, "user canceled" (false, the default). */
    public static void setPaid(boolean paid) {
        IabHelper.sPaidForTests = paid;
    }
}
