/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * picking the work by intent action. A load reads a file through Playlist.PlaylistFile, rejects
 * data older than the requested age and puts the result in the static loadedPlaylist. An expand
 * builds a new playlist from string-array resources around loadedPlaylist and can save it; a save
 * writes loadedPlaylist to private storage. Each step stores a PlaylistManagerStatus in a volatile
 * field and in SharedPreferences, which the static queries read. Results go out as local
 * broadcasts, and CANCEL acts in onStartCommand.
 */
package com.mivorio.dev137436.app343878;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio61379_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service and by the static accessors; LOAD and EXPAND replace
     * it on success, and SAVE and EXPAND read it.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcaster;
    /**
     * Set on the main thread by a CANCEL intent in onStartCommand and read on the worker thread in
     * onHandleIntent, hence volatile; once set it stays true for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * The current file read or write; onStartCommand and onDestroy can set its state to CANCELLED
     * from another thread while the worker uses it.
     */
    private volatile Playlist.PlaylistFile fileTask;
    /**
     * The current expansion; cancelled from onStartCommand or onDestroy, and checked by
     * onHandleIntent after expand returns.
     */
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Holds the value last written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast report its name.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    public Radio61379_PlaylistManager() {
        super("Radio61379_PlaylistManager");
    }

    /**
     * Builds a LOAD intent whose max age is 0, which switches off the staleness check in
     * loadPlaylist, so a file of any age is accepted.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent i = new Intent("com.mivorio.dev137436.app343878.Radio61379.PlaylistManager.action.LOAD", null, context, Radio61379_PlaylistManager.class);
        i.putExtra("com.mivorio.dev137436.app343878.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.mivorio.dev137436.app343878.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Returns the playlist read from filename, or null when it is stale, missing, unreadable,
     * cancelled or the read ends in the ERROR state; the first three set STALE, NOT_FOUND or
     * ERROR_LOADING, and the last two leave the status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist pl = null;
        fileTask = new Playlist.PlaylistFile();
        if (fileTask != null) {
            try {
                // The clock is read before the read starts, so the age measures the file's stored
                // timestamp against the start of the load.
                long time = System.currentTimeMillis();
                fileTask.read(this, filename);
                if (!fileTask.isCancelled() && (fileTask.state != Playlist.PlaylistFile.FileTaskState.ERROR)) {
                    long dataAge = time - fileTask.timestamp;
                    // Example: with maxAge 86,400,000 (24 hours) and a timestamp 90,000,000 ms
                    // before time, dataAge is 90,000,000 and the data is STALE; a timestamp later
                    // than time gives a negative age and is STALE too. A maxAge of 0 or less
                    // accepts any age.
                    if (maxAge > 0L && (dataAge < 0L || dataAge > maxAge)) {
                        setStatus(PlaylistManagerStatus.STALE);
                        return null;
                    } else {
                        pl = new Playlist(fileTask, this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        // AudioService is told before onHandleIntent stores pl in loadedPlaylist
                        // and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(pl);
                        return pl;
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to give NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Writes pl to filename in the app's private files directory and sends PLAYLIST_SAVED; a null
     * playlist, a null or empty filename, or any IOException instead sets ERROR_SAVING and sends
     * an error broadcast.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistManagerStatus.SAVING);
        fileTask = new Playlist.PlaylistFile(pl);
        if (fileTask == null) {
            return;
        }
        try {
            fileTask.state = Playlist.PlaylistFile.FileTaskState.RUNNING;
            DataOutputStream os = null;
            try {
                // MODE_PRIVATE truncates an existing file of the same name, so the new data
                // replaces the old.
                os = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                fileTask.write(os);
                fileTask.state = Playlist.PlaylistFile.FileTaskState.DONE;
            } catch (IOException e) {
                fileTask.state = Playlist.PlaylistFile.FileTaskState.ERROR;
                // Rethrown after marking the task so the outer catch reports ERROR_SAVING and the
                // success broadcast below is skipped.
                throw e;
            } finally {
                if (os != null) {
                    // close sits in a nested finally so the stream is closed even when flush
                    // throws; an IOException from either also reaches the outer catch.
                    try {
                        os.flush();
                    } finally {
                        os.close();
                    }
                }
            }

            setStatus(PlaylistManagerStatus.SAVED);
            Intent i = new Intent();
            i.setAction("com.mivorio.dev137436.app343878.Radio61379.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.mivorio.dev137436.app343878.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(i);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Takes the STATUS extra from the status field, so callers set the status before calling; a
     * null filename or playlistId leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev137436.app343878.Radio61379.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev137436.app343878.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.mivorio.dev137436.app343878.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.mivorio.dev137436.app343878.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(i);
    }

    /**
     * Reads from SharedPreferences rather than the field, so any component with a Context can ask,
     * even with the service stopped; returns UNKNOWN when nothing is stored, and Enum.valueOf
     * throws IllegalArgumentException for a stored name that matches no constant.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        PlaylistManagerStatus sts = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences("com.mivorio.dev137436.app343878.Radio61379.PlaylistManager", MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains("STATUS")) {
                sts = PlaylistManagerStatus.valueOf(pref.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
            }
        }
        return sts;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Radio61379_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * commit writes synchronously on the calling thread, so a readStatus call right after this one
     * sees the new value.
     */
    private void setStatus(PlaylistManagerStatus sts) {
        status = sts;
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev137436.app343878.Radio61379.PlaylistManager", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", sts.name());
                editor.commit();
            }
        }
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * True while the manager holds a playlist and is loading or expanding it, so that a
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or PLAYLIST_EXPANDED broadcast is still to come.
     */
    static boolean hasPlaylist(Context context) {
        // The plain Context is wrapped because the status queries take a ContextWrapper.
        return (loadedPlaylist != null) && isLoading(new ContextWrapper(context));
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistManagerStatus sts = readStatus(context);
        // LOADING and EXPANDING both count as loading.
        return sts == PlaylistManagerStatus.LOADING || sts == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistManagerStatus sts = readStatus(context);
        // EXPANDING counts here as well as SAVING.
        return sts == PlaylistManagerStatus.SAVING || sts == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Action and broadcast names start with this string; the extra keys use a different prefix
     * without the Radio61379 segment.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev137436.app343878.Radio61379.PlaylistManager.";
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through LocalBroadcastManager, so only receivers registered in this
        // process get them; it must be set before onHandleIntent runs.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A write in progress is not marked cancelled, so a save running at destruction keeps its
        // state.
        if (status != PlaylistManagerStatus.SAVING) {
            if (fileTask != null) {
                // Tasks already DONE, ERROR or CANCELLED keep their state.
                if ((fileTask.state == Playlist.PlaylistFile.FileTaskState.PENDING) || (fileTask.state == Playlist.PlaylistFile.FileTaskState.RUNNING)) {
                    fileTask.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
                }
            }
        }
        if (expandTask != null) {
            if ((expandTask.state == Playlist.PlaylistExpander.ExpandTaskState.PENDING) || (expandTask.state == Playlist.PlaylistExpander.ExpandTaskState.RUNNING)) {
                expandTask.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        // LOAD sets LOADING before any check, so an empty or missing filename moves straight from
        // LOADING to ERROR_LOADING.
        if ("com.mivorio.dev137436.app343878.Radio61379.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistManagerStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev137436.app343878.PlaylistManager.extra.FILENAME");
            // Without the extra the limit is 86,400,000 ms; intents built by loadIntent carry 0
            // instead.
            long maxAge = intent.getLongExtra("com.mivorio.dev137436.app343878.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L); // 24 hours

            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist pl = loadPlaylist(filename, maxAge);
            // Cancellation from a CANCEL intent, the file task or the expand task overrides the
            // outcome, and a playlist that did load is then dropped.
            if (cancelled || ((fileTask != null) && fileTask.isCancelled()) || ((expandTask != null) && expandTask.isCancelled())) {
                setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (pl != null) {
                Intent i = new Intent();
                i.setAction("com.mivorio.dev137436.app343878.Radio61379.PlaylistManager.broadcast.PLAYLIST_LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // loadedPlaylist changes only on success; a failed load keeps the previous
                // playlist.
                loadedPlaylist = pl;
                i.putExtra("com.mivorio.dev137436.app343878.PlaylistManager.extra.FILENAME", filename);
                i.putExtra("com.mivorio.dev137436.app343878.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                broadcaster.sendBroadcast(i);
            }
            else {
                Intent i = new Intent();
                i.setAction("com.mivorio.dev137436.app343878.Radio61379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // Receivers learn the reason from STATUS: STALE, NOT_FOUND, ERROR_LOADING, or
                // LOADING when the read ended in the ERROR state without an exception.
                i.putExtra("com.mivorio.dev137436.app343878.PlaylistManager.extra.STATUS", status.name());
                i.putExtra("com.mivorio.dev137436.app343878.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(i);
            }
        }
        else if ("com.mivorio.dev137436.app343878.Radio61379.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistManagerStatus.EXPANDING);
            // A local snapshot, so a setLoadedPlaylist call from another thread does not change
            // the playlist midway.
            Playlist playlist = loadedPlaylist;
            if (playlist == null) {
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;

            // Each resource ID defaults to 0 when its extra is missing; all four must name
            // string-array resources for getStringArray below.
            int filesResId = intent.getIntExtra("com.mivorio.dev137436.app343878.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app343878.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app343878.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app343878.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.mivorio.dev137436.app343878.PlaylistManager.extra.FILENAME");

            // A null filename passes the empty check, and savePlaylist then rejects it with
            // ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev137436.app343878.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist expanded = null;
            if (cancelled) {
                setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander gets the loaded playlist's id, name, title, subtitle,
                    // description and options; the track lists come only from the four resource
                    // arrays.
                    expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expandTask == null) {
                        expanded = null;
                    }
                    else {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expandTask.title = playlist.title;
                        expandTask.subtitle = playlist.subtitle;
                        expandTask.description = playlist.description;
                        expandTask.options = playlist.options;

                        // Runs the expansion with the four arrays and takes its result; a null
                        // result leads to ERROR_EXPANDING below.
                        expanded = expandTask.expand(files, titles, descriptions, trackTypes).getResult();
                    }
                }
            }
            // Cancellation is checked after expand returns, so a cancelled expansion discards any
            // result it built.
            if (((expandTask != null) && expandTask.isCancelled())) {
                setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            else if (expanded == null) {
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                setStatus(PlaylistManagerStatus.EXPANDED);
                // AudioService gets the expanded playlist, which replaces loadedPlaylist below.
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev137436.app343878.Radio61379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before PLAYLIST_EXPANDED is sent, so receivers calling
                    // getLoadedPlaylist get the expanded playlist.
                    loadedPlaylist = expanded;
                    i.putExtra("com.mivorio.dev137436.app343878.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    broadcaster.sendBroadcast(i);
                }
                if (saveAfterExpanding) {
                    // The save follows the PLAYLIST_EXPANDED broadcast and moves the status from
                    // EXPANDED to SAVING, then SAVED or ERROR_SAVING.
                    savePlaylist(expanded, filename);
                }
            }
        }
        else if ("com.mivorio.dev137436.app343878.Radio61379.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistManagerStatus.SAVING);
            // Saves whatever loadedPlaylist holds; with none loaded, savePlaylist reports
            // ERROR_SAVING.
            Playlist playlist = loadedPlaylist;
            String filename = intent.getStringExtra("com.mivorio.dev137436.app343878.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
        }
        else if ("com.mivorio.dev137436.app343878.Radio61379.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app343878.Radio61379.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (fileTask != null) {
                    fileTask.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // stopSelf ends the service, which leads to onDestroy.
                stopSelf();
            }
        }
        // super still queues every intent, CANCEL included, and onHandleIntent then does nothing
        // for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
