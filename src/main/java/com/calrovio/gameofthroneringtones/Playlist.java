package com.calrovio.gameofthroneringtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with the position and the modes it is played with.
 */
public class Playlist {
  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum SourceType { MANUAL }

  /**
   * MANUAL is a move the user asked for; AUTO follows the end of a track.
   */
  public enum AdvanceMode { MANUAL, AUTO }

  public enum PlaybackState { STOPPED, PLAYING, PAUSED }

  private static Random random;

  public String id;
  public String name;
  /**
   * Asset folder that the bundled track files are relative to.
   */
  public String folder;
  public String[] categories;
  public int options;
  public int flags;
  public String path;
  public String className;
  public SourceType type;
  public PlaylistExpander.ExpandState expandState;
  public List<AudioItem> items = new ArrayList<>();
  public RepeatMode repeatMode = RepeatMode.OFF;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public PlaybackState playbackState = PlaybackState.STOPPED;
  private int currentIndex = -1;

  Playlist() {
  }

  /**
   * A playlist read back by Storage.load.
   */
  public Playlist(final Storage storage, final Context context) throws IOException {
    try {
      final JSONObject json = storage.json;
      id = json.optString("id", null);
      name = json.optString("name", null);
      folder = json.optString("folder", null);
      path = json.optString("path", null);
      className = json.optString("className", null);
      options = json.optInt("options");
      flags = json.optInt("flags");
      if (json.has("type"))
        type = SourceType.valueOf(json.getString("type"));
      if (json.has("expandState"))
        expandState = PlaylistExpander.ExpandState.valueOf(json.getString("expandState"));
      repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
      shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
      final JSONArray jsonCategories = json.optJSONArray("categories");
      if (jsonCategories != null) {
        categories = new String[jsonCategories.length()];
        for (int i = 0; i < categories.length; ++i)
          categories[i] = jsonCategories.getString(i);
      }
      final JSONArray jsonItems = json.getJSONArray("items");
      for (int i = 0; i < jsonItems.length(); ++i) {
        final JSONObject jsonItem = jsonItems.getJSONObject(i);
        final AudioItem item = new AudioItem(jsonItem.optString("url", null),
                jsonItem.optString("title", null), jsonItem.optString("description", null),
                TrackType.valueOf(jsonItem.getString("trackType")));
        item.artist = jsonItem.optString("artist", null);
        item.album = jsonItem.optString("album", null);
        item.year = jsonItem.optString("year", null);
        items.add(item);
      }
    } catch (JSONException | IllegalArgumentException e) {
      throw new IOException(e);
    }
  }

  /**
   * Sets up the random source that shuffled moves use.
   */
  public static synchronized void ensureInitialized() {
    if (random == null)
      random = new Random();
  }

  public static boolean isExpandable(final Context context) {
    return context.getResources().getBoolean(R.bool.playlist_expandable);
  }

  /**
   * True when other is the same playlist, possibly with other items or modes.
   */
  public boolean isSameAs(final Playlist other) {
    return other != null && id != null && id.equals(other.id);
  }

  public int getCount() {
    return items != null ? items.size() : 0;
  }

