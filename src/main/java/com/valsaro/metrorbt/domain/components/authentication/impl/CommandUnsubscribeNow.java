package com.valsaro.metrorbt.domain.components.authentication.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.authentication.AuthenticationError;
import com.valsaro.metrorbt.domain.components.authentication.IAccountCache;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationApi;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCallback;
import com.valsaro.metrorbt.foundation.command.ICommand;

import org.json.JSONObject;

/**
 * Use this class when unsubscribing Now service
 * Calls the callback and, if the unsubscription is success, clears the cached account
 */
public class CommandUnsubscribeNow implements ICommand, IListenApiListener<JSONObject>
{
    private IAuthenticationApi mAuthApi;
    private String mAccessToken;
    private IAccountCache mAccountCache;
    private IAuthenticationCallback mCallback;
    
    private CommandUnsubscribeNow(IAccountCache aCache, IAuthenticationApi aApi, String aToken, IAuthenticationCallback aCallback)
    {
        mAuthApi = aApi;
        mAccessToken = aToken;
        mAccountCache = aCache;
        mCallback = aCallback;
    }
    /**
     * Create a CommandUnsubscribeNow instance if parameter (aCache, aApi, aToken) are consistence. Otherwise return null.
     * @param aCache : local cache
     * @param aApi : authentication API
     * @param aToken : access token as an input to API
     * @param aCallback : callback
     * @return CommandUnsubscribeNow instance
     */
    public static CommandUnsubscribeNow create(IAccountCache aCache, IAuthenticationApi aApi, String aToken, IAuthenticationCallback aCallback)
    {
        // Only the cache, API and token are required. The callback may be null because
        // notifyCaller skips it.
        if ((aCache==null) || (aApi==null) || (aToken==null))
        {
            return null;
        }
        
        CommandUnsubscribeNow tmp = new CommandUnsubscribeNow(aCache, aApi, aToken, aCallback);
        return tmp;
    } 

    @Override
    public boolean execute()
    {
        // Returns true once the request is issued. The outcome arrives through onDoneListenApi.
        mAuthApi.unsubscribe(mAccessToken, this);
        return true;
    }
    
    /**
     * Called to notify the caller thread of current process
     * @param aError Process error
     * @param aHeaderError Error detail from the response, may be null
     */
    private void notifyCaller( AuthenticationError aError, AuthenticationErrorState aHeaderError)
    {
        if ( mCallback == null ) return;
        
        mCallback.onComplete(aError);
        
        if (aHeaderError != null)
        { 
            mCallback.onComplete(aHeaderError);
        }
    }
    
    /**
     * This method is called from API layer with result status and result data from server
     */
    @Override
     public void onDoneListenApi(ListenApiStatus aError, JSONObject aData )
    {
        AuthenticationError error = ApiStatusParser.parseApiStatus(aError);
        // Detail is parsed before, and independently of, the status check, so it is available even
        // when the request failed.
        AuthenticationErrorState headerError = JSONResultParser.parseErrorDetailWithoutParsingResult(aData);
        if (error == AuthenticationError.NONE)
        {
            error = JSONResultParser.parseError(aData);
        }
        // On success the cached account is replaced with an empty one rather than re-read from the
        // response.
        if (error == AuthenticationError.NONE)
        {
            Account userAccount = Account.createEmptyAccount();
            // If no empty account is created, the cache keeps the previous account, yet success is
            // still reported.
            if (userAccount != null)
            {
            mAccountCache.putAccount(userAccount);
            }
        }
        notifyCaller( error, headerError);
    }
}
