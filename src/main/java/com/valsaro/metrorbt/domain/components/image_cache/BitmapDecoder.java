package com.valsaro.metrorbt.domain.components.image_cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.webkit.URLUtil;
import android.widget.RemoteViews;

import com.valsaro.metrorbt.domain.components.image_cache.image_sources.url.ImageFileCache;
import com.valsaro.metrorbt.ui.common.UiUtils;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * BitmapDecoder provides bitmap instances from input streams.
 * This free static method provider class.
 */
public abstract class BitmapDecoder {

    private static String TAG = "BitmapDecoder";

    /**
     * Decode image stream into {@link Bitmap} instance.
     *
     * @param imageSource {@link IImageSource} interface instance
     * @param inputStream image stream.
     * @param outWidth    deired width. specify 0 to create the original image size.
     * @param outHeight   deired height. specify 0 to create the original image size.
     * @param inPreferredConfig Bitmap configuration to be used.
     * @return new instance
     */
    public static Bitmap decode(IImageSource imageSource, InputStream inputStream, int outWidth, int outHeight, Bitmap.Config inPreferredConfig) {
        InputStream reopened = null;
        // decodeStream returns null while inJustDecodeBounds is set, so this fallback holds null
        // after a failure.
        Bitmap bmpResized = null;
        try {
            BitmapFactory.Options option = new BitmapFactory.Options();

            // computer optimally size
            if (outWidth != 0
                    && outHeight != 0
                    && inputStream.markSupported()) {

                // memorize head position of image stream
                inputStream.mark(inputStream.available());

                option.inJustDecodeBounds = true;
                bmpResized = BitmapFactory.decodeStream(inputStream, null, option);
                // Compares pixel areas. Only outWidth sets the ratio, checked against the image's
                // longer side.
                if (option.outWidth * option.outHeight > outWidth * outHeight) {
                    // Decide scaling ratio from the larger side of the image.
                    double ratio = (double)outWidth / (double)Math.max(option.outHeight, option.outWidth);
                    // Rounds to a power of two. For example, 1600x1200 with outWidth 200 gives
                    // ratio 0.125, log ratio 3 and inSampleSize 8, for a 200x150 result.
                    option.inSampleSize = (int)Math.pow(2, (int)Math.round(Math.log(ratio)/Math.log(0.5)));
                }

                // reopen the stream to start from the head again
                closeStream(inputStream);
                // The bounds pass consumed the stream, so a fresh stream from the source starts
                // again at the head.
                inputStream = reopened = imageSource.openImage();
            }

            option.inJustDecodeBounds = false;
            option.inPreferredConfig = inPreferredConfig;

            return BitmapFactory.decodeStream(inputStream, null, option);
        } catch (Exception e) {
            e.printStackTrace();
            return bmpResized;
        } finally {
            closeStream(reopened);
        }
    }

    /**
     * Decode image stream into {@link Bitmap} instance.
     *
     * @param url    used to cache image files
     * @param inputStream image stream.
     * @param outWidth    deired width. specify 0 to create the original image size.
     * @param outHeight   deired height. specify 0 to create the original image size.
     * @param inPreferredConfig Bitmap configuration to be used.
     * @return new instance
     */
    public static Bitmap decode(String url, InputStream inputStream, int outWidth, int outHeight, Bitmap.Config inPreferredConfig) {
        InputStream reopened = null;
        Bitmap bmpResized = null;
        try {
            BitmapFactory.Options option = new BitmapFactory.Options();

            // computer optimally size
            if (outWidth != 0
                    && outHeight != 0
                    && inputStream.markSupported()) {

                // memorize head position of image stream
                inputStream.mark(inputStream.available());

                option.inJustDecodeBounds = true;
                bmpResized = BitmapFactory.decodeStream(inputStream, null, option);
                if (option.outWidth * option.outHeight > outWidth * outHeight) {
                    // Decide scaling ratio from the larger side of the image.
                    double ratio = (double)outWidth / (double)Math.max(option.outHeight, option.outWidth);
                    option.inSampleSize = (int)Math.pow(2, (int)Math.round(Math.log(ratio)/Math.log(0.5)));
                }

                // reopen the stream from the file cache to start from the head again
                closeStream(inputStream);
                // Reads the image again from the file cache, keyed by the url, or from the network
                // when it is not cached yet.
                inputStream = ImageFileCache.getInstance().get(url);
                if (inputStream == null) {
                    inputStream = new BufferedInputStream(new URL(url).openStream());
                }
                reopened = inputStream;
            }

            option.inJustDecodeBounds = false;
            option.inPreferredConfig = inPreferredConfig;

            return BitmapFactory.decodeStream(inputStream, null, option);
        } catch (Exception e) {
            e.printStackTrace();
            return bmpResized;
        } finally {
            closeStream(reopened);
        }
    }

