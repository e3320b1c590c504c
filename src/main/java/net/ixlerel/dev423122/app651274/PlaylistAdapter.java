/*
 * Binds the tracks of a Playlist to RecyclerView rows. The playlist may be null or replaced
 * through setPlaylist; getItem and getItemCount both read it through the same null and index
 * checks. onBindViewHolder binds through getItem, so a position outside the playlist gets an empty
 * row. Each RowHolder listens to its own row and passes the row's current adapter position to the
 * constructor's callbacks, either of which may be null.
 */
package net.ixlerel.dev423122.app651274;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: each shows the track's title and description, the current track is
 * highlighted, a tap plays the track and a long press opens the track's context menu.
 * Row layouts hold a TextView {@code audio_row_title} and may hold {@code audio_row_description}.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /** Told of a tap on a row. */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Fills the context menu of a long-pressed row. */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * Replaced by setPlaylist; null means no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final ItemClickListener itemClickListener,
            final ContextMenuListener contextMenuListener, final Playlist playlist, final int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new playlist may differ in size, order and current
        // track.
        notifyDataSetChanged();
    }

    /** The track at position, or null when there is none. */
    public AudioItem getItem(final int position) {
        return (playlist != null && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // attachToRoot is false: the parent only supplies layout params, and RecyclerView attaches
        // the row itself.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        final AudioItem item = getItem(position);
        // Rows are recycled, so each bind sets the text, visibility and activated flag again;
        // otherwise a reused row keeps another track's values.
        holder.title.setText(item != null ? item.title : null);
        if (holder.description != null) {
            final String description = (item != null) ? item.description : null;
            holder.description.setText(description);
            // A null or empty description is GONE, so it takes no space and the row shows only the
            // title.
            holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        // The flag is only set at bind, so when the current index moves, the old and new rows must
        // be rebound for the highlight to follow.
        holder.itemView.setActivated(playlist != null && playlist.getCurrentIndex() == position);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(final View row) {
            super(row);
            title = row.findViewById(R.id.audio_row_title);
            description = row.findViewById(R.id.audio_row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View v) {
            if (itemClickListener != null) {
                // The position is read at tap time, not bind time, so it stays right after rows
                // above were added or removed; RecyclerView gives NO_POSITION (-1) for a row not
                // yet laid out.
                itemClickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
