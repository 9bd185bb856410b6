package com.britero.ProverbiosArabes;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.ViewGroup;

/** SKELETON (to be filled): one row a track (layout audio_track_row), the current one marked. */
public class TrackListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    TrackListAdapter(Context context, TrackClickListener clickListener,
            TrackContextMenuListener contextMenuListener, Playlist playlist) {
        throw new UnsupportedOperationException();
    }

    void setPlaylist(Playlist playlist) {
        throw new UnsupportedOperationException();
    }

    AudioItem getItem(int position) {
        throw new UnsupportedOperationException();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getItemCount() {
        throw new UnsupportedOperationException();
    }
}
