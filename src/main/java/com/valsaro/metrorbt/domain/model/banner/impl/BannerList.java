/*
 * Holds banners in insertion order, storing a clone of each banner added, so later use of the
 * caller's object does not reach the list. Both addBanner and clone() go through that copy step,
 * which means a cloned list holds its own banner copies.
 */
package com.valsaro.metrorbt.domain.model.banner.impl;

import com.valsaro.metrorbt.domain.model.banner.IBanner;
import com.valsaro.metrorbt.domain.model.banner.IBannerList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BannerList implements IBannerList {
    private List<IBanner> mBanners = new ArrayList<>();

    /************************************************************************************
     * About Banner
     ************************************************************************************/

    @Override
    public int getBannerCount() {
        return mBanners.size();
    }

    @Override
    public IBanner getBanner(int position) {
        // Returns null for positions outside 0..size-1 rather than throwing.
        if (position < 0 || position >= mBanners.size()) {
            return null;
        }

        return mBanners.get(position);
    }

    @Override
    public boolean addBanner(IBanner banner) {
        if (banner == null) {
            return false;
        }

        // getBanner and iteration return this stored clone, not the argument.
        mBanners.add(banner.clone());

        return true;
    }

    @Override
    public void removeAllBanner() {
        mBanners.clear();
    }

    /************************************************************************************
     * About IBannerList
     ************************************************************************************/

    @Override
    public IBannerList clone() {
        BannerList bannerList = new BannerList();

        for (IBanner banner : mBanners) {
            bannerList.addBanner(banner);
        }

        return bannerList;
    }

    /************************************************************************************
     * About Iterable
     ************************************************************************************/

    @Override
    public Iterator<IBanner> iterator() {
        // Live iterator over the backing list; adding a banner during iteration makes ArrayList's
        // iterator throw ConcurrentModificationException.
        return mBanners.iterator();
    }
}
