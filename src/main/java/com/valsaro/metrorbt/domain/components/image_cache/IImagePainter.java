package com.valsaro.metrorbt.domain.components.image_cache;

import android.widget.ImageView;

/**
 * Interface defines painter class which draw images to {@link ImageView}
 */
public interface IImagePainter {

    /**
     * paint the image.
     * @param view target view
     * @param imageSource source of the image to draw
     * @param isForceApply force flag
     */
    void drawImageTo(ImageView view, IImageSource imageSource, boolean isForceApply);
}
