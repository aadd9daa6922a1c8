/*
 * Feeds a list view from a Playlist, one row per item showing its title, with the row at the
 * playlist's current index activated. The playlist can be swapped, or null for an empty list.
 */
package com.misaria.naghamat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Shows a {@link Playlist}: a row per track with its title, the current
 * track's row activated.
 */
final class PlaylistAdapter extends BaseAdapter {
  private final LayoutInflater inflater;
  private Playlist playlist;

  PlaylistAdapter(Context context, Playlist playlist) {
    this.inflater = LayoutInflater.from(context);
    this.playlist = playlist;
  }

  final void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    // Tells the list to rebind its rows for the new playlist.
    notifyDataSetChanged();
  }

  @Override
  public final int getCount() {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public final AudioItem getItem(int position) {
    return playlist != null ? playlist.getItem(position) : null;
  }

  @Override
  public final long getItemId(int position) {
    return position;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    // Reuses convertView as it is; simple_list_item_activated_1 is a single TextView, so the cast
    // holds.
    TextView row = (TextView) (convertView != null ? convertView : inflater.inflate(
        android.R.layout.simple_list_item_activated_1, parent, false));
    row.setText(getItem(position).getTitle());
    // Set on every bind, since a recycled row keeps the activated state of its previous position.
    row.setActivated(playlist.isCurrentIndex(position));
    return row;
  }
}
