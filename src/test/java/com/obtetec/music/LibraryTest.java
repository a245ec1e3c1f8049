/*
 * Robolectric tests of browsing the library: the home tiles and drawer, the songs, artists, albums
 * and folders tabs, a group's song list with sorting and playing, search, and row recycling. The
 * songs come from MediaStoreProvider. useLibrary registers ChangedStore under the same authority,
 * so that a test can rewrite a column or return no rows at all. Several views hold rows with the
 * same ids, so helpers such as views, rowTitles and tapGroup search the view tree and keep only
 * shown or on-screen matches. Loading runs on background workers, so checks poll through shows and
 * Screens.waitFor instead of asserting at once.
 */
package com.obtetec.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtetec.music.device.MediaStoreProvider;
import com.obtetec.music.device.Screens;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import unnamed.MenuConfig;
import unnamed.MusicManager;
import unnamed.PlayQueueManager;
import unnamed.Playlist;
import unnamed.Song;
import unnamed.TaskExecutor;

/** Browsing the library, its groups and search from the main screen. */
public class LibraryTest extends AppTestCase {
    /**
     * Titles of all six songs in A-Z order; CITY holds the three songs of the City Lines album and
     * folder, in the same order.
     */
    private static final String ALL = "[Last Platform, Morning Light, Neon Rain, Night Tram, Paper Boats, Quiet River]";
    private static final String CITY = "[Last Platform, Neon Rain, Night Tram]";

