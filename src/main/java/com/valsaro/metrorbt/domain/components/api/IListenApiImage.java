/*
 * Declares one call that fetches an image by URL and delivers a Bitmap to its listener.
 */
package com.valsaro.metrorbt.domain.components.api;

import android.graphics.Bitmap;

public interface IListenApiImage {
    void getImage(String url,
                  IListenApiListener<Bitmap> listener);
}
