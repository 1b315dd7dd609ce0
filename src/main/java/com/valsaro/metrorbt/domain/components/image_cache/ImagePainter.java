/*
 * Loads an image into an ImageView, from the memory cache when it can and otherwise on a
 * background AsyncTask. drawImageTo builds a cache key and cancels any task bound to the view for
 * a different key. On a memory hit without blur it sets the bitmap at once; otherwise it installs
 * an AsyncDrawable that weakly references a new ImagePainterTask, which is how later calls find
 * the view's running task. The task waits while work is paused, decodes the source, stores the
 * result in both cache tiers, optionally blurs it, and fades it into the view on the UI thread.
 */
package com.valsaro.metrorbt.domain.components.image_cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.valsaro.metrorbt.ListenApp;

import java.io.InputStream;
import java.lang.ref.WeakReference;

public class ImagePainter implements IImagePainter {
    private static final String TAG = "ImagePainter";
    private static final int FADE_IN_TIME = 200;

    private Context mContext;

    // field for image async loading.
    private Bitmap mLoadingBitmap;

    /**
     * Guards mPauseWork; tasks wait on this monitor while work is paused, and onCancelled notifies
     * it.
     */
    private final Object mPauseWorkLock = new Object();
    protected boolean mPauseWork = false;

    private ImageCache2 mImageCache;

    private ImagePainter(Context context ) {
        mContext = context;

        // TODO : Loading Bitmap 을 설정하거나, 별도 Drawable 를 Background 로 설정한다.
        mLoadingBitmap = null;

        // The ImageCache2 from the application object serves both the quick memory lookup and the
        // background task.
        mImageCache = ListenApp.instance().getImageCache2();
    }

    public static ImagePainter create(Context context ) {
        if( context == null )
            return null;

        ImagePainter painter = new ImagePainter(context);
        return painter;
    }

    /**
     * Parameter handed to ImagePainterTask: the derived cache key and the source to open when the
     * cache misses.
     */
    public static class Request {
        String key;
        IImageSource source;
    }

