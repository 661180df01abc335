package com.calrovio.gameofthroneringtones;

/**
 * The activity holds one while bound to the cache service and drops it when the service
 * disconnects. No code creates one or calls a member of it, so it has none.
 */
class CacheMonitor {
}
