/*
 * Holds one URL's download record, serialized with its AudioCacheMap; a new record has an empty
 * file name, state READY, progress 0 and downloaded false.
 */
package com.dranelix.LaguSenoritaMp3Offline;

import java.io.Serializable;

public class CacheItem implements Serializable {
    public enum CacheState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String fileName = "";
    boolean downloaded;
    CacheState state = CacheState.READY;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
