/*
 * Represents a person keyed by phone number, built through factories that return null when the
 * name or number is missing. The contact-based factories copy the name and id from an IContact.
 * Unless an image source is supplied, they build one from the contact id when the contact has a
 * photo. Equality compares only phone numbers through PhoneUtil, names are cleaned of surrogates
 * on each read, and drawing goes through the image painter taken from ListenApp when the object is
 * built.
 */
package com.valsaro.metrorbt.domain.model.people.impl;

import android.text.TextUtils;
import android.widget.ImageView;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.domain.components.image_cache.IImagePainter;
import com.valsaro.metrorbt.domain.components.image_cache.IImageSource;
import com.valsaro.metrorbt.domain.components.image_cache.ImageCache2;
import com.valsaro.metrorbt.domain.components.image_cache.ImageUtils;
import com.valsaro.metrorbt.domain.components.image_cache.image_sources.contact.ImageSourceFromContact;
import com.valsaro.metrorbt.domain.model.people.IContact;
import com.valsaro.metrorbt.domain.model.people.IPeople;
import com.valsaro.metrorbt.foundation.phonenumber.PhoneUtil;
import com.valsaro.metrorbt.ui.common.UiUtils;

public class People implements IPeople {

    private String mName;
    private String mPhoneNumber;
    private int mContactId;
    private IImageSource mImageSource;
    /**
     * Read from ListenApp in the constructor, so clone picks up the current painter instead of
     * copying this field.
     */
    private IImagePainter mImagePainter;

    private People(String name,
                   String phoneNumber,
                   int contactId,
                   IImageSource imageSource) {
        mName = name;
        mPhoneNumber = phoneNumber;
        mContactId = contactId;
        mImageSource = imageSource;
        mImagePainter = ListenApp.instance().getImagePainter2();
    }

    public static People create(String name,
                                String phoneNumber,
                                IImageSource imageSource) {

        if (name == null ||
                phoneNumber == null) {
            return null;
        }

        // Contact id 0 is used when no contact is linked.
        return new People(name, phoneNumber, 0, imageSource);
    }

    public static People create(String name,
                                String phoneNumber,
                                int contactId,
                                IImageSource imageSource) {

        if (name == null ||
                phoneNumber == null) {
            return null;
        }

        return new People(name, phoneNumber, contactId, imageSource);
    }

    public static People createFromContact(IContact contact) {
        return createFromContact(contact, null);
    }

    public static People createFromContactWithPhoneNumber(String phoneNumber,
                                                          IContact contact) {
        return createFromContactWithPhoneNumber(phoneNumber, contact, null);
    }

    public static People createFromContact(IContact contact, IImageSource imageSource) {

        if (contact == null) {
            return null;
        }

        if (contact.getPhoneNumber() == null || contact.getName() == null) {
            return null;
        }

        // Only this factory runs the number through PhoneUtil.get00RemovedPhoneNumber; the variant
        // that takes an explicit phone number stores that number unchanged.
        String phoneNumber = PhoneUtil.get00RemovedPhoneNumber(contact.getPhoneNumber());
        String name = contact.getName();
        int contactId = contact.getId();

        // An explicit image source wins; otherwise a contact without a photo leaves the source
        // null.
        if (imageSource == null) {
            imageSource = contact.hasPhoto() ? ImageSourceFromContact.create(contactId) : null;
        }

        return create(name, phoneNumber, contactId, imageSource);
    }

    public static People createFromContactWithPhoneNumber(String phoneNumber,
                                                          IContact contact,
                                                          IImageSource imageSource) {

        if (contact == null) {
            return null;
        }

        // The contact's own number must be non-null even though the phoneNumber argument replaces
        // it; a null argument makes create return null.
        if (contact.getPhoneNumber() == null || contact.getName() == null) {
            return null;
        }

        String name = contact.getName();
        int contactId = contact.getId();

        if (imageSource == null) {
            imageSource = contact.hasPhoto() ? ImageSourceFromContact.create(contactId) : null;
        }

        return create(name, phoneNumber, contactId, imageSource);
    }

    public static People createWithNameAndPhoneNumber(String name, String phoneNumber) {
        return create(name, phoneNumber, null);
    }

    @Override
    public boolean isEqual(IPeople people) {

        if (people == null) {
            return false;
        }

        if (people.getPhoneNumber() == null || mPhoneNumber == null) {
            return false;
        }

        // Names and contact ids are ignored: two entries with different names but numbers that
        // PhoneUtil reports as equal count as the same person.
        return PhoneUtil.is00RemovedDigitEqual(people.getPhoneNumber(), mPhoneNumber);
    }

    @Override
    public int getContactId() {
        return mContactId;
    }

    @Override
    public String getName() {
        // The stored name keeps its surrogates and only the returned value is cleaned, so clone
        // passes on the raw name.
        return UiUtils.removeSurrogates(mName);
    }

    @Override
    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    @Override
    public String getPhoneNumberFormatted() {
        // Formatting happens on every call, and the stored number is not changed.
        return UiUtils.getPhoneNumberFormatted(mPhoneNumber);
    }

    @Override
    public IImageSource getImageSource() {
        return mImageSource;
    }

    @Override
    public void setImageSource(IImageSource imageSource) {

        // Clearing the source skips the cache step entirely.
        if (imageSource == null) {
            mImageSource = null;
            return;
        }

        // unregister cache
        String memoryKey = ImageUtils.makeKeyForImage(imageSource.getKey());
        ImageCache2 imageCache = ListenApp.instance().getImageCache2();
        if (!TextUtils.isEmpty(memoryKey) && imageCache != null) {
            imageCache.removeCachedFile(memoryKey);
        }

        // set
        mImageSource = imageSource;
    }

    @Override
    public void drawImage(ImageView imageView) {

        if (mImagePainter == null || imageView == null) {
            return;
        }

        mImagePainter.drawImageTo(imageView, mImageSource, false);
    }

    @Override
    public IPeople clone() {
        // Uses the constructor directly, skipping create's null checks, and shares the same image
        // source reference.
        return new People(mName, mPhoneNumber, mContactId, mImageSource);
    }
}
