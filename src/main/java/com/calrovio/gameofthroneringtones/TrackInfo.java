package com.calrovio.gameofthroneringtones;

/**
 * SKELETON (issue 5): a live stream's status.
 */
public class TrackInfo {
  private static final TrackInfo EMPTY = new TrackInfo();
  public int status;
  public int currentListeners;
  public int listenerLimit;
  public int peakListeners;
  public int maxListeners;
  public int bitrate;
  String name = "";

  public static TrackInfo empty() {
    return EMPTY;
  }

  public String getName() {
    return name;
  }
}
