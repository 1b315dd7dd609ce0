/*
 * Declares a status currently in effect: its type, the underlying status, an image source,
 * remaining and activation times, a keep-on query, drawing into an ImageView and cloning.
 * setStatusType is its only setter.
 */
package com.valsaro.metrorbt.domain.model.status;

import android.widget.ImageView;

import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.domain.components.image_cache.IImageSource;
import com.valsaro.metrorbt.foundation.time.Time;

import java.util.Date;

public interface IActiveStatus {
    StatusType getStatusType();

    IStatus getStatus();

    IImageSource getImageSource();

    Time getRemainingTime();

    // Widget counterpart of getRemainingTime
    Time getRemainingTimeForWidget();

    Date getActivatedTime();

    boolean keepOn();

    void setStatusType(StatusType statusType);

    void drawImage(ImageView imageView);

    IActiveStatus clone();
}
