package com.mivorio.dev137436.app343878;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with its selection, order and repeat mode.
 */
public class Playlist {

    public enum Repeat {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum Order {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Why the selection moves on: the user asked for the next track, or the current one ended.
     */
    public enum Advance {
        MANUAL,
        AUTOMATIC
    }

    /**
     * How the playlist was made: by hand, or expanded from the track resources.
     */
    public enum Expansion {
        NONE,
        AUTOMATIC
    }

    private static final Playlist NONE = new Playlist();
    private static final Random random = new Random();

    public String id;
    public String name;
    public String title;
    public String subtitle;
    public String description;
    public String options;
    public String path;
    public String folder;
    public Expansion expansion = Expansion.NONE;
    public Order order = Order.SEQUENTIAL;
    public Repeat repeat = Repeat.OFF;
    public long created;
    public long modified;
    public List<AudioItem> items = new ArrayList<>();
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    private int selection = -1;

    public Playlist() {
    }

    /**
     * Makes the playlist that a file task read.
     */
    public Playlist(PlaylistFile file, Context context) {
        copy(file.data, this);
    }

    private static void copy(Playlist from, Playlist to) {
        to.id = from.id;
        to.name = from.name;
        to.title = from.title;
        to.subtitle = from.subtitle;
        to.description = from.description;
        to.options = from.options;
        to.path = from.path;
        to.folder = from.folder;
        to.expansion = from.expansion;
        to.order = from.order;
        to.repeat = from.repeat;
        to.created = from.created;
        to.modified = from.modified;
        to.items = new ArrayList<>(from.items);
        to.playerState = from.playerState;
        to.selection = from.selection;
    }

    /**
     * The empty playlist, standing for "no playlist".
     */
    public static Playlist none() {
        return NONE;
    }

    /**
     * Whether this app keeps its playlist in a file and rebuilds it from the track resources,
     * as the bool resource playlist_expandable says.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public AudioItem itemAt(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String fileAt(int i) {
        AudioItem item = itemAt(i);
        return (item != null) ? item.file : null;
    }

    public boolean canPlay(int i) {
        AudioItem item = itemAt(i);
        return item != null && item.hasFile();
    }

    public int selection() {
        return selection;
    }

    /**
     * An index outside the list clears the selection.
     */
    public void setSelection(int i) {
        selection = isValidIndex(i) ? i : -1;
    }

    public AudioItem selectedItem() {
        return itemAt(selection);
    }

    /**
     * Moves the selection one back. At the first track it wraps to the last one only when all
     * tracks repeat. Returns the new selection, or -1 when it could not move.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        if (selection > 0) {
            selection--;
        } else if (selection == -1 || repeat == Repeat.ALL_TRACKS) {
            selection = items.size() - 1;
        } else {
            return -1;
        }
        return selection;
    }

    /**
     * Moves the selection to the track that follows by order and repeat mode. A track that ended
     * by itself is played again with ONE_TRACK. In sequence the list wraps at the end only with
     * ALL_TRACKS; with OFF there is nothing after the last track. Shuffle picks another track at
     * random. Returns the new selection, or -1 when there is none (the selection stays).
     */
    public int selectFollowing(Advance advance) {
        int n = items.size();
        if (n == 0) {
            return -1;
        }
        if (advance == Advance.AUTOMATIC && repeat == Repeat.ONE_TRACK && isValidIndex(selection)) {
            return selection;
        }
        int next;
        if (order == Order.SHUFFLE && n > 1) {
            next = random.nextInt(n - 1);
            if (next >= selection && selection >= 0) {
                next++;
            }
        } else if (selection + 1 < n) {
            next = selection + 1;
        } else if (repeat == Repeat.ALL_TRACKS) {
            next = 0;
        } else {
            return -1;
        }
        selection = next;
        return selection;
    }

    /**
     * True when both stand for the same playlist, whatever their items are now.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * Reads and writes a playlist as JSON, the form the playlist manager keeps it in.
     */
    public static class PlaylistFile {

        public enum FileTaskState {
            PENDING,
            RUNNING,
            DONE,
            ERROR,
            CANCELLED
        }

        public volatile FileTaskState state = FileTaskState.PENDING;
        /**
         * When the playlist was made, in milliseconds since 1970.
         */
        public long timestamp;
        Playlist data = new Playlist();

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            copy(playlist, data);
            timestamp = playlist.created;
        }

        public boolean isCancelled() {
            return state == FileTaskState.CANCELLED;
        }

