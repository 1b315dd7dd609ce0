/*
 * Keeps avatars in insertion order in a list and, alongside it, a map from id to a clone of each
 * avatar for lookup. The two stay in step only through addAvatar and removeAllAvatar. As a result,
 * getAvatar and iteration return the caller's objects, while findAvatarById returns the copy made
 * at add time.
 */
package com.valsaro.metrorbt.domain.model.avatar.impl;

import com.valsaro.metrorbt.domain.model.avatar.IAvatar;
import com.valsaro.metrorbt.domain.model.avatar.IAvatarList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AvatarList implements IAvatarList {
    private List<IAvatar> mAvatars = new ArrayList<>();
    /**
     * For a repeated id, the later add overwrites the earlier map entry while the list keeps both,
     * and getAvatarCount counts the list.
     */
    private Map<String, IAvatar> mAvatarMap = new HashMap<>();

    /************************************************************************************
     * About Avatar
     ************************************************************************************/

    @Override
    public int getAvatarCount() {
        return mAvatars.size();
    }

    @Override
    public IAvatar getAvatar(int position) {
        // Out-of-range positions, e.g. -1 or the size itself, give null instead of an exception.
        if (position < 0 || position >= mAvatars.size()) {
            return null;
        }

        return mAvatars.get(position);
    }

    @Override
    public boolean addAvatar(IAvatar avatar) {
        if (avatar == null) {
            return false;
        }

        mAvatars.add(avatar);
        mAvatarMap.put(avatar.getId(), avatar.clone());

        return true;
    }

    @Override
    public void removeAllAvatar() {
        mAvatars.clear();
        mAvatarMap.clear();
    }

    @Override
    public IAvatar findAvatarById(String id) {
        // Returns null for an unknown id or after removeAllAvatar has run.
        return mAvatarMap.get(id);
    }

    /************************************************************************************
     * About IAvatarList
     ************************************************************************************/

    @Override
    public IAvatarList clone() {
        AvatarList avatarList = new AvatarList();

        for (IAvatar avatar : mAvatars) {
            // The new list keeps these same avatar objects in its list and makes fresh clones only
            // for its map.
            avatarList.addAvatar(avatar);
        }

        return avatarList;
    }

    /************************************************************************************
     * About Iterable
     ************************************************************************************/

    @Override
    public Iterator<IAvatar> iterator() {
        return mAvatars.iterator();
    }
}
