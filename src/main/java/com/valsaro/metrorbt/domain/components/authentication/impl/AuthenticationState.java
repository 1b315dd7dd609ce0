/*
 * Lifecycle of a sign-in: not signed in, in progress, signed in.
 */
package com.valsaro.metrorbt.domain.components.authentication.impl;

public enum AuthenticationState {
    UNAUTHENTICATED, AUTHENTICATING, AUTHENTICATED
}
