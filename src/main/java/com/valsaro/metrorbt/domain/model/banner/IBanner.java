/*
 * Contract for a banner with an id and an image source that it draws into an ImageView, carrying
 * an IRbtProduct, and able to copy itself.
 */
package com.valsaro.metrorbt.domain.model.banner;

import android.widget.ImageView;

import com.valsaro.metrorbt.domain.components.image_cache.IImageSource;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProduct;

public interface IBanner {
    String getId();

    void drawImage(ImageView imageView);
    IImageSource getImageSource();

    IRbtProduct getProduct();

    IBanner clone();
}
