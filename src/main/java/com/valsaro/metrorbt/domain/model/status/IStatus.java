/*
 * Declares the common status contract: id, title, description, a favorite flag, a duration in
 * minutes, an assigned RBT and tone type, image drawing, playing-info texts and cloning.
 */
package com.valsaro.metrorbt.domain.model.status;

import android.widget.ImageView;

import com.valsaro.metrorbt.domain.components.api.ToneType;
import com.valsaro.metrorbt.domain.components.image_cache.IImageSource;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;

public interface IStatus {
    public static final int KEEP_ON = 0;
    /**
     * These are durations in minutes: 240 = 4 × 60 and 1440 = 24 × 60, while KEEP_ON is 0.
     */
    static public final int HOUR_4 = 240;
    static public final int HOUR_24 = 1440;

    public String getId();

    public String getTitle();

    public String getDescription();

    boolean isEqual(IStatus status); // value of member is equal?

    boolean isFavorite();

    boolean setFavorite(boolean flag);

    int getDurationInMin();// unit-minute : 0-keep on

    boolean setDuration(int duration); // unit-minute : 0-keep on

    IRbt getRbt();

    void setRbt(IRbt rbt);

    public String getRbtId();

    public ToneType getToneType();

    public void drawImage(ImageView imageView, boolean isStatusDialog);

    public IImageSource getImageSource();

    public String getStatusPlayingInfo();

    public String getSubStatusPlayingInfo();

    public IStatus clone();
}
