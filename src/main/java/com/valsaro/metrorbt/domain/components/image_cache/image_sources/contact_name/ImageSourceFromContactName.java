/*
 * Draws a contact's name as a text avatar: a square bitmap filled with a background colour, with
 * the name wrapped to the image width and centred. The bitmap is then encoded to PNG and handed
 * out as an in-memory stream. The colour either comes from the caller or is chosen by mapping the
 * name's first letter onto one of four colour resources. Image size, font size, font colour and a
 * bottom margin come from the app configuration. Each openImage call renders afresh, so changeName
 * affects the next image and key but not the background colour.
 */
package com.valsaro.metrorbt.domain.components.image_cache.image_sources.contact_name;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.image_cache.IImageSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ImageSourceFromContactName implements IImageSource
{
    /**
     * One wrapped line of the name with the pixel width breakText measured for it, used to centre
     * the line horizontally.
     */
    static class TextLine
    {
        private String mText;
        private float mMeasuredWidth;

        private TextLine(String iText, float iMeasuredWidth)
        {
            mText = iText;
            mMeasuredWidth = iMeasuredWidth;
        }

        public String getText()
        {
            return mText;
        }

        public float getMeasuredWidth()
        {
            return mMeasuredWidth;
        }
    }

    private String mName;
    private int mBgColor;

    private ImageSourceFromContactName(String iName, int iBgColor)
    {
        mName = iName;
        mBgColor = iBgColor;
    }

    public static ImageSourceFromContactName create(String iName, int iBgColor)
    {
        if (iName == null)
        {
            return null;
        }

        return new ImageSourceFromContactName(iName, iBgColor);
    }

    public static ImageSourceFromContactName create(String iName)
    {
        if (iName == null)
        {
            return null;
        }

        // Holds the first character in upper case, or stays empty for an empty name.
        String lowerCaseName = "";
        if (iName.length() >= 1)
        {
            lowerCaseName = iName.substring(0, 1).toUpperCase();
        }

        // Default for letters not listed below, digits, other characters and empty names; for
        // example "Maria" starts with M and gets colour 3, while "Ana" gets colour 0.
        int colorResId = R.color.contact_name_color_3;
        if (lowerCaseName.equals("A") || lowerCaseName.equals("G") || lowerCaseName.equals("L") ||
                lowerCaseName.equals("P") || lowerCaseName.equals("U") || lowerCaseName.equals("Z"))
        {
            colorResId = R.color.contact_name_color_0;
        }
        else if (lowerCaseName.equals("B") || lowerCaseName.equals("D") || lowerCaseName.equals("F") ||
                lowerCaseName.equals("J") || lowerCaseName.equals("O") || lowerCaseName.equals("T") ||
                lowerCaseName.equals("W"))
        {
            colorResId = R.color.contact_name_color_1;
        }
        else if (lowerCaseName.equals("C") || lowerCaseName.equals("I") || lowerCaseName.equals("K") ||
                lowerCaseName.equals("N") || lowerCaseName.equals("Q") || lowerCaseName.equals("S") ||
                lowerCaseName.equals("V") || lowerCaseName.equals("X"))
        {
            colorResId = R.color.contact_name_color_2;
        }

        // Needs the app singleton's context to resolve the colour resource.
        int bgColor = ListenApp.instance().context().getResources().getColor(colorResId);
        return create(iName, bgColor);
    }

    private Bitmap createNameSignaturedImage()
    {
        Canvas canvas;
        Bitmap imageBitmap = null;

        try
        {
            int imageSize = (int)ListenAppConfig.ImageSourceFromContactName.IMAGE_SIZE.getValue();
            float fontSize = ListenAppConfig.ImageSourceFromContactName.FONT_SIZE.getValue();
            int fontColor = ListenAppConfig.ImageSourceFromContactName.FONT_COLOR;

            // RGB_565 has no alpha channel, so the avatar is fully opaque.
            imageBitmap = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.RGB_565);

            canvas = new Canvas(imageBitmap);

            canvas.drawColor(mBgColor);

            Typeface fontFace = Typeface.DEFAULT_BOLD;
            Paint fontPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            fontPaint.setTypeface(fontFace);
            fontPaint.setTextSize(fontSize);
            fontPaint.setColor(fontColor);

            // Height of the first line's text bounds, reused as the line height for every line; it
            // depends on the glyphs in that first line.
            int defaultTextHeight = 0;
            float[] measuredWidth = new float[1];

            List<TextLine> textLines = new ArrayList<TextLine>();

            int _start = 0;
            int _end = mName.length();
            while (true)
            {
                // Counts how many characters from _start fit within imageSize pixels and stores
                // their width in measuredWidth[0]; zero ends the loop, which covers an empty name.
                int count = fontPaint.breakText(mName, _start, _end, true, (float)imageSize, measuredWidth);
                if (count <= 0)
                {
                    break;
                }

                _start += count;

                // Clamps the substring end to the name length.
                int nameLength = ((_start < mName.length()) ? _start : mName.length());

                String partialString = mName.substring(_start-count, nameLength);
                if (partialString.length() > 0)
                {
                    TextLine textLine = new TextLine(partialString, measuredWidth[0]);
                    textLines.add(textLine);

                    if (textLines.size() == 1)
                    {
                        Rect textBounds = new Rect();
                        fontPaint.getTextBounds(partialString, 0, partialString.length(), textBounds);
                        defaultTextHeight = textBounds.height();
                    }
                }

                if (_start >= _end)
                {
                    break;
                }
            }
            final int numTextLines = Math.min(2, textLines.size());

            // Centres the block of at most two lines vertically, then lifts it by the configured
            // margin; for example imageSize 100 and line height 20 with two lines gives (100 - 40)
            // / 2 = 30 before the margin.
            float textPosTop = (imageSize - (float)numTextLines * defaultTextHeight)/2.0f;
            textPosTop = Math.round(textPosTop - ListenAppConfig.ImageSourceFromContactName.TEXT_BOTTOM_MARGIN.getValue());

            for (TextLine textLine : textLines)
            {
                float textMeasuredWidth = textLine.getMeasuredWidth();
                float textLeft = (imageSize - textMeasuredWidth)/2.0f;
                int textLeftInt = Math.round(textLeft);

                String text = textLine.getText();

                // Each baseline sits one line height below the previous one, and the first sits
                // one line height below the computed top.
                float y = textPosTop + defaultTextHeight;
                canvas.drawText(text, textLeftInt, y, fontPaint);

                textPosTop = y;

                // Stops after the second line, so any further wrapped text is not drawn.
                if (textLines.indexOf(textLine) >= 1)
                {
                    break;
                }
            }
        }
        catch (Exception e)
        {
            // Whatever bitmap exists is still returned, possibly only partly drawn, or null if it
            // was never created.
            e.printStackTrace();
        }

        return imageBitmap;
    }

    // interface for IImageSource

    @Override
    public String getKey()
    {
        // Includes both name and colour, so the same name with a different background is cached
        // separately.
        return String.format("contact_name_%s_%d", mName, mBgColor);
    }

    @Override
    public InputStream openImage()
    {
        Bitmap nameSignaturedBitmap = createNameSignaturedImage();
        if (nameSignaturedBitmap == null)
        {
            return null;
        }

        InputStream inputStream = null;
        try
        {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            // PNG is lossless, so the quality argument is ignored.
            nameSignaturedBitmap.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream);

            byte[] imageData = byteArrayOutputStream.toByteArray();

            inputStream = new ByteArrayInputStream(imageData);
        }
        catch (Exception _e)
        {
            _e.printStackTrace();
        }
        finally
        {
            if (nameSignaturedBitmap != null)
            {
                // The bitmap is only an intermediate step; the caller receives the encoded bytes.
                nameSignaturedBitmap.recycle();
            }
        }

        return inputStream;
    }

    @Override
    public boolean closeImage(InputStream stream, Bitmap bitmap)
    {
        // Only a null stream yields false; a close that throws still returns true.
        if (stream == null)
        {
            return false;
        }

        try
        {
            stream.close();
        }
        catch (Exception _e)
        {
            _e.printStackTrace();
        }

        return true;
    }

    public boolean changeName(String iName)
    {
        if (iName == null)
        {
            return false;
        }

        mName = iName;
        return true;
    }

    public String getName()
    {
        return mName;
    }

    public int getBackgroundColor()
    {
        return mBgColor;
    }
}
