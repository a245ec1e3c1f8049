/*
 * Drives the favourites, history and playlist screens through taps, row menus, dialogs and drags.
 * It then checks the rows on screen, the home counters, the play queue and what a fresh
 * MusicManager reads back from storage. Each test begins with start, which records the main
 * activity and the window root that the finders search. Helpers find visible views by text, climb
 * to a row's clickable parent or menu icon, and pass clock time after each action so loads and
 * animations settle. Stored state is read through stored(), a second manager, never through the
 * singleton.
 */
package com.obtetec.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.obtetec.music.device.Screens;
import com.woxthebox.draglistview.DragListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.IntStream;
import java.util.stream.Collectors;

import unnamed.MusicManager;
import unnamed.PlayQueueManager;
import unnamed.Song;

public class FavouritesPlaylistsTest extends AppTestCase {
    private Application app;
    private SmartMainActivity main;
    /**
     * Window root searched by find, inRow, songs and drag; start sets it, and
     * playNextInPlayerQueue switches it to the player's window.
     */
    private View root;

    // else a spinning CircularProgressBar runs frames back to back, racing the clock
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
        // Kept for the manager calls that take a Context.
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Toggles one heart three ways: on from All songs, off from the favourites list, and on again
     * from the full player.
     */
    @Test
    public void heartsOnRowsAndPlayer() {
        start(R.id.layout_all_songs, "Night Tram");
        tap(inRow("Night Tram", R.id.img_favorite));
        // The heart is a TextView: "♥" means favourite, "♡" means not.
        assertEquals("♥", text(inRow("Night Tram", R.id.img_favorite)));
        assertEquals("1 song", home(R.id.tv_number_favorite));
        back();
        tap(main.findViewById(R.id.layout_all_favorite));
        await("Night Tram");
        tap(inRow("Night Tram", R.id.img_favorite));
        // Unhearting from the favourites list removes its row at once and updates the home
        // counter.
        assertEquals(list(), songs());
        assertEquals("0 songs", home(R.id.tv_number_favorite));

        // The mini player opens the full player, where the heart is toggled again.
        tap(main.findViewById(R.id.layout_child_listen));
        Activity player = player();
        tap(player.findViewById(R.id.icon_favorite));
        assertEquals("♥", text(player.findViewById(R.id.icon_favorite)));
        assertEquals("1 song", home(R.id.tv_number_favorite));
    }

    /**
     * Seeds three favourites through the manager, then reorders, plays, unhearts and adds from the
     * screen, and walks the pager's other tabs and the left menu's History entry.
     */
    @Test
    public void favouritesAndHistoryTabs() {
        add(MusicManager.FAVORITES_ID, "Night Tram", "Morning Light", "Quiet River");
        start(R.id.layout_all_favorite, "Night Tram");
        assertEquals(list("Night Tram", "Morning Light", "Quiet River"), songs());
        drag(0, 2);
        List<String> order = list("Morning Light", "Quiet River", "Night Tram");
        assertEquals(order, songs());
        // The new order may reach storage after the screen updates, so wait until a fresh read of
        // type 1 matches.
        assertTrue(Screens.waitFor(() -> order.equals(titles(stored().getTracksByType(1))), TIMEOUT_MS));
        tap(find(root, "Quiet River"));
        deliverCommands();
        // Tapping a favourite queues the list in its on-screen order, with the tapped song
        // current.
        assertEquals(list("Morning Light", "*Quiet River", "Night Tram"), queue());
        // A heart taken off, then another song's put on: every row keeps an id of its own.
        tap(inRow("Night Tram", R.id.img_favorite));
        add(MusicManager.FAVORITES_ID, "Neon Rain");
        // Neon Rain is added behind the screen's back; the action then makes the list show it,
        // with the unhearted row gone.
        main.sendPlayerAction(".action.ACTION_ADD_FAVORITE");
        Screens.pass(300);
        assertEquals(list("Morning Light", "Quiet River", "Neon Rain"), songs());
        RecyclerView.Adapter<?> rows = ((DragListView) views(root, v -> v instanceof DragListView).get(0)).getRecyclerView().getAdapter();
        // Counts distinct ids over positions 0 to 2; 3 means no two rows share one.
        assertEquals(3, IntStream.range(0, 3).mapToLong(rows::getItemId).distinct().count());

        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        pager.setCurrentItem(1, false);
        // Tab 1 lists only Quiet River, the one song played so far; tab 2 lists all six in the
        // asserted order.
        assertTrue(Screens.waitFor(() -> songs().equals(list("Quiet River")), TIMEOUT_MS));
        pager.setCurrentItem(2, false);
        await("Last Platform");
        assertEquals(list("Last Platform", "Neon Rain", "Night Tram", "Paper Boats", "Morning Light", "Quiet River"), songs());
        back();
        // History can also be reached from the left menu, which retitles main.
        tap(views(main.findViewById(R.id.layout_menu_left), withText("History")).get(0));
        assertEquals("Recently played", Screens.title(main));
        await("Quiet River");
    }

