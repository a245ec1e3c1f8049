/*
 * Exercises the video side of the app through the main screen's video tile: the three-tab pager,
 * sorting, favourites, folder browsing, search and the video player. Helpers read the pager's page
 * fragments directly and build title lists from each page's list_videos rows, so most asserts
 * compare ordered title lists. The main field is shared by the helpers and created lazily by
 * openVideos. restart clears MusicManager's singleton by reflection and reopens everything to test
 * what persists. Loading is asynchronous, so the waits go through Screens.waitFor.
 */
package com.obtetec.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.obtetec.music.device.Screens;
import com.woxthebox.draglistview.DragListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.MusicManager;
import unnamed.Video;
import unnamed.VideoDragAdapter;

/** The video pages (all, favourites, folders), sort, search and the video player. */
public class VideoTest extends AppTestCase {

    /**
     * Titles of the all-videos page in its default order; the player test relies on it too, e.g.
     * Birthday follows Sea Shore.
     */
    private static final List<String> ALL = Arrays.asList("Mountain Road", "Sea Shore", "Birthday", "Garden");
    /**
     * Null until a test or openVideos starts the main screen; restart replaces it.
     */
    private SmartMainActivity main;

    @Test
    public void tabsListVideosWithDurationAgeThumbnailAndEmptyText() {
        main = startMain();
        // Only the first video has a picture the downloader can make a thumbnail of.
        String path = MusicManager.getInstance().getVideoList().get(0).getPath();
        // 31000000 µs is 31 s, half of the 62000 ms duration; the frame is registered at that time
        // only.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "96");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "62000");
        ShadowMediaMetadataRetriever.addFrame(path, 31000000L, Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888));
        openVideos();
        assertEquals("Videos", Screens.title(main));
        assertEquals(3, ((TabLayout) main.findViewById(R.id.tab_layout)).getTabCount());
        assertEquals(ALL, titles(0));
        View row = row(0, "Mountain Road");
        // 01:02 is the 62000 ms duration registered above.
        assertEquals("01:02", text(row, R.id.tv_duration));
        assertEquals("2 weeks ago", text(row, R.id.tv_time));
        assertEquals("yesterday", text(row(0, "Garden"), R.id.tv_time));
        ImageView thumb = (ImageView) row.findViewById(R.id.img_video);
        // The thumbnail arrives later, so the drawable is polled until it becomes a bitmap.
        assertTrue(Screens.waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable, TIMEOUT_MS));
        ImageView none = (ImageView) row(0, "Sea Shore").findViewById(R.id.img_video);
        // A video with no registered metadata keeps the default drawable.
        assertEquals(R.drawable.ic_video_default, shadowOf(none.getDrawable()).getCreatedFromResId());

        tab(1);
        assertEquals("Favorites", Screens.title(main));
        // No favourites exist yet, so the page shows the empty text instead of rows.
        assertEquals(new ArrayList<String>(), titles(1));
        assertNoResult(1, "No videos found");
    }

    @Test
    public void sortChoiceIsSavedAndUsedOnNextLoad() throws Exception {
        openVideos();
        // The sort options are buttons inside the floating menu and are found by their label text,
        // not by id.
        FloatingActionMenu menu = (FloatingActionMenu) page(0).findViewById(R.id.btn_menu);
        menu.open(false);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View button = menu.getChildAt(i);
            if (button instanceof FloatingActionButton && "Title (Z-A)".equals(((FloatingActionButton) button).getLabelText())) {
                button.performClick();
            }
        }
        List<String> zToA = Arrays.asList("Sea Shore", "Mountain Road", "Garden", "Birthday");
        assertTrue(Screens.waitFor(() -> zToA.equals(titles(0)), TIMEOUT_MS));
        // The Z-A order must still show after a restart, so it was stored and not only held in
        // memory.
        restart();
        assertEquals(zToA, titles(0));
    }

    @Test
    public void sortVideosOrdersByEachListSortEntry() {
        main = startMain();
        MusicManager manager = MusicManager.getInstance();
        // Expected first title for each sort mode from 0 to 5; the list is copied each time so
        // that every mode starts from the manager's order.
        String[] firsts = {"Birthday", "Sea Shore", "Garden", "Mountain Road", "Birthday", "Garden"};
        for (int mode = 0; mode < firsts.length; mode++) {
            ArrayList<Video> list = new ArrayList<>(manager.getVideoList());
            assertTrue(manager.sortVideos(main, list, mode));
            assertEquals("mode " + mode, firsts[mode], list.get(0).getDisplayTitle(main));
        }
        // sortVideos returns false for mode 6, which is past the six modes above.
        assertFalse(manager.sortVideos(main, new ArrayList<>(manager.getVideoList()), 6));
    }

    @Test
    public void favouriteMarksFollowAndSurviveRestart() throws Exception {
        openVideos();
        // Marking from the all tab adds the video to the favourites tab.
        heart(row(0, "Sea Shore")).performClick();
        tab(1);
        assertEquals(Arrays.asList("Sea Shore"), titles(1));
        restart();
        tab(1);
        assertEquals(Arrays.asList("Sea Shore"), titles(1));
        // After the restart the all tab still shows the filled heart.
        assertEquals("\u2665", heart(row(0, "Sea Shore")).getText().toString());
        // Unmarking from the favourites row empties that tab and turns the all tab's heart back to
        // the outline.
        heart(row(1, "Sea Shore")).performClick();
        assertTrue(Screens.waitFor(() -> titles(1).isEmpty(), TIMEOUT_MS));
        assertEquals("\u2661", heart(row(0, "Sea Shore")).getText().toString());
        assertNoResult(1, "No videos found");
    }

    @Test
    public void folderGridOpensFolderAndBackReturns() {
        openVideos();
        tab(2);
        ViewGroup grid = (ViewGroup) page(2).findViewById(R.id.grid_album);
        // Two folder cells appear: Camera, holding 2 videos, and Trips.
        assertTrue(Screens.waitFor(() -> grid.getChildCount() == 2, TIMEOUT_MS));
        assertEquals("Camera", text(grid.getChildAt(0), R.id.tv_name));
        assertEquals("2 videos", text(grid.getChildAt(0), R.id.tv_number_music));
        assertEquals("Trips", text(grid.getChildAt(1), R.id.tv_name));
        // Opening Trips hides the grid and lists only its videos.
        grid.getChildAt(1).findViewById(R.id.layout_img).performClick();
        assertTrue(Screens.waitFor(() -> Arrays.asList("Mountain Road", "Sea Shore").equals(titles(2)), TIMEOUT_MS));
        assertEquals(View.GONE, grid.getVisibility());

        // A video of the folder plays with the folder's videos beside it.
        row(2, "Sea Shore").findViewById(R.id.layout_root).performClick();
        SmartVideoActivity player = (SmartVideoActivity) Screens.next(null, TIMEOUT_MS).get();
        assertEquals("Sea Shore", Screens.title(player));
        // The player's list holds only the folder's 2 videos, not all 4.
        assertEquals(2, playerList(player).getAdapter().getItemCount());

        // Back on the main screen returns the folder page to its grid and hides the list.
        Screens.back(main);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, page(2).findViewById(R.id.list_videos).getVisibility());
    }

    @Test
    public void emptyLibraryShowsNoVideoAndNoAlbumTexts() {
        main = startMain();
        // The loaded list is cleared before the tile is tapped, so both pages open empty.
        MusicManager.getInstance().getVideoList().clear();
        openVideosWith(0);
        assertNoResult(0, "No videos found");
        tab(2);
        assertNoResult(2, "No albums found");
    }

    @Test
    public void toolbarSearchListsMatchesIgnoringCaseAndBackLeaves() {
        openVideos();
        main.findViewById(R.id.action_search).performClick();
        assertEquals("Search videos", Screens.title(main));
        // aR matches only Garden with case ignored: no other title contains "ar" in any case.
        main.searchView.setQuery("aR", true);
        assertTrue(Screens.waitFor(() -> Arrays.asList("Garden").equals(titles(0)), TIMEOUT_MS));
        // It takes two back presses before the titles return to ALL, the title resets and the
        // search view collapses.
        Screens.back(main);
        Screens.back(main);
        assertTrue(Screens.waitFor(() -> ALL.equals(titles(0)), TIMEOUT_MS));
        assertEquals("Videos", Screens.title(main));
        assertTrue(main.searchView.isIconified());
    }

    @Test
    public void tappingVideoStopsMusicPlaysItAndNextAtEnd() {
        openVideos();
        row(0, "Sea Shore").findViewById(R.id.layout_root).performClick();
        SmartVideoActivity player = (SmartVideoActivity) Screens.next(null, TIMEOUT_MS).get();
        Intent command;
        // Started services are drained until a STOP command turns up, which shows the tap stopped
        // the music.
        do {
            command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!".action.STOP".equals(command.getAction()));

        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video_view));
        // The player starts Sea Shore from the Trips folder and lists all 4 videos, since it was
        // opened from the all tab.
        assertTrue(video.getVideoPath().endsWith("Trips/sea_shore.mp4"));
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals("Sea Shore", Screens.title(player));
        RecyclerView list = playerList(player);
        assertTrue(list.getAdapter() instanceof VideoDragAdapter);
        assertEquals(4, list.getAdapter().getItemCount());

        // Completion moves on to the next title in list order: Birthday after Sea Shore.
        video.getOnCompletionListener().onCompletion(null);
        assertEquals("Birthday", Screens.title(player));
        assertTrue(video.getVideoPath().endsWith("Camera/birthday.mp4"));

        // Child 3 is Garden, the last row; clicking it switches the video, and its heart marks it
        // as a favourite.
        View garden = list.getChildAt(3);
        garden.findViewById(R.id.layout_root).performClick();
        assertTrue(video.getVideoPath().endsWith("Camera/garden.mp4"));
        heart(garden).performClick();
        Screens.idle();
        assertEquals("\u2665", heart(garden).getText().toString());
        Video marked = MusicManager.getInstance().getFavoriteVideos().get(0);
        assertEquals("Garden", marked.getDisplayTitle(player));
        // The last video ends: nothing more plays.
        video.getOnCompletionListener().onCompletion(null);
        // The path stays on Garden because the last video has nothing after it.
        assertTrue(video.getVideoPath().endsWith("Camera/garden.mp4"));
    }

    /**
     * Starts main only if no test has yet, then opens the video tile and expects all 4 rows.
     */
    private void openVideos() {
        if (main == null) {
            main = startMain();
        }
        openVideosWith(4);
    }

    /** Taps the home screen's video tile and waits for the all-videos page to list rows. */
    private void openVideosWith(int rows) {
        main.findViewById(R.id.layout_videos).performClick();
        // page(0) is null until the video fragment and its pager exist, so it is checked before
        // titles are read.
        assertTrue(Screens.waitFor(() -> page(0) != null && titles(0).size() == rows, TIMEOUT_MS));
        Screens.pass(200);
    }

    /** A new process: the app's memory is gone, its files and settings stay. */
    private void restart() throws Exception {
        // Nulling the static instance field drops the loaded library, so the next startMain builds
        // a new manager.
        Field field = MusicManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        main = startMain();
        openVideos();
    }

    private void tab(int i) {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(i).select();
        Screens.pass(200);
    }

    /** The view of page i (Robolectric does not draw the pager's scroll, so pages are read directly). */
    private View page(int i) {
        // TAG_VIDEO_TRACK finds the video fragment. Its pages are found by the
        // android:switcher:<pager id>:<position> tag that FragmentPagerAdapter gives them, and a
        // missing fragment gives null.
        android.support.v4.app.Fragment videos = main.getSupportFragmentManager().findFragmentByTag("TAG_VIDEO_TRACK");
        android.support.v4.app.Fragment page = videos == null ? null
                : videos.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
        return page == null ? null : page.getView();
    }

    private List<String> titles(int page) {
        ViewGroup list = (ViewGroup) page(page).findViewById(R.id.list_videos);
        List<String> titles = new ArrayList<>();
        // A hidden list yields no titles, as when a page shows its empty text or the folder grid.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.tv_song));
        }
        return titles;
    }

    private View row(int page, String title) {
        // A title that is not listed gives index -1, and getChildAt then returns null.
        return ((ViewGroup) page(page).findViewById(R.id.list_videos)).getChildAt(titles(page).indexOf(title));
    }

    private void assertNoResult(int page, String text) {
        TextView view = (TextView) page(page).findViewById(R.id.tv_no_result);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(text, view.getText().toString());
    }

    private static RecyclerView playerList(SmartVideoActivity player) {
        RecyclerView list = ((DragListView) player.findViewById(R.id.list_videos)).getRecyclerView();
        // Waits until every adapter item has a child view; the wait's result is ignored, so the
        // list comes back even with fewer children.
        Screens.waitFor(() -> list.getChildCount() == list.getAdapter().getItemCount(), TIMEOUT_MS);
        return list;
    }

    private static TextView heart(View row) {
        return (TextView) row.findViewById(R.id.img_favorite);
    }

    /**
     * Reads the text of the TextView with the given id inside a row or grid cell.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
