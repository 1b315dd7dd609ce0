package com.valsaro.metrorbt.foundation.cropimage;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;

/**
 * Crops a picked image without asking the user: the image named by the "image-path" extra (a
 * content or file URI string) is loaded through the ContentResolver, turned upright from its EXIF
 * orientation, cut to the aspectX:aspectY ratio around its centre (or around the first face found,
 * unless noFaceDetection is set), scaled to outputX x outputY and returned as a Bitmap in the
 * "data" extra with RESULT_OK. Any failure ends with RESULT_CANCELED.
 *
 * Extras: image-path (String), outputX/outputY (int, 0 = keep the cropped size), aspectX/aspectY
 * (int, 0 = use outputX:outputY, or the whole image), scale (boolean, default true: also enlarge
 * a crop smaller than the output), noFaceDetection (boolean, default false), return-data (boolean,
 * default true).
 */
public class CropImage extends Activity {

    public static final String EXTRA_IMAGE_PATH = "image-path";
    public static final String EXTRA_OUTPUT_X = "outputX";
    public static final String EXTRA_OUTPUT_Y = "outputY";
    public static final String EXTRA_ASPECT_X = "aspectX";
    public static final String EXTRA_ASPECT_Y = "aspectY";
    public static final String EXTRA_SCALE = "scale";
    public static final String EXTRA_NO_FACE_DETECTION = "noFaceDetection";
    public static final String EXTRA_RETURN_DATA = "return-data";
    public static final String EXTRA_DATA = "data";

    /**
     * The longest side the source image is decoded at. Bounds the memory used by large camera
     * pictures; the output is far smaller anyway.
     */
    private static final int MAX_DECODE_SIZE = 1024;

