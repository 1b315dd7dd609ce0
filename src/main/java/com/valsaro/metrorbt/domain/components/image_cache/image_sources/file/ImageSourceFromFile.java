/*
 * Serves an image from a file on disk. The key is built from the file's absolute path, and each
 * openImage opens a new buffered stream over the file, to be closed through closeImage.
 */
package com.valsaro.metrorbt.domain.components.image_cache.image_sources.file;

import android.graphics.Bitmap;

import com.valsaro.metrorbt.domain.components.image_cache.IImageSource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class ImageSourceFromFile implements IImageSource
{
    private File mImageFile;

    private ImageSourceFromFile(File iFile)
    {
        mImageFile = iFile;
    }

    public static ImageSourceFromFile create(File iFile)
    {
        // The file must exist at creation; it is not checked again later.
        if (iFile != null && iFile.exists())
        {
            return new ImageSourceFromFile(iFile);
        }

        return null;
    }

    public String getImageFileName()
    {
        return mImageFile.getAbsolutePath();
    }

    @Override
    public String getKey()
    {
        return String.format("file_%s", mImageFile.getAbsolutePath());
    }

    @Override
    public InputStream openImage()
    {
        InputStream inputStream = null;
        try
        {
            FileInputStream fileInputStream = new FileInputStream(mImageFile);
            inputStream = new BufferedInputStream(fileInputStream);
        }
        catch (Exception _e)
        {
            // Failure to open, for example when the file was removed after creation, yields null.
            _e.printStackTrace();
        }
        return inputStream;
    }

    @Override
    public boolean closeImage(InputStream stream, Bitmap bitmap)
    {
        try
        {
            stream.close();
        }
        catch (Exception _e)
        {
            _e.printStackTrace();
        }
        return false;
    }
}
