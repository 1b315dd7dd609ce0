// Stand-in for the Zendesk SDK 1.x request storage: only the members this app calls.
package com.zendesk.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers, per request id, how many comments of that request the user has already seen. Kept
 * in SharedPreferences once the SDK has a Context, in memory before that.
 */
public class RequestStorage {

    static final String PREFS_NAME = "zendesk-requests";
    private static final String KEY_PREFIX = "comment_count_";

    private final Map<String, Integer> mCounts = new HashMap<>();
    private SharedPreferences mPreferences;

    synchronized void attach(Context context) {
        if (context != null && mPreferences == null) {
            mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mPreferences.edit();
            for (Map.Entry<String, Integer> entry : mCounts.entrySet()) {
                editor.putInt(KEY_PREFIX + entry.getKey(), entry.getValue());
            }
            editor.apply();
        }
    }

    public synchronized void setCommentCount(String requestId, int commentCount) {
        if (requestId == null) {
            return;
        }
        mCounts.put(requestId, commentCount);
        if (mPreferences != null) {
            mPreferences.edit().putInt(KEY_PREFIX + requestId, commentCount).apply();
        }
    }

    /** The number of comments seen for the request, or null when it was never recorded. */
    public synchronized Integer getCommentCount(String requestId) {
        if (requestId == null) {
            return null;
        }
        Integer count = mCounts.get(requestId);
        if (count == null && mPreferences != null
                && mPreferences.contains(KEY_PREFIX + requestId)) {
            count = mPreferences.getInt(KEY_PREFIX + requestId, 0);
            mCounts.put(requestId, count);
        }
        return count;
    }

    public synchronized void clearUserData() {
        mCounts.clear();
        if (mPreferences != null) {
            mPreferences.edit().clear().apply();
        }
    }
}
