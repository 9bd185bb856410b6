/*
 * Binds a Playlist to RecyclerView rows: each row shows its track's title, and its description
 * only when one is present. The row at the playlist's current index gets the current_track colour
 * and every other row is transparent. Taps and long presses are passed back to the two listener
 * interfaces with the row's adapter position. setPlaylist swaps the list and redraws every row,
 * and a null playlist shows zero rows.
 */
package com.britero.ProverbiosArabes;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Lists a playlist's tracks, one row each (layout audio_track_row), the current one marked. */
public class TrackListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final int currentTrackColor;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    private Playlist playlist;

    TrackListAdapter(Context context, TrackClickListener clickListener,
            TrackContextMenuListener contextMenuListener, Playlist playlist) {
        inflater = LayoutInflater.from(context);
        // The highlight colour is resolved once here rather than on every bind.
        currentTrackColor = ContextCompat.getColor(context, R.color.current_track);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // All rows are redrawn because the new list may differ in size, content and current index.
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        // Returns null when there is no playlist or the playlist rejects the index, so the bind
        // code below must cope with a null item.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TrackHolder row = (TrackHolder) holder;
        AudioItem item = getItem(position);
        String description = item != null ? item.description : null;
        row.title.setText(item != null ? item.title : null);
        row.description.setText(description);
        // GONE rather than INVISIBLE, so a row with an empty or null description takes no space
        // for it.
        row.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        // The background is set in both cases because holders are recycled; a row that once showed
        // the current track would otherwise keep its colour.
        row.itemView.setBackgroundColor(playlist != null && playlist.isCurrentIndex(position)
                ? currentTrackColor : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    /** A row: a tap plays its track, a long press opens its context menu. */
    private final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        TrackHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.track_row_title);
            description = (TextView) view.findViewById(R.id.track_row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives NO_POSITION while the row is being removed or the data
            // changed before layout, so such taps are dropped; a null listener also drops them.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && clickListener != null) {
                clickListener.onTrackClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
                contextMenuListener.onCreateTrackContextMenu(menu, position);
            }
        }
    }
}
