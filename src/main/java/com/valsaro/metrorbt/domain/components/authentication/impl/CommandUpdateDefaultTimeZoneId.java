package com.valsaro.metrorbt.domain.components.authentication.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.authentication.AuthenticationError;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.components.authentication.IAccountCache;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationApi;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCallback;
import com.valsaro.metrorbt.foundation.command.ICommand;

import org.json.JSONObject;

/**
 * Command to set the default time zone ID of the account.
 */
public class CommandUpdateDefaultTimeZoneId  implements ICommand, IListenApiListener<JSONObject>
{
    private IAuthenticationApi mAuthApi;
    private String mAccessToken;
    private IAccountCache mAccountCache;
    private IAuthenticationCallback mCallback;
    private String mTimeZoneId;
    
    private CommandUpdateDefaultTimeZoneId(String aTimeZoneId, IAccountCache aCache, IAuthenticationApi aApi, 
                                               String aToken, IAuthenticationCallback aCallback)
    {
        mAuthApi = aApi;
        mAccessToken = aToken;
        mAccountCache = aCache;
        mCallback = aCallback;
        mTimeZoneId = aTimeZoneId;
    }
    
    /**
     * Create a CommandUpdateDefaultTimeZoneId instance if parameter (aCache, aApi, aToken) are consistence. Otherwise return null.
     * @param aTimeZoneId : Time zone ID              
     * @param aCache : local cache
     * @param aApi : authentication API
     * @param aToken : access token as an input to API
     * @param aCallback : callback
     * @return CommandUpdateDefaultTimeZoneId instance
     */
    public static CommandUpdateDefaultTimeZoneId create(String aTimeZoneId    , IAccountCache aCache, IAuthenticationApi aApi, String aToken, IAuthenticationCallback aCallback)
    {
        // aTimeZoneId is not checked. Whatever is given, null included, is sent to the API and, on
        // success, written to the cached account.
        if ((aCache==null) || (aApi==null) || (aToken==null) )
        {
            return null;
        }
        
        CommandUpdateDefaultTimeZoneId tmp = new CommandUpdateDefaultTimeZoneId(aTimeZoneId, aCache, aApi, aToken, aCallback);
        return tmp;
    }

    @Override
    public boolean execute()
    {
        // Every other account field is passed as null and only the time-zone position carries a
        // value, so the argument order of updateAccount matters here.
        mAuthApi.updateAccount ( mAccessToken,null,null,null,null,null,mTimeZoneId,null,this );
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
        AuthenticationError error = ApiStatusParser.parseApiStatus(aError);
        if (error == AuthenticationError.NONE)
        {
            // The transport status wins. The body's error code is consulted only when the status
            // maps to NONE.
            error = JSONResultParser.parseError(aData);
        }
        if (error == AuthenticationError.NONE)
        {
            // The response body is not read for the account. The cached copy is patched locally
            // with the value that was sent.
            IAccount userAccount = mAccountCache.getAccount();
            // With no cached account nothing is stored, but success is still reported.
            if (userAccount != null)
            {
                    userAccount.setDefaultTimezoneId(mTimeZoneId);
                    mAccountCache.putAccount(userAccount);
            }
        }
        // Reached on every path, so the callback is notified once per response.
        notifyCaller( error );
    }
}
