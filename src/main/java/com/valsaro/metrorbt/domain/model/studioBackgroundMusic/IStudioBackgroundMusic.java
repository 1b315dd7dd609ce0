/*
 * Describes one background-music entry: seven string fields read through getters, a hook that
 * paints the entry's album image into an ImageView, and a clone that yields a separate entry.
 * StudioBackgroundMusic builds entries only through a factory that refuses a null id, and
 * StudioBackgroundMusicList stores clones rather than the objects handed to it.
 */
package com.valsaro.metrorbt.domain.model.studioBackgroundMusic;

import android.widget.ImageView;

public interface IStudioBackgroundMusic {

    //================================================================================================================================
    // getters
    //================================================================================================================================

    public String getId();

    public String getTitle();

    public String getArtist();

    public String getImageUrl();

    public String getPreviewUrl();

    public String getVCode();

    public String getToneStatus();

    //================================================================================================================================
    // other
    //================================================================================================================================

    public void drawAlbumImage(ImageView view, boolean animate);

    //================================================================================================================================
    // clone
    //================================================================================================================================

    public IStudioBackgroundMusic clone();
}
