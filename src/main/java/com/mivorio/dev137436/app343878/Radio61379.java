/*
 * Shows an audio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * while a bound AudioCacheService tracks stored copies of the items. The playlist comes from
 * Radio61379_PlaylistManager. onCreate either shows the manager's playlist, starts a LOAD, or
 * builds one straight from the Radio61379_track_* resource arrays, and the manager's broadcasts
 * later replace it, fall back to an EXPAND, or hide the refresh spinner. Local broadcast receivers
 * are registered in onStart and removed in onStop. They keep the play/pause buttons, time text,
 * seek bar and rows in step with both services, and CacheSyncTask reconciles each row's cache
 * status with storage on a background thread. Row context menus encode the action as the menu
 * group id and the row index as the item id. They lead to permission flows for setting a track as
 * a sound, to sharing, downloading and deleting, and to a track info dialog whose contents are
 * kept across recreation in the saved instance state.
 */
package com.mivorio.dev137436.app343878;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This activity is for displaying Audio playlists.
 */
public class Radio61379 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectListener,
        PlaylistAdapter.OnTrackContextMenuListener
{

    /**
     * Brings the cache status of the playlist items in line with the files on storage
     * and with the state of the audio service.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Activity whose playlist and services the pass reads. startCacheSync sets it before
         * execute, and doInBackground reads the activity's fields directly from the worker thread.
         */
        Radio61379 activity;

        /**
         * Walks every playlist item and corrects its cache entry. With a bound audio service it
         * also fixes play states; without one it only reconciles the flag and DOWNLOADED status.
         * The Boolean result tells onPostExecute whether any entry was touched.
         */
        @Override
        protected Object doInBackground(Object... params)
        {
            // Set by every branch that writes to the cache service. onPostExecute redraws the list
            // only when this ends up true, so a pass that finds everything consistent costs no
            // redraw.
            boolean changed = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                String state = Environment.getExternalStorageState();
                // A read-only mount still counts, because the pass only needs to see whether
                // cached files exist, not to write them.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean connected = NetworkCheck.isConnected();
                if (activity.audioService != null)
                {
                    // When the service is playing another playlist, no row here may count as
                    // current, so AudioItem.none() stands in and the isCurrentItem test below
                    // fails for every row.
                    boolean isPlaylistAudioService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isPlaylistAudioService)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.none();
                    }
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; ++i)
                    {
                        // startCacheSync and onStop cancel with cancel(true). The loop stops at
                        // the next item and returns what it has so far, and onPostExecute ignores
                        // a cancelled task's result.
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null)
                        {
                            String file = item.file;
                            boolean isCurrentItem = false;
                            // Current-item matching needs both file strings. They are compared
                            // after normalizeUrl and without regard to case, so two spellings that
                            // normalize to the same text mark the same row as current.
                            if ((currentItem != null) && (item.file != null) && (currentItem.file != null))
                            {
                                isCurrentItem = AudioItem.normalizeUrl(item.file).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.file));
                            }
                            if (activity.audioCacheService.containsItem(file))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(file);
                                // A flagged entry loses its flag when storage is unmounted or the
                                // file is gone. An unflagged DOWNLOADED entry gains the flag if
                                // its file is there, otherwise it drops back to NONE. Trace:
                                // DOWNLOADED, unflagged, file present gives flag true and changed;
                                // the next pass sees it flagged and present and changes nothing.
                                if (cacheItem.flagged)
                                {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.file)))
                                    {
                                        activity.audioCacheService.setItemFlag(file, false);
                                        changed = true;
                                    }
                                }
                                else if (CacheItem.CacheStatus.DOWNLOADED == cacheItem.status)
                                {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.file))
                                    {
                                        activity.audioCacheService.setItemFlag(file, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(file, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // Status is read from the CacheItem fetched before the updates
                                // above.
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Entries left QUEUED are handed to queueDownload again, but only
                                // while the network is connected and only for cacheable, non-live
                                // items, so streams are never queued here.
                                if (connected && (CacheItem.CacheStatus.QUEUED == status))
                                {
                                    if (item.isCacheable() &&
                                            !item.type.isLive())
                                    {
                                        activity.audioCacheService.queueDownload(item.file);
                                    }
                                }
                                else if ((CacheItem.CacheStatus.PLAYING == status) || (CacheItem.CacheStatus.STREAMING == status))
                                {
                                    // A PLAYING or STREAMING mark on a row the service is no
                                    // longer on for this playlist is stale, so it becomes STOPPED.
                                    if (!isPlaylistAudioService || !isCurrentItem)
                                    {
                                        activity.audioCacheService.setItemStatus(file, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // This runs even for rows with no cache entry. The current row's
                            // status follows the live service: STREAMING or PLAYING while playing,
                            // PAUSED while paused, and in any other state nothing is written.
                            if (isPlaylistAudioService && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(file, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(file, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(file, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service no row can be current, so play states are left
                    // alone and only flags and DOWNLOADED entries are reconciled, exactly as in
                    // the branch above.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null)
                        {
                            String file = item.file;
                            if (activity.audioCacheService.containsItem(file))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(file);
                                if (cacheItem.flagged)
                                {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.file)))
                                    {
                                        activity.audioCacheService.setItemFlag(file, false);
                                        changed = true;
                                    }
                                }
                                else if (CacheItem.CacheStatus.DOWNLOADED == cacheItem.status)
                                {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.file))
                                    {
                                        activity.audioCacheService.setItemFlag(file, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(file, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean. A missing playlist or cache service skips all work and yields
            // false.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // The cast matches the Boolean returned by doInBackground, and the unboxing in the
            // test below relies on it never being null.
            final Boolean changed = (Boolean)result;
            // Skips the redraw when the task was cancelled, when nothing changed, or when the list
            // view is gone.
            if (!isCancelled() && changed && (activity.recyclerView != null))
            {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app343878.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev137436.app343878.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives Radio61379_PlaylistManager's results: a finished load, a failed load, a finished
     * expansion, a save, and errors. Each result swaps in the manager's static loaded playlist or
     * adjusts the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app343878.Radio61379.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist or holds one that isSameAs the old one, and only then is the loaded
                // playlist pushed to the service below.
                boolean isPlaylistAudioService = false;
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null)
                    {
                        isPlaylistAudioService = true;
                    }
                    else
                    {
                        isPlaylistAudioService = audioService.getPlaylist().isSameAs(playlist);
                    }
                }

                // A loaded playlist always starts with repeat off. Its order comes from
                // getPlaylistMode, which runs before the field is replaced, so when no mode is
                // stored it falls back to the old playlist's order.
                Playlist.Repeat repeatMode = Playlist.Repeat.OFF;

                Playlist.Order shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio61379_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeat = repeatMode;
                    playlist.order = shuffleMode;
                    // The field already refers to loadedPlaylist here, so inside
                    // setLoadedPlaylistInfo the field and the argument are the same object.
                    setLoadedPlaylistInfo(playlist);
                    refreshList();

                    // Writes the playlist back through the manager so the repeat and order just
                    // applied reach Radio61379_playlist.json.
                    savePlaylist();

                    if (isPlaylistAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    Radio61379.this.refreshPlaybackUi();

                    // Restores the blinking time text when the service is paused on this playlist,
                    // as the Paused broadcast would.
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getPlayerState() == AudioService.PlayerState.Paused))
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev137436.app343878.Radio61379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored playlist could be loaded, so it is rebuilt from the track resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev137436.app343878.Radio61379.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED but without saving, since expandPlaylist already
                // asks the manager to save after expanding, and without refreshing the playback
                // controls.
                boolean isPlaylistAudioService = false;
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null)
                    {
                        isPlaylistAudioService = true;
                    }
                    else
                    {
                        isPlaylistAudioService = audioService.getPlaylist().isSameAs(playlist);
                    }
                }

                Playlist.Repeat repeatMode = Playlist.Repeat.OFF;

                Playlist.Order shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio61379_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeat = repeatMode;
                    playlist.order = shuffleMode;
                    setLoadedPlaylistInfo(playlist);
                    refreshList();

                    if (isPlaylistAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs whether or not a playlist came back, ending the spinner started by
                // expandPlaylist.
                Radio61379.this.hideRefreshProgress();
            }
            else if ("com.mivorio.dev137436.app343878.Radio61379.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev137436.app343878.Radio61379.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The extra holds a PlaylistManagerStatus constant name, and valueOf throws
                // IllegalArgumentException for any other text. Only ERROR_EXPANDING has an effect,
                // hiding the spinner; load and save errors are dropped.
                String status = intent.getStringExtra("com.mivorio.dev137436.app343878.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistManagerStatus.valueOf(status))
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            Radio61379.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for the cache STATUS_CHANGE, DOWNLOADED and DELETED broadcasts. recyclerView is
     * assigned in onCreate, which runs before onStart registers this receiver.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Downloads, deletes and status changes of the cache show in the rows.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Mirrors the audio service's state, position, now-playing text and errors in the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about another playlist's playback are ignored, so another screen's player
            // never moves these controls.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev137436.app343878.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev137436.app343878.extra.STATE");

                // The extra is a PlayerState name. A missing extra makes valueOf throw
                // NullPointerException and an unknown name IllegalArgumentException.
                switch (AudioService.PlayerState.valueOf(state))
                {
                    // A new track is starting: show its title, show the pause button, stop
                    // blinking and reset the seek bar and time to the start.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setStatusText(audioService.getTrackTitle());
                        }

                        Radio61379.this.updatePlayPauseButtons(true);

                        // playing now, disable blink
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;
                    }
                    // seekBar is nulled in onStop and looked up only here, so the lookup happens
                    // on the first Stopped broadcast after a restart.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        Radio61379.this.updatePlayPauseButtons(false);

                        stopBlinking();

                        // The no_track placeholder stays on screen; any other title is blanked
                        // once playback stops.
                        if ((statusText != null) && !(statusText.equals(getString(R.string.no_track))))
                        {
                            setStatusText("");
                        }

                        break;
                    }
                    case Playing:
                    {
                        // refreshPlaybackUi rereads the position and restarts the one-second
                        // progress poll, which ends itself while the service is not playing.
                        Radio61379.this.refreshPlaybackUi();

                        Radio61379.this.updatePlayPauseButtons(true);

                        // playing now, disable blink
                        stopBlinking();
                        break;
                    }
                    case Paused:
                    {
                        // Shows the play button; startBlinking posts the blink tick only if it
                        // isn't already running.
                        Radio61379.this.updatePlayPauseButtons(false);

                        // paused, enable blinking of progress time
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws all rows so the per-row play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev137436.app343878.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0. Until the Stopped branch has looked up
                // seekBar, only the time text moves.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app343878.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app343878.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev137436.app343878.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Missing or empty text shows the no_track placeholder. While the service is
                // stopped, a real title replaces a non-placeholder status with a blank. Trace:
                // stopped, status "Song A", broadcast "Song B" gives "".
                String nowPlaying = intent.getStringExtra("com.mivorio.dev137436.app343878.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                {
                    if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped))
                    {
                        if ((statusText != null) && !(statusText.equals(getString(R.string.no_track))))
                        {
                            nowPlaying = "";
                        }
                    }
                }
                setStatusText(nowPlaying);
            }
            else if ("com.mivorio.dev137436.app343878.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev137436.app343878.broadcast.ERROR".equals(action))
            {
                // The error text takes the title line; a null message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app343878.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private static boolean enabled = true;
    /**
     * Static, so one ThemeHelper is shared by every instance; isParentReachable asks it.
     */
    private static MivorioActivity.ThemeHelper helper = new MivorioActivity.ThemeHelper();
    /**
     * Background color from onToolbarSwatchReady, also painted on the control bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setStatusText. It is saved as "StatusText", restored in onCreate, and
     * compared with the no_track string by the Stopped handling.
     */
    private String statusText;

    /**
     * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog shows them, and
     * onSaveInstanceState and onCreate carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog is fetching. Set by context group 6 before
     * showDialog(GETTING_TRACK_INFO), cleared when results arrive, on cancel and in onDestroy, and
     * saved as a Parcelable.
     */
    AudioItem pendingItem;
    /**
     * Fetch task behind the progress dialog, cancelled when that dialog is cancelled or the
     * activity is destroyed.
     */
    PendingTask pendingTask;
    /**
     * File of the last live item whose fetch reported no metadata. onPrepareDialog skips
     * refetching that file. Volatile so a write from the fetch listener is seen by other threads.
     */
    volatile String lastHtml;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel, and saved so a recreated
     * activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    /**
     * View inflated for TRACK_INFO_DIALOG, kept so onPrepareDialog and onSaveInstanceState can
     * reach its children.
     */
    private View trackInfoView;

    /**
     * Ids for showDialog and removeDialog; GETTING_TRACK_INFO works out to 3.
     */
    private static final int TRACK_INFO_DIALOG     = 2;
    private static final int GETTING_TRACK_INFO    = TRACK_INFO_DIALOG + 1;

    /**
     * Distinct bit values, 1, 2 and 4. soundTypeName accepts exactly these, and they go to
     * SetRingtoneService as RINGTONE_TYPE.
     */
    static final int SOUND_TYPE_RINGTONE = 1;
    static final int SOUND_TYPE_NOTIFICATION_SOUND = 2;
    static final int SOUND_TYPE_ALARM_SOUND = 4;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 until onCreate resolves the app name resource used in share texts.
     */
    int appNameResId = -1;
    /**
     * Request and row waiting on a permission dialog or the write-settings screen. -1 means none,
     * and each outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrack = -1;

    /**
     * Refresh menu item, null before the menu is built or when onCreateOptionsMenu removed it.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spinner was wanted before the menu existed; onCreateOptionsMenu shows it once the
     * item is there. Saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean refreshNeeded;
    /**
     * Whether the playlist is rebuilt through the manager. Gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both playlist and service are ready. refreshList and
     * onServiceConnected consume it.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    /**
     * Playlist shown in the list. Manager broadcasts replace it, and on connection it is swapped
     * for the service's own instance when the two are isSameAs.
     */
    private Playlist playlist;
    private CacheWatcher cacheWatcher;

    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * Views looked up lazily with findViewById. onStop nulls titleText and seekBar, so they are
     * looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * One Toast reused so a new message replaces the one still showing instead of queuing behind
     * it.
     */
    private Toast toast = null;

    private int iconColor = 0xdfffffff;
    private int textColor = 0xdfffffff;

    /**
     * Set on connection. serviceBound is true only between connect and disconnect or onStop, while
     * bindRequested blocks a second bindService until onStop clears it.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * cacheBound is first set from bindService's return value in onStart, then again on
     * connection. onStop nulls audioCacheService, after which menu actions fall back to intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Each receiver is created and registered in onStart only when null, and unregistered and
     * nulled in onStop, so each is registered once at a time.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Each of these gates both adding its context menu entry and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareEnabled = false;

    /**
     * Visibility the next blink tick applies, flipped on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posts run on the thread that constructed it. Dialog work from
     * fetch callbacks goes through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The running CacheSyncTask. startCacheSync cancels it before starting another, and onStop
     * cancels and drops it.
     */
    private Radio61379.CacheSyncTask cacheTask;

    private int rotation = -1;
    /**
     * Row index from the "AutoPlayTrack" extra, -1 for none. It is played once, then reset.
     */
    private int autoPlayTrack = -1;

    /**
     * On connection: adopt the service, refresh the controls, then reconcile playlists. An empty
     * service gets ours without autostart; a service on the same playlist lends us its instance so
     * both share selection and state. Then any requested autoplay runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes out of the binder's reference. Every later use checks audioService
            // for null.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if ((audioService != null) && isPlayingThisPlaylist()
                    && (audioService.getPlayerState() == AudioService.PlayerState.Paused))
            {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this one without
                // autostart.
                if ((audioPlaylist == null) || (audioPlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(audioPlaylist))
                {
                    // Adopting the service's object means selection changes made by either side
                    // are seen by both; the adapter is pointed at the same object.
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // An explicit track from the intent wins over autoPlayPending. Both are cleared so
                // a later reconnect doesn't start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference until onStop or onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection: switch the cache service to the shared "audio_cache.dat", merge in this
     * activity's own cache file, then run a sync pass.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;

            // switch the service to the shared cache file, saving the one it had open
            AudioCacheService cache = audioCacheService;
            boolean notFound = false;
            if ("audio_cache.dat".length() > 0)
            {
                if (cache.cacheMap != null)
                {
                    if (!"audio_cache.dat".equals(cache.currentFilename))
                    {
                        // Four cases: a map open under an empty name selects the shared file with
                        // true; a map open under another name is saved, closed and replaced with
                        // false; a map already on the shared file is left alone; no map selects
                        // with false.
                        if ((cache.currentFilename == null) || (cache.currentFilename.length() <= 0))
                        {
                            cache.selectCache("audio_cache.dat", true);
                        }
                        else
                        {
                            // Saving before closing writes the previous file's entries out before
                            // the service lets it go.
                            AudioCacheService.saveCacheMap(cache.currentFilename, cache.cacheMap);
                            cache.closeCache(cache.currentFilename);
                            cache.selectCache("audio_cache.dat", false);
                        }
                    }
                }
                else
                {
                    cache.selectCache("audio_cache.dat", false);
                }
            }

            // merge this activity's own cache file into the shared one, unless it is known to be missing
            cache = audioCacheService;
            if ("Radio61379_cache.dat".length() > 0)
            {
                // The preferences file belongs to the service's context. A "notfound_" + filename
                // key set to true suppresses the merge.
                SharedPreferences preferences = cache.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (preferences != null)
                {
                    notFound = preferences.getBoolean("notfound_" + "Radio61379_cache.dat", false);
                }
                if (!notFound && !"Radio61379_cache.dat".equals(cache.currentFilename))
                {
                    // AudioCacheLoader is started with MERGE_AND_DELETE through the service's
                    // context, and not when the shared file already is this name.
                    Intent intent = new Intent(cache, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev137436.app343878.extra.FILENAME", "Radio61379_cache.dat");
                    intent.putExtra("com.mivorio.dev137436.app343878.extra.MERGE_AND_DELETE", true);
                    cache.startService(intent);
                }
            }
            // The playlist may have arrived before the cache service, so the first full pass
            // starts here.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flags are reset; audioCacheService stays until onStop nulls it.
            cacheBound = false;
            cacheWatcher = null;
        }
    };

    /**
     * Toggles the time text between visible and invisible. startBlinking posts the tick, and
     * stopBlinking removes it and leaves the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeText != null)
            {
                timeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reposts itself every 1000 ms only while the service is
     * playing, so pause or stop ends the chain. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);

                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        // ProgressBar clamps -1 to 0, so the bar shows its start.
                        seekBar.setProgress(seekPosition);

                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else
                {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1)
                    {
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeText.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, appends the file
     * when hasFile, and falls back to the bare file without a title. The result is wrapped in the
     * listening_to string. Trace: title "Song", artist "A", year "1999" gives "Song (A, 1999)".
     */
    private String getTrackTitle(AudioItem item)
    {
        String trackTitle = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artistName = item.artist;
                String albumName = item.album;
                String year = item.year;
                boolean haveArtist = (artistName != null) && (artistName.length() > 0);
                boolean haveAlbum = (albumName != null) && (albumName.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                if (haveArtist || haveAlbum || haveYear)
                {
                    title += " (";
                    if (haveArtist)
                    {
                        title += artistName;
                        if (haveAlbum)
                        {
                            title += ", " + albumName;
                        }
                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        title += albumName;
                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                trackTitle = title;
                if (item.hasFile())
                {
                    if (trackTitle.length() > 0)
                    {
                        trackTitle += " ";
                    }
                    trackTitle += item.file;
                }
            }
            else
            {
                String file = item.file;
                if ((file != null) && (file.length() > 0))
                {
                    trackTitle = item.file;
                }
            }
        }
        trackTitle = getString(R.string.listening_to, trackTitle);
        return (trackTitle);
    }

    /**
     * Records the request, then acts at once if storage writing is granted. Otherwise it shows a
     * rationale dialog that requests on OK, or requests directly. Codes 1, 2 and 3 map to
     * ringtone, notification and alarm, and onRequestPermissionsResult finishes the system
     * request.
     */
    private void requestStoragePermission(int requestCode, int id)
    {
        pendingRequestCode = requestCode;
        pendingTrack = id;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setTrackAsSound(id, Radio61379.SOUND_TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(id, Radio61379.SOUND_TYPE_NOTIFICATION_SOUND);
                    break;
                case 3:
                    setTrackAsSound(id, Radio61379.SOUND_TYPE_ALARM_SOUND);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrack = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRequestCode, not the parameter, since the listener
                                // runs later; cancelling the dialog resets it to -1.
                                ActivityCompat.requestPermissions(
                                        Radio61379.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode
                                );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                            }
                        };
                showPermissionDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode
                );
            }
        }
    }

    /**
     * Asks the manager service to load Radio61379_playlist.json no older than maxAgeMillis. The
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev137436.app343878.Radio61379.PlaylistManager.action.LOAD", null, this, Radio61379_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app343878.PlaylistManager.extra.FILENAME", "Radio61379_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app343878.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the pending fetch and posts to uiHandler, so the dialog is shown from that handler's
     * thread whichever thread the fetch listener called from.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats)
    {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // ListenerStats.none() is compared by identity as the "no data" marker, like
                    // null.
                    if ((stats == null) || (stats == ListenerStats.none()))
                    {
                        // metadata unavailable
                        trackInfoTitle = item.title;
                    }
                    else
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        // Now-playing text follows the item title after a blank line, built from
                        // two line separators.
                        if (stats.getNowPlaying().length() > 0)
                        {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getNowPlaying();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // Builds five stats lines. online != 0 picks the online string, and the
                        // listener counts fill the format arguments of each resource.
                        shoutcast = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.listenerTotal) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Runs onPrepareDialog for TRACK_INFO_DIALOG, which reads the fields just set.
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.file);
                }
            });
        }
    }

    /**
     * Applies the order to this playlist and to the service's (they may be one object). It is
     * stored as "PLAYLIST_MODE" so getPlaylistMode returns it later, and a toast appears only for
     * non-empty text. commit writes synchronously.
     */
    private void setPlaylistMode(Playlist.Order order, String toastText)
    {
        if (playlist != null)
        {
            playlist.order = order;
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null)
        {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.order = order;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * Same pattern for repeat: the service through setRepeat, the playlist field directly, then
     * "REPEAT_MODE" in the shared prefs, then an optional toast.
     */
    private void setRepeatMode(Playlist.Repeat repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeat(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeat = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by which; back or an outside touch
     * goes to onCancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. Pause is shown only when playing is true and the
     * service is on this playlist, so a service playing another playlist leaves play showing.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean audioPlaying = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (audioPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (audioPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a cache service and a non-empty name whose path, as the service reports it,
     * exists. CacheSyncTask calls it from the worker thread.
     */
    private boolean isCachedFilePresent(String file)
    {
        return (audioCacheService != null) && (file != null) && (file.length() > 0)
                && new File(audioCacheService.getFilePath(file)).exists();
    }

    /**
     * True for a non-null file that differs from lastHtml, letting a live item that just reported
     * no metadata skip a second fetch.
     */
    private boolean isNewHtml(String from)
    {
        return (from != null) && !from.equals(lastHtml);
    }

    /**
     * Records the request, then asks to open the system write-settings screen for this package. OK
     * starts it with request code 50, which onActivityResult picks up; cancel or negative drops
     * the request.
     */
    private void requestWriteSettings(int requestCode, int id)
    {
        pendingRequestCode = requestCode;
        pendingTrack = id;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app343878"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrack = -1;
            }
        };
        showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                onClickListener, onCancelListener);
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the selection on the item
     * the service is currently playing.
     */
    private void setLoadedPlaylistInfo(Playlist loadedPlaylist)
    {
        if ((audioService != null) && (loadedPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist current = playlist;
                // Counts as the same when the field is the very object the service holds, or when
                // all ten listed fields are equal.
                boolean same = true;
                if (current != servicePlaylist)
                {
                    if (current != null)
                    {
                        if (!ObjectUtils.equals(servicePlaylist.title, current.title)
                                || !ObjectUtils.equals(servicePlaylist.id, current.id)
                                || !ObjectUtils.equals(servicePlaylist.expansion, current.expansion)
                                || !ObjectUtils.equals(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equals(servicePlaylist.order, current.order)
                                || !ObjectUtils.equals(servicePlaylist.created, current.created)
                                || !ObjectUtils.equals(servicePlaylist.repeat, current.repeat)
                                || !ObjectUtils.equals(servicePlaylist.modified, current.modified)
                                || !ObjectUtils.equals(servicePlaylist.items, current.items)
                                || !ObjectUtils.equals(servicePlaylist.path, current.path))
                        {
                            same = false;
                        }
                    }
                    else
                    {
                        same = false;
                    }
                }
                if (!same)
                {
                    // A service on an unrelated playlist keeps it: returning here skips both the
                    // state copy and setPlaylist.
                    if (!servicePlaylist.isSameAs(loadedPlaylist))
                    {
                        return;
                    }
                    // The service's selection is kept if it still matches its current item.
                    // Otherwise the loaded items are searched, first by equals, then by file name
                    // ignoring case. Trace: selection 2 no longer matches, the current item equals
                    // loaded item 4, index becomes 4.
                    int index = servicePlaylist.selection();
                    if ((index == -1) || !AudioItem.matches(servicePlaylist.itemAt(index), audioService.getCurrentItem()))
                    {
                        index = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            if (loadedPlaylist.items != null)
                            {
                                int size = loadedPlaylist.items.size();
                                for (int i = 0; i < size; i++)
                                {
                                    if (currentItem.equals(loadedPlaylist.items.get(i)))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1)
                            {
                                String file = currentItem.file;
                                if ((loadedPlaylist.items != null) && (file != null))
                                {
                                    int size = loadedPlaylist.items.size();
                                    for (int i = 0; i < size; i++)
                                    {
                                        if (file.equalsIgnoreCase(loadedPlaylist.items.get(i).file))
                                        {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // No match leaves index at -1, which isValidIndex rejects, so the loaded
                    // selection is untouched.
                    if (loadedPlaylist.isValidIndex(index))
                    {
                        loadedPlaylist.setSelection(index);
                    }
                }
                // Copies the service's player state so rows show what is playing.
                loadedPlaylist.playerState = audioService.getPlayerState();
            }
            // Reached also when the service had no playlist at all.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty or null text shows nothing; the one Toast is created on first use and its text
     * replaced afterwards.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * An accentColor of -1 derives the icon color as the contrast of the toolbar theme style;
     * otherwise the accent is used. If the theme attribute resolves to 0, iconColor keeps its
     * previous value. Play, pause and stop are tinted with SRC_IN and the title and time texts
     * take the same color.
     */
    private void applyToolbarColor(int accentColor)
    {
        if (accentColor == -1)
        {
            final int toolbarThemeResId = ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0)
            {
                iconColor = ThemeAttributes.contrastColor(ThemeAttributes.resolveStyle(this, toolbarThemeResId));
            }
        }
        else
        {
            iconColor = accentColor;
        }
        textColor = iconColor;

        final int toolbarThemeResId = ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
        {
            textColor = ThemeAttributes.blendColor(ThemeAttributes.resolveStyle(this, toolbarThemeResId), iconColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(iconColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(iconColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Needs writable external storage, a valid row, a non-live item, and for ringtones a phone. It
     * then passes item, folder and sound type to SetRingtoneService; each failure gets its own
     * long toast.
     */
    private void setTrackAsSound(int id, int soundType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(id) ? playlist.itemAt(id) : null;
                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (soundType == SOUND_TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev137436.app343878.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev137436.app343878.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev137436.app343878.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and silently does nothing while the layout lacks it.
     */
    private void setTimeText(String value)
    {
        if (timeText == null)
        {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null)
        {
            timeText.setText(value);
        }
    }

    /**
     * Selects the row, then takes the item from the adapter's playlist. Without an item or a
     * service nothing plays. The playlist is pushed, and a PLAY intent with the index starts the
     * service so playback outlives the binding.
     */
    private void playTrack(int i)
    {
        if (playlist != null)
        {
            playlist.setSelection(i);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? ((adapter.playlist != null) ? adapter.playlist.itemAt(i) : null) : null;
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play.putExtra("com.mivorio.dev137436.app343878.extra.TRACK_INDEX", i);
            startService(play);

            // Nulling titleText makes refreshPlaybackUi refetch the title for the new track.
            titleText = null;
            // Covers the time after a disconnect when audioService is still set but not bound.
            // Binding with the play intent lets onServiceConnected refresh the controls instead.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(play, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Stores the text even when the view isn't found, so onSaveInstanceState still saves it.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (titleText == null)
        {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null)
        {
            titleText.setText(text);
        }
    }

    /**
     * Any value other than the three SOUND_TYPE constants throws IllegalArgumentException. Trace:
     * 4 gives the alarm_sound string.
     */
    private String soundTypeName(int soundType)
    {
        int textId;
        switch (soundType)
        {
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case SOUND_TYPE_RINGTONE:
            {
                textId = R.string.ringtone;
                break;
            }
            case SOUND_TYPE_NOTIFICATION_SOUND:
            {
                textId = R.string.notification_sound;
                break;
            }
            case SOUND_TYPE_ALARM_SOUND:
            {
                textId = R.string.alarm_sound;
                break;
            }
        }
        return (getString(textId));
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventName()
    {
        return ("Radio").toLowerCase() + "_event";
    }

    /**
     * Hands the manager a stub playlist with path, expansion, order, repeat and id before EXPAND,
     * then passes the four track resource array ids and asks it to save afterwards. The spinner
     * stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev137436.app343878.Radio61379.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio61379_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio61379/radio_playlist_343878_137436_61379";
        expander.expansion = Playlist.Expansion.AUTOMATIC;
        expander.order = getPlaylistMode();
        expander.repeat = Playlist.Repeat.OFF;
        expander.id = getClass().getName();
        Radio61379_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev137436.app343878.PlaylistManager.extra.FILES_RES_ID", R.array.Radio61379_track_files);
        intent.putExtra("com.mivorio.dev137436.app343878.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio61379_track_titles);
        intent.putExtra("com.mivorio.dev137436.app343878.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio61379_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app343878.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio61379_track_types);
        intent.putExtra("com.mivorio.dev137436.app343878.PlaylistManager.extra.FILENAME", "Radio61379_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app343878.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Starts a cache pass, creates the adapter on first call and otherwise swaps its playlist, and
     * scrolls to the row saved as "listIndex". Then it handles any pending autoplay, which needs
     * both playlist and service; without a service both requests stay for onServiceConnected.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        startCacheSync();
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isPlaylistAudioService = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only while the service is stopped or preparing, or is paused on a
                // different playlist. A service already busy with this playlist is not restarted.
                if (audioService.isPreparing() || (audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                        || (audioService.isPaused() && !isPlaylistAudioService))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Nothing pending, so the reset below is skipped.
                if (!autoPlayPending)
                {
                    return;
                }
                boolean isPlaylistAudioService = playlist.isSameAs(audioService.getPlaylist());
                // Unlike the explicit-track branch, a stopped service is not started here, only a
                // preparing one or one paused on another playlist.
                if (audioService.isPreparing() || (audioService.isPaused() && !isPlaylistAudioService))
                {
                    playTrack(0);
                }
            }
            // Cleared whether or not playback actually started.
            autoPlayPending = false;
        }
    }

    /**
     * Starts a cache pass once both the playlist and the cache service are there. A pass still
     * running is cancelled first, so only one works on the list at a time.
     */
    private void startCacheSync()
    {
        if ((playlist != null) && (audioCacheService != null))
        {
            if (cacheTask != null)
            {
                // cancel(true) may interrupt the worker, and its loop also checks isCancelled on
                // each item.
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            // Must be set before execute, since doInBackground reads it.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE. getPreferences in refreshList
     * and savePlaybackState is a separate per-activity file.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev137436.app343878.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored mode wins; valueOf throws for a name that isn't a Playlist.Order. Otherwise the
     * playlist's order, then the service's, then SEQUENTIAL. Trace: nothing stored, playlist null,
     * service bound gives the service's order.
     */
    private Playlist.Order getPlaylistMode()
    {
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.Order mode = (storedMode != null) ? Playlist.Order.valueOf(storedMode) : null;
        if (mode == null)
        {
            mode = playlist != null
                    ? playlist.order
                    : (audioService != null
                    ? audioService.getOrder()
                    : Playlist.Order.SEQUENTIAL);
        }
        return (mode);
    }

    /**
     * Saves the first fully visible row, 0 when none is, as "listIndex" for refreshList to scroll
     * back to. It also saves the player state name and selected track, and only when the layout
     * manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int newPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (newPosition == RecyclerView.NO_POSITION)
            {
                newPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", newPosition);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.selection());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist isSameAs this one, whether or not it is actually
     * playing.
     */
    private boolean isPlayingThisPlaylist()
    {
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    // stops the blinking of the progress time and leaves it visible
    private void stopBlinking()
    {
        if ((blinkTimer != null) && (timeText != null))
        {
            blinkTimer.handler.removeCallbacks(blinkTimer.tick);
            blinkTimer.running = false;
            timeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 writing system settings needs no grant, so it reports true.
     */
    @TargetApi(23)
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) (getSystemService(TELEPHONY_SERVICE));
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With the refresh item present a ProgressBar replaces its icon. Otherwise progressPending
     * asks onCreateOptionsMenu to do it once the item exists.
     */
    private void showRefreshProgress()
    {
        boolean queueProgress;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            queueProgress = false;
        }
        else
        {
            queueProgress = true;
        }
        progressPending = queueProgress;
    }

    /**
     * Restores the refresh icon and clears any queued request.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    /**
     * Does nothing unless the service is on this playlist. The title is fetched only when
     * titleText hasn't been looked up, the time comes from the position (-1 gives 0:00), a playing
     * service starts the one-second poll, and the buttons follow isPlaying.
     */
    private void refreshPlaybackUi()
    {
        if ((audioService != null) && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (titleText == null)
                {
                    setStatusText(audioService.getTrackTitle());
                }

                int seekPosition = audioService.getPosition();
                setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

                if (audioService.isPlaying() && (timeText != null))
                {
                    timeText.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is stored in the manager before SAVE starts, so the manager saves this object.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev137436.app343878.Radio61379.PlaylistManager.action.SAVE", null, this, Radio61379_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app343878.PlaylistManager.extra.FILENAME", "Radio61379_playlist.json");
        Radio61379_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // starts blinking the progress time while paused
    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            // The running flag stops a second post from doubling the tick rate.
            if (!blinkTimer.running)
            {
                blinkTimer.handler.postDelayed(blinkTimer.tick, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    @Override
    public void onTrackSelected(int i)
    {
        // Rows report a negative index when they have no position; those taps are dropped.
        if (i < 0)
        {
            return;
        }

        playTrack(i);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its action as group id and the row index as item id, which
     * onContextItemSelected decodes. Track info needs an item, ringtone also needs telephony, and
     * the others need their allowed flag.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.itemAt(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio61379_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return helper.isAllowed(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Code 50 returns from the write-settings screen. If writing is now allowed and a request is
     * pending it goes on to the storage permission; otherwise the request is dropped. super runs
     * in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingTrack != -1))
                {
                    requestStoragePermission(pendingRequestCode, pendingTrack);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play pushes the playlist and starts the selected row, or 0 without a playlist. Pause and
     * stop go to the service. Prev and next use the service when it is on this playlist, and
     * otherwise only move the local selection and redraw.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // selection() can be -1 when nothing is selected, and that value is passed to
                    // the service as is.
                    playIntent.putExtra("com.mivorio.dev137436.app343878.extra.TRACK_INDEX", (playlist != null ? playlist.selection() : 0));
                    playIntent.putExtra("com.mivorio.dev137436.app343878.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(actionIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.selectFollowing(Playlist.Advance.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Reads the stored mode, so the preference decides the toggle.
                if (getPlaylistMode() == Playlist.Order.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.Order.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.Order.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it starts
                // from OFF.
                Playlist.Repeat repeat = (playlist != null) ? playlist.repeat : Playlist.Repeat.OFF;
                switch (repeat)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.Repeat.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.Repeat.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.Repeat.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Item id is the row index and group id the action; -1 goes to super. Groups 1 to 3 need
     * write-settings access before the storage permission; 4 shares; 6 fetches track info; 11 to
     * 19 drive downloads, playback and the cache. Handled groups return true even when their
     * checks skip the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == -1)
        {
            return (super.onContextItemSelected(item));
        }
        final int groupId = item.getGroupId();
        switch (groupId)
        {
            case 1:
                // Requests write-settings access first when it's missing. After that screen,
                // onActivityResult resumes with requestStoragePermission.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(1, id);
                    }
                    else
                    {
                        requestWriteSettings(1, id);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(2, id);
                    }
                    else
                    {
                        requestWriteSettings(2, id);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(3, id);
                    }
                    else
                    {
                        requestWriteSettings(3, id);
                    }
                }
                return true;
            case 4:
                if (shareAllowed)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.itemAt(id);
                        if (audioItem != null)
                        {
                            String trackTitle = getTrackTitle(audioItem);
                            // An empty title falls back to "listening to" with the app name.
                            String text = (trackTitle.length() == 0)
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId))
                                    : trackTitle;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                return true;
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.itemAt(id);
                    if (audioItem != null)
                    {
                        pendingItem = audioItem;
                        // onPrepareDialog starts the fetch for pendingItem, so it must be set
                        // before showDialog.
                        showDialog(GETTING_TRACK_INFO);
                    }
                }
                return true;
            case 11:
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.itemAt(id);
                    if ((audioItem != null) && audioItem.isCacheable() &&
                            !audioItem.type.isLive())
                    {
                        // Each PendingIntent gets its own request code from
                        // NotificationIdGenerator, so the load and autoplay intents don't replace
                        // one another.
                        int notificationId = NotificationIdGenerator.next();
                        Playlist pendingPlaylist = playlist;
                        String title = audioItem.title;
                        Intent autoplayIntent = new Intent("com.mivorio.dev137436.app343878.audio.action.PLAY", null, this, AudioService.class);
                        autoplayIntent.putExtra("com.mivorio.dev137436.app343878.extra.TRACK_INDEX", id);
                        autoplayIntent.putExtra("com.mivorio.dev137436.app343878.extra.PLAYER_TYPE", 3);
                        if (pendingPlaylist != null)
                        {
                            autoplayIntent.putExtra("com.mivorio.dev137436.app343878.extra.PLAYLIST_ID", pendingPlaylist.id);
                        }
                        autoplayIntent.putExtra("com.mivorio.dev137436.app343878.extra.PLAYLIST_MANAGER_PREFIX", Radio61379_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                        {
                            autoplayIntent.putExtra("com.mivorio.dev137436.app343878.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio61379_PlaylistManager.loadIntent(this, "Radio61379_playlist.json");
                        // Embeds a PendingIntent that reloads Radio61379_playlist.json, alongside
                        // the track index, player type, playlist id, manager action prefix and
                        // title.
                        autoplayIntent.putExtra("com.mivorio.dev137436.app343878.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIdGenerator.next(), loadIntent, 0));
                        PendingIntent pending = PendingIntent.getService(this, notificationId, autoplayIntent, 0);
                        if (pending != null)
                        {
                            // Goes through the bound cache service when there is one; otherwise
                            // the same download with autoplay is started by intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.file, false, true, pending);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev137436.app343878.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app343878.extra.FROM_URI", audioItem.file);
                                intent.putExtra("com.mivorio.dev137436.app343878.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev137436.app343878.extra.AUTOPLAY_INTENT", pending);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            case 12:
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.itemAt(id);
                    if ((audioItem != null) && audioItem.isCacheable() &&
                            !audioItem.type.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(audioItem.file);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev137436.app343878.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app343878.extra.FROM_URI", audioItem.file);
                            intent.putExtra("com.mivorio.dev137436.app343878.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case 13:
                if ((playlist != null) && (audioCacheService != null))
                {
                    final AudioItem audioItem = playlist.itemAt(id);
                    if (audioItem != null)
                    {
                        AudioCacheService cache = audioCacheService;
                        final String file = audioItem.file;
                        if ((cache.cacheMap != null) && (file != null) && (file.length() > 0))
                        {
                            CacheItem.CacheStatus status = cache.cacheMap.statusOf(file);
                            // Only queued or downloading entries get a CANCEL to FileDownloader,
                            // with a timestamp and the cache file name.
                            if ((CacheItem.CacheStatus.QUEUED == status) || (CacheItem.CacheStatus.DOWNLOADING == status))
                            {
                                Intent intent = new Intent("com.mivorio.dev137436.app343878.FileDownloader.action.CANCEL", null, cache.getApplicationContext(),
                                        FileDownloader.class);
                                intent.putExtra("com.mivorio.dev137436.app343878.extra.FROM_URI", file);
                                intent.putExtra("com.mivorio.dev137436.app343878.extra.TIMESTAMP", System.currentTimeMillis());
                                intent.putExtra("com.mivorio.dev137436.app343878.extra.AUDIO_CACHE_FILENAME", cache.currentFilename);
                                cache.startService(intent);
                            }
                        }
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(id);

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop apply only when the service is on this playlist and canPlay
                // accepts the row.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlay(id))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            case 17:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlay(id))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            case 18:
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed = false;
                    // The service queue is cleared only for this playlist; the row's download
                    // progress is reset to 0 whenever a cache service is bound.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlay(id))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        audioService.clearQueue();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setDownloadProgress(playlist.fileAt(id), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setDownloadProgress(playlist.fileAt(id), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.itemAt(id);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(audioItem.file);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev137436.app343878.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app343878.extra.FROM_URI", audioItem.file);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return (super.onContextItemSelected(item));
        }
    }

    /**
     * Inflates the controls, wires play, pause and stop, and sets up the list. It then restores
     * saved state and reads AutoPlayTrack. Finally it picks one of three playlist sources: a LOAD
     * for an expandable playlist the manager lacks, a direct build from resources, or the
     * manager's current playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio61379_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root's own id in place.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            // An unfinished fetch saved as "GettingTrackInfo" also counts as pending track info.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        if (!Radio61379_PlaylistManager.hasPlaylist(this))
        {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // 86400000 ms, one day, as the load's maximum age; 0 when track info was showing
                // or pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // build the playlist directly from the track resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio61379/radio_playlist_343878_137436_61379";
                expander.state = Playlist.PlaylistExpander.ExpandTaskState.RUNNING;
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Radio61379_track_files);
                String[] titles = resources.getStringArray(R.array.Radio61379_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Radio61379_track_descriptions);
                String[] types = resources.getStringArray(R.array.Radio61379_track_types);
                expander.items = null;
                expander.state = Playlist.PlaylistExpander.ExpandTaskState.RUNNING;
                boolean cancelled = false;
                // All four arrays must exist and have equal length; otherwise items stays null.
                // Trace: 5 files with 4 titles leaves items null.
                if ((files != null) && (titles != null) && (descriptions != null) && (types != null)
                        && (files.length == titles.length) && (files.length == descriptions.length)
                        && (files.length == types.length))
                {
                    expander.items = new ArrayList<>(files.length);
                    int length = files.length;
                    for (int i = 0; i < length; i++)
                    {
                        if (expander.state == Playlist.PlaylistExpander.ExpandTaskState.CANCELLED)
                        {
                            cancelled = true;
                            break;
                        }
                        String file = files[i];
                        // Each type string must name an AudioItem.Type constant, or valueOf
                        // throws.
                        AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                        AudioItem.Builder builder = new AudioItem.Builder();
                        builder.file = file;
                        builder.title = titles[i];
                        builder.description = descriptions[i];
                        builder.type = type;
                        AudioItem audioItem = builder.build();
                        expander.items.add(audioItem);
                    }
                }
                // Timestamp and DONE are set only when the loop wasn't cancelled.
                if (!cancelled)
                {
                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.ExpandTaskState.DONE;
                }
                expander.expansion = Playlist.Expansion.AUTOMATIC;
                expander.order = getPlaylistMode();
                expander.repeat = Playlist.Repeat.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only on a fresh start; after recreation both values were restored from the
                // bundle above.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this);
            }
            // The manager's playlist is shown at once. Its pending broadcast replaces it.
            playlist = Radio61379_PlaylistManager.getLoadedPlaylist();
            refreshList();
            // A manager still expanding shows the spinner now; its PLAYLIST_EXPANDED broadcast
            // hides it.
            if (Radio61379_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            rotation = defaultDisplay.getRotation();
        }
        // -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies real
        // ones.
        applyToolbarColor(-1);
    }

    /**
     * Creates each dialog once. The track info view is kept for onPrepareDialog, and closing it
     * clears showingTrackInfo. The progress dialog's cancel stops the fetch and removes the
     * dialog, so the next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(
                                android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        Radio61379.this.showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                Radio61379.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case GETTING_TRACK_INFO:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share stays only when shareEnabled and is then pinned to the bar. Refresh stays only when
     * refreshNeeded, and a spinner queued before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any fetch and drops the service reference before super.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * changed true consumes the item; false, including both shuffle choices, also passes it to
     * super. Share builds "listening to" plus the file from the service's track, else the selected
     * row's title, else the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean changed;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                changed = true;
                break;
            }
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                changed = true;
                break;
            }
            case R.id.repeat_mode_all:
            {
                changed = (playlist != null);
                if (changed)
                {
                    setRepeatMode(Playlist.Repeat.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                changed = (playlist != null);
                if (changed)
                {
                    setRepeatMode(Playlist.Repeat.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                changed = (playlist != null);
                if (changed)
                {
                    setRepeatMode(Playlist.Repeat.ONE_TRACK, null);
                }
                break;
            }
            case R.id.share:
            {
                String message = "";
                if ((audioService != null) && audioService.hasTrack())
                {
                    String trackTitle = audioService.getTrackTitle();
                    if ((trackTitle != null) && (trackTitle.length() > 0)
                            && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasFile())
                    {
                        if (message.length() > 0)
                        {
                            message = message + " ";
                        }
                        message = message + currentItem.file;
                    }
                }
                else if ((playlist != null) && (playlist.selection() != -1))
                {
                    message = getTrackTitle(playlist.selectedItem());
                }
                String text = (message.length() == 0)
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId))
                        : message;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                changed = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.Order.SEQUENTIAL, null);
                changed = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.Order.SHUFFLE, null);
                changed = false;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                changed = true;
                break;
            }
            default:
            {
                changed = false;
                break;
            }
        }
        if (changed)
        {
            return (true);
        }
        return (super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves scroll position and track so refreshList can scroll back.
        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * Runs on each showDialog. TRACK_INFO fills the title and hides each of artist, album, year,
     * stats and description with its heading and rule when empty. GETTING_TRACK_INFO starts the
     * fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                final ScrollView scrollView;
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title)
                        );
                    }

                    View innerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (innerView != null)
                        {
                            innerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (innerView != null)
                        {
                            innerView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    innerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (innerView != null)
                        {
                            innerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (innerView != null)
                        {
                            innerView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    innerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (innerView != null)
                        {
                            innerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (innerView != null)
                        {
                            innerView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    innerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (innerView != null)
                        {
                            innerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (innerView != null)
                        {
                            innerView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    innerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (innerView != null)
                        {
                            innerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the view's layout, when the
                                // saved offset can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (innerView != null)
                        {
                            innerView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case GETTING_TRACK_INFO:
            {
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        // A live file that last reported no metadata is shown at once with empty
                        // stats instead of being fetched again.
                        if (isNewHtml(item.file))
                        {
                            pendingItem = item;
                            ListenerStatsTask fetchTask = new ListenerStatsTask(new CacheListener()
                            {
                                public void noMetadata(final AudioItem item)
                                {
                                    // Recorded so the next request for this live item skips the
                                    // fetch.
                                    lastHtml = item.file;
                                    showTrackInfo(item, ListenerStats.none());
                                }

                                public void processRadio7Stats(final AudioItem item, final ListenerStats stats)
                                {
                                    showTrackInfo(item, stats);
                                }
                            });
                            fetchTask.item = item;
                            pendingTask = fetchTask;
                            fetchTask.execute(item.file);
                        }
                        else
                        {
                            showTrackInfo(item, ListenerStats.none());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        final CacheListener listener = new CacheListener()
                        {
                            public void noMetadata(final AudioItem item)
                            {
                                showTrackInfo(item, ListenerStats.none());
                            }

                            public void processRadio7Stats(final AudioItem item, final ListenerStats stats)
                            {
                                showTrackInfo(item, stats);
                            }
                        };
                        // Asset items are opened under the playlist folder when it is set; other
                        // items are fetched from their file.
                        if (item.isAsset())
                        {
                            AssetMetadataTask fetchTask = new AssetMetadataTask(listener);
                            fetchTask.item = item;
                            pendingTask = fetchTask;

                            try
                            {
                                String path = item.file;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder))
                                {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                                fetchTask.execute(assetFileDescriptor);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (uiHandler != null)
                                {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(item, ListenerStats.none());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            ShoutcastFetchTask fetchTask = new ShoutcastFetchTask(listener);
                            fetchTask.item = item;
                            pendingTask = fetchTask;
                            fetchTask.execute(item.file);
                        }
                    }
                }
                else
                {
                    // With nothing to fetch, the progress dialog is removed on a later pass of the
                    // handler.
                    if (uiHandler != null)
                    {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                removeDialog(GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * Only the first result is checked. Both pending values are reset after every code, including
     * ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrack, Radio61379.SOUND_TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrack, Radio61379.SOUND_TYPE_NOTIFICATION_SOUND);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrack, Radio61379.SOUND_TYPE_ALARM_SOUND);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // An EXPANDED status redoes the expansion; a SAVED one reloads with the one-day age.
        if (playlistExpandable)
        {
            AdHelper.resume();

            PlaylistManagerStatus status = Radio61379_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistManagerStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * This method is called after {@link #onStart} when the activity is
     * being re-initialized from a previously saved state, given here in
     * <var>savedInstanceState</var>.
     *
     * @param savedInstanceState the data most recently supplied in {@link #onSaveInstanceState}.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate. The scroll offset is saved only while the dialog is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);

        // Binds with a START intent once. bindRequested stays set until onStop so a second onStart
        // doesn't bind again.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev137436.app343878.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev137436.app343878.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            // cacheBound takes bindService's return value, so a failed bind is retried on the next
            // onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev137436.app343878.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app343878.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app343878.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app343878.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app343878.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (cacheReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev137436.app343878.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev137436.app343878.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev137436.app343878.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev137436.app343878.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev137436.app343878.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev137436.app343878.Radio61379.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev137436.app343878.Radio61379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev137436.app343878.Radio61379.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev137436.app343878.Radio61379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev137436.app343878.Radio61379.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Shows the current state at once, before any broadcast arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves the playlist unless the manager is already saving.
        if (playlistExpandable && !Radio61379_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding does not stop playback started through startService. A bind still pending is
        // unbound too. bindRequested is cleared so onStart binds again.
        if (serviceBound || bindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Nulling audioCacheService sends menu actions through intents until the next connection.
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Forces fresh view lookups after a restart.
        titleText = null;
        seekBar = null;

        // A spinner still wanted is recorded again by expandPlaylist or onCreate when needed.
        hideRefreshProgress();
    }

    /**
     * A background of -1 leaves the control bar as it is; the foreground goes to
     * applyToolbarColor, where -1 means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

}
