package com.calrovio.gameofthroneringtones;

/**
 * SKELETON (issue 6).
 */
class CacheMonitor {
}
