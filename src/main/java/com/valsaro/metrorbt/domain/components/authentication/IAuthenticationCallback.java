/*
 * Completion callback with two overloads, one per error type, so implementers must handle both.
 */
package com.valsaro.metrorbt.domain.components.authentication;

import com.valsaro.metrorbt.domain.components.authentication.impl.AuthenticationErrorState;

public interface IAuthenticationCallback
{
    void onComplete(AuthenticationError error);
    void onComplete(AuthenticationErrorState error);
}
