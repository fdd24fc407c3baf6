package com.velrovan.preikanankiri;

/**
 * Type of Audio356239's cacheMonitor field, which is only declared and cleared.
 */
public interface CacheMonitor {
}
