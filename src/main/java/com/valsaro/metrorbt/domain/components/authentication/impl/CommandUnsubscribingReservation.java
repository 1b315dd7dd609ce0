package com.valsaro.metrorbt.domain.components.authentication.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.authentication.AuthenticationError;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.components.authentication.IAccountCache;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationApi;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCallback;
import com.valsaro.metrorbt.domain.components.serializer.IAccountSerializer;
import com.valsaro.metrorbt.foundation.command.ICommand;
import com.valsaro.metrorbt.foundation.persistent.IStructuredStorage;
import com.valsaro.metrorbt.foundation.persistent.json.StructuredStorageJSON;

import org.json.JSONObject;

/**
 * Command to set the unsubscribing reservation
 */
public class CommandUnsubscribingReservation implements ICommand, IListenApiListener<JSONObject>
{
    private IAuthenticationApi mAuthApi;
    private String mAccessToken;
    private IAccountCache mAccountCache;
    private IAuthenticationCallback mCallback;
    /**
     * Forwarded to the API unchanged on execute.
     */
    private boolean mReserve;
    private IAccountSerializer mAccountSerializer;

    
    private CommandUnsubscribingReservation(boolean aReserve, IAccountCache aCache, IAccountSerializer aAccountSerializer, IAuthenticationApi aApi, String aToken, IAuthenticationCallback aCallback)
    {
        mAuthApi = aApi;
        mAccessToken = aToken;
        mAccountCache = aCache;
        mCallback = aCallback;
        mReserve = aReserve;
        mAccountSerializer = aAccountSerializer;
    }
    
    /**
     * Create a CommandUnsubscribingReservation instance if parameter (aCache, aApi, aToken) are consistence. Otherwise return null.
     * @param aReserve : reservation flag passed to the API
     * @param aCache : local cache
     * @param aAccountSerializer : account serializer
     * @param aApi : authentication API
     * @param aToken : access token as an input to API
     * @param aCallback : callback
     * @return CommandUnsubscribingReservation instance
     */
    public static CommandUnsubscribingReservation create( boolean aReserve, IAccountCache aCache, IAccountSerializer aAccountSerializer, IAuthenticationApi aApi, String aToken, IAuthenticationCallback aCallback)
    {
        // Only the cache, API and token are required. The callback may be null because
        // notifyCaller skips it.
        if ((aCache==null) || (aApi==null) || (aToken==null))
        {
            return null;
        }
        CommandUnsubscribingReservation tmp = new CommandUnsubscribingReservation(aReserve, aCache, aAccountSerializer, aApi, aToken, aCallback);
        return tmp;
        
    }

    @Override
    public boolean execute()
    {
        // Returns true once the request is issued. The outcome arrives through onDoneListenApi.
        mAuthApi.setUnsubscribingReservation ( mAccessToken, mReserve, this );
        return true;
    }

    /**
     * Called to notify the caller thread of current process
     * @param aError Process error
     */
    private void notifyCaller( AuthenticationError aError )
    {
        if ( mCallback == null ) return;

        mCallback.onComplete(aError);
    }

    
    /**
     * This method is called from API layer with result status and result data from server
     */
     @Override
      public void onDoneListenApi(ListenApiStatus aError, JSONObject aData )
     {

         // The transport status wins. The body's error code is consulted only when the status maps
         // to NONE.
         AuthenticationError error = ApiStatusParser.parseApiStatus(aError);
         if (error == AuthenticationError.NONE)
         {
             error = JSONResultParser.parseError(aData);
         }
         
         if (error == AuthenticationError.NONE)
         {
             // Building the JSON wrapper and reading the account are both inside the try, so any
             // failure there becomes UNKNOWN.
             try
             {
                 IStructuredStorage jResult = new StructuredStorageJSON(aData);
                 
                 // A success response without "result" is reported as UNKNOWN, so NONE always
                 // means the cache holds the returned account.
                 if (jResult.isExist("result"))
                 {
                     jResult.getStructure("result");
                     IStructuredStorage jData = jResult.getStructure("result");
                     IAccount userAccount = mAccountSerializer.readAccount(jData);
                     mAccountCache.putAccount(userAccount);
                 }
                 else
                 {
                     error = AuthenticationError.UNKNOWN;
                 }
             }
             catch (Exception aException)
             {
                 aException.printStackTrace();
                 error = AuthenticationError.UNKNOWN;
             }
         }
         // Reached on every path, so the callback is notified once per response.
         notifyCaller( error );
     }

}
