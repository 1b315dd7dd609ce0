/*
 * Groups string labels under two nested holders, Type and Source. Each value is the same text as
 * its field name, and GetMoreCredit appears in both.
 */
package com.valsaro.metrorbt.domain.components.api;

public class TraceEvent {
    public static class Type {
        public static String UpgradeStandard = "UpgradeStandard";
        public static String UpgradePremium = "UpgradePremium";
        public static String GetMoreCredit = "GetMoreCredit";
    }

    public static class Source {
        public static String People = "People";
        public static String Purchase = "Purchase";
        public static String GetMoreCredit = "GetMoreCredit";
        public static String Account = "Account";
    }
}
