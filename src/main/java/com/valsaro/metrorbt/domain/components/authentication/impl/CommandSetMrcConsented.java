/*
 * Tells the authentication API that MRC consent is given, then replaces the cached account with
 * the one the reply returns and reports an AuthenticationError. execute starts the request with
 * this command as the listener, and onDoneListenApi handles the reply in stages, stopping at the
 * first error. The checks run on the transport status, then the body's error field, then the
 * account under "result". The cache is written only when an account was actually read; every other
 * result leaves it unchanged.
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
 * Command to set MRC consented
 */
public class CommandSetMrcConsented  implements ICommand, IListenApiListener<JSONObject>
{
    private IAuthenticationApi mAuthApi;
    private String mAccessToken;
    private IAccountCache mAccountCache;
    private IAuthenticationCallback mCallback;
    private IAccountSerializer mAccountSerializer;
    
    private CommandSetMrcConsented(IAccountCache aCache, IAccountSerializer aAccountSerializer, IAuthenticationApi aApi, 
                                    String aToken, IAuthenticationCallback aCallback)
    {
        mAuthApi = aApi;
        mAccessToken = aToken;
        mAccountCache = aCache;
        mCallback = aCallback;
        mAccountSerializer = aAccountSerializer;
    }
    
    /**
     * Create a CommandSetMrcConsented instance if parameter (aCache, aApi, aToken) are consistence. Otherwise return null.
     * @param aCache : local cache
     * @param aAccountSerializer : account serializer
     * @param aApi : authentication API
     * @param aToken : access token as an input to API
     * @param aCallback : callback
     * @return CommandSetMrcConsented instance
     */
    public static CommandSetMrcConsented create(IAccountCache aCache, IAccountSerializer aAccountSerializer, IAuthenticationApi aApi, String aToken, IAuthenticationCallback aCallback)
    {
        // The serializer and callback are not checked, so both may be null here.
        if ((aCache==null) || (aApi==null) || (aToken==null) )
        {
            return null;
        }
        
        CommandSetMrcConsented tmp = new CommandSetMrcConsented(aCache, aAccountSerializer, aApi, aToken, aCallback);
        return tmp;
    }

    @Override
    public boolean execute()
    {
        // The consent flag is fixed to true, so this command can only grant consent, never
        // withdraw it.
        mAuthApi.setMrcConsented ( mAccessToken, true, this );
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
             // parseError yields only the enum, so, unlike the resume-trial command, no detailed
             // error state reaches the callback.
             error = JSONResultParser.parseError(aData);
         }
         if (error == AuthenticationError.NONE)
         {
             try
             {
                 // Building the JSON wrapper inside the try means a failure there also becomes
                 // UNKNOWN.
                 IStructuredStorage jResult = new StructuredStorageJSON(aData);
                 if (jResult.isExist("result"))
                 {
                     IStructuredStorage jData = jResult.getStructure("result");
                         // A null serializer or unreadable account data throws here and ends up as
                         // UNKNOWN through the catch.
                         IAccount userAccount = mAccountSerializer.readAccount(jData);
                         mAccountCache.putAccount(userAccount);
                 }
                 else
                 {
                     // A success reply without "result" counts as a failure here, whereas the
                     // resume-trial command reports it as success.
                     error = AuthenticationError.UNKNOWN;
                 }
             }
             catch (Exception aException)
             {
                 aException.printStackTrace();
                 error = AuthenticationError.UNKNOWN;
             }
         }
         // Called on every path through this method, so the caller gets one completion per reply
         // whether or not the cache was updated.
         notifyCaller( error );
     }
}
