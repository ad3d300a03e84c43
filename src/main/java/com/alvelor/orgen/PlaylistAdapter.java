/*
 * Binds each track of the held playlist to a row with its title and description, and marks the
 * current track's row activated. Taps and long presses on a row reach the two listeners as the
 * row's adapter position. setPlaylist swaps the list and rebinds every row; a changed current
 * index in the same playlist shows only once rows are rebound.
 */
package com.alvelor.orgen;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Shows a playlist's tracks, one row each, with the current track marked. */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    interface PlaylistItemListener {
        void onTrackSelected(int position);
    }

    interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    Playlist playlist;
    private final LayoutInflater inflater;
    private final PlaylistItemListener itemListener;
    private final ContextMenuListener contextMenuListener;

    PlaylistAdapter(Context context, PlaylistItemListener itemListener, ContextMenuListener contextMenuListener,
                    Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows no rows.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.audio_playlist_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, so it follows moved rows; during layout
                // changes it can be RecyclerView.NO_POSITION, which is -1.
                itemListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        // A long press opens the activity's context menu for this row.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // RecyclerView passes a position below getItemCount, so getItem returns an item while the
        // list is unchanged since the last notify.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Every row is set or cleared here, since a recycled view keeps the activated state of its
        // last binding.
        holder.itemView.setActivated(playlist.isCurrent(position));
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.item_title);
            description = itemView.findViewById(R.id.item_description);
        }
    }
}
