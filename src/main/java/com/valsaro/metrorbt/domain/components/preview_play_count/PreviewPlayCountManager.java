/*
 * Loads one PreviewPlayCount from the cache file when constructed and adds plays to it under the
 * instance lock. When the total reaches a report point, a snapshot of the tallies is sent through
 * the app store. The store callback takes the same lock and subtracts that snapshot from the live
 * tallies. close is the only path that writes the object back to the file.
 */
package com.valsaro.metrorbt.domain.components.preview_play_count;

import android.util.Log;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.domain.components.api.PreviewPlayCountPair;
import com.valsaro.metrorbt.domain.components.store.IStoreCallback;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.ui.common.UiUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

//reports preview song play counts to the server every REPORT_COUNT plays
//count data is persisted on the device in cache folder as an object
//once the counts are updated to the server successfully, the sent counts are cleared
//and new plays are accumulated from count 1; plays made while sending are kept.
public class PreviewPlayCountManager  {
    /**
     * Resolved inside the app's cache directory by both the load and the save.
     */
    private static final String FILE_NAME = "preview_play_count.cache";
    /**
     * A report fires when totalCount is a positive multiple of this value, so at totals 10, 20, 30
     * and so on. A failed report is therefore retried only after ten more plays.
     */
    private static final int REPORT_COUNT = 10;

    private PreviewPlayCount previewPlayCount = null;

    /**
     * The cache file is read here, once per manager; a missing or unreadable file yields an empty
     * count.
     */
    public PreviewPlayCountManager() {
        previewPlayCount = deserialzePreviewPlayCount();
        UiUtils.log("PreviewPlayCountManager", "PreviewPlayCountManager() totalCount = " +
                previewPlayCount.getTotalCount());
    }

    /**
     * Holds the instance lock, the same one the report callback and the file methods take, so a
     * tally and the post-report subtraction do not overlap.
     */
    public synchronized void addPlayCount(String productId) {
        if (productId == null || previewPlayCount == null) { return; }

        // update
        previewPlayCount.addPlayCount(productId);
        UiUtils.log("PreviewPlayCountManager", "addPlayCount() productId = " + productId +
            " totalCount = " + previewPlayCount.getTotalCount());

        // send data if total count meet
        if (previewPlayCount.getTotalCount() > 0 &&
                previewPlayCount.getTotalCount() % REPORT_COUNT == 0) {

            updatePreviewPlayCountToServer();
        }
    }

    /**
     * Not synchronized itself, but serializePreviewPlayCount takes the instance lock, so the write
     * waits for any add or report result in progress.
     */
    public void close() {
        serializePreviewPlayCount(previewPlayCount);
    }

    // send counts to server and reset them on success
    private void updatePreviewPlayCountToServer() {
        if (previewPlayCount == null) { return; }

        UiUtils.log("PreviewPlayCountManager", "updatePreviewPlayCountToServer()");

        List<PreviewPlayCountPair> previewPlayCountList = new LinkedList<PreviewPlayCountPair>();
        // Copy of exactly what is being sent. The callback subtracts it later because the live map
        // keeps changing while the request is out.
        final Map<String, Integer> sentCounts = new HashMap<String, Integer>(previewPlayCount.getPreviewPlayMap());
        for (String productId : previewPlayCount.getPreviewPlayMap().keySet()) {
            Integer count = previewPlayCount.getPreviewPlayMap().get(productId);
            PreviewPlayCountPair pair = new PreviewPlayCountPair(count, productId);
            previewPlayCountList.add(pair);
        }

        ListenApp.instance().store().addPreviewPlayCount(previewPlayCountList, new IStoreCallback() {
            @Override
            public void onComplete(StoreRequest request, StoreError error, String data) {
                // Only StoreError.NONE clears the sent counts. Plays added after sending, and any
                // other result, keep counts for the next report.
                if (error == StoreError.NONE) {
                    synchronized (PreviewPlayCountManager.this) {
                        if (previewPlayCount != null) {
                            // Example: sent {A:3, B:7}, then two more plays of A arrive before
                            // success, so current is {A:5, B:7}. After reset, A gets 5-3=2 plays
                            // back and B gets 0, leaving {A:2} with totalCount 2.
                            Map<String, Integer> current = new HashMap<String, Integer>(
                                    previewPlayCount.getPreviewPlayMap());
                            previewPlayCount.reset();
                            for (String productId : current.keySet()) {
                                Integer now = current.get(productId);
                                Integer sent = sentCounts.get(productId);
                                // Rebuilding through addPlayCount keeps totalCount equal to the
                                // sum of the map. A product absent from the snapshot counts as
                                // zero sent, and a zero or negative difference adds nothing.
                                int left = (now == null ? 0 : now) - (sent == null ? 0 : sent);
                                for (int i = 0; i < left; i++) {
                                    previewPlayCount.addPlayCount(productId);
                                }
                            }
                        }
                    }
                } else {
                    Log.e("MainActivity", "reportMusicPreviewCount() ERROR ");
                }
            }
        });
    }

    private synchronized PreviewPlayCount deserialzePreviewPlayCount() {
        PreviewPlayCount previewPlayCount = new PreviewPlayCount();
        try {
            File file = new File(ListenApp.instance().context().getCacheDir(), FILE_NAME);
            if (!file.exists()) {
                return previewPlayCount;     // return new empty count
            }
            FileInputStream fis = new FileInputStream(file);
            try {
                ObjectInputStream ois = new ObjectInputStream(fis);
                // If reading or the cast throws, the catch below keeps the fresh empty object as
                // the result, so an unreadable cache starts counting from zero.
                previewPlayCount = (PreviewPlayCount) ois.readObject();
                ois.close();
            } finally {
                fis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return previewPlayCount;
    }

    private synchronized void serializePreviewPlayCount(PreviewPlayCount previewPlayCount) {
        UiUtils.log("PreviewPlayCountManager", "serializePreviewPlayCount() totalCount = " +
                previewPlayCount.getTotalCount());
        try {
            File file = new File(ListenApp.instance().context().getCacheDir(), FILE_NAME);
            // The old file is removed and a new one created before writing. Any exception is only
            // printed, and a partly written file makes the next load fall back to an empty count.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(previewPlayCount);
            oos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
