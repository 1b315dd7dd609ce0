/*
 * Subscription states, each carrying the exact text form that toString returns and parse maps
 * back.
 */
package com.valsaro.metrorbt.domain.components.authentication;

public enum SubscriptionStatus
{
    WaitingSubscription("WAITING_SUBSCRIPTION"),
    Subscribed("SUBSCRIBED"),
    Suspended("SUSPENDED"),
    TrialSuspended("TRIAL_SUSPENDED"),
    WaitingUnsubscription("WAITING_UNSUBSCRIPTION"),
    Unsubscribed("UNSUBSCRIBED"),
    Unknown("UNKNOWN");

    private SubscriptionStatus(String name)
    {
        mName = name;
    }

    private String mName;

    @Override
    public String toString()
    {
        return mName;
    }

    public static SubscriptionStatus parse(String subscriptionStatus)
    {
        if(subscriptionStatus == null)
        {
            return Unknown;
        }

        // Matching is exact and case-sensitive, so "subscribed" fails to equal "SUBSCRIBED". Null,
        // and any string matching no state, returns Unknown instead of throwing.
        SubscriptionStatus returnValue = Unknown;
        for(SubscriptionStatus status : values())
        {
            if(status.mName.equals(subscriptionStatus))
            {
                returnValue = status;
                break;
            }
        }

        return returnValue;
    }
}
