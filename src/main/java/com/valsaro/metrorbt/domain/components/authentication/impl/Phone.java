/*
 * Reads telephony and connectivity details from Android system services for the authentication
 * flow: the line number, the SIM operator code, the network operator name, mobile connectivity and
 * an ISO country code. The getters catch every exception and return null or false instead, and
 * they do the same when no context is held. The operator code falls back to the preferred APN row
 * when the SIM reports none. The country code tries the SIM, then the network, then an HTTP lookup
 * on a background AsyncTask whose result reaches the callback. Instances come only from the static
 * factory.
 */
package com.valsaro.metrorbt.domain.components.authentication.impl;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.domain.components.authentication.IPhone;
import com.valsaro.metrorbt.domain.components.authentication.IPhoneCallback;
import com.valsaro.metrorbt.ui.common.UiUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class Phone implements IPhone {

    private Context mContext;
    private static final String TAG = "Phone";
    /**
     * Preferred-APN row of the telephony carriers provider; getSimOperatorFromAPN reads its mcc
     * and mnc columns.
     */
    private final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

    private Phone(Context context) {
        mContext = context;
    }

    /**
     * Returns null rather than an instance for a null context, so callers must check the result.
     */
    public static Phone create(Context context) {

        if (context == null) {
            return null;
        }

        return new Phone(context);
    }

    @Override
    public String getNumber() {

        try {

            if (mContext == null) {
                return null;
            }

            TelephonyManager telephonyMgr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
            String phoneNumber = telephonyMgr.getLine1Number();
            // A null or empty line number falls through to the final return of null.
            if (!TextUtils.isEmpty(phoneNumber)) {
                Log.d(TAG, "getNumber() " + phoneNumber);
                // In the Korea region the number is only trimmed; elsewhere every plus sign is
                // also removed, e.g. "+15551234567 " becomes "15551234567".
                if (UiUtils.isRegionKorea()) {
                    return telephonyMgr.getLine1Number().trim();
                } else {
                    return telephonyMgr.getLine1Number().trim().replace("+", "");
                }
            }

        } catch( Exception ex ) {
            ex.printStackTrace();
        }

        return null;
    }

    @Override
    public String getMCCMNC() {
        try {

            if (mContext == null) {
                return null;
            }

            TelephonyManager telephonyMgr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
            String mcc = telephonyMgr.getSimOperator();
            // An empty SIM operator code sends the lookup to the APN fallback below, which may
            // also yield null.
            if (!TextUtils.isEmpty(mcc)) {
                UiUtils.log(TAG, "getMCCMNC() :" + mcc);
                return telephonyMgr.getSimOperator().trim();
            } else {
				/* Fall back to the MCC/MNC of the preferred APN. */
                String simOperator = getSimOperatorFromAPN();
                if (!TextUtils.isEmpty(simOperator)) {
                    UiUtils.log(TAG, "getMCCMNC() from APN :" + simOperator);
                    return simOperator.trim();
                }
            }


        } catch( Exception ex ) {
            ex.printStackTrace();
        }

        return null;
    }

    @Override
    public String getNetworkOperatorName() {

        try {

            if (mContext == null) {
                return null;
            }

            TelephonyManager telephonyMgr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
            UiUtils.log(TAG, "getNetworkOperatorName() " + telephonyMgr.getNetworkOperatorName());
            // The operator name is returned as reported, possibly empty, with no trimming.
            return telephonyMgr.getNetworkOperatorName();

        } catch( Exception ex ) {
            ex.printStackTrace();
        }

        return null;

    }

    @Override
    public boolean is3GNetwork() {
        try {

            if (mContext == null) {
                return false;
            }

            ConnectivityManager conMgr = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Any connected mobile network returns true, whatever its generation; a Wi-Fi link
            // alone gives false.
            NetworkInfo mobileInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileInfo != null && mobileInfo.isConnected()) {
                UiUtils.log(TAG, "is3GNetwork() true");
                return true;
            }
        } catch( Exception ex ) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean is3GAuthResult() {

        try {
            // Reads the flag stored in preferences instead of querying the device;
            // CHECKING_MSISDN_STATE clears it to false before each number check.
            return ListenAppConfig.Preference.AUTH_IS_3G_USER.getValue(false);
        } catch( Exception ex ) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Delivers the code through the callback, at once when the SIM or network reports one,
     * otherwise later after the network lookup, which can deliver null. A null callback is
     * allowed, and the lookup still runs. If an exception is caught here, nothing is delivered.
     */
    @Override
    public void getIsoAlpha2CountryCode(IPhoneCallback callback) {

        try {

            TelephonyManager telMgr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
            String countryCode = telMgr.getSimCountryIso();

            if (!TextUtils.isEmpty(countryCode)) {
                if(callback != null) {
                    callback.onComplete(countryCode);
                }
                return;
            }

            countryCode = telMgr.getNetworkCountryIso();
            if (!TextUtils.isEmpty(countryCode)) {
                if(callback != null) {
                    callback.onComplete(countryCode);
                }
                return;
            }

            // A new task is started for each call that finds no local code; AsyncTask.execute has
            // to be called from the main thread.
            GetCountryCodeTask task = new GetCountryCodeTask(callback);
            task.execute();

        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Joins the mcc and mnc columns of the first row, e.g. "123" and "45" give "12345". A null
     * cursor, an empty result or a missing column throws inside the try, so the method returns
     * null.
     */
    private String getSimOperatorFromAPN() {
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(PREFERRED_APN_URI,
                    null, null, null, null);
            cursor.moveToFirst();
            String mcc = cursor
                    .getString(cursor.getColumnIndex("mcc"));
            String mnc = cursor
                    .getString(cursor.getColumnIndex("mnc"));
            return mcc + mnc;
        } catch(Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including both returns, so the cursor is always closed.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Holds the callback from getIsoAlpha2CountryCode; doInBackground runs off the main thread,
     * and onPostExecute hands its result back on the main thread.
     */
    private class GetCountryCodeTask extends AsyncTask<Void, Void, String> {

        IPhoneCallback mCallback;

        private GetCountryCodeTask(IPhoneCallback callback) {
            mCallback = callback;
        }

        @Override
        protected String doInBackground(Void... params) {
            String iso = null;
            HttpClient client = null;
            try {
                client = new DefaultHttpClient();
                HttpParams httpParams = client.getParams();

                // The same 1000 ms limit applies to connecting and to each socket read, so a slow
                // lookup fails quickly and yields null.
                int DEFAULT_CONNECTION_TIMEOUT = 1000;
                httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, DEFAULT_CONNECTION_TIMEOUT);
                httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, DEFAULT_CONNECTION_TIMEOUT);

                HttpGet httpGet = new HttpGet("http://www.geo-lookup.example/ip2loc");
                HttpResponse response = client.execute(httpGet);
                int status = response.getStatusLine().getStatusCode();
                String result = EntityUtils.toString(response.getEntity());
                // Only a 200 response is used, with every CR and LF removed, e.g. "US\r\n" becomes
                // "US"; other statuses and exceptions lead to null.
                if(status == 200){   //OK
                    iso = result.replaceAll("[\r\n]", "");
                    return iso;
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            } finally {
                if (client != null) {
                    // Shutting down the connection manager frees the client's connections after
                    // success or failure.
                    client.getConnectionManager().shutdown();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // On a failed lookup the callback receives null.
            if(mCallback != null) {
                mCallback.onComplete(result);
            }
        }

    }
}
