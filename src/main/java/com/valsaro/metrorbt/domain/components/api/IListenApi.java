/*
 * Merges the five API interfaces into one type, and identical inherited signatures collapse into
 * one method.
 */
package com.valsaro.metrorbt.domain.components.api;

public interface IListenApi extends IListenApiAuth, IListenApiEcommerce,
        IListenApiStore, IListenApiUser, IListenApiImage {
}