    /**
     * Runs a playlist's life cycle: an empty name refused, a create, play while empty, rename, a
     * cancelled delete, then a confirmed delete checked in storage.
     */
    @Test
    public void playlistCreatePlayRenameDelete() {
        start(R.id.layout_all_playlist, "New playlist");
        tap(find(root, "New playlist"));
        // The refusal leaves a showing dialog, which the next name call needs.
        name("");
        assertEquals("Please enter a name for the playlist", ShadowToast.getTextOfLatestToast());
        name("Road trip");
        await("Road trip");
        assertEquals("0 song", text(inRow("Road trip", R.id.tv_number_music)));
        assertEquals("1 playlist", home(R.id.tv_number_playlist));

        menu("Road trip", "Play playlist");
        // An empty playlist only shows a toast and queues nothing.
        assertEquals("This playlist has no songs.", ShadowToast.getTextOfLatestToast());
        menu("Road trip", "Rename playlist");
        // The rename dialog opens with the current name filled in.
        assertEquals("Road trip", text(views(dialog(), v -> v instanceof EditText).get(0)));
        name("Night drive");
        await("Night drive");

        menu("Night drive", "Delete playlist");
        // Cancel first, showing that nothing is deleted without the confirm button.
        choose("Cancel");
        menu("Night drive", "Delete playlist");
        choose("Delete");
        assertEquals("0 playlists", home(R.id.tv_number_playlist));
        // A fresh manager finds no playlists, so the delete reached storage.
        assertEquals(0, stored().getPlaylists().size());
    }

    /**
     * Lists two seeded playlists with counts and covers, plays one from its menu, opens the other,
     * reorders it, and comes back.
     */
    @Test
    public void playlistListPlayOpenReorderBack() {
        twoPlaylists();
        start(R.id.layout_all_playlist, "Evening");
        assertEquals("3 songs", text(inRow("Road trip", R.id.tv_number_music)));
        assertEquals("3 songs", text(inRow("Evening", R.id.tv_number_music)));
        assertNotNull(inRow("Evening", R.id.img_playlist).getBackground());
        menu("Evening", "Play playlist");
        // Play playlist queues the songs in stored order and makes the first current.
        assertEquals(list("*Neon Rain", "Paper Boats", "Last Platform"), queue());

        tap(find(root, "Road trip"));
        await("Night Tram");
        assertEquals(list("Night Tram", "Morning Light", "Quiet River"), songs());
        drag(0, 2);
        List<String> order = list("Morning Light", "Quiet River", "Night Tram");
        assertEquals(order, songs());
        // Playlist 2 is Road trip, the first that twoPlaylists makes.
        assertTrue(Screens.waitFor(() -> order.equals(titles(stored().getPlaylist(2).getSongs())), TIMEOUT_MS));
        back();
        // Back from a playlist returns to the playlist list inside main.
        assertEquals("Playlists", Screens.title(main));
        assertNotNull(find(root, "Road trip"));
    }

    /**
     * Uses a playlist row's menu to add and remove a favourite, copy a song to the other playlist,
     * and remove one from this playlist.
     */
    @Test
    public void songOptionsInPlaylist() {
        twoPlaylists();
        start(R.id.layout_all_playlist, "Evening");
        tap(find(root, "Road trip"));
        await("Night Tram");
        menu("Night Tram", "Add to favorites");
        assertEquals("♥", text(inRow("Night Tram", R.id.img_favorite)));
        assertEquals("1 song", home(R.id.tv_number_favorite));
        menu("Night Tram", "Remove from favorites");
        assertEquals("♡", text(inRow("Night Tram", R.id.img_favorite)));
        assertEquals("0 songs", home(R.id.tv_number_favorite));

        menu("Night Tram", "Add to playlist");
        choose("Evening");
        // Night Tram now also belongs to Evening, which the "4 songs" row checks after going back.
        menu("Morning Light", "Remove from this playlist");
        assertEquals(list("Night Tram", "Quiet River"), songs());
        // Removal changes playlist 2's stored songs as well as its rows.
        assertEquals(list("Night Tram", "Quiet River"), titles(stored().getPlaylist(2).getSongs()));
        back();
        assertEquals("4 songs", text(inRow("Evening", R.id.tv_number_music)));
        assertEquals("2 songs", text(inRow("Road trip", R.id.tv_number_music)));
    }

