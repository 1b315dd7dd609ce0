/*
 * Phone contact entry: id, name, number with its type code and readable label, a star flag, an
 * optional photo source that can be drawn into an ImageView, and an equality check.
 */
package com.valsaro.metrorbt.domain.model.people;

import android.widget.ImageView;

import com.valsaro.metrorbt.domain.components.image_cache.IImageSource;

public interface IContact {

    public int getId();

    public String getName();

    public String getPhoneNumber();

    public boolean hasPhoto();

    public boolean isStarred();

    public int getPhoneNumberType();

    public String getPhoneNumberTypeStr();

    public IImageSource getPhotoSource();

    public void drawPhoto(ImageView imageView);

    public boolean isEqual(IContact contact);
}