  /**
   * The item at index, or null when there is none.
   */
  public AudioItem getItem(final int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  public boolean isValidIndex(final int index) {
    return index >= 0 && index < getCount();
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(final int index) {
    currentIndex = isValidIndex(index) ? index : -1;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public boolean isCurrentIndex(final int index) {
    return currentIndex != -1 && currentIndex == index;
  }

  /**
   * The key the item's cache entry is stored under: its URL.
   */
  public String getItemKey(final int index) {
    final AudioItem item = getItem(index);
    return item != null ? item.url : null;
  }

  /**
   * Moves back one track. At the first track it wraps only when repeating all tracks, and
   * returns false when it did not move.
   */
  public boolean previous() {
    if (getCount() == 0)
      return false;
    if (currentIndex > 0) {
      --currentIndex;
      return true;
    }
    if (repeatMode == RepeatMode.ALL_TRACKS) {
      currentIndex = getCount() - 1;
      return true;
    }
    currentIndex = 0;
    return false;
  }

  /**
   * Moves to the track that follows. After a track ends (AUTO), ONE_TRACK stays on it; at the
   * end of the list only ALL_TRACKS wraps to the first. Returns false when there is no next.
   */
  public boolean next(final AdvanceMode mode) {
    final int count = getCount();
    if (count == 0)
      return false;
    if (mode == AdvanceMode.AUTO && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
      return true;
    if (shuffleMode == ShuffleMode.SHUFFLE) {
      ensureInitialized();
      currentIndex = random.nextInt(count);
      return true;
    }
    if (currentIndex + 1 < count) {
      ++currentIndex;
      return true;
    }
    if (repeatMode == RepeatMode.ALL_TRACKS) {
      currentIndex = 0;
      return true;
    }
    return false;
  }

  /**
   * Reads and writes a playlist file: JSON with the time it was written.
   */
  public static class Storage {
    public enum State { READING, WRITING, CANCELLED, DONE, FAILED }

    public volatile State state;
    public long timestamp;
    private JSONObject json;
    private Playlist playlist;

    public Storage() {
    }

    public Storage(final Playlist playlist) {
      this.playlist = playlist;
    }

    /**
     * Reads the named private file. A missing file throws FileNotFoundException; a file that is
     * not a playlist marks FAILED and throws IOException. A cancel while reading leaves
     * CANCELLED.
     */
    public void load(final Context context, final String name) throws IOException {
      state = State.READING;
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      final InputStream in = context.openFileInput(name);
      try {
        final byte[] buffer = new byte[8192];
        int count;
        while (state == State.READING && (count = in.read(buffer)) > 0)
          bytes.write(buffer, 0, count);
      } finally {
        in.close();
      }
      if (state != State.READING)
        return;
      try {
        json = new JSONObject(bytes.toString("UTF-8"));
        timestamp = json.getLong("timestamp");
        state = State.DONE;
      } catch (JSONException e) {
        state = State.FAILED;
        throw new IOException(e);
      }
    }

    public void write(final DataOutputStream os) throws IOException {
      try {
        final JSONObject out = new JSONObject();
        out.put("timestamp", System.currentTimeMillis());
        out.put("id", playlist.id);
        out.put("name", playlist.name);
        out.put("folder", playlist.folder);
        out.put("path", playlist.path);
        out.put("className", playlist.className);
        out.put("options", playlist.options);
        out.put("flags", playlist.flags);
        if (playlist.type != null)
          out.put("type", playlist.type.name());
        if (playlist.expandState != null)
          out.put("expandState", playlist.expandState.name());
        out.put("repeatMode", playlist.repeatMode.name());
        out.put("shuffleMode", playlist.shuffleMode.name());
        if (playlist.categories != null)
          out.put("categories", new JSONArray(playlist.categories));
        final JSONArray jsonItems = new JSONArray();
        for (AudioItem item : playlist.items) {
          final JSONObject jsonItem = new JSONObject();
          jsonItem.put("url", item.url);
          jsonItem.put("title", item.title);
          jsonItem.put("description", item.description);
          jsonItem.put("artist", item.artist);
          jsonItem.put("album", item.album);
          jsonItem.put("year", item.year);
          jsonItem.put("trackType", item.trackType.name());
          jsonItems.put(jsonItem);
        }
        out.put("items", jsonItems);
        os.write(out.toString().getBytes("UTF-8"));
      } catch (JSONException e) {
        throw new IOException(e);
      }
    }

    /**
     * True only once the task was cancelled.
     */
    public boolean isFinished() {
      return state == State.CANCELLED;
    }
  }

  /**
   * Builds a playlist from the track arrays.
   */
  public static class Builder {
    public enum State { PENDING, RUNNING, DONE, CANCELLED }

    public volatile State state = State.PENDING;
    public String folder;
    public String[] categories;
    public int options;
    public int flags;
    private final String id;
    private final String name;
    private final List<AudioItem> items = new ArrayList<>();

    public Builder(final String id, final String name) {
      this.id = id;
      this.name = name;
    }

    /**
     * Adds one item per file; a missing title, description or type leaves it blank or FILE.
     */
    public Builder withItems(final String[] files, final String[] titles,
                             final String[] descriptions, final String[] types) {
      for (int i = 0; i < files.length; ++i) {
        items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                i < descriptions.length ? descriptions[i] : "",
                i < types.length ? TrackType.valueOf(types[i]) : TrackType.FILE));
      }
      return this;
    }

    /**
     * The playlist, or null once cancelled.
     */
    public Playlist build() {
      if (state == State.CANCELLED)
        return null;
      state = State.RUNNING;
      final Playlist playlist = new Playlist();
      playlist.id = id;
      playlist.name = name;
      playlist.folder = folder;
      playlist.categories = categories;
      playlist.options = options;
      playlist.flags = flags;
      playlist.items.addAll(items);
      if (state == State.CANCELLED)
        return null;
      state = State.DONE;
      return playlist;
    }

    public void cancel() {
      state = State.CANCELLED;
    }

    public boolean isCancelled() {
      return state == State.CANCELLED;
    }
  }

  /**
   * Describes a playlist by its path and modes; its tracks are the bundled ones added here or
   * those the playlist manager expands it with.
   */
  public static class PlaylistExpander {
    public enum ExpandState { UNEXPANDED, BUILT_IN }

    public String path;
    public SourceType type;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String className;
    public ExpandState expandState = ExpandState.UNEXPANDED;
    private final Context context;
    private final List<AudioItem> items = new ArrayList<>();

    public PlaylistExpander(final Context context) {
      this.context = context;
    }

    public void addTracks(final String[] files, final String[] titles,
                          final String[] descriptions, final String[] types) {
      items.addAll(new Builder(null, null).withItems(files, titles, descriptions, types).items);
    }

    /**
     * The playlist: its id and asset folder are the path, its name the app's.
     */
    public Playlist build() {
      final Playlist playlist = new Playlist();
      playlist.id = path;
      playlist.name = context.getString(R.string.app_name);
      playlist.folder = path;
      playlist.path = path;
      playlist.type = type;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      playlist.className = className;
      playlist.expandState = expandState;
      playlist.items.addAll(items);
      return playlist;
    }
  }
}
