/*
 * Binds a Playlist to a RecyclerView: the item count and each row's text come from the playlist
 * held in one field, which setPlaylist swaps before redrawing every row. Rows are inflated from
 * the layout id given at construction. Each ViewHolder looks up its three views once and forwards
 * clicks and context-menu requests to the two listener interfaces, passing the row's current
 * adapter position. Any of the three views may be missing from a row layout, and either listener
 * may be null; both cases are skipped rather than failing.
 */
package com.dravabex.rayvannymusic;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row per item, in the row layout the screen hands over. Each
 * row layout holds the ids track_row_title, track_row_description and track_row_indicator; the
 * indicator is shown on the current track only.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    /**
     * Package-visible so the inner ViewHolder can read them; either may be null, and the matching
     * event is then ignored.
     */
    final ItemClickListener clickListener;
    final ItemContextMenuListener contextMenuListener;
    private final LayoutInflater inflater;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this call the RecyclerView keeps showing rows of the old playlist, because the
        // adapter reports no finer-grained change here.
        notifyDataSetChanged();
    }

    /**
     * Null when there is no playlist or the index is out of range.
     */
    public AudioItem getItem(int index) {
        // onBindViewHolder passes positions straight through, so a position past the end yields
        // null and a blank row.
        if (playlist == null || index < 0 || index >= playlist.size()) {
            return null;
        }
        return playlist.getItem(index);
    }

    @Override
    public int getItemCount() {
        // A null playlist counts as an empty list, so the adapter can be created before any
        // playlist is loaded.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // item is null only for a missing playlist or an out-of-range position; the row is then
        // blanked instead of keeping a recycled row's old text.
        AudioItem item = getItem(position);
        if (holder.title != null) {
            holder.title.setText((item != null) ? item.title : "");
        }
        if (holder.description != null) {
            // Both null and "" collapse the description to GONE, so an empty description takes no
            // space in the row.
            String description = (item != null) ? item.description : null;
            holder.description.setText(description);
            holder.description.setVisibility(
                    (description != null && description.length() > 0) ? View.VISIBLE : View.GONE);
        }
        if (holder.indicator != null) {
            boolean current = playlist != null && playlist.isCurrentIndex(position);
            // INVISIBLE rather than GONE keeps the indicator's space, so titles stay aligned
            // whether or not a row is current.
            holder.indicator.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View indicator;

        ViewHolder(View row) {
            super(row);
            title = (TextView)row.findViewById(R.id.track_row_title);
            description = (TextView)row.findViewById(R.id.track_row_description);
            indicator = row.findViewById(R.id.track_row_indicator);
            // The holder itself is the listener, set once per inflated row and reused across
            // rebinds.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time rather than stored at bind time, so it stays
            // right after items move; NO_POSITION (the row is being removed or laid out anew)
            // drops the click.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && clickListener != null) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, position);
            }
        }
    }
}
