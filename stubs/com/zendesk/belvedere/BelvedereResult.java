// Stand-in for the Belvedere library (Zendesk file picker) class com.zendesk.belvedere.BelvedereResult: only the members this app calls.
package com.zendesk.belvedere;

import android.net.Uri;

import java.io.File;

/**
 * A file the user picked, copied into the app's cache.
 */
public class BelvedereResult {

    private final File mFile;
    private final Uri mUri;

    public BelvedereResult(File file, Uri uri) {
        mFile = file;
        mUri = uri;
    }

    /** The local copy of the picked file. */
    public File getFile() {
        return mFile;
    }

    /** Where the file was picked from. */
    public Uri getUri() {
        return mUri;
    }

    @Override
    public String toString() {
        return "BelvedereResult{file=" + mFile + ", uri=" + mUri + "}";
    }
}
