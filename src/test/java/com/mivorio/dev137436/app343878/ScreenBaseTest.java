/*
 * Tests the base screen shared by the app's screens (toolbar, menu, colours, parent navigation),
 * the ringtone service, several custom views and static helper rules, all under Robolectric. Child
 * overrides the parent lookup with static fields, so each case can choose the parent names and
 * their reachability before the screen is built. MediaStore is a ContentProvider that stands in
 * the place of the media provider, recording the rows that SetRingtoneService inserts so the tests
 * can look up the URI that RingtoneManager reports as the default for each sound type. The @Before
 * method clears the static playlist and builds a new Host, and start() builds a screen and settles
 * it.
 */
package com.mivorio.dev137436.app343878;

import static android.media.RingtoneManager.*;
import static android.os.Environment.*;
import static com.mivorio.dev137436.app343878.AudioItem.Type.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.database.Cursor;
import android.graphics.*;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.*;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.ManifestParser;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;
import java.io.*;
import java.nio.file.Files;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest {

    /**
     * Prefix for the ringtone service's extras and reply actions.
     */
    private static final String RINGTONE = "com.mivorio.dev137436.app343878.SetRingtoneService.";
    /**
     * Colours compared as ARGB ints, and the action bar flag that means an up arrow is shown.
     */
    private static final int GREEN = 0xFF2E7D32, BLUE = 0xFF1565C0, UP = ActionBar.DISPLAY_HOME_AS_UP;
    private Host host;
    private Application app;

    /** A screen that names its parents; Robolectric builds it without a manifest entry. */
    public static class Child extends Radio61379 {
        /**
         * Static because Robolectric constructs the activity itself; a test sets these before
         * start().
         */
        static String[] parents;
        static boolean reachable;

        @Override public String[] getParentClassNamesArray() { return parents; }
        @Override protected boolean isParentReachable() { return reachable; }
    }

    /** The device's media store (host's part): keeps the rows inserted, tells their type. */
    public static class MediaStore extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Returns the given URI with the row count as its id, so ids start at 1 and the first row
         * is id 1.
         */
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        /**
         * Answers with the MIME type that was stored in the row itself.
         */
        @Override public String getType(Uri uri) { return row(uri).getAsString("mime_type"); }
        /**
         * Maps id n back to list index n minus 1; an id of 0 or one above the row count throws.
         */
        ContentValues row(Uri uri) { return rows.get((int) ContentUris.parseId(uri) - 1); }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    @Before
    public void open() throws Exception {
        Radio61379_PlaylistManager.setLoadedPlaylist(null);
        Host.station();
        host = new Host();
        app = host.app;
    }

    private <T extends Radio61379> T start(Class<T> cls) {
        T screen = Robolectric.buildActivity(cls).setup().get();
        host.settle();
        return screen;
    }

    private static int options(Radio61379 screen) {
        return screen.getSupportActionBar().getDisplayOptions();
    }

    @Test
    public void screenOpensWithItsToolbarMenuAndColours() {
        // Only create() is run first, so the toolbar colour can be set before the later lifecycle
        // steps read it.
        ActivityController<Radio61379> controller = Robolectric.buildActivity(Radio61379.class).create();
        Radio61379 screen = controller.get();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(GREEN); // as a theme could: MivorioActivity reports the toolbar's own colour
        controller.start().postCreate(null).resume().visible();
        host.settle();

        assertEquals("Radio 61379", toolbar.getTitle().toString());
        // Radio61379 names no parent, so the up flag is clear.
        assertEquals(0, options(screen) & UP);
        assertNull(toolbar.getMenu().findItem(R.id.share));
        assertNotNull(toolbar.getMenu().findItem(R.id.refresh));
        assertNotNull(toolbar.getMenu().findItem(R.id.repeat_mode_all));

        // The control bar and the status bar both take the colour set on the toolbar.
        assertEquals(GREEN, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(GREEN, screen.getWindow().getStatusBarColor());
        for (int id : new int[]{R.id.play, R.id.pause, R.id.stop}) { // white on the theme's blue toolbar
            assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), ((ImageView) screen.findViewById(id)).getColorFilter());
        }
        assertEquals(Color.WHITE, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) screen.findViewById(R.id.time_current)).getCurrentTextColor());
        // The ad container is present in the layout but has no children.
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    private void setAs(String file, AudioItem.Type kind, int type) {
        // Calls the service directly, as its worker thread would, with one item and one ringtone
        // type, then idles the main looper so its reply broadcast reaches the collector.
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(new Intent()
                .putExtra(RINGTONE + "AUDIO_ITEM", new AudioItem(file, "Tone", null, null, null, null, kind))
                .putExtra(RINGTONE + "RINGTONE_TYPE", type));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setRingtoneServiceCopiesTheTrackAndMakesItTheDefaultSound() throws Exception {
        List<Intent> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter(RINGTONE + "RINGTONE_SET");
        filter.addAction(RINGTONE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.collect(filter, replies);
        MediaStore media = new MediaStore();
        ShadowContentResolver.registerProviderInternal("media", media);
        // The same provider is registered under both authorities, so inserts and lookups by either
        // one land in one row list.
        ShadowContentResolver.registerProviderInternal("0@media", media); // as RingtoneManager asks it
        byte[] chime = app.getAssets().open("chime.wav").readAllBytes();
        // Expected bytes for the remote case come from a project file, read relative to the
        // working directory.
        byte[] remote = Files.readAllBytes(new File("stubs/station/harbour_lights.wav").toPath());
        // Columns: file, item type, ringtone type, public directory, expected bytes, and the media
        // flag that should be true.
        Object[][] cases = {{"chime.wav", ASSET_FILE, TYPE_RINGTONE, DIRECTORY_RINGTONES, chime, "is_ringtone"},
                {"http://127.0.0.1:8061/files/harbour_lights.wav", REMOTE_FILE, TYPE_NOTIFICATION, DIRECTORY_NOTIFICATIONS,
                        remote, "is_notification"},
                {"chime.wav", ASSET_FILE, TYPE_ALARM, DIRECTORY_ALARMS, chime, "is_alarm"}};
        for (Object[] c : cases) {
            int type = (Integer) c[2];
            setAs((String) c[0], (AudioItem.Type) c[1], type);
            // The copy is named after the last path segment of the item's URI, so the remote case
            // becomes harbour_lights.wav in the Notifications directory.
            File copy = new File(getExternalStoragePublicDirectory((String) c[3]), Uri.parse((String) c[0]).getLastPathSegment());
            assertArrayEquals((byte[]) c[4], Files.readAllBytes(copy.toPath()));
            // The default URI for the type must point at the row that was inserted, whose _data is
            // the copy's path.
            ContentValues row = media.row(getActualDefaultRingtoneUri(app, type));
            assertEquals(copy.getAbsolutePath(), row.getAsString("_data"));
            assertTrue(row.getAsBoolean((String) c[5]));
            // Removing each reply keeps the list holding only the error replies once the loop
            // ends.
            Intent reply = replies.remove(0);
            assertEquals(RINGTONE + "RINGTONE_SET", reply.getAction());
            assertEquals(type, reply.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        }
        setAs("http://127.0.0.1:8061/live", LIVE_STREAM, TYPE_RINGTONE);
        setAs("missing.wav", ASSET_FILE, TYPE_RINGTONE);
        // A live stream and a missing asset each give exactly one ERROR reply; only the first
        // reply's message is checked.
        assertEquals(2, replies.size());
        assertEquals("Invalid parameters", replies.get(0).getStringExtra(RINGTONE + "ERROR_MESSAGE"));
        for (Intent reply : replies) {
            assertEquals(RINGTONE + "ERROR", reply.getAction());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theFirstCommitsViewsWorkInTheLayouts() {
        Radio61379 screen = start(Radio61379.class);
        ScrimInsetsLinearLayout root = (ScrimInsetsLinearLayout) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // Insets of 24 px at the top and 48 px at the bottom; the root reports them handled.
        assertTrue(root.fitSystemWindows(new Rect(0, 24, 0, 48)));
        int h = root.getHeight(), scrim = 0x44; // @color/scrim is #44000000
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Row 30 lies below the 24 px top inset, so it shows the plain toolbar blue.
        assertEquals(BLUE, bitmap.getPixel(5, 30));
        int band = bitmap.getPixel(5, 10);
        // Row 10 lies inside the top inset, where the scrim darkens each channel to channel times
        // (255 - 0x44) / 255; for blue's 0xC0 that is 192 * 187 / 255, about 140.8; shifts 0, 8
        // and 16 pick the blue, green and red bytes.
        for (int shift : new int[]{0, 8, 16}) {
            assertEquals((BLUE >> shift & 0xFF) * (255 - scrim) / 255f, band >> shift & 0xFF, 1.5);
        }
        // Inside the bottom inset only the scrim is drawn, so the pixel is its alpha over black;
        // at 60 px up, outside the inset, nothing is drawn.
        assertEquals(scrim << 24, bitmap.getPixel(5, h - 10));
        assertEquals(0, bitmap.getPixel(5, h - 60));

        // Focus goes to the play button, yet the title view reports itself focused.
        screen.findViewById(R.id.play).requestFocus();
        assertTrue(((ScrollingTextView) screen.findViewById(R.id.track_title)).isFocused());

        RecyclerView list = screen.findViewById(R.id.recycler);
        assertTrue(list instanceof DetachingRecyclerView && list.getAdapter() != null);
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());

        // The manifest names GlideConfiguration as the first Glide module, and the Glide instance
        // for the app decodes as ARGB_8888, read by reflection from a private field.
        assertTrue(new ManifestParser(app).parse().get(0) instanceof GlideConfiguration);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(Glide.get(app), "decodeFormat"));
    }

    @Test
    public void contrastBlendParentAndPreferenceRules() {
        assertEquals(Color.WHITE, ThemeAttributes.contrastColor(BLUE));
        assertEquals(Color.BLACK, ThemeAttributes.contrastColor(0xFFFF6400)); // red and green weigh more than blue
        // The two greys show that the change from white to black falls between channel values 0x7F
        // and 0x80.
        assertEquals(Color.WHITE, ThemeAttributes.contrastColor(0xFF7F7F7F));
        assertEquals(Color.BLACK, ThemeAttributes.contrastColor(0xFF808080));
        // In both cases each colour channel equals a quarter of the first colour plus three
        // quarters of the second, with the second's alpha: 0x00 / 4 + 0xFF * 3 / 4 gives 0xBF, and
        // 0xFF / 4 gives 0x3F.
        assertEquals(0x80BFBFBF, ThemeAttributes.blendColor(0xFF000000, 0x80FFFFFF));
        assertEquals(0xFF3F2F1F, ThemeAttributes.blendColor(0xFFFFBF7F, 0xFF000000));

        Child.reachable = true;
        // The first name matches no class and is skipped, so the second becomes the parent.
        Child.parents = new String[]{"no.such.Screen", Radio61379.class.getName()};
        Child child = start(Child.class);
        assertSame(Radio61379.class, child.getParentClass());
        assertEquals(UP, options(child) & UP);
        shadowOf(child).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(child).getNextStartedActivity();
        assertEquals(Radio61379.class.getName(), up.getComponent().getClassName());
        // Going up starts the parent with only FLAG_ACTIVITY_CLEAR_TOP and finishes the child.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, up.getFlags());
        assertTrue(child.isFinishing());
        // No parent results from an empty list, from a list of unknown names, from null, or from a
        // valid name when the parent is not reachable; the up flag is clear in each case.
        Object[][] none = {{true, new String[0]}, {true, new String[]{"no.such.Screen"}}, {true, null},
                {false, new String[]{Radio61379.class.getName()}}};
        for (Object[] c : none) {
            Child.reachable = (Boolean) c[0];
            Child.parents = (String[]) c[1];
            child = start(Child.class);
            assertNull(child.getParentClass());
            assertEquals(0, options(child) & UP);
        }
        MivorioActivity.ThemeHelper theme = new MivorioActivity.ThemeHelper();
        // The "material" theme is allowed for this app and "dark" is not.
        assertTrue(theme.isAllowed(app, "material") && !theme.isAllowed(app, "dark"));

        assertEquals(PlayerMode.STREAM, PodcastPreferences.getPlayerMode(app));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("player_mode", "DOWNLOAD").commit();
        assertEquals(PlayerMode.DOWNLOAD, PodcastPreferences.getPlayerMode(app));
        // An unknown mode name falls back to STREAM, the same value as when nothing is stored.
        prefs.edit().putString("player_mode", "FAST").commit();
        assertEquals(PlayerMode.STREAM, PodcastPreferences.getPlayerMode(app));
        assertEquals("Radio 61379", AppInfo.getAppName(app, AppInfo.getAppNameResId(app)));
        // A resource id of 0 still gives the app name.
        assertEquals("Radio 61379", AppInfo.getAppName(app, 0));
    }
}
