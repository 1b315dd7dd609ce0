/*
 * Holds a title and artist pair, sent as a list by searchByMusicMeta in the store interface.
 */
package com.valsaro.metrorbt.domain.components.api;

public class MusicMeta {
    private String mTitle;
    private String mArtist;

    /**
     * The setters are private, so create is the only outside way to fill the fields; new
     * MusicMeta() leaves both null.
     */
    public static MusicMeta create(String title, String artist) {
        MusicMeta musicMeta = new MusicMeta();
        musicMeta.setTitle(title);
        musicMeta.setArtist(artist);
        return musicMeta;
    }

    private void setTitle(String title) {
        mTitle = title;
    }

    private void setArtist(String artist) {
        mArtist = artist;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getArtist() {
        return mArtist;
    }
}
