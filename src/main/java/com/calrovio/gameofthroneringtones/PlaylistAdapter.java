/*
 * Adapts a Playlist to a RecyclerView: the row count follows the playlist's item count, and each
 * bound row shows the item's title and is activated when its position is the playlist's current
 * index. Listeners are attached once per holder when it is created. They report the holder's
 * adapter position at the moment of the event rather than the position it was bound at, so they
 * stay right after rows move. Replacing the playlist through setPlaylist redraws every row, but
 * assigning the package-visible field directly does not notify the view.
 */
package com.calrovio.gameofthroneringtones;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's track titles, one row each. A tap goes to onItemClick; a long press opens the
 * row's context menu through onCreateItemContextMenu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
  public interface OnItemClickListener {
    void onItemClick(int position);
  }

  public interface OnItemContextMenuListener {
    void onCreateItemContextMenu(ContextMenu menu, int position);
  }

  static class ViewHolder extends RecyclerView.ViewHolder {
    final TextView titleView;

    ViewHolder(final View view) {
      super(view);
      titleView = view.findViewById(R.id.item_title);
    }
  }

  /**
   * Null means no rows, because getItemCount then returns 0.
   */
  Playlist playlist;
  private final LayoutInflater inflater;
  private final OnItemClickListener clickListener;
  private final OnItemContextMenuListener contextMenuListener;

  public PlaylistAdapter(final Context context, final OnItemClickListener clickListener,
                         final OnItemContextMenuListener contextMenuListener,
                         final Playlist playlist) {
    this.inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
  }

  /**
   * notifyDataSetChanged rebinds every row, so the highlight of the current track also changes
   * only when rows are rebound.
   */
  public void setPlaylist(final Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.getCount() : 0;
  }

  @Override
  public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
    final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // getAdapterPosition is read at click time and can be RecyclerView.NO_POSITION (-1) while
        // a layout is pending; the listener receives it as is.
        clickListener.onItemClick(holder.getAdapterPosition());
      }
    });
    holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      @Override
      public void onCreateContextMenu(final ContextMenu menu, final View v,
                                      final ContextMenu.ContextMenuInfo menuInfo) {
        contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, final int position) {
    // getItem returns null for an out-of-range position, which leaves an empty title instead of
    // throwing.
    final AudioItem item = playlist.getItem(position);
    holder.titleView.setText(item != null ? item.title : "");
    // The current track's row is highlighted.
    holder.itemView.setActivated(playlist.isCurrentIndex(position));
  }
}
