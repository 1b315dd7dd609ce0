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
import com.valsaro.metrorbt.foundation.persistent.json.StructuredStorageJSON;

import org.json.JSONObject;

/**
 * Command to verify the GIAB subscription of the subscriber.
 */
public class CommandVerifyGiabSubscription implements ICommand, IListenApiListener<JSONObject>
{
    private IAuthenticationApi mAuthApi;
    private String mAccessToken;
    private IAccountCache mAccountCache;
    private IAuthenticationCallback mCallback;
    private IAccountSerializer mAccountSerializer;
    
    
    private CommandVerifyGiabSubscription(IAccountCache aCache, IAccountSerializer aAccountSerializer, IAuthenticationApi aApi, String aToken, IAuthenticationCallback aCallback)
    {
        mAccountSerializer = aAccountSerializer;
        mAuthApi = aApi;
        mAccessToken = aToken;
        mAccountCache = aCache;
        mCallback = aCallback;
    }
    /**
     * Create a CommandVerifyGiabSubscription instance if parameter (aCache, aApi, aToken) are consistence. Otherwise return null.
     * @param aCache : local cache
     * @param aAccountSerializer : account serializer
     * @param aApi : authentication API
     * @param aToken : access token as an input to API
     * @param aCallback : callback
     * @return CommandVerifyGiabSubscription instance
     */
    public static CommandVerifyGiabSubscription create(IAccountCache aCache, IAccountSerializer aAccountSerializer, IAuthenticationApi aApi, String aToken, IAuthenticationCallback aCallback)
    {
        // Only the cache, API and token are required. The callback may be null because
        // notifyCaller skips it.
        if ((aCache==null) || (aApi==null) || (aToken==null))
        {
            return null;
        }
        
        CommandVerifyGiabSubscription tmp = new CommandVerifyGiabSubscription(aCache, aAccountSerializer, aApi, aToken, aCallback);
        return tmp;
    }  

    @Override
    public boolean execute()
    {
        // Returns true once the request is issued. The outcome arrives through onDoneListenApi.
        mAuthApi.verifyGiabSubscription(mAccessToken, this);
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
             // A successful verification caches the account that the response body returns.
             IAccount userAccount = null;
             try
             {
                 userAccount = mAccountSerializer.readAccount(new StructuredStorageJSON(aData).getStructure("result"));
             }
             catch (Exception aException)
             {
                 aException.printStackTrace();
             }
             // If no account can be read, the cache keeps the previous account, yet success
             // is still reported.
             if (userAccount != null)
             {
                     mAccountCache.putAccount(userAccount);
             }
         }
         // Reached on every path, so the callback is notified once per response.
         notifyCaller( error );

     }
}
