/*
 * Image source for web URLs that reads through ImageFileCache when it holds a current copy and
 * otherwise downloads from the network. openImage chooses the stream, and closeImage hands the
 * decoded bitmap to the cache and closes the stream, so a downloaded image is stored on disk after
 * its first decode. initialize must run before openImage or closeImage, since both use the static
 * cache.
 */
package com.valsaro.metrorbt.domain.components.image_cache.image_sources.url;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.URLUtil;

import com.valsaro.metrorbt.domain.components.image_cache.IImageFileCache;
import com.valsaro.metrorbt.domain.components.image_cache.IImageSource;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * The image source is an URL image file.
 */
public class ImageSourceFromUrl implements IImageSource {
    private static final String TAG = "ImageSourceFromUrl";

    private URL mUrl;

    private static Context gContext;
    private static IImageFileCache gImageFileCache;

    private ImageSourceFromUrl(URL url) {
        mUrl = url;
    }

    public static ImageSourceFromUrl create(String strUrl) {
        log("ImageSourceFromUrl() url = " + strUrl);
        // Null, empty or invalid strings give null, as does a URL constructor failure after
        // URLUtil accepts the string.
        if (strUrl == null || strUrl.length() <= 0 || !URLUtil.isValidUrl(strUrl)) {
            return null;
        }
        ImageSourceFromUrl imageSourceFromUrl = null;
        try {
            URL url = new URL(strUrl);
            imageSourceFromUrl = new ImageSourceFromUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imageSourceFromUrl;
    }

    /**
     * Initialize the static variable.
     *
     * @param context the application context.
     */
    public static void initialize(Context context) {
        log("initialize()");
        gContext = context;
        gImageFileCache = ImageFileCache.getInstance();
    }

    public URL getUrl() {
        return mUrl;
    }

    @Override
    public String getKey() {
        return String.format("url_%s", mUrl.toString());
    }

    @Override
    public InputStream openImage() {
        try {
            // isFileCached may remove a stale entry and contact the server, so a false result here
            // leads to a fresh download.
            if (gImageFileCache.isFileCached(mUrl)) {
                // Load the image file from the cache with the same url.
                log(String.format("url=[%s] openImage() from File.", mUrl.toString()));
                InputStream inputStream = gImageFileCache.get(mUrl.toString());
                return inputStream;
            }

            // if the cached file does not exist in the cache, load the image from internet.
            log(String.format("url=[%s] openImage() from Internet.", mUrl.toString()));
            URLConnection urlConnection = mUrl.openConnection();
            InputStream inputStream = urlConnection.getInputStream();
            // Only the network stream is buffered; the cached path returns the cache's file stream
            // as is.
            return new BufferedInputStream(inputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure, including a missing remote file, yields null instead of an exception.
        return null;
    }

    @Override
    public boolean closeImage(InputStream is, Bitmap bitmap) {
        log(String.format("url=[%s] closeImage()", mUrl.toString()));
        try {
            if (bitmap != null) {
                // For an image that came from the cache, put finds the file already there and
                // returns without changes.
                gImageFileCache.put(mUrl.toString(), bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Only a failure to close gives false; errors while caching are logged and ignored.
            return false;
        }
        return true;
    }

    private static void log(String msg) {
    }
}
