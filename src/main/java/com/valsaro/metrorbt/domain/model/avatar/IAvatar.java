/*
 * Contract for an id-bearing avatar whose image source can be read, replaced, drawn into an
 * ImageView and copied.
 */
package com.valsaro.metrorbt.domain.model.avatar;

import android.widget.ImageView;

import com.valsaro.metrorbt.domain.components.image_cache.IImageSource;

public interface IAvatar {
    String getId();

    IImageSource getImageSource();
    void setImageSource(IImageSource imageSource);

    void drawImage(ImageView imageView);

    IAvatar clone();
}
