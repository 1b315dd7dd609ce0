package com.valsaro.metrorbt.domain.components.image_cache;

/**
 * Which variants of an image a request needs.
 */
public enum ImageRequestType {
    colorImageOnly,         //! 원본 이미지만 필요한 경우.
    grayImageOnly,          //! GrayScale 이미지만 필요한 경우.
    colorAndGrayImage,      //! 원본 이미지와 GrayScale 이미지가 모두 필요한 경우.
}