    @Override
    public void drawImageTo(ImageView imageView, IImageSource source, boolean blur) {
        if( imageView == null || source == null )
            return;

        try {
            // Keys carry a color suffix, so a source key "a1" is cached as "a1-C".
            String key = ImageUtils.makeKeyForImage(source.getKey());
            if (TextUtils.isEmpty(key))
                return;

            // When the view already runs a task for this same key nothing new starts; a task for
            // another key is cancelled first.
            if( !cancelPotentialWork(key, imageView) )
                return;

            // for quick.
            if ( mImageCache != null ) {
                // Blurred requests skip the memory cache, because the task stores the unblurred
                // bitmap there.
                if( !blur ) {
                    Bitmap quickBitmap = mImageCache.getBitmapFromMemoryCache(key);
                    if (quickBitmap != null && quickBitmap.isRecycled() == false) {
                        imageView.setImageBitmap(quickBitmap);
                        return;
                    }
                }
            }

            Request requestData = new Request();
            requestData.source = source;
            requestData.key = key;

            final ImagePainterTask task = new ImagePainterTask(imageView, key, mContext, blur);
            // The drawable ties the task to the view; with mLoadingBitmap null it draws nothing
            // but still lets getImagePainterTask find the task.
            final AsyncDrawable asyncDrawable = new AsyncDrawable(mContext.getResources(), mLoadingBitmap, task);

            imageView.setImageDrawable(asyncDrawable);
            // The drawable is set before the task starts, so a repeated call for this view sees
            // the task at once.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestData);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels whatever task the view's AsyncDrawable still references; a view showing any other
     * drawable is left alone.
     */
    public static void cancelWork(ImageView imageView) {
        final ImagePainterTask bitmapWorkerTask = getImagePainterTask(imageView);
        if (bitmapWorkerTask != null) {
            bitmapWorkerTask.cancel(true);
        }
    }

    public static boolean cancelPotentialWork(String key, ImageView imageView) {
        final ImagePainterTask bitmapWorkerTask = getImagePainterTask(imageView);

        if (bitmapWorkerTask != null) {
            final String bitmapData = bitmapWorkerTask.getKey();
            // If bitmapData is not yet set or it differs from the new data
            if (bitmapData == null || !bitmapData.equals(key)) {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was cancelled
        return true;
    }

    /**
     * Returns null when the view holds no AsyncDrawable or the weakly held task has already been
     * collected.
     */
    private static ImagePainterTask getImagePainterTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }

        return null;
    }


    class ImagePainterTask extends AsyncTask<Request, Void, Bitmap> {
        private static final String TAG = "ImagePainterTask";

        /**
         * Weak so a pending task does not keep a discarded view alive; addBitmapToImageView then
         * finds null and sets nothing.
         */
        private final WeakReference<ImageView> imageViewReference;
        String key;
        Context context;
        boolean blur;

        public ImagePainterTask(ImageView imageView, String key, Context context, boolean blur) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            this.key = key;
            this.context = context;
            this.blur = blur;
        }

        public String getKey() {
            return this.key;
        }

        @Override
        protected Bitmap doInBackground(Request... request) {
            // Wait here if work is paused and the task is not cancelled
            synchronized (mPauseWorkLock) {
                // cancel(true) interrupts a waiting thread; the exception is swallowed and the
                // loop then sees isCancelled() and exits.
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {}
                }
            }

            if( request[0] == null)
                return null;

            Bitmap resultBitmap = null;
            Request requestData = request[0];

            // for quick.
            Bitmap bitmap = mImageCache.getBitmapFromFileCache(requestData.key);
            // A file-cache hit short-circuits only blurred requests; unblurred ones go on to open
            // and decode the source.
            if (bitmap != null && blur) {
                return getBlurImage(bitmap);
            }

            // for real image.
            InputStream in = requestData.source.openImage();
            if( in == null ) {
                return null;
            }

            try {
                // Decodes at full size with no sampling, unlike the file-cache decode in
                // ImageCache2.
                bitmap = BitmapFactory.decodeStream(in);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                // closeImage runs on every path and receives the bitmap, which is null if decoding
                // threw.
                requestData.source.closeImage(in, bitmap);
            }

            if ( bitmap == null || bitmap.isRecycled())
                return null;

            // Both cache tiers get the unblurred bitmap; a failure here is printed and the bitmap
            // is still returned.
            try {
                mImageCache.addBitmapToCache(requestData.key, bitmap);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            if(blur) {
                resultBitmap = getBlurImage(bitmap);
            } else {
                resultBitmap = bitmap;
            }

            return resultBitmap;
        }

        /**
         * RenderScript blur first; a null result falls back to the kernel blur with
         * ImageConfig.KERNAL_BLUR.
         */
        private Bitmap getBlurImage(Bitmap bitmap) {
            Bitmap blurBitmap = ImageUtils.getBlurImageByRenderScript(context, bitmap);

            if(blurBitmap == null) {
                blurBitmap = ImageUtils.getBlurImageByCalculation(bitmap, ImageConfig.KERNAL_BLUR);
            }

            return blurBitmap;
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            super.onPostExecute(bitmap);

            addBitmapToImageView(bitmap);
        }

        private void addBitmapToImageView(final Bitmap bitmap) {
            final ImageView imageView = imageViewReference.get();
            // Nothing is drawn if the view was collected, loading failed, or the bitmap was
            // recycled in the meantime.
            if ( bitmap != null && imageView != null && bitmap.isRecycled() == false) {
                final BitmapDrawable bitmapDrawable = new BitmapDrawable(mContext.getResources(), bitmap);

                // Fades from transparent to the bitmap over FADE_IN_TIME, 200 ms.
                final TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{
                        new ColorDrawable(Color.TRANSPARENT), bitmapDrawable});
                imageView.setImageDrawable(transitionDrawable);
                transitionDrawable.startTransition(FADE_IN_TIME);
            }
        }

        @Override
        protected void onCancelled(Bitmap bitmap) {
            super.onCancelled(bitmap);
            // Wakes every task waiting on the pause lock so each re-checks mPauseWork and its own
            // cancellation.
            synchronized (mPauseWorkLock) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    private static class AsyncDrawable extends BitmapDrawable {

        /**
         * Held weakly, so getBitmapWorkerTask returns null once the task has been collected.
         */
        private final WeakReference<ImagePainterTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, ImagePainterTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<ImagePainterTask>(bitmapWorkerTask);
        }

        public ImagePainterTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }

    }
}