        /**
         * Reads the app-private file. A missing file throws FileNotFoundException, and a file that
         * is not a playlist throws IOException.
         */
        public void read(Context context, String filename) throws IOException {
            state = FileTaskState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
            } catch (FileNotFoundException e) {
                state = FileTaskState.ERROR;
                throw e;
            }
            try {
                fromJson(new JSONObject(bytes.toString("UTF-8")));
            } catch (JSONException | IllegalArgumentException e) {
                state = FileTaskState.ERROR;
                throw new IOException("Not a playlist: " + filename, e);
            }
            if (!isCancelled()) {
                state = FileTaskState.DONE;
            }
        }

        public void write(DataOutputStream os) throws IOException {
            try {
                os.write(toJson().toString(2).getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", data.id);
            json.put("name", data.name);
            json.put("title", data.title);
            json.put("subtitle", data.subtitle);
            json.put("description", data.description);
            json.put("options", data.options);
            json.put("path", data.path);
            json.put("folder", data.folder);
            json.put("expansion", data.expansion.name());
            json.put("order", data.order.name());
            json.put("repeat", data.repeat.name());
            json.put("created", timestamp);
            json.put("modified", data.modified);
            json.put("selection", data.selection);
            JSONArray array = new JSONArray();
            for (AudioItem item : data.items) {
                JSONObject o = new JSONObject();
                o.put("file", item.file);
                o.put("title", item.title);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                o.put("description", item.description);
                o.put("type", item.type.name());
                array.put(o);
            }
            json.put("items", array);
            return json;
        }

        private void fromJson(JSONObject json) throws JSONException {
            data.id = text(json, "id");
            data.name = text(json, "name");
            data.title = text(json, "title");
            data.subtitle = text(json, "subtitle");
            data.description = text(json, "description");
            data.options = text(json, "options");
            data.path = text(json, "path");
            data.folder = text(json, "folder");
            data.expansion = Expansion.valueOf(json.getString("expansion"));
            data.order = Order.valueOf(json.getString("order"));
            data.repeat = Repeat.valueOf(json.getString("repeat"));
            timestamp = json.getLong("created");
            data.created = timestamp;
            data.modified = json.getLong("modified");
            JSONArray array = json.getJSONArray("items");
            data.items = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                data.items.add(new AudioItem(text(o, "file"), text(o, "title"), text(o, "artist"), text(o, "album"),
                        text(o, "year"), text(o, "description"), AudioItem.Type.valueOf(o.getString("type"))));
            }
            data.setSelection(json.optInt("selection", -1));
        }

        private static String text(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }
    }

    /**
     * Builds a playlist from the four track resource arrays.
     */
    public static class PlaylistExpander {

        public enum ExpandTaskState {
            PENDING,
            RUNNING,
            DONE,
            ERROR,
            CANCELLED
        }

        public String id;
        public String name;
        public String title;
        public String subtitle;
        public String description;
        public String options;
        public String path;
        public Expansion expansion = Expansion.AUTOMATIC;
        public Order order = Order.SEQUENTIAL;
        public Repeat repeat = Repeat.OFF;
        public List<AudioItem> items;
        public volatile ExpandTaskState state = ExpandTaskState.PENDING;
        public long timestamp;
        private Playlist result;

        /**
         * An expander for the screen: the playlist is named after its class.
         */
        public PlaylistExpander(Context context) {
            this(context.getClass().getName(), context.getClass().getSimpleName());
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = ExpandTaskState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandTaskState.CANCELLED;
        }

        /**
         * The playlist as set up so far.
         */
        public Playlist build() {
            Playlist pl = new Playlist();
            pl.id = id;
            pl.name = name;
            pl.title = title;
            pl.subtitle = subtitle;
            pl.description = description;
            pl.options = options;
            pl.path = path;
            pl.expansion = expansion;
            pl.order = order;
            pl.repeat = repeat;
            pl.created = (timestamp != 0L) ? timestamp : System.currentTimeMillis();
            pl.modified = pl.created;
            if (items != null) {
                pl.items = new ArrayList<>(items);
            }
            return pl;
        }

        /**
         * Makes one track of each position of the arrays, which must have the same length and
         * name a track type each. The result is null when they don't, or when cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            result = null;
            if (isCancelled()) {
                return this;
            }
            state = ExpandTaskState.RUNNING;
            if (files == null || titles == null || descriptions == null || trackTypes == null
                    || files.length != titles.length || files.length != descriptions.length
                    || files.length != trackTypes.length) {
                state = ExpandTaskState.ERROR;
                return this;
            }
            items = new ArrayList<>(files.length);
            try {
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.file = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    builder.type = AudioItem.Type.valueOf(trackTypes[i]);
                    items.add(builder.build());
                }
            } catch (IllegalArgumentException e) {
                state = ExpandTaskState.ERROR;
                return this;
            }
            timestamp = System.currentTimeMillis();
            result = build();
            state = ExpandTaskState.DONE;
            return this;
        }

        public Playlist getResult() {
            return result;
        }
    }
}
