/*
 * Holds one track's text fields, URL and type, and decides when two tracks count as one: equals
 * compares every field, hashCode only the URL, and isSame also accepts items whose URLs match
 * after normalizeUrl, ignoring case. The URL's form picks the source: with no colon it names an
 * asset, and with an http or https prefix it can be shared and downloaded. writeToParcel and
 * CREATOR move all seven fields in one fixed order.
 */
package com.calrovio.gameofthroneringtones;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is a file name in the playlist's asset folder for a bundled
 * track, or an http(s) URL.
 */
public class AudioItem implements Parcelable {
  private static final AudioItem EMPTY = new AudioItem();

  public String title;
  public String description;
  public String artist;
  public String album;
  public String year;
  public String url;
  public TrackType trackType = TrackType.FILE;

  public AudioItem() {
  }

  public AudioItem(final String url, final String title, final String description,
                   final TrackType trackType) {
    this.url = url;
    this.title = title;
    this.description = description;
    this.trackType = trackType;
  }

  /**
   * The shared empty item, compared by reference.
   */
  public static AudioItem empty() {
    return EMPTY;
  }

  /**
   * Trims the URL and drops a trailing slash, so "http://a/b/" and " http://a/b" compare equal.
   */
  public static String normalizeUrl(final String url) {
    String result = url.trim();
    while (result.endsWith("/"))
      result = result.substring(0, result.length() - 1);
    return result;
  }

  /**
   * True when both items are present and name the same track by equals or by URL.
   */
  public static boolean isSame(final AudioItem a, final AudioItem b) {
    if (a == null || b == null)
      return false;
    // equals comes first, so two items without URLs still match when every field agrees; only then
    // are both URLs normalized and compared ignoring case.
    return a.equals(b) || (a.url != null && b.url != null
            && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url)));
  }

  private boolean isRemote() {
    return url != null && (url.startsWith("http://") || url.startsWith("https://"));
  }

  public boolean hasShareableUrl() {
    return isRemote();
  }

  public boolean isDownloadable() {
    return isRemote();
  }

  public boolean isAsset() {
    return url != null && url.length() > 0 && url.indexOf(':') < 0;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o)
      return true;
    if (!(o instanceof AudioItem))
      return false;
    final AudioItem other = (AudioItem) o;
    return ObjectUtils.equal(url, other.url) && ObjectUtils.equal(title, other.title)
            && ObjectUtils.equal(description, other.description)
            && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
            && ObjectUtils.equal(year, other.year) && trackType == other.trackType;
  }

  @Override
  public int hashCode() {
    // Hashing only the URL keeps equal items, whose URLs match, on one hash; items that are merely
    // isSame can still hash apart when case or a trailing slash differs.
    return url != null ? url.hashCode() : 0;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(final Parcel out, final int flags) {
    // This order must match the reads in createFromParcel, since the parcel carries no field
    // names.
    out.writeString(title);
    out.writeString(description);
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
    out.writeString(url);
    out.writeString(trackType.name());
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(final Parcel in) {
      final AudioItem item = new AudioItem();
      item.title = in.readString();
      item.description = in.readString();
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      item.url = in.readString();
      item.trackType = TrackType.valueOf(in.readString());
      return item;
    }

    @Override
    public AudioItem[] newArray(final int size) {
      return new AudioItem[size];
    }
  };
}
