/*
 * Binds each item of a Playlist to a row view, showing the title, an optional description, a
 * play-state icon on the playlist's current row only, and a download label taken from the
 * CacheStore. The playlist and cache store may each be null or replaced later, and each setter
 * rebinds every row. A tap reports the row position to the RowClickListener. A long press builds
 * the context menu: the RowMenuListener adds its entries first, then the adapter adds the row's
 * own cache and playback entries, with group ids 11 to 19 and the row position as the item id.
 */
package com.fennorex.chilatalilbriki;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description, the player's state on the current row and the
 * download state from the cache. Long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface RowClickListener {
        void onRowClick(int position);
    }

    /**
     * Called before the adapter adds its own entries for the same row.
     */
    public interface RowMenuListener {
        void onRowMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final RowClickListener clicks;
    private final RowMenuListener menus;
    /**
     * Inflated for every row; its row_title, row_description, row_state and row_cache views are
     * each optional, and binding skips any that the layout lacks.
     */
    private final int rowLayoutId;
    private Playlist playlist;
    /**
     * Null until setCacheStore is called; while null, no row shows a download label and no menu
     * offers cache entries.
     */
    private CacheStore cacheStore;

    public PlaylistAdapter(Context context, RowClickListener clicks, RowMenuListener menus, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clicks = clicks;
        this.menus = menus;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
        // Any row may differ in the new playlist, so every row is rebound.
        notifyDataSetChanged();
    }

    public void setCacheStore(CacheStore store) {
        cacheStore = store;
        // The download state of every row may change with the store, so all rows are rebound.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Not attached here because RecyclerView adds the view itself; passing the parent still
        // lets the row layout's layout params apply.
        return new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // With no playlist the row is bound as empty: blank title, no description, no state icon
        // and no label.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (holder.title != null) {
            holder.title.setText(item != null ? item.title : "");
        }
        if (holder.description != null) {
            String text = item != null ? item.description : null;
            holder.description.setText(text);
            // A null or empty description hides the view so it takes no space in the row.
            holder.description.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
        }
        if (holder.state != null) {
            // Example: on the current row while Paused, the icon is ic_row_paused, selected is
            // true and activated is false; any other state gives ic_row_stopped with neither flag
            // set.
            if (item != null && playlist.isCurrent(position)) {
                AudioService.PlayState s = playlist.state;
                holder.state.setImageResource(s == AudioService.PlayState.Playing ? R.drawable.ic_row_playing
                        : s == AudioService.PlayState.Paused ? R.drawable.ic_row_paused : R.drawable.ic_row_stopped);
                holder.state.setActivated(s == AudioService.PlayState.Playing);
                holder.state.setSelected(s == AudioService.PlayState.Paused);
                holder.state.setVisibility(View.VISIBLE);
            } else {
                holder.state.setVisibility(View.GONE);
            }
        }
        if (holder.cache != null) {
            CacheItem cached = cacheItem(item);
            // Zero means no label. A downloaded item shows "downloaded" whatever its status;
            // otherwise only a queued or downloading item gets a label.
            int text = 0;
            if (cached != null && cached.downloaded) {
                text = R.string.playlist_row_downloaded;
            } else if (cached != null && (cached.status == CacheItem.CacheStatus.DOWNLOADING
                    || cached.status == CacheItem.CacheStatus.QUEUED)) {
                text = R.string.playlist_row_downloading;
            }
            if (text != 0) {
                holder.cache.setText(text);
                holder.cache.setVisibility(View.VISIBLE);
            } else {
                holder.cache.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null when there is no item, no uri or no store, or the store does not contain the uri;
     * contains is checked before getItem is called.
     */
    private CacheItem cacheItem(AudioItem item) {
        if (item == null || item.uri == null || cacheStore == null || !cacheStore.contains(item.uri)) {
            return null;
        }
        return cacheStore.getItem(item.uri);
    }

    /** Adds the cache and playback entries (groups 11-19) that apply to the row. */
    private void addRowEntries(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item == null) {
            return;
        }
        CacheItem cached = cacheItem(item);
        boolean live = item.type != null && item.type.isLiveStream();
        boolean downloaded = cached != null && cached.downloaded;
        boolean busy = cached != null && (cached.status == CacheItem.CacheStatus.QUEUED
                || cached.status == CacheItem.CacheStatus.DOWNLOADING);
        boolean current = playlist.isCurrent(position);
        boolean playing = current && playlist.state == AudioService.PlayState.Playing;
        boolean paused = current && playlist.state == AudioService.PlayState.Paused;
        // A downloadable item that is not yet downloaded is offered as Stream (group 15) instead
        // of Play (group 14).
        boolean streamable = item.isDownloadable() && !downloaded;

        // Download entries need a downloadable, non-live item that is neither downloaded nor
        // queued or downloading.
        if (item.isDownloadable() && !live && !downloaded && !busy) {
            menu.add(11, position, 0, R.string.playlist_menu_download_and_play);
            menu.add(12, position, 0, R.string.playlist_menu_download);
        }
        // Cancel is offered only while downloading, so a queued item gets neither the download
        // entries nor cancel.
        if (busy && cached.status == CacheItem.CacheStatus.DOWNLOADING) {
            menu.add(13, position, 0, R.string.playlist_menu_cancel_download);
        }
        // Example: a downloaded, non-live current row that is Paused gets Play (14), Stop (17),
        // Restart (18) and Delete file (19).
        if (!playing) {
            if (streamable) {
                menu.add(15, position, 0, R.string.playlist_menu_stream);
            } else {
                menu.add(14, position, 0, R.string.playlist_menu_play);
            }
        }
        if (playing) {
            menu.add(16, position, 0, R.string.playlist_menu_pause);
        }
        if (playing || paused) {
            menu.add(17, position, 0, R.string.playlist_menu_stop);
            if (!live) {
                menu.add(18, position, 0, R.string.playlist_menu_restart);
            }
        }
        if (downloaded) {
            menu.add(19, position, 0, R.string.playlist_menu_delete_file);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;
        final TextView cache;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            state = (ImageView) itemView.findViewById(R.id.row_state);
            cache = (TextView) itemView.findViewById(R.id.row_cache);
            itemView.setOnClickListener(this);
            itemView.setLongClickable(true);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clicks != null) {
                // The position is read when the tap happens, so it reflects moves since the row
                // was bound.
                clicks.onRowClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (menus != null) {
                menus.onRowMenu(menu, position);
            }
            addRowEntries(menu, position);
        }
    }
}
