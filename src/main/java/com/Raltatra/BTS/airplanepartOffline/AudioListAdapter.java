/*
 * Reads everything from the Playlist it holds: the playlist's size gives the row count, getItem
 * gives each row's track, and getCurrentIndex picks the row drawn as current. A null playlist
 * gives zero rows. The listeners are attached once for each holder and read the holder's adapter
 * position only when they fire, so they follow a row as it is recycled.
 */
package com.Raltatra.BTS.airplanepartOffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each in the row layout it is given, with the current track
 * marked (the row activated, its title bold). A tap on a row goes to the click listener and a long
 * press opens the row's context menu, which the context-menu listener fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    /**
     * The position can be RecyclerView.NO_POSITION (-1) when the row is being removed or the data
     * changed before the next layout.
     */
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    /**
     * The same NO_POSITION case applies here.
     */
    public interface OnTrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    /**
     * The row layout needs the TextViews row_title and row_description.
     */
    public AudioListAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn, since nothing tells which rows changed.
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at position, or null without one.
     */
    public Object getItem(int position) {
        // Callers cast the result, as onBindViewHolder does to AudioItem.
        return this.playlist != null ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed so
        // the layout's params are applied.
        final RowHolder holder = new RowHolder(this.inflater.inflate(this.rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Either listener may be null, and then taps or long presses do nothing.
                if (AudioListAdapter.this.clickListener != null) {
                    AudioListAdapter.this.clickListener.onTrackClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                if (AudioListAdapter.this.contextMenuListener != null) {
                    AudioListAdapter.this.contextMenuListener.onTrackContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    /**
     * An empty description hides its line.
     */
    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        // With current index 2, only the third row is bold and activated; every other row is set
        // back to NORMAL and not activated, which a reused holder needs.
        boolean current = this.playlist != null && position == this.playlist.getCurrentIndex();
        String description = item != null ? item.description : null;
        holder.title.setText(item != null ? item.title : null);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(description);
        // A null or empty description collapses the row to its title.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        holder.itemView.setActivated(current);
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            // A layout without these ids gives null here, and binding would then throw a
            // NullPointerException.
            this.title = (TextView) row.findViewById(R.id.row_title);
            this.description = (TextView) row.findViewById(R.id.row_description);
        }
    }
}
