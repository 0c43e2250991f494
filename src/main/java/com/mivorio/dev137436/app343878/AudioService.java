package com.mivorio.dev137436.app343878;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. Screens bind to it and send it the actions
 * PLAY (extra TRACK_INDEX), PAUSE, STOP, PREV and NEXT; it tells them what it does through local
 * broadcasts. A track that the offline cache holds is played from its file, an asset from the
 * playlist's folder, and anything else is streamed.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION = "com.mivorio.dev137436.app343878.audio.action.";
    private static final String BROADCAST = "com.mivorio.dev137436.app343878.broadcast.";
    private static final String EXTRA = "com.mivorio.dev137436.app343878.extra.";

    /**
     * The running service, which the playlist manager tells of the playlists it loads.
     */
    private static volatile AudioService instance;

    public int playerType;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    private boolean streaming;
    private boolean autoStart;
    /**
     * A PLAY for a playlist that the service did not have waits here until the manager loads it.
     */
    private String waitingPlaylistId;
    private int waitingTrack = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The track belongs to a playlist the service doesn't hold: have it loaded first.
                waitingPlaylistId = playlistId;
                waitingTrack = index;
                String title = intent.getStringExtra(EXTRA + "TITLE");
                if (title != null) {
                    broadcastNowPlaying(title);
                }
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        clearQueue();
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.previous() != -1) {
                play(playlist.selection());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.selectFollowing(Playlist.Advance.MANUAL) != -1) {
                play(playlist.selection());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index, or resumes it when it is the paused one. -1 stands for the
     * selection, or the first track when there is none.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            index = Math.max(playlist.selection(), 0);
        }
        AudioItem item = playlist.itemAt(index);
        if (item == null || !item.hasFile()) {
            return;
        }
        if (state == PlayerState.Paused && player != null && index == playlist.selection() && item.equals(currentItem)) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        playlist.setSelection(index);
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
            String cachedPath = (cache != null && cache.isDownloaded(item.file)) ? cache.getFilePath(item.file) : "";
            if (cachedPath.length() > 0 && new File(cachedPath).exists()) {
                player.setDataSource(cachedPath);
                streaming = false;
            } else if (item.isAsset()) {
                String path = (playlist.folder != null && playlist.folder.length() > 0) ? playlist.folder + "/" + item.file : item.file;
                AssetFileDescriptor asset = getAssets().openFd(path);
                try {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                } finally {
                    asset.close();
                }
                streaming = false;
            } else {
                player.setDataSource(item.file);
                streaming = true;
            }
            setState(PlayerState.Preparing);
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            broadcastNowPlaying(getTrackTitle());
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void pause() {
        if (state == PlayerState.Playing && player != null) {
            player.pause();
            setState(PlayerState.Paused);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", getPosition());
            broadcast(intent);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
    }

    /**
     * The current track could not be played: playback stops and the screens are told why.
     */
    private void fail() {
        String title = getTrackTitle();
        stop();
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_unable_to_play, title));
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.selectFollowing(Playlist.Advance.AUTOMATIC) != -1) {
            play(playlist.selection());
        } else {
            stop();
            broadcastNowPlaying("");
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void broadcastNowPlaying(String text) {
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Plays the track that waits for this playlist, if any.
     */
    private void onPlaylistReady(Playlist pl) {
        if (waitingPlaylistId != null && waitingPlaylistId.equals(pl.id) && pl.isValidIndex(waitingTrack)) {
            int track = waitingTrack;
            clearQueue();
            setPlaylist(pl);
            play(track);
        }
    }

    private static void post(final Playlist pl) {
        final AudioService service = instance;
        if (service != null && pl != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.onPlaylistReady(pl);
                }
            });
        }
    }

    /**
     * The playlist manager loaded a playlist (on its worker thread).
     */
    static void onPlaylistLoaded(Playlist pl) {
        post(pl);
    }

    /**
     * The playlist manager expanded a playlist (on its worker thread).
     */
    static void onPlaylistExpanded(Playlist pl) {
        post(pl);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * With auto-start on, a stopped service starts playing the new playlist's selection.
     */
    public void setPlaylist(Playlist pl) {
        playlist = pl;
        if (autoStart && pl != null && pl.size() > 0 && state == PlayerState.Stopped) {
            play(pl.selection());
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The title of the current track, its file when it has no title, or "" when there is none.
     */
    public String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title
                : (currentItem.file != null ? currentItem.file : "");
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /**
     * The position in the current track in milliseconds, or -1 when nothing is playing or paused.
     */
    public int getPosition() {
        return (player != null && (state == PlayerState.Playing || state == PlayerState.Paused))
                ? player.getCurrentPosition() : -1;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isPreparing() {
        return state == PlayerState.Preparing;
    }

    /**
     * True when the current track comes over the network, false when it plays from a file here.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setRepeat(Playlist.Repeat repeat) {
        if (playlist != null) {
            playlist.repeat = repeat;
        }
    }

    public Playlist.Order getOrder() {
        return (playlist != null) ? playlist.order : Playlist.Order.SEQUENTIAL;
    }

    /**
     * Drops a track that waits for its playlist to be loaded.
     */
    public void clearQueue() {
        waitingPlaylistId = null;
        waitingTrack = -1;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }
}