    /**
     * The face search runs on a copy no wider than this.
     */
    private static final int FACE_DETECTION_WIDTH = 256;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout layout = new FrameLayout(this);
        ProgressBar progressBar = new ProgressBar(this);
        layout.addView(progressBar, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(layout);

        final Intent intent = getIntent();
        final Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras == null || extras.getString(EXTRA_IMAGE_PATH) == null) {
            finishWith(null);
            return;
        }

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap result = null;
                try {
                    result = crop(extras);
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                final Bitmap cropped = result;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finishWith(cropped);
                    }
                });
            }
        }, "CropImage");
        worker.start();
    }

    private void finishWith(Bitmap cropped) {
        if (isFinishing()) {
            return;
        }

        if (cropped == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            if (getIntent().getBooleanExtra(EXTRA_RETURN_DATA, true)) {
                data.putExtra(EXTRA_DATA, cropped);
            }
            setResult(RESULT_OK, data);
        }
        finish();
    }

    //============================================================================================
    // crop work (worker thread)
    //============================================================================================

    private Bitmap crop(Bundle extras) throws IOException {
        Uri uri = Uri.parse(extras.getString(EXTRA_IMAGE_PATH));

        int outputX = extras.getInt(EXTRA_OUTPUT_X, 0);
        int outputY = extras.getInt(EXTRA_OUTPUT_Y, 0);
        int aspectX = extras.getInt(EXTRA_ASPECT_X, 0);
        int aspectY = extras.getInt(EXTRA_ASPECT_Y, 0);
        boolean scale = extras.getBoolean(EXTRA_SCALE, true);
        boolean noFaceDetection = extras.getBoolean(EXTRA_NO_FACE_DETECTION, false);

        if (aspectX <= 0 || aspectY <= 0) {
            aspectX = outputX;
            aspectY = outputY;
        }

        Bitmap source = loadUpright(uri);
        if (source == null) {
            return null;
        }

        Rect cropRect = cropRect(source, aspectX, aspectY, noFaceDetection);

        int width = cropRect.width();
        int height = cropRect.height();
        if (outputX > 0 && outputY > 0) {
            // Without scale, a crop smaller than the output is not enlarged; it keeps the output's
            // ratio at its own size.
            if (scale || width >= outputX || height >= outputY) {
                width = outputX;
                height = outputY;
            } else {
                float factor = Math.min((float) width / outputX, (float) height / outputY);
                width = Math.max(1, Math.round(outputX * factor));
                height = Math.max(1, Math.round(outputY * factor));
            }
        }

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        canvas.drawBitmap(source, cropRect, new RectF(0, 0, width, height), paint);

        if (source != output) {
            source.recycle();
        }

        return output;
    }

    /**
     * Decodes the image at most MAX_DECODE_SIZE on its longest side and rotates it upright.
     */
    private Bitmap loadUpright(Uri uri) throws IOException {
        ContentResolver resolver = getContentResolver();

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = resolver.openInputStream(uri);
        if (in == null) {
            return null;
        }
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        } finally {
            in.close();
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }

        int sampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= MAX_DECODE_SIZE) {
            sampleSize *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        in = resolver.openInputStream(uri);
        if (in == null) {
            return null;
        }
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        if (bitmap == null) {
            return null;
        }

        int rotation = readRotation(resolver, uri);
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            bitmap = rotated;
        }

        return bitmap;
    }

    /**
     * Degrees from the EXIF orientation; 0 when the image has none or cannot be read.
     */
    private static int readRotation(ContentResolver resolver, Uri uri) {
        InputStream in = null;
        try {
            in = resolver.openInputStream(uri);
            if (in == null) {
                return 0;
            }
            ExifInterface exif = new ExifInterface(in);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    /**
     * The largest aspectX:aspectY rectangle inside the image, centred on the image or on the first
     * face found, and moved back inside the image where needed.
     */
    private static Rect cropRect(Bitmap source, int aspectX, int aspectY, boolean noFaceDetection) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        if (aspectX <= 0 || aspectY <= 0) {
            return new Rect(0, 0, sourceWidth, sourceHeight);
        }

        int width = sourceWidth;
        int height = (int) ((long) sourceWidth * aspectY / aspectX);
        if (height > sourceHeight) {
            height = sourceHeight;
            width = (int) ((long) sourceHeight * aspectX / aspectY);
        }
        width = Math.max(1, Math.min(width, sourceWidth));
        height = Math.max(1, Math.min(height, sourceHeight));

        float centreX = sourceWidth / 2f;
        float centreY = sourceHeight / 2f;

        if (!noFaceDetection) {
            PointF face = findFace(source);
            if (face != null) {
                centreX = face.x;
                centreY = face.y;
            }
        }

        int left = Math.round(centreX - width / 2f);
        int top = Math.round(centreY - height / 2f);
        left = Math.max(0, Math.min(left, sourceWidth - width));
        top = Math.max(0, Math.min(top, sourceHeight - height));

        return new Rect(left, top, left + width, top + height);
    }

    /**
     * Midpoint between the eyes of the most confident face, in source pixels; null when none is
     * found.
     */
    private static PointF findFace(Bitmap source) {
        try {
            float factor = Math.min(1f, (float) FACE_DETECTION_WIDTH / source.getWidth());
            // FaceDetector needs an RGB_565 bitmap of even width.
            int width = Math.max(2, Math.round(source.getWidth() * factor) & ~1);
            int height = Math.max(1, Math.round(source.getHeight() * factor));

            Bitmap small = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(small);
            canvas.drawBitmap(source, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));

            FaceDetector.Face[] faces = new FaceDetector.Face[3];
            int count = new FaceDetector(width, height, faces.length).findFaces(small, faces);
            small.recycle();

            FaceDetector.Face best = null;
            for (int i = 0; i < count; i++) {
                if (faces[i] != null && (best == null || faces[i].confidence() > best.confidence())) {
                    best = faces[i];
                }
            }
            if (best == null) {
                return null;
            }

            PointF mid = new PointF();
            best.getMidPoint(mid);
            return new PointF(mid.x * source.getWidth() / width, mid.y * source.getHeight() / height);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