    /** The device's media library with its audio rows passed through a change. */
    public static class ChangedStore extends MediaStoreProvider {
        /**
         * Static so that the provider instance Robolectric creates sees the change set by
         * useLibrary; nothing here resets it between tests.
         */
        static UnaryOperator<Cursor> change;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query to the provider, whatever its uri, passes through change, so a change
            // must accept any cursor it is given.
            return change.apply(super.query(uri, projection, selection, args, order));
        }
    }

    @Test
    public void libraryLoadsSongsGroupsAndRecentlyAdded() {
        // MediaStore's "<unknown>" for one artist.
        useLibrary(cursor -> new CursorWrapper(cursor) {
            // Only getString is rewritten, so the artist is replaced wherever the app reads that
            // column as a string.
            @Override
            public String getString(int column) {
                String value = super.getString(column);
                return "Leo Marsh".equals(value) ? "<unknown>" : value;
            }
        });
        SmartMainActivity main = startFromLauncher();
        MusicManager manager = main.musicManager;
        List<Song> songs = manager.getAllTracks();
        assertEquals(ALL, titles(songs).toString());
        Song song = songs.get(1);
        // Index 1 is Morning Light, with id 1 and a duration of 184000 ms (3 min 4 s), read from
        // the store's columns.
        assertEquals("1|Anna Reed|Blue Hours|184000", song.getId() + "|" + song.getArtist() + "|" + song.getAlbum() + "|" + song.getDuration());
        assertTrue(song.getPath().endsWith("/Music/Blue Hours/morning_light.mp3"));
        // The cover uri is the album-art base followed by the song's album id.
        assertEquals("content://media/external/audio/albumart/" + song.getAlbumId(), song.getAlbumArtUri().toString());
        // dateAdded is in seconds: the song was added about 40 days ago, with 600 s allowed for
        // drift.
        assertEquals(System.currentTimeMillis() / 1000 - 40 * 24 * 3600, song.getDateAdded(), 600);
        assertEquals("[Last Platform, Neon Rain, Night Tram, Paper Boats]", titles(manager.getTracksByType(2).subList(0, 4)).toString());
        // Group types 4, 3 and 2 are artists, albums and folders. titles prefixes each group with
        // its class's simple name, so artists read as Playlist and albums and folders as Album and
        // Folder. The rewritten artist sorts first as <unknown>.
        assertEquals("[Playlist <unknown>, Playlist Anna Reed, Playlist Mira Stone]", titles(manager.getGroupsByType(4)).toString());
        assertEquals("[Album Blue Hours, Album City Lines]", titles(manager.getGroupsByType(3)).toString());
        assertEquals("[Folder Blue Hours, Folder City Lines]", titles(manager.getGroupsByType(2)).toString());
        main.findViewById(R.id.layout_all_artist).performClick();
        // On screen the <unknown> artist is shown as Unknown.
        assertTrue(shows(main, "Unknown"));
    }

    @Test
    public void homeTilesAndDrawerRowsOpenScreens() {
        SmartMainActivity main = startMain();
        // Home counts: six songs, three artists, two albums, no playlists and no favorites.
        assertTrue(shows(main, "6 songs", "3 artists", "2 albums", "0 playlists", "0 songs"));
        // The first seven entries open screens inside the main activity and are checked by toolbar
        // title. The last three start activities and are checked by the end of their class names.
        String[] screens = {"All songs", "Hot music", "Artists", "Albums", "Favorites", "Playlists", "Videos",
                "SmartEqualizerActivity", "SmartThemeActivity", "SmartSocialActivity"};
        for (int i = 0; i < screens.length; i++) {
            // Below 6 the index picks a library tile, else a settings tile at i - 6; for example,
            // i = 7 is settings tile 1.
            main.findViewById(i < 6 ? MenuConfig.LIBRARY_LAYOUT_IDS[i] : MenuConfig.SETTINGS_LAYOUT_IDS[i - 6]).performClick();
            Screens.pass(300);
            if (i < 7) {
                assertEquals(screens[i], Screens.title(main));
                Screens.back(main);
                assertEquals("Home", Screens.title(main));
            } else {
                assertTrue(shadowOf(main).getNextStartedActivity().getComponent().getClassName().endsWith(screens[i]));
            }
        }
        // A favourite from the songs list makes the favourites count singular.
        main.findViewById(R.id.layout_all_songs).performClick();
        assertTrue(shows(main, "Quiet River"));
        // Taps the first favourite icon found, in tree order, in the all-songs fragment.
        views(fragment(main, "TAG_ALL_MUSIC").getView(), v -> v.getId() == R.id.img_favorite).get(0).performClick();
        Screens.back(main);
        // The home count is refreshed after back, so it is polled until it reads singular.
        assertTrue(Screens.waitFor(() -> "1 song".equals(text(main, R.id.tv_number_favorite)), TIMEOUT_MS));
        // Each drawer row opens its screen and is highlighted; back highlights Home again.
        String[] titles = {"All songs", "Recently played", "Folders"};
        // Rows 1 to 3 of the drawer; row 0 is Home, which is highlighted again after each back.
        for (int row = 1; row <= 3; row++) {
            tapRow(main, row);
            assertEquals(titles[row - 1], Screens.title(main));
            assertTrue(highlighted(main, row));
            assertFalse(highlighted(main, 0));
            Screens.back(main);
            assertTrue(highlighted(main, 0));
            assertEquals("Home", Screens.title(main));
        }
        tapRow(main, 4);
        // No camera: the background row goes straight to the gallery.
        assertEquals(Intent.ACTION_PICK, shadowOf(main).getNextStartedActivity().getAction());
        // Row 5 starts the settings activity.
        tapRow(main, 5);
        assertTrue(shadowOf(main).getNextStartedActivity().getComponent().getClassName().endsWith("SmartSettingActivity"));
    }

    @Test
    public void songsArtistsAlbumsFoldersTabs() {
        SmartMainActivity main = startMain();
        tapRow(main, 1);
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tab_layout);
        // The four tab labels are single symbols, compared as one joined string.
        assertEquals("\u266b\u263a\u25c9\u25a4", "" + tabs.getTabAt(0).getText() + tabs.getTabAt(1).getText()
                + tabs.getTabAt(2).getText() + tabs.getTabAt(3).getText());
        // Tab 0 lists all songs in A-Z order.
        assertTrue(Screens.waitFor(() -> ALL.equals(rowTitles(main)), TIMEOUT_MS));
        // For each tab: its title, the group names it shows, and a song count shown for one of its
        // groups.
        String[][] shown = {{"Artists", "Anna Reed", "Leo Marsh", "Mira Stone", "2 songs"},
                {"Albums", "Blue Hours", "City Lines", "3 songs"}, {"Folders", "Blue Hours", "City Lines", "3 songs"}};
        for (int tab = 1; tab <= 3; tab++) {
            tabs.getTabAt(tab).select();
            assertTrue(shows(main, shown[tab - 1]));
            assertEquals(shown[tab - 1][0], Screens.title(main));
        }
    }

    @Test
    public void emptyLibraryShowsNoGroupTexts() {
        // Closes the real cursor and returns one with no columns and no rows, so every list and
        // count is empty.
        useLibrary(cursor -> {
            cursor.close();
            return new MatrixCursor(new String[0]);
        });
        SmartMainActivity main = startMain();
        assertEquals("0 songs", text(main, R.id.tv_number_song));
        tapRow(main, 1);
        assertTrue(shows(main, "Nothing to show"));
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tab_layout);
        // Each group tab shows its own empty text instead of the shared "Nothing to show".
        String[] empty = {"No artists found", "No albums found", "No folders found"};
        for (int tab = 1; tab <= 3; tab++) {
            tabs.getTabAt(tab).select();
            assertTrue(shows(main, empty[tab - 1]));
        }
    }

    @Test
    public void groupSongsSortShufflePlayAndBack() {
        SmartMainActivity main = startMain();
        // Row 3 opens Folders; City Lines is the folder with three songs.
        tapRow(main, 3);
        tapGroup(main, "City Lines");
        assertEquals("City Lines", Screens.title(main));
        View header = fragment(main, "TAG_DETAIL_TRACK").getView();
        assertEquals("3 songs", ((TextView) header.findViewById(R.id.tv_number_song)).getText().toString());
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // While a group's songs are shown, the drawer is locked closed and the toolbar shows the
        // back icon; after back both are restored below.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        assertEquals(main.backIcon, toolbar.getNavigationIcon());
        // Each entry in turn reorders the list: longest, newest, shortest, oldest, A-Z, Z-A.
        int[] modes = {4, 2, 5, 3, 0, 1};
        String[] orders = {"[Last Platform, Night Tram, Neon Rain]", "[Last Platform, Neon Rain, Night Tram]",
                "[Neon Rain, Night Tram, Last Platform]", "[Night Tram, Neon Rain, Last Platform]",
                "[Last Platform, Neon Rain, Night Tram]", "[Night Tram, Neon Rain, Last Platform]"};
        for (int i = 0; i < modes.length; i++) {
            // Each round opens the sort dialog and picks position modes[i]: 0 A-Z, 1 Z-A, 2
            // newest, 3 oldest, 4 longest, 5 shortest, as the matching orders entries show.
            main.findViewById(R.id.fb_sortby).performClick();
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            ((ListView) views(dialog, v -> v instanceof ListView).get(0)).performItemClick(null, modes[i], modes[i]);
            // Copied to an effectively final local so the lambda can use it.
            String order = orders[i];
            assertTrue(order, Screens.waitFor(() -> order.equals(rowTitles(main)), TIMEOUT_MS));
        }
        // Plays the list in the last order chosen, Z-A.
        main.findViewById(R.id.fb_play).performClick();
        assertPlays(orders[5]);
        Screens.back(main);
        // Back leaves the group for Folders, with drawer row 3 highlighted.
        assertEquals("Folders", Screens.title(main));
        assertTrue(highlighted(main, 3));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
        assertEquals(main.menuIcon, toolbar.getNavigationIcon());
        // An artist's and an album's songs return to their own tabs.
        String[] kinds = {"Mira Stone", "Artists", "Blue Hours", "Albums"};
        // Tab 1 (Artists) taps kinds[0] and tab 2 (Albums) taps kinds[2]; after back the title
        // must be kinds[1] or kinds[3].
        for (int tab = 1; tab <= 2; tab++) {
            ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(tab).select();
            tapGroup(main, kinds[2 * tab - 2]);
            Screens.back(main);
            assertEquals(kinds[2 * tab - 1], Screens.title(main));
        }
    }

    @Test
    public void searchListsMatchesAndPlaysResult() {
        SmartMainActivity main = startMain();
        // Search opens on all six songs.
        main.findViewById(R.id.action_search).performClick();
        assertTrue(Screens.waitFor(() -> ALL.equals(rowTitles(main)), TIMEOUT_MS));
        assertEquals("Search music", Screens.title(main));
        SearchView search = main.searchView;
        // setQuery with false filters the list without submitting; text that matches nothing
        // leaves it empty.
        search.setQuery("zzz", false);
        assertTrue(shows(main, "Nothing to show"));
        // The empty query keeps the last matches. "CITY" matches the three City Lines songs in any
        // case, although no title contains it.
        String[] queries = {"anna", "", "tram", "CITY"};
        String[] results = {"[Morning Light, Quiet River]", "[Morning Light, Quiet River]", "[Night Tram]", CITY};
        for (int i = 0; i < queries.length; i++) {
            search.setQuery(queries[i], false);
            Screens.pass(300);
            String result = results[i];
            assertTrue(queries[i], Screens.waitFor(() -> result.equals(rowTitles(main)), TIMEOUT_MS));
        }
        // The tap closes the search and back leaves it, while the worker that sets the queue is
        // still busy.
        CountDownLatch busy = new CountDownLatch(1);
        TaskExecutor.getInstance().getBackgroundExecutor().execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                // An interruption ends the blocking task with an exception instead of letting it
                // finish quietly.
                throw new IllegalStateException(e);
            }
        });
        // Row 1 of the CITY results is Neon Rain, which must become the current song.
        views(fragment(main, "TAG_SEARCH_MUSIC").getView(), v -> v.getId() == R.id.layout_root).get(1).performClick();
        Screens.back(main);
        busy.countDown();
        assertPlays(CITY);
        assertEquals("Neon Rain", PlayQueueManager.getInstance().getCurrentSong().getTitle());
    }

    @Test
    public void recycledSongRowShowsNoCoverOfTheSongBefore() throws Exception {
        SmartMainActivity main = startMain();
        main.findViewById(R.id.layout_all_songs).performClick();
        assertTrue(Screens.waitFor(() -> ALL.equals(rowTitles(main)), TIMEOUT_MS));
        // Only the shown ListView; the view tree holds other lists too.
        ListView list = (ListView) views(main.getWindow().getDecorView(), v -> v instanceof ListView && v.isShown()).get(0);
        View row = list.getChildAt(0);
        ImageView cover = (ImageView) row.findViewById(R.id.img_track);
        Song first = (Song) list.getAdapter().getItem(0), second = (Song) list.getAdapter().getItem(1);
        // Song 0 may load its cover, while song 1 is marked as having failed, so it must show
        // none.
        first.setArtLoadFailed(false);
        second.setArtLoadFailed(true);
        File picture = new File("src/main/assets/data/backgrounds/forest.png");
        // Reading song 0's album-art uri returns the forest picture from the assets folder.
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(first.getAlbumArtUri(), () -> {
            try {
                return new FileInputStream(picture);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        // The first song's cover from its album art, then from its own picture; each time the
        // row is scrolled on to the second song, which has none, before the cover came.
        for (String path : new String[]{null, picture.getAbsolutePath()}) {
            // A null path leaves the album-art uri as the source; a set path makes the file the
            // source.
            first.setImagePath(path);
            // Binds the same row view first to song 0 and then to song 1, as a ListView does when
            // it recycles a row scrolled off screen.
            list.getAdapter().getView(0, row, list);
            list.getAdapter().getView(1, row, list);
            Drawable none = cover.getDrawable();
            // The drawable left after binding song 1 must stay for 2 s; if a late cover for song 0
            // replaces it, the test fails, so waitFor returning false is the pass.
            assertFalse(path, Screens.waitFor(() -> cover.getDrawable() != none, 2000));
        }
    }

    /** The queue becomes the songs, one of them is current, and it plays. */
    private void assertPlays(String queue) {
        // Polls until the queue titles equal the expected list, since a worker sets the queue.
        assertTrue(Screens.waitFor(() -> queue.equals(titles(PlayQueueManager.getInstance().getQueue()).toString()), TIMEOUT_MS));
        assertTrue(queue.contains(PlayQueueManager.getInstance().getCurrentSong().getTitle()));
        // Commands are delivered only after the queue is set; only then can playback start.
        deliverCommands();
        assertTrue(Screens.waitFor(() -> PlayQueueManager.getInstance().isPlaying(), TIMEOUT_MS));
    }

    /** Puts the device's library passed through the change in place of the library. */
    private static void useLibrary(UnaryOperator<Cursor> change) {
        // Set before the provider is registered, so its first query already sees the change.
        ChangedStore.change = change;
        Robolectric.setupContentProvider(ChangedStore.class, MediaStoreProvider.AUTHORITY);
    }

    /** Waits until the screen shows the texts, running the pager's scroll as frames would. */
    private static boolean shows(SmartMainActivity main, String... texts) {
        // computeScroll advances the pager's scroller, which animation frames would otherwise do,
        // so a newly selected tab's page ends up on screen.
        return Screens.waitFor(() -> {
            View pager = main.findViewById(R.id.pager);
            if (pager != null) {
                pager.computeScroll();
            }
            return Screens.texts(main).containsAll(Arrays.asList(texts));
        }, TIMEOUT_MS);
    }

    private static Fragment fragment(SmartMainActivity main, String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static View row(SmartMainActivity main, int index) {
        // Drawer rows are the direct children of layout_menu_left: 0 Home, 1 All songs, 2 Recently
        // played, 3 Folders, 4 the background entry, 5 settings.
        return ((ViewGroup) main.findViewById(R.id.layout_menu_left)).getChildAt(index);
    }

    private static void tapRow(SmartMainActivity main, int index) {
        row(main, index).findViewById(R.id.layout_root).performClick();
        Screens.pass(300);
    }

    private static boolean highlighted(SmartMainActivity main, int index) {
        // A row counts as highlighted when its name is drawn in the activity's accent colour.
        return ((TextView) row(main, index).findViewById(R.id.tv_name_setting)).getCurrentTextColor() == main.accentColor;
    }

    /** Taps the picture of the group shown with the name. */
    private static void tapGroup(SmartMainActivity main, String name) {
        assertTrue(name, shows(main, name));
        // Of the tv_name views with exactly this text, takes the first with any part on screen and
        // taps the view two levels above it, the item.
        View title = views(main.getWindow().getDecorView(), v -> v.getId() == R.id.tv_name
                && name.contentEquals(((TextView) v).getText()) && v.getGlobalVisibleRect(new Rect())).get(0);
        ((View) title.getParent().getParent()).performClick();
        Screens.pass(300);
    }

    /**
     * Depth-first and parent before children, in child order; collects every match, not just the
     * first.
     */
    private static List<View> views(View view, Predicate<View> match) {
        List<View> found = new ArrayList<>();
        if (match.test(view)) {
            found.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) view).getChildAt(i), match));
        }
        return found;
    }

    /** The song titles of the rows shown. */
    private static String rowTitles(SmartMainActivity main) {
        // Only shown tv_song views count, so rows of hidden pages are left out.
        return titles(views(main.getWindow().getDecorView(), v -> v.getId() == R.id.tv_song && v.isShown())).toString();
    }

    /** Song titles, row texts, or group kinds and names. */
    private static List<String> titles(List<?> items) {
        List<String> titles = new ArrayList<>();
        for (Object item : items) {
            // Anything that is neither a Song nor a TextView is cast to Playlist, which is the
            // case for the artist, album and folder groups.
            titles.add(item instanceof Song ? ((Song) item).getTitle() : item instanceof TextView ? ((TextView) item).getText().toString()
                    : item.getClass().getSimpleName() + " " + ((Playlist) item).getName());
        }
        return titles;
    }
}
