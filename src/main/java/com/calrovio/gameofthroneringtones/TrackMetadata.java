package com.calrovio.gameofthroneringtones;

/**
 * SKELETON (issue 5).
 */
public class TrackMetadata {
  public String artist;
  public String album;
  public String year;
}
