/*
 * Declares studio background music reads and writes: the music list goes through IIndexedStorage
 * and one track record through IStructuredStorage. ISerializer inherits these calls.
 */
package com.valsaro.metrorbt.domain.components.serializer;

import com.valsaro.metrorbt.domain.model.studioBackgroundMusic.IStudioBackgroundMusic;
import com.valsaro.metrorbt.domain.model.studioBackgroundMusic.IStudioBackgroundMusicList;
import com.valsaro.metrorbt.foundation.persistent.IIndexedStorage;
import com.valsaro.metrorbt.foundation.persistent.IStructuredStorage;

public interface IStudioBackgroundMusicSerializer {

    // MARK: - Reads

    IStudioBackgroundMusicList readStudioBackgroundMusicList(IIndexedStorage indexedStorage);

    IStudioBackgroundMusic readStudioBackgroundMusic(IStructuredStorage structuredStorage);

    // MARK: - Writes

    boolean writeStudioBackgroundMusicList(IStudioBackgroundMusicList studioBackgroundMusicList,
                                           IIndexedStorage indexedStorage);

    /**
     * The single-record write mirrors readStudioBackgroundMusic and uses the same structured
     * storage type as the read.
     */
    boolean writeStudioBackgroundMusic(IStudioBackgroundMusic studioBackgroundMusic, IStructuredStorage structuredStorage);

}
