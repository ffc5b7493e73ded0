package com.elnovan.montreal;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist, one row per track: its title and description, the current track in bold
 * with its playback state, and whether the cache holds or fetches the file. A tap goes to the
 * ItemClickListener. A long press builds the row's context menu: the ItemContextMenuListener
 * adds its header and entries, then the adapter adds the download and playback actions that fit
 * the track's cache and playback state. Each entry carries the position as its item id and the
 * action as its group id: 11 download and play, 12 download, 13 cancel download, 14 play,
 * 15 resume, 16 pause, 17 stop, 18 reset progress, 19 delete the download.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    /**
     * Receives the adapter position of the tapped row.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Adds the menu header and its own entries; addActions then appends the track's actions after
     * them.
     */
    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * A null playlist shows an empty list, since getItemCount then returns 0. Every row is
     * rebound.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at the position, or null. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    /**
     * What the cache knows of the track: its entry in AudioCacheService.getCache(AudioCacheMap.SHARED_CACHE),
     * the map every station selects.
     */
    CacheItem getCacheItem(String uri) {
        // Without the cache map the track reads as CacheItem.empty(), so rows and menus treat it
        // as not cached.
        AudioCacheMap cache = AudioCacheService.getCache(AudioCacheMap.SHARED_CACHE);
        return cache == null ? CacheItem.empty() : cache.getItem(uri);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        CacheItem cached = getCacheItem(item.uri);
        // Only the current row is bold and can show a state icon, because the playlist's playback
        // state applies to that row alone.
        boolean current = playlist.isCurrentIndex(position);
        AudioService.PlaybackState state = playlist.playbackState;

        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // A null or empty description is hidden with GONE so the title has the row to itself.
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(item.description);
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

        // INVISIBLE rather than GONE keeps the icon's space in the layout on rows that are not
        // current.
        holder.state.setVisibility(current && state != AudioService.PlaybackState.Stopped ? View.VISIBLE : View.INVISIBLE);
        holder.state.setImageResource(state == AudioService.PlaybackState.Paused
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);

        // A queued track already shows the download icon. When the track is downloaded, the done
        // icon wins.
        boolean fetching = cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING;
        holder.cache.setVisibility(cached.downloaded || fetching ? View.VISIBLE : View.GONE);
        holder.cache.setImageResource(cached.downloaded
                ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_sys_download);
    }

    /** Adds the download and playback actions for the track at the position. */
    void addActions(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null)
            return;
        // Live streams get neither download entries nor reset progress.
        boolean live = item.type.isLiveStream();
        if (item.isDownloadable() && !live) {
            CacheItem cached = getCacheItem(item.uri);
            // Exactly one cache branch applies: delete when downloaded, cancel while queued or
            // downloading, otherwise both download entries.
            if (cached.downloaded) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        // Any row other than the current one counts as stopped, so it offers play and no stop.
        AudioService.PlaybackState state = playlist.isCurrentIndex(position)
                ? playlist.playbackState : AudioService.PlaybackState.Stopped;
        // Preparing counts as playing, so it offers pause.
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        else if (state == AudioService.PlaybackState.Paused)
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        else
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        if (state != AudioService.PlaybackState.Stopped)
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        if (!live)
            menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
    }

    /**
     * One holder per row view. It listens on the whole row for taps and long presses.
     */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;
        final ImageView cache;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
            cache = (ImageView) row.findViewById(R.id.row_cache);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The position at the time of the event, so it matches the data even after inserts or
            // moves since binding.
            int position = getAdapterPosition();
            contextMenuListener.onCreateItemContextMenu(menu, position);
            addActions(menu, position);
        }
    }
}
