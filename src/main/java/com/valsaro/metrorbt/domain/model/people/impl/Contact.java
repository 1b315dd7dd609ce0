/*
 * Holds one phone contact built through the create overloads. Omitted fields get defaults: id 0,
 * no photo source, not starred and phone type 0. Each instance takes the app-wide image painter
 * from ListenApp at construction, so ListenApp.instance() must already return an object when a
 * contact is created. Whether a photo exists depends only on whether an image source was given,
 * and the type label is resolved through the app's Context.
 */
package com.valsaro.metrorbt.domain.model.people.impl;

import android.content.Context;
import android.provider.ContactsContract;
import android.widget.ImageView;

import com.valsaro.metrorbt.IListenApp;
import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.domain.components.image_cache.IImagePainter;
import com.valsaro.metrorbt.domain.components.image_cache.IImageSource;
import com.valsaro.metrorbt.domain.model.people.IContact;

/**
 * 연락처 viewData bean object
 */
public class Contact implements IContact {

    /**
     * Id 0 marks a contact without a real id, and isEqual skips id matching for it.
     */
    private static final int CONTACT_ID_IS_NOT_EXIST = 0;
    private static final IImageSource CONTACT_PHOTO_IS_NOT_EXIST = null;

    private int mId;
    private String mName;
    private String mNumber;
    private IImageSource mImageSource;
    private IImagePainter mImagePainter;
    private boolean mIsStarred;
    private int mPhoneNumberType;

    /**
     * There are no null checks here or in create, so name, number and image source may all be
     * null.
     */
    private Contact(int id,
                    String name,
                    String number,
                    IImageSource imageSource,
                    boolean isStarred,
                    int phoneNumberType) {
        mId = id;
        mName = name;
        mNumber = number;
        mImageSource = imageSource;
        mIsStarred = isStarred;
        mPhoneNumberType = phoneNumberType;
        // Fetched once per instance, so a painter set later in the app is not picked up; if it is
        // null, drawPhoto does nothing.
        mImagePainter = ListenApp.instance().getImagePainter2();
    }

    public static Contact create(String name, String number) {
        return create(CONTACT_ID_IS_NOT_EXIST, name, number, CONTACT_PHOTO_IS_NOT_EXIST, false, 0);
    }

    public static Contact create(String name, String number, IImageSource imageSource) {
        return create(CONTACT_ID_IS_NOT_EXIST, name, number, imageSource, false, 0);
    }

    public static Contact create(int id, String name, String number, IImageSource imageSource) {
        return create(id, name, number, imageSource, false, 0);
    }

    public static Contact create(int id,
                                 String name,
                                 String number,
                                 IImageSource imageSource,
                                 boolean isStarred,
                                 int phoneNumberType) {

        return new Contact(id, name, number, imageSource, isStarred, phoneNumberType);
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public IImageSource getPhotoSource() {
        return mImageSource;
    }

    @Override
    public boolean hasPhoto() {
        return mImageSource != null;
    }

    @Override
    public void drawPhoto(ImageView imageView) {

        if (mImagePainter == null || imageView == null) {
            return;
        }

        // mImageSource is passed even when null, so contacts without photos also go through the
        // painter.
        mImagePainter.drawImageTo(imageView, mImageSource, false);
    }

    @Override
    public boolean isStarred() {
        return mIsStarred;
    }

    @Override
    public int getPhoneNumberType() {
        return mPhoneNumberType;
    }

    @Override
    public String getPhoneNumberTypeStr() {

        // Maps the stored type code to the platform's string resource for that phone type label,
        // then reads the string through the app Context; with no Context the label is an empty
        // string.
        int typeLabelId = ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(mPhoneNumberType);
        IListenApp app = ListenApp.instance();
        Context context = app.context();

        if (context != null) {
            return context.getString(typeLabelId);
        }

        return "";
    }

    @Override
    public boolean isEqual(IContact contact) {

        if (contact == null) {
            return false;
        }

        // Contacts built without an id all carry 0, so a shared id of 0 does not make them equal
        // here; their names decide.
        if (mId != CONTACT_ID_IS_NOT_EXIST && mId == contact.getId()) {
            return true;
        }

        // Falls back to comparing names: contacts with ids 7 and 9 but the same name are equal,
        // and a null name on the other contact never matches.
        return (contact.getName() != null && contact.getName().equals(mName));
    }

    @Override
    public int getId() {
        return mId;
    }

    @Override
    public String getPhoneNumber() {
        return mNumber;
    }
}
