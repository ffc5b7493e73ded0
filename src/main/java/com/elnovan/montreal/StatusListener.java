package com.elnovan.montreal;

/** Told of every cache state change of a file (its key). */
public interface StatusListener {
    /**
     * Called with the state the file has just moved to.
     */
    void onStatusChanged(String file, CacheItem.CacheState status);
}
