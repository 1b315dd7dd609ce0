/*
 * Keeps a tally of preview plays per product id next to a running total of all plays. addPlayCount
 * keeps the two in step, and reset zeroes both. The class is Serializable so the whole object can
 * be saved to a file and read back.
 */
package com.valsaro.metrorbt.domain.components.preview_play_count;

import java.io.Serializable;
import java.util.HashMap;

public class PreviewPlayCount implements Serializable {
    private HashMap<String, Integer> previewPlayMap = new HashMap<String, Integer>();
    /**
     * Matches the sum of the map's values as long as only addPlayCount and reset change state; the
     * setters replace either one on its own.
     */
    private int totalCount = 0;

    public void setPreviewPlayMap(HashMap<String, Integer> previewPlayMap) {
        this.previewPlayMap = previewPlayMap;
    }
    public HashMap<String, Integer> getPreviewPlayMap() {
        return previewPlayMap;
    }
    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
    public int getTotalCount() {
        return totalCount;
    }
    public void addPlayCount(String productId) {
        if (productId == null) { return; }

        if (previewPlayMap.containsKey(productId)) {
            int currentCount = previewPlayMap.get(productId);
            currentCount++;
            previewPlayMap.put(productId, currentCount);
        } else {
            previewPlayMap.put(productId, 1);
        }
        totalCount++;
    }

    public void reset() {
        totalCount = 0;
        previewPlayMap.clear();
    }
}
