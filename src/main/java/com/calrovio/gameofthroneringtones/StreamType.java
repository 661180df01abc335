package com.calrovio.gameofthroneringtones;

/**
 * How URL tracks are played: streamed, or from a downloaded copy.
 */
public enum StreamType {
  STREAM,
  DOWNLOAD
}