    /**
     * Accepts null. A close failure is only logged.
     */
    private static void closeStream(Closeable closeable) {
        try {
            if (closeable != null)
                closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decode bitmap from {@link IImageSource} interface
     * (this method calls openImage() and closeImage() automatically)
     *
     * @param imageSource {@link IImageSource} interface instance
     * @param outWidth    deired width. specify 0 to create the original image size.
     * @param outHeight   deired height. specify 0 to create the original image size.
     * @param inPreferredConfig Bitmap configuration to be used.
     * @return new instance
     */
    public static Bitmap decodeFromImageSource(IImageSource imageSource, int outWidth, int outHeight, Bitmap.Config inPreferredConfig) {
        // Returns null for a null source. closeImage runs only when a stream was opened, and gets
        // the decoded bitmap or null.
        if (imageSource == null) {
            return null;
        }

        Bitmap bmpLoadedImage = null;
        InputStream isLoadedImage = null;

        try {
            isLoadedImage = imageSource.openImage();
            bmpLoadedImage = BitmapDecoder.decode(imageSource, isLoadedImage, outWidth, outHeight, inPreferredConfig);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (isLoadedImage != null) {
                imageSource.closeImage(isLoadedImage, bmpLoadedImage);
            }
        }

        return bmpLoadedImage;
    }

    /**
     * Returns at once. The bitmap is applied later in onPostExecute on the main thread.
     */
    public static void decodeOnRemoteView( final RemoteViews rv, final int viewId, final String imgUrl, int width, int height, Bitmap.Config inPreferredConfig) {
        new ImageLoader(rv, viewId, imgUrl, width, height, inPreferredConfig).execute();
    }

    private static class ImageLoader extends AsyncTask<Void, Void, Bitmap> {
        private String url;
        private int width,height;
        private Bitmap.Config format;
        private RemoteViews rv;
        private int viewId;
        private InputStream bitmapStream;
        private IImageFileCache gImageFileCache;
        public ImageLoader(RemoteViews remoteViews, int viewId, String url, int width, int height, Bitmap.Config inPreferredConfig){
            this.url = url;
            this.width = width;
            this.height = height;
            this.format = inPreferredConfig;
            this.rv = remoteViews;
            this.viewId = viewId;
            gImageFileCache = ImageFileCache.getInstance();
        }
        @Override
        protected Bitmap doInBackground(Void... args) {
            Bitmap bitmap = null;
            // An empty or invalid URL decodes nothing, so the view is left unchanged.
            if (url != null && url.length() > 0 && URLUtil.isValidUrl(url)) {
                try {
                    URL url = new URL(this.url);
                    // Prefers the file cache and opens a network connection only on a miss.
                    if (gImageFileCache.isFileCached(url)) {
                        UiUtils.log(TAG, "ImageLoader: doInBackground() File Cached, url = " + url.toString());
                        bitmapStream = gImageFileCache.get(url.toString());
                        bitmap = decode(url.toString(), bitmapStream, width, height, format);
                    } else {
                        UiUtils.log(TAG, "ImageLoader: doInBackground() From Web , url = " + url.toString());
                        URLConnection urlConnection = url.openConnection();
                        bitmapStream = new BufferedInputStream(urlConnection.getInputStream());
                        bitmap = decode(url.toString(), bitmapStream, width, height, format);
                    }

                }
                catch(FileNotFoundException e){
                    e.printStackTrace();
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }

            return bitmap;
        }
        @Override
        protected void onPostExecute(Bitmap result) {
            // Closes the stream on the main thread once decoding is done, whichever path opened
            // it.
            if (bitmapStream != null) {
                try {
                    bitmapStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (result != null && rv != null) {
                rv.setImageViewBitmap(viewId, result);
            }

            // Saves every successful result under the URL string, including images that were read
            // from the file cache.
            if (result != null && gImageFileCache != null) {
                gImageFileCache.put(url, result);
            }
        }
    }
}
