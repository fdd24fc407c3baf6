/*
 * Binds a playlist's tracks to the rows of a RecyclerView and builds each row's long-press menu
 * from the same state it draws. Every bind and every menu reads the play state from the playlist
 * itself (its current index and playerState) and the cache state from the cache service, so the
 * adapter keeps no copy of either. A caller that changes them calls setPlaylist or
 * setCacheService, and their notifyDataSetChanged redraws all rows. Both the row icons and the
 * menu go through getPlayState and getCacheItem, so a row's icons and its menu entries always
 * agree.
 */
package com.velrovan.preikanankiri;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The rows of a section screen's playlist, in the row layout the screen gives (ids row_title,
 * row_description, row_play_state, row_cache_state, row_cache_progress). A tap goes to the
 * screen's ItemClickListener. A long press builds the row's context menu: first the play and
 * download entries (groups 11-19) that the row's state allows, then the screen's own entries
 * through its ContextMenuListener. Every entry has the row's position as its item id.
 * A row's play state is the player's state kept in the playlist for its current row; its cache
 * state is the track's entry in the cache service the screen hands over once bound, as the
 * screen's CacheSyncTask leaves it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    /** Receives the position of a tapped row. */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Adds the screen's entries to the context menu of the row at position. */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    // Context-menu groups of the play and download entries, as the screens handle them
    static final int MENU_DOWNLOAD_AND_PLAY = 11;
    static final int MENU_DOWNLOAD = 12;
    static final int MENU_CANCEL_DOWNLOAD = 13;
    static final int MENU_PLAY = 14;
    static final int MENU_RESUME = 15;
    static final int MENU_PAUSE = 16;
    static final int MENU_STOP = 17;
    static final int MENU_PLAY_FROM_BEGINNING = 18;
    static final int MENU_DELETE_DOWNLOAD = 19;

    /**
     * Used only to inflate rows in onCreateViewHolder.
     */
    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * Not final because setPlaylist swaps it; while it is null, getItemCount is 0 and no row is
     * bound.
     */
    private Playlist playlist;
    /**
     * Null until setCacheService is called; while null, every row hides its cache icon and the
     * menu offers the download entries as for an uncached track.
     */
    private AudioCacheApi cacheService;

    /**
     * @param playlist may be null: the list is then empty
     */
    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws the whole list, since the new playlist may differ in size, order and current
        // track.
        this.notifyDataSetChanged();
    }

    /** The bound cache service whose entries give the rows' cache states; null: none. */
    public void setCacheService(AudioCacheApi cacheService) {
        this.cacheService = cacheService;
        // Redraws every row, because each row's cache icon and progress bar depend on the service.
        this.notifyDataSetChanged();
    }

    /** @return the AudioItem at position, or null for a bad position or no playlist */
    public Object getItem(int position) {
        // Returns Object, so onBindViewHolder and addStateEntries cast it to AudioItem.
        return this.playlist != null ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is passed only so
        // the row gets layout params made for it.
        return new RowHolder(LayoutInflater.from(this.context).inflate(this.rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // item can be null (see getItem); setText(null) then blanks the title and description, and
        // getCacheItem gives the empty entry, so only the play state can show.
        AudioItem item = (AudioItem) this.getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        // Example: Paused shows the pause icon, Playing or Preparing the play icon, and Stopped
        // hides it; INVISIBLE rather than GONE keeps the icon's space so titles line up across
        // rows.
        AudioService.PlaybackState playState = this.getPlayState(position);
        holder.playState.setImageResource(playState == AudioService.PlaybackState.Paused ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_black_24dp);
        holder.playState.setVisibility(playState != AudioService.PlaybackState.Stopped ? View.VISIBLE : View.INVISIBLE);
        // Never null, because getCacheItem falls back to an empty entry, so the field reads below
        // need no null check.
        CacheItem cacheItem = this.getCacheItem(item);
        // QUEUED counts as downloading too, so a queued track already shows the download arrow and
        // the spinner.
        boolean downloading = cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING;
        // A completed download shows the offline pin and a running one the download arrow; a track
        // with neither keeps the icon hidden.
        holder.cacheState.setImageResource(cacheItem.completed ? R.drawable.ic_offline_pin_black_24dp : R.drawable.ic_file_download_black_24dp);
        holder.cacheState.setVisibility(cacheItem.completed || downloading ? View.VISIBLE : View.INVISIBLE);
        // Always indeterminate: the row reads only whether a download runs, not how far it is.
        holder.cacheProgress.setIndeterminate(true);
        // GONE, unlike the icons, so the row gives the bar no space when no download runs.
        holder.cacheProgress.setVisibility(downloading ? View.VISIBLE : View.GONE);
    }

    /**
     * The player's state for the playlist's current row, which AudioService keeps in the playlist
     * it plays; Stopped for every other row.
     */
    private AudioService.PlaybackState getPlayState(int position) {
        // playerState is checked for null so that a playlist the player has not touched reads as
        // Stopped.
        if (this.playlist != null && this.playlist.isCurrentIndex(position) && this.playlist.playerState != null) {
            return this.playlist.playerState;
        }
        return AudioService.PlaybackState.Stopped;
    }

    /** The track's cache entry, or an empty one (NONE, not completed). */
    private CacheItem getCacheItem(AudioItem item) {
        // hasEntry is asked first, so getCacheItem is called only for a track the service knows.
        if (item != null && this.cacheService != null && this.cacheService.hasEntry(item.uri)) {
            return this.cacheService.getCacheItem(item.uri);
        }
        return CacheItem.empty();
    }

    /**
     * Adds the play and download entries of the row at position that its state allows: pause or
     * resume, stop and play from the beginning for the track being played, else play; for a
     * downloadable track, cancel while it downloads, delete once it is cached, else download
     * (and play).
     */
    private void addStateEntries(ContextMenu menu, int position) {
        AudioItem item = (AudioItem) this.getItem(position);
        if (item != null) {
            // Live streams get no download entries even when downloadable, and a track that is not
            // downloadable gets none at all; the play entries below are added either way.
            if (item.isDownloadable() && !item.type.isLiveStream()) {
                CacheItem cacheItem = this.getCacheItem(item);
                // Example: QUEUED gives only Cancel, a completed entry gives only Delete, and NONE
                // gives Download and play followed by Download.
                if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(MENU_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.completed) {
                    menu.add(MENU_DELETE_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(MENU_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(MENU_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
            // Preparing falls through to Playing, so a track still being prepared can be paused;
            // both Paused and Playing go on to Stop and Play from beginning.
            switch (this.getPlayState(position)) {
                case Preparing:
                case Playing:
                    menu.add(MENU_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                    break;
                case Paused:
                    menu.add(MENU_RESUME, position, Menu.NONE, R.string.audio_context_menu_resume);
                    break;
                default:
                    // return, not break: a track that is not current (Stopped) gets only Play,
                    // without Stop or Play from beginning.
                    menu.add(MENU_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
                    return;
            }
            menu.add(MENU_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
            menu.add(MENU_PLAY_FROM_BEGINNING, position, Menu.NONE, R.string.audio_context_menu_play_from_beginning);
        }
    }

    /**
     * Not static, so its handlers reach the adapter's listeners and addStateEntries through
     * PlaylistAdapter.this.
     */
    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView playState;
        final ImageView cacheState;
        final ProgressBar cacheProgress;

        RowHolder(View row) {
            super(row);
            this.title = row.findViewById(R.id.row_title);
            this.description = row.findViewById(R.id.row_description);
            this.playState = row.findViewById(R.id.row_play_state);
            this.cacheState = row.findViewById(R.id.row_cache_state);
            this.cacheProgress = row.findViewById(R.id.row_cache_progress);
            // The holder listens on the whole row, so a tap or long press anywhere on it counts.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read when the tap happens, not stored at bind time, so a reused row
            // reports the position it shows now; it is NO_POSITION (-1) while the row has no
            // adapter position, and is passed on as is.
            PlaylistAdapter.this.clickListener.onItemClick(this.getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = this.getAdapterPosition();
            // The state entries go in before the screen's entries, so they head the menu.
            PlaylistAdapter.this.addStateEntries(menu, position);
            PlaylistAdapter.this.menuListener.onCreateContextMenu(menu, position);
        }
    }
}
