// Stand-in for the Zendesk SDK 1.x class com.zendesk.service.ZendeskCallback: only the members this app calls.
package com.zendesk.service;

/**
 * Receives the result of an asynchronous SDK call: exactly one of the two methods is called.
 */
public abstract class ZendeskCallback<T> {

    public abstract void onSuccess(T result);

    public abstract void onError(ErrorResponse error);
}
