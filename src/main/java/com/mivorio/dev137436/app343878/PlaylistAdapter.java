/*
 * Turns a Playlist into rows and gives taps and long presses back to the screen through two
 * listeners. Each bind reads the row's item and works out a status string. The player state held
 * by the playlist counts only for the selected index; otherwise the item's record in the cache map
 * registered as audio_cache.dat decides. The long-press menu is filled by addEntries from the same
 * two sources before the screen's own listener runs. The playlist field is the one piece of shared
 * state: setPlaylist replaces it and redraws, while a direct write or an edit of its items needs
 * its own notify call.
 */
package com.mivorio.dev137436.app343878;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track: its title, and under it what the player or the offline cache is doing with
 * it, or else its description. A tap selects the track; a long press opens the track's menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface OnTrackSelectListener {
        void onTrackSelected(int index);
    }

    public interface OnTrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectListener selectListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * May be null, and getItemCount then reports no rows, so the bind and menu methods are not
     * reached with a null playlist.
     */
    public Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackSelectListener selectListener,
                           OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(R.layout.audio_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.itemAt(position);
        // A missing or empty title falls back to the item's file, so a track built with only a
        // file still shows its address.
        holder.title.setText((item.title != null && item.title.length() > 0) ? item.title : item.file);
        int status = statusText(position, item);
        // 0 is statusText's value for no status; any other value is a string resource id.
        if (status != 0) {
            holder.status.setText(status);
        } else {
            holder.status.setText(item.description);
        }
    }

    /**
     * The player's state for the selected track, else the cached copy's, else 0.
     */
    private int statusText(int position, AudioItem item) {
        // Player states count only for the selected row. Stopped, or any state not listed, falls
        // through to the cache record, so a stopped selected track can still read Downloaded.
        if (position == playlist.selection()) {
            switch (playlist.playerState) {
                case Preparing:
                    return R.string.status_preparing;
                case Playing:
                    return R.string.status_playing;
                case Paused:
                    return R.string.status_paused;
                default:
                    break;
            }
        }
        CacheItem cacheItem = cacheItem(item);
        // The flag outranks the status field, so a flagged record shows Downloaded whatever its
        // status holds.
        if (cacheItem.flagged) {
            return R.string.status_downloaded;
        }
        switch (cacheItem.status) {
            case QUEUED:
                return R.string.status_queued;
            case DOWNLOADING:
                return R.string.status_downloading;
            case CANCELLED:
                return R.string.status_cancelled;
            case ERROR:
                return R.string.status_error;
            // Any other status, for example NONE or DOWNLOADED without the flag, gives 0, and the
            // row shows the description.
            default:
                return 0;
        }
    }

    /**
     * The record of the shared cache file that the screen has the cache service open.
     */
    private static CacheItem cacheItem(AudioItem item) {
        // Looked up again on every bind and every menu build. When no map is registered under that
        // name, CacheItem.empty() is read instead.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        return (cache != null) ? cache.getItem(item.file) : CacheItem.empty();
    }

    /**
     * The playback and download entries that apply to the track, in the groups that the screen's
     * onContextItemSelected handles, with the track index as item id.
     */
    private void addEntries(ContextMenu menu, int index) {
        AudioItem item = playlist.itemAt(index);
        if (item == null) {
            return;
        }
        // Rows other than the selected one are treated as Stopped. Traced: a selected track that
        // is Preparing gets neither play, resume nor pause, only stop. Paused gets resume and
        // stop, and Playing gets pause and stop.
        AudioService.PlayerState state = (index == playlist.selection()) ? playlist.playerState : AudioService.PlayerState.Stopped;
        if (state == AudioService.PlayerState.Paused) {
            menu.add(15, index, Menu.NONE, R.string.audio_context_menu_resume);
        } else if (state == AudioService.PlayerState.Stopped) {
            menu.add(14, index, Menu.NONE, R.string.audio_context_menu_play);
        }
        if (state == AudioService.PlayerState.Playing) {
            menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
        }
        if (state != AudioService.PlayerState.Stopped) {
            menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
        }
        // Download entries are built only for cacheable items that are not live, so groups 11, 12,
        // 13, 18 and 19 never appear for a live stream.
        if (item.isCacheable() && !item.type.isLive()) {
            CacheItem cacheItem = cacheItem(item);
            // A queued or running download offers only cancel, so a second download of the same
            // track can't be asked for while one is in flight.
            if (cacheItem.status == CacheItem.CacheStatus.QUEUED || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING) {
                menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
            } else if (cacheItem.flagged) {
                menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
            }
            // Reset is added alongside the entries above. Example: an unflagged record in ERROR
            // with progress 0 gives download-and-play, download and reset.
            if (cacheItem.progress > 0 || cacheItem.status == CacheItem.CacheStatus.ERROR
                    || cacheItem.status == CacheItem.CacheStatus.CANCELLED) {
                menu.add(18, index, Menu.NONE, R.string.audio_context_menu_reset);
            }
        }
    }

    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;

        TrackHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            status = (TextView) itemView.findViewById(R.id.row_status);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            selectListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int index = getAdapterPosition();
            // The adapter's entries go in first, so the screen's listener sees them and can add to
            // the same menu. An index with no item leaves the menu to the listener alone.
            addEntries(menu, index);
            contextMenuListener.onTrackContextMenu(menu, index);
        }
    }
}