    /**
     * "Move to second place" puts the song at index 1 of the whole queue, even when the playing
     * song sits further down; the player's queue page must follow.
     */
    @Test
    public void playNextInPlayerQueue() {
        start(R.id.layout_all_songs, "Neon Rain");
        tap(find(root, "Neon Rain"));
        tap(main.findViewById(R.id.layout_child_listen));
        Activity player = player();
        // From here the finders search the player's window.
        root = player.getWindow().getDecorView();
        ((ViewPager) player.findViewById(R.id.pager)).setCurrentItem(0, false);
        await("Paper Boats");
        menu("Paper Boats", "Move to second place");
        assertEquals(list("Last Platform", "Paper Boats", "Morning Light", "*Neon Rain", "Night Tram", "Quiet River"), queue());
        assertEquals(titles(PlayQueueManager.getInstance().getQueue()), songs());
        // The playing song's row (its title also shows above the pages).
        View playing = views(root, withText("Neon Rain").and(v -> v.getId() == R.id.tv_song)).get(0);
        // The title also shows above the pages, so the match is narrowed to a row's tv_song before
        // climbing to its menu icon.
        while (playing.findViewById(R.id.img_menu) == null) {
            playing = (View) playing.getParent();
        }
        tap(playing.findViewById(R.id.img_menu));
        choose("Move to second place");
        assertEquals(list("Last Platform", "*Neon Rain", "Paper Boats", "Morning Light", "Night Tram", "Quiet River"), queue());
        assertEquals(titles(PlayQueueManager.getInstance().getQueue()), songs());
    }

    /**
     * A fresh manager reads back favourites with their flag set, and playlist 2's name and songs
     * in insertion order.
     */
    @Test
    public void favouritesAndPlaylistSurviveNewMusicManager() {
        twoPlaylists();
        add(MusicManager.FAVORITES_ID, "Paper Boats", "Neon Rain");
        MusicManager stored = stored();
        assertEquals(list("Paper Boats", "Neon Rain"), titles(stored.getTracksByType(1)));
        assertTrue(stored.getTracksByType(1).get(0).isFavorite());
        assertEquals("Road trip", stored.getPlaylist(2).getName());
        assertEquals(list("Night Tram", "Morning Light", "Quiet River"), titles(stored.getPlaylist(2).getSongs()));
    }

    /**
     * Adds each title's first search match in argument order; a title with no match throws at
     * get(0).
     */
    private void add(long playlistId, String... titles) {
        MusicManager manager = MusicManager.getInstance();
        manager.loadTracksByType(app, 1);
        for (String title : titles) {
            manager.addSongToPlaylist(app, manager.searchTracks(title).get(0), manager.getPlaylist(playlistId));
        }
    }

    /** Playlists 2 and 3, made by the app's own manager. */
    private void twoPlaylists() {
        // The order of the two calls decides which gets id 2; the tests read playlist 2 as Road
        // trip.
        add(MusicManager.getInstance().createPlaylist(app, "Road trip").getId(), "Night Tram", "Morning Light", "Quiet River");
        add(MusicManager.getInstance().createPlaylist(app, "Evening").getId(), "Neon Rain", "Paper Boats", "Last Platform");
    }

    /** A new manager that reads the storage again, as after a restart. */
    private MusicManager stored() {
        // A new instance instead of getInstance, so nothing cached in the singleton can hide what
        // storage holds.
        MusicManager manager = new MusicManager();
        manager.loadPlaylists(app);
        return manager;
    }

    private static List<String> titles(List<Song> songs) {
        return songs.stream().map(Song::getTitle).collect(Collectors.toList());
    }

    /** The play queue's titles, the current one marked with a star. */
    private static List<String> queue() {
        PlayQueueManager queue = PlayQueueManager.getInstance();
        // Compares by identity, so the star marks the very object the queue holds as current, not
        // an equal copy.
        return queue.getQueue().stream().map(song -> (song == queue.getCurrentSong() ? "*" : "") + song.getTitle())
                .collect(Collectors.toList());
    }

    private static List<String> list(String... items) {
        return Arrays.asList(items);
    }

