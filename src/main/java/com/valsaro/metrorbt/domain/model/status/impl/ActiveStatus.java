/*
 * Wraps a status with the moment it was activated and a status type, and computes from these how
 * much of the status's duration is left. Instances come only from the two factory methods; both
 * reject a null status or time and store a clone of the status. createWithTimeCompensation shifts
 * the activation time by the offset between two stored server and client timestamps. The image
 * painter is fetched once from the app singleton and used to draw the status image.
 */
package com.valsaro.metrorbt.domain.model.status.impl;

import android.widget.ImageView;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.domain.components.image_cache.IImagePainter;
import com.valsaro.metrorbt.domain.components.image_cache.IImageSource;
import com.valsaro.metrorbt.domain.model.status.IActiveStatus;
import com.valsaro.metrorbt.domain.model.status.IStatus;
import com.valsaro.metrorbt.foundation.time.Time;
import com.valsaro.metrorbt.ui.common.UiUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ActiveStatus implements IActiveStatus {
	private static final String TAG = "ActiveStatus";

    private IStatus mStatus;
    private Date mActivatedTime;
    private IImagePainter mImagePainter;
    private StatusType mStatusType;

    private ActiveStatus(IStatus status, Date activatedTime, StatusType statusType) {
        mStatus = status;
        mActivatedTime = activatedTime;
        mStatusType = statusType;
        // Taken from the app singleton once per instance, so drawImage does no lookup.
        mImagePainter = ListenApp.instance().getImagePainter2();
    }

    /**
     * Returns null instead of throwing when status or activatedTime is null; stores
     * status.clone(), not the caller's object.
     */
    public static ActiveStatus create(IStatus status, Date activatedTime, StatusType statusType) {
        if (status == null || activatedTime == null)
            return null;
        return new ActiveStatus(status.clone(),activatedTime, statusType);
    }

    /**
     * Example: server stamp 1000, client stamp 1500 gives a diff of 500, so an activatedTime of
     * 10000 is stored as 10500, expressed in the client clock.
     */
    public static ActiveStatus createWithTimeCompensation(IStatus status, Date activatedTime, StatusType statusType) {
        if (status == null || activatedTime == null)
            return null;

        long diff = getTimeDiffBetweenServerAndClient();
        long compensatedTime = activatedTime.getTime() + diff;

        UiUtils.log(TAG, "activatedTime = " + activatedTime.getTime() + " compensatedTime = " + compensatedTime);
        return new ActiveStatus(status.clone(), new Date(compensatedTime), statusType);
    }

    /**
     * Returns client minus server timestamp in milliseconds; if reading the preferences throws,
     * diff stays 0 and no shift is applied.
     */
    private static long getTimeDiffBetweenServerAndClient() {
        long serverTime = 0;
        long clientTime = 0;
        long diff = 0;

        try {
            serverTime = ListenAppConfig.Preference.SEVER_TIME_STAMP.getValue();
            clientTime = ListenAppConfig.Preference.LOCAL_TIME_STAMP.getValue();

            diff = clientTime - serverTime;
            Date serverDate = new Date(serverTime);
            Date clientDate = new Date(clientTime);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            UiUtils.log(TAG, "getTimeDiffBetweenServerAndClient() serverTime = " + dateFormat.format(serverDate) + " clientTime = " + dateFormat.format(clientDate) + " timeDiff = " + diff);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return diff;
    }

    @Override
    public IStatus getStatus() {
        return mStatus;
    }

    @Override
    public Date getActivatedTime() {
        return mActivatedTime;
    }

    @Override
    public Time getRemainingTime() {
        long remainSec = 0;
        Date now = new Date();

        if (keepOn()) {
            remainSec = Long.MAX_VALUE;
        } else {
            long elapsedSec = (now.getTime() - mActivatedTime.getTime()) / 1000;

            remainSec = mStatus.getDurationInMin() * 60 - elapsedSec;

            if (remainSec < 0) {
                remainSec = 0;
            }
        }

        return Time.create(remainSec);
    }


    @Override
    public Time getRemainingTimeForWidget() {
        long remainSec = 0;
        Date now = new Date();

        if (keepOn()) {
            remainSec = Long.MAX_VALUE;
        } else {
            long elapsedSec = (now.getTime() - mActivatedTime.getTime()) / 1000;

            remainSec = mStatus.getDurationInMin() * 60 - elapsedSec;

            // A remaining time between 0 and 60 seconds is reported as 60 seconds
            if (remainSec >= 60 || remainSec <= 0){
                // unchanged
            } else {
                remainSec = 60;
            }

            if (remainSec < 0) {
                remainSec = 0;
            }
        }

        return Time.create(remainSec);
    }

    @Override
    public boolean keepOn() {
        return mStatus.getDurationInMin() == 0;
    }

    @Override
    public IImageSource getImageSource() {
        if (mStatus == null)
            return null;

        return mStatus.getImageSource();
    }

    @Override
    public void drawImage(ImageView imageView) {
        if (imageView == null || mStatus == null)
            return;

        mImagePainter.drawImageTo(imageView, getImageSource(), false);
    }

    @Override
    public StatusType getStatusType() {
        return mStatusType;
    }

    @Override
    public void setStatusType(StatusType statusType) {
        mStatusType = statusType;
    }

    @Override
    public IActiveStatus clone() {
        return ActiveStatus.create(mStatus, mActivatedTime, mStatusType);
    }
}
