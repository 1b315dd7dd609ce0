/*
 * Pairs a product id with a preview play count, sent as a list by addPreviewPlayCount. Unlike
 * StatusPair and MusicMeta, both fields stay settable after construction.
 */
package com.valsaro.metrorbt.domain.components.api;

public class PreviewPlayCountPair {
    private int playCount;
    private String productId;

    public PreviewPlayCountPair(int playCount, String productId) {
        this.playCount = playCount;
        this.productId = productId;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
}
