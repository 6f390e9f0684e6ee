/*
 * Callback that AudioCacheMap.setState invokes only when a key's state actually changes.
 */
package com.dranelix.LaguSenoritaMp3Offline;

public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
