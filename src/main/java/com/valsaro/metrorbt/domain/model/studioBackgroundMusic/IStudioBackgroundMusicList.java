/*
 * Defines an ordered, iterable collection of background-music entries with indexed access, adding,
 * a copy of its contents as an ArrayList, and a clone.
 */
package com.valsaro.metrorbt.domain.model.studioBackgroundMusic;

import java.util.ArrayList;

public interface IStudioBackgroundMusicList extends Iterable<IStudioBackgroundMusic> {

    //================================================================================================================================
    // getters / setters
    //================================================================================================================================

    public int getStudioBackgroundMusicCount();

    /**
     * StudioBackgroundMusicList returns null for an index outside 0 to count minus one instead of
     * throwing.
     */
    public IStudioBackgroundMusic getStudioBackgroundMusic(int index);

    /**
     * In StudioBackgroundMusicList a null entry returns false, and a non-null one is stored as its
     * clone.
     */
    public boolean addStudioBackgroundMusic(IStudioBackgroundMusic music);

    public ArrayList<IStudioBackgroundMusic> getArray();

    //================================================================================================================================
    // clone
    //================================================================================================================================

    public IStudioBackgroundMusicList clone();
}
