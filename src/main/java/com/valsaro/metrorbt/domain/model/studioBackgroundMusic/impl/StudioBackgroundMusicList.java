/*
 * Keeps an ordered list of background-music entries that owns its own copies: each entry added is
 * cloned before storage. Reads return either null for a bad index or the stored objects
 * themselves. getArray hands out a fresh ArrayList that callers can rearrange without touching
 * this list, while the iterator exposes the backing list directly.
 */
package com.valsaro.metrorbt.domain.model.studioBackgroundMusic.impl;

import com.valsaro.metrorbt.domain.model.studioBackgroundMusic.IStudioBackgroundMusic;
import com.valsaro.metrorbt.domain.model.studioBackgroundMusic.IStudioBackgroundMusicList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StudioBackgroundMusicList implements IStudioBackgroundMusicList {

    //================================================================================================================================
    // private variables
    //================================================================================================================================

    private List<IStudioBackgroundMusic> mStudioBackgroundMusic;

    //================================================================================================================================
    // constructors
    //================================================================================================================================

    public StudioBackgroundMusicList() {
        mStudioBackgroundMusic = new ArrayList<>();
    }

    //================================================================================================================================
    // getters / setters
    //================================================================================================================================

    @Override
    public int getStudioBackgroundMusicCount() {
        return mStudioBackgroundMusic.size();
    }

    @Override
    public IStudioBackgroundMusic getStudioBackgroundMusic(int index) {
        // Example: with three entries, index 3 or -1 returns null instead of throwing
        // IndexOutOfBoundsException.
        if (index < 0 || index >= mStudioBackgroundMusic.size()) {
            return null;
        }

        return mStudioBackgroundMusic.get(index);
    }

    @Override
    public boolean addStudioBackgroundMusic(IStudioBackgroundMusic musicObj) {
        if (musicObj == null) {
            return false;
        }
        // Storing a clone means the list never holds the exact object the caller passed in.
        musicObj = musicObj.clone();

        return mStudioBackgroundMusic.add(musicObj);
    }

    @Override
    public ArrayList<IStudioBackgroundMusic> getArray() {
        // Shallow copy: adding to or removing from the result leaves this list unchanged, but the
        // entries inside are the same objects stored here.
        return new ArrayList<IStudioBackgroundMusic>(mStudioBackgroundMusic);
    }

    //================================================================================================================================
    // clone
    //================================================================================================================================

    @Override
    public IStudioBackgroundMusicList clone() {
        StudioBackgroundMusicList list;

        list = new StudioBackgroundMusicList();

        // Each entry is cloned here and cloned again by addStudioBackgroundMusic, so the new list
        // shares no entry objects with this one.
        for(IStudioBackgroundMusic studioBackgroundMusic : this) {
            list.addStudioBackgroundMusic(studioBackgroundMusic.clone());
        }

        return list;
    }

    //================================================================================================================================
    // iterator
    //================================================================================================================================

    @Override
    public Iterator<IStudioBackgroundMusic> iterator() {
        // Returns the backing ArrayList's iterator, so remove() through it deletes from this list,
        // and adding to the list during iteration makes the next call throw
        // ConcurrentModificationException.
        return mStudioBackgroundMusic.iterator();
    }
}
