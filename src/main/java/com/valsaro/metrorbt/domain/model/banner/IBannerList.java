/*
 * Ordered, iterable banner collection with index access, adding, clearing and copying.
 */
package com.valsaro.metrorbt.domain.model.banner;

public interface IBannerList extends Iterable<IBanner> {
    int getBannerCount();

    IBanner getBanner(int position);
    boolean addBanner(IBanner banner);

    void removeAllBanner();

    IBannerList clone();
}