    private void start(int viewId, String text) {
        main = startFromLauncher();
        root = main.getWindow().getDecorView();
        tap(main.findViewById(viewId));
        if (text != null) {
            await(text);
        }
    }

    private void await(String text) {
        // The text doubles as the failure message.
        assertTrue(text, Screens.waitFor(() -> find(root, text) != null, TIMEOUT_MS));
    }

    /**
     * Depth-first with parents before children, skipping invisible or gone subtrees whole.
     */
    private static List<View> views(View view, Predicate<View> match) {
        List<View> found = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (match.test(view)) {
                found.add(view);
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) view).getChildAt(i), match));
            }
        }
        return found;
    }

    private static Predicate<View> withText(String text) {
        // contentEquals takes any CharSequence, so styled text matches by its characters.
        return v -> v instanceof TextView && text.contentEquals(((TextView) v).getText());
    }

    private static View find(View root, String text) {
        // getGlobalVisibleRect is false when no part is on screen, so rows scrolled away never
        // match; the first hit in tree order wins.
        List<View> found = views(root, withText(text).and(v -> v.getGlobalVisibleRect(new Rect())));
        return found.isEmpty() ? null : found.get(0);
    }

    private String home(int id) {
        return text(main.findViewById(id));
    }

    private static String text(View view) {
        return String.valueOf(((TextView) view).getText());
    }

    /** The view with the id in the row on screen that shows the text. */
    private View inRow(String text, int id) {
        // Climbs from the text's view until an ancestor holds the id; text not on screen makes
        // find return null and this throw.
        View view = find(root, text);
        while (view.findViewById(id) == null) {
            view = (View) view.getParent();
        }
        return view.findViewById(id);
    }

    /** The titles of the song rows on screen, top to bottom. */
    private List<String> songs() {
        // Keyed by screen y, so the values come out top to bottom whatever the tree order.
        TreeMap<Integer, String> rows = new TreeMap<>();
        for (View view : views(root, v -> v.getId() == R.id.tv_song && v.getGlobalVisibleRect(new Rect()))) {
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            rows.put(at[1], text(view));
        }
        return new ArrayList<>(rows.values());
    }

    /** Taps the view or its clickable parent, or clicks it as a list row. */
    private static void tap(View view) {
        // Stops at a clickable view or a direct child of an AdapterView; such list rows take
        // performItemClick instead of a click.
        while (!view.isClickable() && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.isClickable()) {
            view.performClick();
        } else {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            list.performItemClick(view, list.getPositionForView(view), 0);
        }
        // Passes 300 ms so the tap's posted work and animations finish.
        Screens.pass(300);
    }

    private static Activity player() {
        // Takes the activity the last tap opened, then gives it 500 ms to lay out.
        Activity player = Screens.next(null, TIMEOUT_MS).get();
        Screens.pass(500);
        return player;
    }

    private void back() {
        Screens.back(main);
        Screens.pass(300);
    }

    private static View dialog() {
        // Fails at once if the latest dialog was dismissed, instead of searching a closed window.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void choose(String item) {
        tap(find(dialog(), item));
    }

    private void menu(String row, String item) {
        tap(inRow(row, R.id.img_menu));
        choose(item);
    }

    private static void name(String name) {
        ((EditText) views(dialog(), v -> v instanceof EditText).get(0)).setText(name);
        // Taps the positive button whatever its label.
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** Drags the row at from by its handle down past the row at to, as a finger would. */
    private void drag(int from, int to) {
        RecyclerView list = ((DragListView) views(root, v -> v instanceof DragListView).get(0)).getRecyclerView();
        View row = list.getLayoutManager().findViewByPosition(from);
        float x = row.findViewById(R.id.layout_drag_drop).getLeft() + 10;
        float y = row.getTop() + row.getHeight() / 2f;
        // Ends a quarter row past the target's bottom. For example, with rows 100 tall at tops 0,
        // 100 and 200, drag(0, 2) starts at y 50 and ends at 50 + 300 − 100 + 25 = 275, inside row
        // 2 and past its middle.
        float end = y + list.getLayoutManager().findViewByPosition(to).getBottom() - row.getBottom() + row.getHeight() / 4f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            // Twenty equal steps 50 ms apart, so the list sees a steady move; all events reuse t
            // as their times.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y + (end - y) * i / 20, 0));
            Screens.pass(50);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, end, 0));
        // A full second for the drop to settle and the new order to be handed on.
        Screens.pass(1000);
    }
}
