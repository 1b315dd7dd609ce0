/*
 * Holds one process-wide IPeopleManager in a static field; subclasses register it through
 * setInstance, and instance() returns null until that happens.
 */
package com.valsaro.metrorbt.domain.components.people_manager;

public abstract class PeopleManager {

    private static IPeopleManager gInstance;

    protected static void setInstance(IPeopleManager peopleManager) {
        gInstance = peopleManager;
    }

    public static IPeopleManager instance() {
        return gInstance;
    }

    protected PeopleManager() {
    }
}
