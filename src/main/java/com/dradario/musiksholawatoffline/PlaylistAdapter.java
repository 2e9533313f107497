/*
 * Binds a Playlist to RecyclerView rows. The playlist field is the only state that item lookup,
 * row count and binding share. setPlaylist swaps it and forces a full rebind, so every row
 * recomputes its icon from the playlist's current index and playerState. Each holder passes taps
 * and context-menu requests to the listeners given at construction, using the adapter position at
 * the moment of the event rather than the position it was bound at.
 */
package com.dradario.musiksholawatoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, with a play/pause icon on the current track.
 * A tap on a row reaches the item click listener, a long press the context menu listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Receives taps on rows.
     */
    public interface AudioListItemClickListener {
        /**
         * @param position Adapter position of the row, or -1 if it is no longer in the list.
         */
        void onItemClick(int position);
    }

    /**
     * Fills the context menu of a long-pressed row.
     */
    public interface AudioListContextMenuListener {
        /**
         * @param menu Menu to fill.
         * @param position Adapter position of the row, or -1 if it is no longer in the list.
         */
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final AudioListItemClickListener clickListener;
    private final AudioListContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    /**
     * The only mutable field, so setPlaylist can replace it. Null stands for an empty list.
     */
    private Playlist playlist;

    /**
     * @param context Context to inflate the rows with.
     * @param clickListener Receives row taps.
     * @param contextMenuListener Fills the context menu of a long-pressed row.
     * @param playlist Playlist to show; may be null.
     * @param rowLayoutId Row layout with audio_row_state_icon, audio_row_title and audio_row_description.
     */
    public PlaylistAdapter(Context context, AudioListItemClickListener clickListener,
            AudioListContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * Show another playlist (or the same one with a new state).
     *
     * @param playlist Playlist to show; may be null.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full rebind is needed because the adapter cannot tell which rows changed. A state
        // change, for example, moves the icon from one row to another, so both rows must be bound
        // again.
        notifyDataSetChanged();
    }

    /**
     * @param position Adapter position.
     * @return The track at that position, or null for a bad position or no playlist.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so RecyclerView then never asks onBindViewHolder for a
        // row.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. The parent is still
        // passed so that the layout params of the row's XML root apply.
        return new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);

        // Zero means no icon. It stays zero for rows that are not current and for any player state
        // other than Preparing, Playing or Paused. For example, if the current row is Paused it
        // gets ic_pause, while a non-current row stays hidden.
        int icon = 0;
        if (playlist.isCurrentIndex(position)) {
            switch (playlist.playerState) {
                case Preparing:
                case Playing:
                    // Preparing falls through to Playing, so the play icon appears as soon as the
                    // track is chosen, before playback starts.
                    icon = R.drawable.ic_play;
                    break;
                case Paused:
                    icon = R.drawable.ic_pause;
                    break;
            }
        }
        if (icon != 0) {
            holder.stateIcon.setImageResource(icon);
            holder.stateIcon.setVisibility(View.VISIBLE);
        } else {
            // The icon must be cleared because holders are recycled: a reused row would otherwise
            // keep the icon from an earlier bind. INVISIBLE rather than GONE keeps the icon's
            // space, so the titles of all rows stay aligned.
            holder.stateIcon.setImageDrawable(null);
            holder.stateIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Holds the views of one row and passes its taps and long presses on.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {

        /**
         * The views are looked up once per holder, so binding does no findViewById.
         */
        final ImageView stateIcon;
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            stateIcon = (ImageView) itemView.findViewById(R.id.audio_row_state_icon);
            title = (TextView) itemView.findViewById(R.id.audio_row_title);
            description = (TextView) itemView.findViewById(R.id.audio_row_description);
            // The holder is its own listener. It is registered once at creation and serves every
            // later bind.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns -1 (NO_POSITION) while a removed row waits for layout.
            // That value is passed on unchanged, so the listener must check it.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
