/*
 * Ties a banner id and image source to a product and draws the image into an ImageView via the
 * image painter fetched from the app at construction. create() rejects any null argument, while
 * createForWorldCup() builds a fixed-id banner from a resource image with no product. clone()
 * copies the product when there is one but shares the image source.
 */
package com.valsaro.metrorbt.domain.model.banner.impl;

import android.widget.ImageView;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.domain.components.image_cache.IImagePainter;
import com.valsaro.metrorbt.domain.components.image_cache.IImageSource;
import com.valsaro.metrorbt.domain.components.image_cache.image_sources.resource.ImageSourceFromResource;
import com.valsaro.metrorbt.domain.model.banner.IBanner;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProduct;

public class Banner implements IBanner {
    /**
     * Id given to every banner made by createForWorldCup.
     */
    public static final String ID_WORLD_CUP = "ID_WORLD_CUP";

    private String mId;
    private IImageSource mImageSource;
    private IRbtProduct mProduct;

    /**
     * If the app gives no painter this stays null, and drawImage then does nothing.
     */
    private IImagePainter mImagePainter;

    /************************************************************************************
     * About Constructor
     ************************************************************************************/

    private Banner(String id, IImageSource imageSource, IRbtProduct product) {
        mId = id;
        mImageSource = imageSource;
        mProduct = product;

        mImagePainter = ListenApp.instance().getImagePainter2();
    }

    public static Banner create(String id, IImageSource imageSource, IRbtProduct product) {
        if (id == null || imageSource == null || product == null) {
            // Returns null instead of throwing, so callers must check the result.
            return null;
        }

        return new Banner(id, imageSource, product);
    }

    // World Cup banner: image from a resource, no product attached
    public static Banner createForWorldCup(int worldCupBannerId) {
        ImageSourceFromResource imageSourceFromResource =
                ImageSourceFromResource.create(worldCupBannerId);

        // Goes straight to the constructor, past create()'s null checks, so getProduct() returns
        // null for this banner.
        return new Banner(ID_WORLD_CUP, imageSourceFromResource, null);
    }

    /************************************************************************************
     * About IBanner
     ************************************************************************************/

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public void drawImage(ImageView imageView) {
        if (mImagePainter != null && imageView != null) {
            mImagePainter.drawImageTo(
                    imageView,
                    mImageSource,
                    false
            );
        }
    }

    @Override
    public IImageSource getImageSource() {
        return mImageSource;
    }

    @Override
    public IRbtProduct getProduct() {
        return mProduct;
    }

    @Override
    public IBanner clone() {
        IRbtProduct clonedProduct = null;
        // The guard is needed because World Cup banners have no product to clone.
        if (mProduct != null) {
            clonedProduct = mProduct.clone();
        }

        return new Banner(
                mId,
                mImageSource,
                clonedProduct
        );
    }
}
