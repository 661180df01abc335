package com.calrovio.gameofthroneringtones;

/**
 * A live stream's status. empty() stands for no status and is compared by reference.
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
