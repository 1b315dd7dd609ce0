/*
 * Keeps a process-wide list of open activities and can close them all. Activities enter and leave
 * through the package-level static add and remove, which go through the lazily built singleton.
 * Other code reads the list through count, index and iterator methods, or calls closeAll. Most
 * operations catch and print exceptions instead of passing them on.
 */
package com.valsaro.metrorbt.foundation.activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Activities implements IActivityManager {

    //============================================================================================================================================
    // private variables
    //============================================================================================================================================

    private List<IBaseActivity> mActivities;
    /**
     * Set while closeAll runs, so a nested closeAll call, for example from an activity's close(),
     * returns at once.
     */
    private boolean mIsClosing;

    //============================================================================================================================================
    // singleton
    //============================================================================================================================================

    private static Activities gInstance;

    /**
     * Built on first call with no locking; on any exception this returns null, and add and remove
     * then fail inside their own try blocks.
     */
    public static Activities instance() {
        try {
            if (gInstance == null) {
                gInstance = new Activities();
            }

            return gInstance;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private Activities() {
        mActivities = new ArrayList<>();
        mIsClosing = false;
    }

    //============================================================================================================================================
    // private methods
    //============================================================================================================================================

    private boolean addActivity(IBaseActivity activity) {
        // Duplicates are not checked, so an activity added twice is listed twice.
        if (activity == null) {
            return false;
        }

        try {
            mActivities.add(activity);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private boolean removeActivity(IBaseActivity activity) {
        if (activity == null) {
            return false;
        }

        try {
            // List.remove drops only the first matching entry, and its result is ignored, so this
            // returns true even when the activity was not in the list.
            mActivities.remove(activity);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    //============================================================================================================================================
    // public methods
    //============================================================================================================================================

    //----------------------------------------------------------------------------------------------------------------------------------------------
    // static methods
    //----------------------------------------------------------------------------------------------------------------------------------------------

    static void add(IBaseActivity activity) {
        try {
            instance().addActivity(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void remove(IBaseActivity activity) {
        try {
            instance().removeActivity(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------
    // instance methods
    //----------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public int getActivityCount() {
        try {
            return mActivities.size();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    @Override
    public IBaseActivity getActivity(int index) {
        try {
            // Example: with two activities, index 2 or -1 returns null.
            if (index >= 0 && index < mActivities.size()) {
                return mActivities.get(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void closeAll() {
        try {
            if (mIsClosing) {
                return;
            }
            mIsClosing = true;

            // Closing from a snapshot keeps the loop valid if close() leads to remove() changing
            // mActivities, which would otherwise throw ConcurrentModificationException mid-loop.
            List<IBaseActivity> activity_list = new ArrayList<IBaseActivity>();

            activity_list.addAll(mActivities);

            for(IBaseActivity activity : activity_list) {
                activity.close();
            }

            // Only reached when every close() returns normally; if one throws, the catch leaves
            // mIsClosing true and later closeAll calls return without closing anything.
            mIsClosing = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //============================================================================================================================================
    // iterator
    //============================================================================================================================================

    @Override
    public Iterator<IBaseActivity> iterator() {
        // This is the live list's iterator, not a copy, and it is not wrapped in a try block.
        return mActivities.iterator();
    }
}
