/*
 * Feeds a RecyclerView from a Playlist: each row is an inflated audio_playlist_item bound to one
 * track's title and description. A row is marked activated when the playlist reports its position
 * as the current index. Each ViewHolder registers itself as its row's click and context-menu
 * listener and passes both events, with its adapter position, to the two listeners given to the
 * constructor, so the screen decides what each one does. setPlaylist swaps the data and rebinds
 * every row, and a null playlist shows as an empty list.
 */
package com.syteto.wardamusic;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description, the current track marked. A tap plays a row; a
 * long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Package-private and not final: setPlaylist replaces it, and code in the package such as the
     * download test edits its items in place; may be null.
     */
    Playlist playlist;
    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new playlist may differ from the old one in size, order and
        // current track.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Null counts as empty, so RecyclerView never calls onBindViewHolder, which uses playlist
        // without a null check.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the layout's params are resolved.
        return new ViewHolder(inflater.inflate(R.layout.audio_playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Set on every bind, true or false, because a recycled view keeps the activated state of
        // the row it showed before.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.item_title);
            description = (TextView) itemView.findViewById(R.id.item_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read when the tap happens, not at bind time, so it follows inserts
            // and moves made since the row was bound.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The listener adds items to the menu Android is building for this long-pressed row,
            // and uses the position to know which track they act on.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
