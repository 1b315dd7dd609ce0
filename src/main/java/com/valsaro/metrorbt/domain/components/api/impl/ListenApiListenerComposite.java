/*
 * Forwards each onDoneListenApi call to every listener registered through add, in the order they
 * were added, so one API request can notify several parties. Listeners live in a plain ArrayList
 * that the shown code only appends to, with no removal and no locking.
 */
package com.valsaro.metrorbt.domain.components.api.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApiListener;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;

import java.util.ArrayList;
import java.util.List;

// Design for transaction method callback Composite Pattern (GoF)
public class ListenApiListenerComposite<T> implements IListenApiListener<T>
{
    private List<IListenApiListener<T>> mListeners;

    public ListenApiListenerComposite()
    {
        mListeners = new ArrayList<IListenApiListener<T>>();
    }

    private void callAllListener(ListenApiStatus status, T obj)
    {
        // Dispatch iterates over a copy, so a listener that calls add during dispatch does not
        // cause a ConcurrentModificationException; a listener added that way is first called on
        // the next dispatch.
        List<IListenApiListener<T>> listeners = new ArrayList<IListenApiListener<T>>();
        listeners.addAll(mListeners);
        for(IListenApiListener<T> listener : listeners)
        {
            // Each listener's exception is printed and swallowed, so one failing listener does not
            // stop the rest from being called.
            try
            {
                listener.onDoneListenApi(status, obj);
            }catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    public boolean add(IListenApiListener<T> listener)
    {
        // A null listener is rejected with false. Duplicates are accepted, and a listener added
        // twice is called twice per dispatch.
        if(listener == null)
        {
            return false;
        }
        mListeners.add(listener);
        return true;
    }

    @Override
    public void onDoneListenApi(ListenApiStatus status, T obj)
    {
        callAllListener(status, obj);
    }
}
