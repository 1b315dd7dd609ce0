/*
 * Ordered, iterable avatar collection with index access, lookup by id, clearing and copying.
 */
package com.valsaro.metrorbt.domain.model.avatar;

public interface IAvatarList extends Iterable<IAvatar> {
    int getAvatarCount();

    IAvatar getAvatar(int index);

    boolean addAvatar(IAvatar avatar);

    void removeAllAvatar();

    IAvatar findAvatarById(String id);

    IAvatarList clone();
}
