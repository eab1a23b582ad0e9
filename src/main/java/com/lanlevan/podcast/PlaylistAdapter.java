/*
 * Binds each Playlist index to a row and reads two kinds of state at bind time: the playlist's
 * current index and playerState for the current track, and the shared audio cache record for
 * downloads. The status label takes playing, paused, downloading or cached in that order of
 * priority, and the context-menu entries come from the same checks, so a row's label and its menu
 * agree. The adapter never refreshes on its own: after the player or cache changes, a caller has
 * to call setPlaylist or another notify method for rows to be bound again.
 */
package com.lanlevan.podcast;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a page's playlist in its RecyclerView, one row a track, in the page's own row layout.
 * A tap on a row goes to the page's ItemClickListener, and a long press opens the row's context
 * menu: the page adds its entries (track info, sounds, share), then the adapter adds the playback
 * and download entries that fit the track's state. The page's onContextItemSelected tells them
 * apart by group id; each entry's item id is the row's playlist index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    /** The cache file that every page's AudioCacheService uses. */
    private static final String CACHE_FILE = "audio_cache.dat";

    // Group ids the pages' onContextItemSelected handle.
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_LIVE = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESTART = 18;
    private static final int GROUP_DELETE_DOWNLOAD = 19;

    public interface ItemClickListener {
        /** position is the tapped row's playlist index. */
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        /** Adds the page's own entries to the menu of the row at this playlist index. */
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * Not final so setPlaylist can swap it; null shows an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /** Shows another playlist, or none for null. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, since the new playlist may differ in length and in every row.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            // A position outside the playlist returns before any view is touched.
            return;
        }
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A null or empty description hides its line instead of leaving a blank gap.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ?
                View.VISIBLE : View.GONE);
        // 0 stands for no status, since no Android resource id is 0.
        int status = 0;
        CacheItem cache = getCacheItem(item);
        // Order matters: a current track that is also cached shows playing or paused, and cache
        // states only show on rows the player is not using.
        if (isPlaying(position)) {
            status = R.string.track_status_playing;
        } else if (isPaused(position)) {
            status = R.string.track_status_paused;
        } else if (cache != null && isDownloading(cache)) {
            status = R.string.track_status_downloading;
        } else if (cache != null && cache.saved) {
            status = R.string.track_status_cached;
        }
        if (status != 0) {
            holder.status.setText(status);
            holder.status.setVisibility(View.VISIBLE);
        } else {
            holder.status.setVisibility(View.GONE);
        }
        // Marks the current row even while stopped, because isCurrent ignores playerState.
        holder.itemView.setActivated(playlist.isCurrent(position));
    }

    private boolean isPlaying(int position) {
        // Preparing counts as playing, so a track that is still buffering already shows as playing
        // and offers pause.
        return playlist.isCurrent(position) && (playlist.playerState == AudioService.PlayerState.Playing
                || playlist.playerState == AudioService.PlayerState.Preparing);
    }

    private boolean isPaused(int position) {
        return playlist.isCurrent(position) && playlist.playerState == AudioService.PlayerState.Paused;
    }

    private static boolean isDownloading(CacheItem cache) {
        // A queued download counts as downloading, so it can be cancelled before it starts.
        return cache.state == CacheItem.CacheState.QUEUED || cache.state == CacheItem.CacheState.DOWNLOADING;
    }

    /** The track's record in the shared audio cache, or null while the cache has none. */
    private static CacheItem getCacheItem(AudioItem item) {
        // Looked up again on every bind and menu; with no map, rows show no cache status and
        // downloadable files offer only the download entries.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        return cache != null && cache.contains(item.uri) ? cache.getItem(item.uri) : null;
    }

    /**
     * The playback entries follow the row's place in the player: the current track can be paused
     * (files only), stopped and restarted; any other row can be played, and restarted when the
     * cache kept a position for it. Downloadable files offer a download, its cancelling while it
     * runs, or the deletion of the downloaded copy.
     */
    private void addTrackEntries(ContextMenu menu, int index) {
        // getAdapterPosition can be RecyclerView.NO_POSITION while the row is changing; getItem
        // then returns null and no entries are added.
        AudioItem item = getItem(index);
        if (item == null) {
            return;
        }
        CacheItem cache = getCacheItem(item);
        boolean playing = isPlaying(index);
        boolean paused = isPaused(index);
        // Live streams only get play or stop: they cannot be paused, restarted or downloaded here.
        if (item.type.isLiveStream()) {
            if (playing) {
                menu.add(GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
            } else {
                menu.add(GROUP_PLAY_LIVE, index, 0, R.string.audio_context_menu_play_live);
            }
        } else {
            if (playing) {
                menu.add(GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
            } else {
                menu.add(GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
            }
            if (playing || paused) {
                menu.add(GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
            }
            // A cache progress above zero lets a row that is not current offer restart as well.
            if (playing || paused || (cache != null && cache.progress > 0)) {
                menu.add(GROUP_RESTART, index, 0, R.string.audio_context_menu_restart);
            }
            // Download entries do not depend on playback, so a playing file can also be downloaded
            // or have its download cancelled.
            if (item.isDownloadable()) {
                if (cache != null && isDownloading(cache)) {
                    menu.add(GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                } else if (cache != null && cache.saved) {
                    // A saved copy offers only deletion, never a second download.
                    menu.add(GROUP_DELETE_DOWNLOAD, index, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        TrackHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            status = (TextView) itemView.findViewById(R.id.row_status);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                // getAdapterPosition follows moves since binding, so the listener gets the row's
                // current index; it can be -1 while the layout is updating.
                itemClickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int index = getAdapterPosition();
            if (contextMenuListener != null) {
                // The page's entries are added before the adapter's, so they come first in the
                // menu.
                contextMenuListener.onCreateItemContextMenu(menu, index);
            }
            addTrackEntries(menu, index);
        }
    }
}
