/*
 * Pairs an IRbt with sale details (description, genre, credit, usage period and whether it can be
 * bought), and passes id, type and image calls on to that IRbt. Instances come only from create,
 * which rejects a null IRbt or a negative credit or usage period. It stores the result of
 * rbt.clone() rather than the caller's object. No setters exist, so the checked values stay as
 * create accepted them.
 */
package com.valsaro.metrorbt.domain.model.rbt.impl;

import android.widget.ImageView;

import com.valsaro.metrorbt.domain.components.image_cache.IImageSource;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProduct;
import com.valsaro.metrorbt.domain.model.rbt.RbtType;

public class RbtProduct implements IRbtProduct {
    private IRbt mRbt;
    private String mDescription;
    private String mGenre;
    private int mCredit;
    private int mUsagePeriod;
    private boolean mCanPurchase;

    /**
     * Returns null instead of throwing on bad input, so callers must check the result; for example
     * credit -1 gives null, while credit 0 and usage period 0 are accepted.
     */
    public static RbtProduct create(IRbt rbt, String description, String genre, int credit, int usagePeriod, boolean canPurchase){
        if(rbt == null)
            return null;
        if(credit < 0 || usagePeriod < 0)
            return null;

        return new RbtProduct(rbt.clone(), description, genre, credit, usagePeriod, canPurchase);
    }

    /**
     * Private so that every instance passes create's checks and clone step.
     */
    private RbtProduct(IRbt rbt, String description, String genre, int credit, int usagePeriod, boolean canPurchase){
        super();
        this.mRbt = rbt;
        this.mDescription = description;
        this.mGenre = genre;
        this.mCredit = credit;
        this.mUsagePeriod = usagePeriod;
        this.mCanPurchase = canPurchase;
    }

    @Override
    public String getId() {
        return this.mRbt.getId();
    }

    @Override
    public RbtType getType() {
        return this.mRbt.getType();
    }

    @Override
    public IRbt getRbt() {
        // Returns the held instance itself, not a clone of it.
        return this.mRbt;
    }

    @Override
    public String getDescription() {
        return this.mDescription;
    }

    @Override
    public String getGenre() {
        return this.mGenre;
    }

    @Override
    public int getCredit() {
        return this.mCredit;
    }

    @Override
    public int getUsagePeriod() {
        return this.mUsagePeriod;
    }

    @Override
    public boolean canPurchase() {
        return this.mCanPurchase;
    }

    @Override
    public void drawImage(ImageView iv, boolean isRound) {
        mRbt.drawAlbumImage(iv, isRound);
    }

    @Override
    public IImageSource getImageSource() {
        return mRbt.getImageSource();
    }

    /**
     * Goes back through create, so the IRbt is cloned again; the fields already passed create's
     * checks and cannot change, so this does not return null.
     */
    @Override
    public IRbtProduct clone() {
        return create(mRbt, mDescription, mGenre, mCredit, mUsagePeriod, mCanPurchase);
    }
}
