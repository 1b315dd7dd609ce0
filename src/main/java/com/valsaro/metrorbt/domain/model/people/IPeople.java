/*
 * Person identified by phone number, with an optional contact id, raw and formatted number, a
 * replaceable image source drawn into an ImageView, equality and copying.
 */
package com.valsaro.metrorbt.domain.model.people;

import android.widget.ImageView;

import com.valsaro.metrorbt.domain.components.image_cache.IImageSource;

public interface IPeople {

    public boolean isEqual(IPeople people);

    public int getContactId();

    public String getName();

    public String getPhoneNumber();

    public String getPhoneNumberFormatted();

    public IImageSource getImageSource();

    public void setImageSource(IImageSource imageSource);

    public void drawImage(ImageView imageView);

    public IPeople clone();
}
