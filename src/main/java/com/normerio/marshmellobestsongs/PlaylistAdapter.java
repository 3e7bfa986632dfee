/*
 * Shows a Playlist that it holds by reference and reads on each bind, so changes to its tracks,
 * current index or player state appear only after the adapter is notified; setPlaylist is the one
 * place that notifies by itself. Each RowHolder passes its adapter position to the listeners, not
 * an AudioItem, and they look the track up through getItem.
 */
package com.normerio.marshmellobestsongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track: its title and description, and on the current row the player's state. A tap
 * on a row goes to the ItemClickListener, a long press opens the row's context menu, which the
 * ContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    interface ItemClickListener {
        void onItemClick(int index);
    }

    interface ContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null: the list then has no rows and getItem gives null.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
                    Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new list may differ in length, order and current track.
        notifyDataSetChanged();
    }

    AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // False for attachToRoot, because the RecyclerView adds the row to the parent itself.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Not null here: position is below getItemCount, so the playlist is set and the index is
        // valid.
        AudioItem item = getItem(position);
        holder.titleView.setText(item.title);
        holder.descriptionView.setText(item.description);
        // The state shows on the current row only, and not while stopped.
        boolean showState = position == playlist.getCurrentIndex()
                && playlist.playerState != AudioService.PlayerState.Stopped;
        holder.stateView.setText(showState ? playlist.playerState.name() : "");
        holder.stateView.setVisibility(showState ? View.VISIBLE : View.GONE);
    }

    final class RowHolder extends RecyclerView.ViewHolder {

        final TextView titleView;
        final TextView descriptionView;
        final TextView stateView;

        RowHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.row_title);
            descriptionView = itemView.findViewById(R.id.row_description);
            stateView = itemView.findViewById(R.id.row_state);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, so it follows inserts and moves; it is
                    // RecyclerView.NO_POSITION (-1) when the row no longer has one, and that value
                    // is passed on as is.
                    clickListener.onItemClick(getAdapterPosition());
                }
            });
            // Setting this listener makes the row long-clickable; a long press opens its menu.
            itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    // As with taps, the index is the row's position at the moment the menu opens.
                    contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}
