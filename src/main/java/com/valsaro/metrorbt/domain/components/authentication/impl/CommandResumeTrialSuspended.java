/*
 * Asks the authentication API to resume a suspended trial for an access token, then refreshes the
 * cached account from the reply and reports the outcome. create checks the collaborators, and
 * execute sends the request with the command itself as the listener. onDoneListenApi then checks
 * three things in turn: the transport status, the error detail in the response body, and the
 * account found under "result", which it deserializes and stores. The callback receives an
 * AuthenticationErrorState, so any error detail parsed from the body reaches the caller, not just
 * an error code.
 */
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
 * Command to resume trial suspended
 */
public class CommandResumeTrialSuspended implements ICommand, IListenApiListener<JSONObject>
{
    /**
     * Set once by the constructor and only read afterwards; the command carries everything one
     * request and its reply need.
     */
    private IAuthenticationApi mAuthApi;
    private String mAccessToken;
    private IAccountCache mAccountCache;
    private IAuthenticationCallback mCallback;
    private IAccountSerializer mAccountSerializer;

    private CommandResumeTrialSuspended(IAccountCache aCache, IAccountSerializer aAccountSerializer, IAuthenticationApi aApi, String aToken, IAuthenticationCallback aCallback)
    {
        mAuthApi = aApi;
        mAccessToken = aToken;
        mAccountCache = aCache;
        mCallback = aCallback;
        mAccountSerializer = aAccountSerializer;
    }
    
    /**
     * Create a CommandResumeTrialSuspended instance if parameter (aCache, aApi, aToken) are consistence. Otherwise return null.
     * @param aCache : local cache
     * @param aAccountSerializer : account serializer
     * @param aApi : authentication API
     * @param aToken : access token as an input to API
     * @param aCallback : callback
     * @return CommandResumeTrialSuspended instance
     */
    public static CommandResumeTrialSuspended create ( IAccountCache aCache, IAccountSerializer aAccountSerializer, IAuthenticationApi aApi, String aToken, IAuthenticationCallback aCallback)
    {
        // Only the cache, API and token are required; the serializer and callback may be null, and
        // a null callback is simply skipped when notifying.
        if ((aCache==null) || (aApi==null) || (aToken==null))
        {
            return null;
        }
        CommandResumeTrialSuspended tmp = new CommandResumeTrialSuspended(aCache, aAccountSerializer, aApi, aToken, aCallback);
        return tmp;
        
    }

    @Override
    public boolean execute()
    {
        // The outcome comes back through onDoneListenApi on this listener, not through the return
        // value; true only reports that the request was handed to the API.
        mAuthApi.resumeTrialSuspended ( mAccessToken, this );
        return true;
    }

    /**
     * Called to notify the caller thread of current process
     * @param aError Process error
     */
    private void notifyCaller( AuthenticationErrorState aError )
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
         AuthenticationErrorState error = new AuthenticationErrorState();
         error.setAuthenticationError(ApiStatusParser.parseApiStatus(aError));
         
         if (error.getAuthenticationError() == AuthenticationError.NONE)
         {
             // When the transport status parses to NONE, the whole state object is replaced by the
             // one parsed from the body, so server-supplied detail replaces the bare status.
             error = JSONResultParser.parseErrorDetail(aData);
         }
         
         if (error.getAuthenticationError() == AuthenticationError.NONE)
         {
             IStructuredStorage jResult = new StructuredStorageJSON(aData);

             // A success reply with no "result" key leaves the error at NONE, so success is
             // reported and the cache keeps its previous account.
             if (jResult.isExist("result"))
             {
                 try
                 {
                     IStructuredStorage jData = jResult.getStructure("result");
                     // Malformed account data, or a null serializer, throws here, and the catch
                     // turns either into UNKNOWN instead of letting it reach the API layer.
                     IAccount userAccount = mAccountSerializer.readAccount(jData);
                     mAccountCache.putAccount(userAccount);
                 }
                 catch (Exception aException)
                 {
                     aException.printStackTrace();
                     error.setAuthenticationError(AuthenticationError.UNKNOWN);
                 }
             }
         }
         
         // Every path through this method ends here, so each reply produces one callback,
         // including transport failures.
         notifyCaller( error );
     }

}
