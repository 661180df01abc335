package com.calrovio.gameofthroneringtones;

/**
 * The audio service the soundboard binds.
 */
public class SoundboardService extends AudioService {
}
