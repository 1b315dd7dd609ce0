/*
 * Turns a currency code and a double price into display text. Symbols come from string resources
 * through the app's shared context. Codes are matched case-insensitively against GBP, USD, KRW and
 * EUR, and any other non-empty code falls back to the USD symbol. Both symbol methods return an
 * empty string when the code is null or empty, or when no context is available. The combined
 * method first picks the symbol, then formats the amount for that currency, then places the symbol
 * before or after the amount.
 */
package com.valsaro.metrorbt.foundation.currency;

import android.content.Context;
import android.text.TextUtils;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.ui.common.UiUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class CurrencyUtils {

    /**
     * Gives at least one integer digit and exactly two decimals with no grouping, so 0.5 gives
     * "0.50" and 12345.0 gives "12345.00". The pattern uses the default locale's symbols, so the
     * decimal mark can differ by device.
     */
    public static String getPrice2DigitBelowDecimalPoint(double value){
        try{
            DecimalFormat df = new DecimalFormat("##0.00");
            String val = df.format(value);
            return val;

        }
        catch (Exception e){
            e.printStackTrace();

        }
        // Reached only if formatting throws; returns the raw Double text unrounded, for example
        // "3.456".
        return String.valueOf(value);
    }

    public static String getCurrencySymbol(String price_currency) {
        String strPriceCurrencySymbol = "";
        if(!TextUtils.isEmpty(price_currency)) {
            if(ListenApp.instance().context()!=null) {
                Context context = ListenApp.instance().context();

                // Same lookup as in getCurrencySymbolAndFormattedPrice; a change to the supported
                // codes must be made in both places.
                if (price_currency.equalsIgnoreCase("GBP")) {
                    strPriceCurrencySymbol = context.getResources().getString(R.string.currency_symbol_gbp);
                } else if (price_currency.equalsIgnoreCase("USD")) {
                    strPriceCurrencySymbol = context.getResources().getString(R.string.currency_symbol_usd);
                } else if (price_currency.equalsIgnoreCase("KRW")) {
                    strPriceCurrencySymbol = context.getResources().getString(R.string.currency_symbol_krw);
                } else if (price_currency.equalsIgnoreCase("EUR")) {
                    strPriceCurrencySymbol = context.getResources().getString(R.string.currency_symbol_eur);
                } else {
                    strPriceCurrencySymbol = context.getResources().getString(R.string.currency_symbol_usd);
                }
            }
        }
        return strPriceCurrencySymbol;
    }



    public static String getCurrencySymbolAndFormattedPrice(String price_currency, double price_lower) {
        String strCurrencySymbolAndPrice = "";
        if(!TextUtils.isEmpty(price_currency)) {
            if(ListenApp.instance().context()!=null) {
                Context context = ListenApp.instance().context();

                String strPriceCurrencySymbol = "";
                if (price_currency.equalsIgnoreCase("GBP")) {
                    strPriceCurrencySymbol = context.getResources().getString(R.string.currency_symbol_gbp);
                } else if (price_currency.equalsIgnoreCase("USD")) {
                    strPriceCurrencySymbol = context.getResources().getString(R.string.currency_symbol_usd);
                } else if (price_currency.equalsIgnoreCase("KRW")) {
                    strPriceCurrencySymbol = context.getResources().getString(R.string.currency_symbol_krw);
                } else if (price_currency.equalsIgnoreCase("EUR")) {
                    strPriceCurrencySymbol = context.getResources().getString(R.string.currency_symbol_eur);
                } else {
                    strPriceCurrencySymbol = context.getResources().getString(R.string.currency_symbol_usd);
                }

                // Each named currency sets its separators explicitly, so its output does not
                // depend on the device locale; for example GBP or USD 1234.5 gives "1,234.50".
                String strPrice = "";
                if (price_currency.equalsIgnoreCase("GBP")) {
                    DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
                    otherSymbols.setGroupingSeparator(',');
                    otherSymbols.setDecimalSeparator('.');
                    DecimalFormat currencyFormat = new DecimalFormat("#,##0.00");
                    currencyFormat.setDecimalFormatSymbols(otherSymbols);
                    strPrice = currencyFormat.format(price_lower);
                } else if (price_currency.equalsIgnoreCase("USD")) {
                    DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
                    otherSymbols.setGroupingSeparator(',');
                    otherSymbols.setDecimalSeparator('.');
                    DecimalFormat currencyFormat = new DecimalFormat("#,##0.00");
                    currencyFormat.setDecimalFormatSymbols(otherSymbols);
                    strPrice = currencyFormat.format(price_lower);
                } else if (price_currency.equalsIgnoreCase("KRW")) {
                    DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
                    otherSymbols.setGroupingSeparator(',');
                    otherSymbols.setDecimalSeparator('.');
                    // No fraction digits, so amounts round to whole units under DecimalFormat's
                    // default half-even rounding, for example 1500.7 gives "1,501".
                    DecimalFormat currencyFormat = new DecimalFormat("#,##0");
                    currencyFormat.setDecimalFormatSymbols(otherSymbols);
                    strPrice = currencyFormat.format(price_lower);
                } else if (price_currency.equalsIgnoreCase("EUR")) {
                    DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
                    // Separators are swapped for EUR, so 1234.5 gives "1.234,50".
                    otherSymbols.setGroupingSeparator('.');
                    otherSymbols.setDecimalSeparator(',');
                    DecimalFormat currencyFormat = new DecimalFormat("#,##0.00");
                    currencyFormat.setDecimalFormatSymbols(otherSymbols);
                    strPrice = currencyFormat.format(price_lower);
                } else {
                    // Unknown codes get default-locale separators, unlike the named currencies,
                    // even though they carry the USD symbol.
                    strPrice = new DecimalFormat("#,##0.00").format(price_lower);
                }

                // EUR, and KRW in the Korean region, put the symbol after the amount
                if (price_currency.equalsIgnoreCase("EUR")) {
                    strCurrencySymbolAndPrice = strPrice + " " + strPriceCurrencySymbol;
                } else if (UiUtils.isRegionKorea() && price_currency.equalsIgnoreCase("KRW")) {
                    strCurrencySymbolAndPrice = strPrice + " " + strPriceCurrencySymbol;
                } else {
                    // Symbol is prefixed with no space, for example the GBP symbol followed by
                    // "1,234.50".
                    strCurrencySymbolAndPrice = strPriceCurrencySymbol + strPrice;
                }
            }
        }
        return strCurrencySymbolAndPrice;
    }

}
