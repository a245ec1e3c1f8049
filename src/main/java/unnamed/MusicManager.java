/*
 * Holds the app's media state in one shared instance. MediaStore queries fill the song and video
 * libraries, group derives artists, albums and folders, and a Gson file in the app's files
 * restores playlists, history and favourite videos. Stored lists are relinked so they hold the
 * library's own Song and Video objects, which lets a favourite flag set once show in every list.
 * Loaders are synchronized on the instance and assign each volatile field only after its list is
 * built, so getters return null or a finished list. The library must load before the playlists,
 * and loadPlaylists enforces that itself.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

/**
 * The app's data: the song library and its groups read from MediaStore, the videos, the user's
 * playlists (playlist 1 is the favourites), the recently played songs, the favourite videos, the
 * themes and the quotes.
 * <p>
 * Song lists by type: 1 favourites, 2 recently added (newest first), 3 recently played (newest
 * first), 5 all songs (by title). Group types: 2 folders, 3 albums, 4 artists.
 * <p>
 * Playlists, recently played songs and favourite videos are kept in the app's files as one Gson
 * JSON file (STORE_FILE). The loaders block, so callers run them on an executor.
 */
public class MusicManager {
    /** The id of the favourites playlist. */
    public static final long FAVORITES_ID = 1;
    /**
     * File name inside getFilesDir. Every save rewrites the whole file.
     */
    private static final String STORE_FILE = "music_data.json";
    /**
     * Asset folder that getBackgrounds lists; it is also part of each asset URI that method
     * builds.
     */
    private static final String BACKGROUNDS_DIR = "data/backgrounds";

    private static MusicManager instance;

    /**
     * Application context set by attach. Until then it is null and deleteBackgroundPhoto does
     * nothing.
     */
    private Context context;
    /**
     * Sorted by title. Null also serves as the "not loaded" signal for loadLibraryIfNeeded.
     */
    private volatile ArrayList<Song> songs;
    /**
     * Holds the same Song objects as songs, ordered newest first.
     */
    private volatile ArrayList<Song> recentlyAdded;
    private volatile ArrayList<Playlist> artists;
    private volatile ArrayList<Playlist> albums;
    private volatile ArrayList<Playlist> folders;
    /**
     * Set by the screen that opens a group and read back through getCurrentSource.
     */
    private Playlist currentGroup;

    /**
     * Holds only the user's own playlists; the favourites live apart in favorites.
     */
    private volatile ArrayList<Playlist2> playlists;
    /**
     * Null until loadPlaylists runs. It is the loaded flag for all stored lists, and save does
     * nothing while it is null.
     */
    private volatile Playlist2 favorites;
    /**
     * Newest first. Code locks on the list itself while changing or copying it.
     */
    private volatile ArrayList<Song> history;
    private volatile ArrayList<Video> favoriteVideos;

    private volatile ArrayList<Video> videos;
    /**
     * Holds the reference it was given, not a copy.
     */
    private ArrayList<Video> playingVideos;

    private volatile ArrayList<ThemeItem> themes;
    private int selectedThemeIndex;
    private volatile ArrayList<Quote> quotes;
    private final Random random = new Random();

    private boolean exitConfirmed;
    private boolean interstitialShown;
    /**
     * Volatile so that a read on any thread sees the latest value MusicService set.
     */
    private volatile boolean serviceRunning;
    private boolean activityRunning;

    /**
     * The contents of STORE_FILE.
     */
    private static class Store {
        /**
         * Gson maps these field names to the JSON keys, so renaming one loses that part of the
         * saved data.
         */
        ArrayList<Playlist2> playlists;
        ArrayList<Song> history;
        ArrayList<Video> favoriteVideos;
    }

    /**
     * Created lazily, and the static lock keeps two callers from creating two instances.
     */
    public static synchronized MusicManager getInstance() {
        if (instance == null) {
            instance = new MusicManager();
        }
        return instance;
    }

    /**
     * Keeps the application context for the members that take none.
     */
    public void attach(Activity activity) {
        // The application context outlives the activity, so holding it does not keep the activity
        // alive.
        context = activity.getApplicationContext();
    }

    /**
     * The main screen tells whether it is running.
     */
    public void setActivityRunning(boolean running) {
        activityRunning = running;
    }

    // ---------------------------------------------------------------- library

    /**
     * Loads the song library from MediaStore, with its groups and the recently added list.
     */
    public synchronized void loadLibrary(Context context) {
        // Built in a local list and assigned to the fields only at the end, so readers never see a
        // half-filled library.
        ArrayList<Song> list = new ArrayList<>();
        // The selection keeps only rows MediaStore marks as music. No sort order is requested
        // because the list is sorted below.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "title", "artist", "album", "album_id", "duration", "_data", "date_added"},
                "is_music != 0", null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Columns are read by position, so the projection order fixes the indexes: 4
                    // is album_id, 5 duration, 6 _data and 7 date_added.
                    Song song = new Song(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                            cursor.getString(3), cursor.getLong(5), cursor.getString(6));
                    song.setAlbumId(cursor.getLong(4));
                    song.setDateAdded(cursor.getLong(7));
                    list.add(song);
                }
            } finally {
                // Closed in finally, so a failing row still releases the cursor.
                cursor.close();
            }
        }
        // Sorting by title before grouping means each group's songs also come out in title order,
        // because group walks the list in order.
        sortSongs(list, 0);
        // A separate copy, so that the newest-first sort leaves songs in title order.
        ArrayList<Song> added = new ArrayList<>(list);
        sortSongs(added, 2);
        artists = group(list, 4);
        albums = group(list, 3);
        folders = group(list, 2);
        recentlyAdded = added;
        // Assigned last because loadLibraryIfNeeded treats a non-null songs as a finished load.
        songs = list;
        // On a reload after the playlists were read, the stored lists still point at the old Song
        // objects. Relinking swaps in the new ones and re-marks the favourites.
        if (favorites != null) {
            relinkSongs();
        }
    }

    private void loadLibraryIfNeeded(Context context) {
        // Check, then load: songs stays null until a full load has been assigned.
        if (songs == null) {
            loadLibrary(context);
        }
    }

    /**
     * Groups the songs by artist (4), album (3) or folder (2), sorted by name.
     */
    private static ArrayList<Playlist> group(ArrayList<Song> list, int type) {
        HashMap<String, Playlist> byKey = new HashMap<>();
        ArrayList<Playlist> result = new ArrayList<>();
        for (Song song : list) {
            // The key depends on the type: the artist text, the album id as text, or the folder
            // path. A null artist or folder becomes the null key, which HashMap accepts, so all
            // such songs share one group.
            String key = type == 4 ? song.getArtist() : type == 3 ? String.valueOf(song.getAlbumId()) : song.getFolder();
            Playlist group = byKey.get(key);
            if (group == null) {
                if (type == 3) {
                    // Albums keep MediaStore's album id. Folders and artists get ids from 1 in
                    // order of first appearance, so the third new artist seen gets id 3. These ids
                    // are set before the name sort and do not follow the final order.
                    group = new Album(song.getAlbumId(), song.getAlbum());
                } else if (type == 2) {
                    // The shown name is the last path segment, so "/sdcard/Music/Rock" becomes
                    // "Rock".
                    group = new Folder(result.size() + 1, key != null ? new File(key).getName() : null);
                } else {
                    group = new Playlist(result.size() + 1, key);
                }
                byKey.put(key, group);
                result.add(group);
            }
            group.addSong(song);
        }
        // Sorted only after all songs are placed, so that adding to groups never shifts the list
        // being built.
        Collections.sort(result, new Comparator<Playlist>() {
            @Override
            public int compare(Playlist a, Playlist b) {
                return compareText(a.getName(), b.getName());
            }
        });
        return result;
    }

    /**
     * All songs sorted by title; null until loaded.
     */
    public ArrayList<Song> getAllTracks() {
        return songs;
    }

    public Song findTrackById(long id) {
        // The volatile field is read once, so a concurrent reload cannot swap the list in the
        // middle of the loop.
        ArrayList<Song> list = songs;
        if (list != null) {
            for (Song song : list) {
                if (song.getId() == id) {
                    return song;
                }
            }
        }
        return null;
    }

    /**
     * A new list of the songs whose title, artist or album contains the query, ignoring case.
     */
    public ArrayList<Song> searchTracks(String query) {
        ArrayList<Song> result = new ArrayList<>();
        ArrayList<Song> list = songs;
        if (list != null) {
            // The query is trimmed and lowered once. For example, "  Beat " matches the title "The
            // Beatles" because "the beatles" contains "beat".
            String text = query.trim().toLowerCase();
            for (Song song : list) {
                if (contains(song.getTitle(), text) || contains(song.getArtist(), text) || contains(song.getAlbum(), text)) {
                    result.add(song);
                }
            }
        }
        return result;
    }

    private static boolean contains(String text, String lowerQuery) {
        // A null field never matches.
        return text != null && text.toLowerCase().contains(lowerQuery);
    }

    /**
     * The songs the search screen starts from: the whole library; null until loaded.
     */
    public ArrayList<Song> getSearchSongs() {
        return songs;
    }

    public void loadSearchSongs(Context context) {
        loadLibraryIfNeeded(context);
    }

    /**
     * The songs of a type (1 favourites, 2 recently added, 3 recently played, 5 all); null until
     * loaded or for another type.
     */
    public ArrayList<Song> getTracksByType(int type) {
        switch (type) {
            case 1:
                // The volatile field is read once, so the null check and the call use the same
                // object.
                Playlist2 favorites = this.favorites;
                return favorites != null ? favorites.getSongs() : null;
            case 2:
                return recentlyAdded;
            case 3:
                return history;
            case 5:
                return songs;
            default:
                return null;
        }
    }

    public void loadTracksByType(Context context, int type) {
        loadLibraryIfNeeded(context);
        // Types 1 and 3 come from the stored data, so only they need the playlists; the other
        // types come from the library alone.
        if (type == 1 || type == 3) {
            loadPlaylistsIfNeeded(context);
        }
    }

    /**
     * The groups of a type (2 folders, 3 albums, 4 artists); null until loaded.
     */
    public ArrayList<Playlist> getGroupsByType(int type) {
        switch (type) {
            case 2:
                return folders;
            case 3:
                return albums;
            case 4:
                return artists;
            default:
                return null;
        }
    }

    public void loadGroupsByType(Context context, int type) {
        // type is not used, because one library load fills all three group lists at once.
        loadLibraryIfNeeded(context);
    }

    /**
     * The group whose songs the group screen shows.
     */
    public void setCurrentGroup(Playlist group) {
        currentGroup = group;
    }

    public Playlist getCurrentSource() {
        return currentGroup;
    }

    /**
     * Sorts the list in place by a list_sort index: 0 title A-Z, 1 title Z-A, 2 newest first,
     * 3 oldest first, 4 longest first, 5 shortest first. Returns false for another index.
     */
    public boolean sortSongs(ArrayList<Song> list, final int mode) {
        // The range is checked first, and an index outside it leaves the list untouched.
        if (mode < 0 || mode > 5) {
            return false;
        }
        // Takes the same lock on the list that relink, snapshot and isInPlaylist take, so they
        // never see it halfway through a sort.
        synchronized (list) {
            Collections.sort(list, new Comparator<Song>() {
                @Override
                public int compare(Song a, Song b) {
                    return compareBy(mode, a.getTitle(), b.getTitle(), a.getDateAdded(), b.getDateAdded(),
                            a.getDuration(), b.getDuration());
                }
            });
        }
        return true;
    }

    private static int compareBy(int mode, String title1, String title2, long date1, long date2, long length1, long length2) {
        // Reversed modes swap the arguments instead of negating the result. With mode 2, dates 100
        // and 200 give compareLong(200, 100) = 1, so the song dated 200 sorts first.
        switch (mode) {
            case 0:
                return compareText(title1, title2);
            case 1:
                return compareText(title2, title1);
            case 2:
                return compareLong(date2, date1);
            case 3:
                return compareLong(date1, date2);
            case 4:
                return compareLong(length2, length1);
            default:
                return compareLong(length1, length2);
        }
    }

    private static int compareText(String a, String b) {
        // Null counts as empty text, so it sorts first. Case is ignored: "abba" and "ABBA" compare
        // equal and, since Collections.sort is stable, keep their order.
        return String.CASE_INSENSITIVE_ORDER.compare(a != null ? a : "", b != null ? b : "");
    }

    private static int compareLong(long a, long b) {
        // Compares explicitly rather than subtracting, because the difference of two far-apart
        // longs could overflow.
        return a < b ? -1 : (a == b ? 0 : 1);
    }

    // ---------------------------------------------------------------- playlists and history

    /**
     * Reads the playlists, favourites, recently played songs and favourite videos from the app's
     * storage (loading the library first, whose songs they refer to).
     */
    public synchronized void loadPlaylists(Context context) {
        // relinkSongs walks songs, so the library has to be present before the stored lists are
        // linked.
        loadLibraryIfNeeded(context);
        Store store = null;
        File file = new File(context.getFilesDir(), STORE_FILE);
        if (file.exists()) {
            // A read or parse failure is printed and treated like a missing file. The app then
            // starts with empty lists, which the next save writes over the file.
            try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
                store = new Gson().fromJson(reader, Store.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Playlist2 favoriteList = null;
        ArrayList<Playlist2> list = new ArrayList<>();
        if (store != null && store.playlists != null) {
            for (Playlist2 playlist : store.playlists) {
                // The stored list with id 1 becomes the favourites. If several have that id, the
                // last one read wins and the others are dropped.
                if (playlist.getId() == FAVORITES_ID) {
                    favoriteList = playlist;
                } else {
                    list.add(playlist);
                }
            }
        }
        history = store != null && store.history != null ? store.history : new ArrayList<Song>();
        favoriteVideos = store != null && store.favoriteVideos != null ? store.favoriteVideos : new ArrayList<Video>();
        playlists = list;
        // When none is stored, a fresh empty favourites playlist is made and is written by the
        // next save.
        favorites = favoriteList != null ? favoriteList : new Playlist2(FAVORITES_ID, "Favorites");
        relinkSongs();
        // The videos may not be loaded yet, and then this only marks the stored favourite videos.
        relinkVideos();
    }

    private void loadPlaylistsIfNeeded(Context context) {
        if (favorites == null) {
            loadPlaylists(context);
        }
    }

    /**
     * Puts the library's own song objects into the stored lists (local songs the library no
     * longer has are dropped; online songs stay) and marks the favourites.
     */
    private void relinkSongs() {
        HashMap<Long, Song> byId = new HashMap<>();
        for (Song song : songs) {
            // Every flag is cleared first, so a song that is no longer in the favourites loses its
            // mark.
            song.setFavorite(false);
            byId.put(song.getId(), song);
        }
        relink(favorites.getSongs(), byId);
        for (Playlist2 playlist : playlists) {
            relink(playlist.getSongs(), byId);
        }
        relink(history, byId);
        // After relinking, the favourites hold library objects or online songs, so the mark lands
        // on the objects every list shares.
        for (Song song : favorites.getSongs()) {
            song.setFavorite(true);
        }
    }

    private static void relink(ArrayList<Song> list, HashMap<Long, Song> byId) {
        // Rebuilt into a new list and copied back, so the list object that other code holds and
        // locks stays the same. For example, stored [local 7, local 9, online 12] with only 7 in
        // the library becomes [the library's 7, the stored 12].
        synchronized (list) {
            ArrayList<Song> linked = new ArrayList<>();
            for (Song song : list) {
                Song own = byId.get(song.getId());
                if (own != null) {
                    linked.add(own);
                } else if (song.isOnline()) {
                    linked.add(song);
                }
            }
            list.clear();
            list.addAll(linked);
        }
    }

    /**
     * Writes the playlists, recently played songs and favourite videos to the app's storage.
     * Nothing is written before they have been loaded.
     */
    private synchronized void save(Context context) {
        if (favorites == null) {
            return;
        }
        // Builds copies under each list's lock, so the Gson write works on snapshots and not on
        // lists other threads may change.
        Store store = new Store();
        store.playlists = new ArrayList<>();
        // Where the favourites sit in the list does not matter, because loadPlaylists picks them
        // out by id.
        store.playlists.add(snapshot(favorites));
        for (Playlist2 playlist : playlists) {
            store.playlists.add(snapshot(playlist));
        }
        synchronized (history) {
            store.history = new ArrayList<>(history);
        }
        synchronized (favoriteVideos) {
            store.favoriteVideos = new ArrayList<>(favoriteVideos);
        }
        File file = new File(context.getFilesDir(), STORE_FILE);
        // The whole file is overwritten. An IOException is only printed, and the in-memory lists
        // stay as they were.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            new Gson().toJson(store, writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static Playlist2 snapshot(Playlist2 playlist) {
        Playlist2 copy = new Playlist2(playlist.getId(), playlist.getName());
        // The songs are copied under the list's own lock.
        synchronized (playlist.getSongs()) {
            copy.setSongs(new ArrayList<>(playlist.getSongs()));
        }
        return copy;
    }

    /**
     * The user's playlists, without the favourites; null until loaded.
     */
    public ArrayList<Playlist2> getPlaylists() {
        return playlists;
    }

    /**
     * The playlist with the id (1 is the favourites), or null.
     */
    public Playlist2 getPlaylist(long id) {
        Playlist2 favorites = this.favorites;
        // The favourites are returned only once loaded. Before loading, playlists is also null, so
        // every id gives null.
        if (favorites != null && id == FAVORITES_ID) {
            return favorites;
        }
        ArrayList<Playlist2> list = playlists;
        if (list != null) {
            for (Playlist2 playlist : list) {
                if (playlist.getId() == id) {
                    return playlist;
                }
            }
        }
        return null;
    }

    /**
     * Saves the playlists, for example after a playlist's songs were reordered or it was renamed.
     */
    public void savePlaylists(Context context) {
        save(context);
    }

    /**
     * Saves the order of the songs of a type after they were reordered (type 1, the favourites).
     */
    public void saveTrackOrder(Context context, int type) {
        // type is not used; the whole store is written, which covers any list that was reordered.
        save(context);
    }

    /**
     * Creates an empty playlist with the name and saves it.
     */
    public synchronized Playlist2 createPlaylist(Context context, String name) {
        loadPlaylistsIfNeeded(context);
        // The id is one above the highest existing id, starting from FAVORITES_ID. The first user
        // playlist gets 2, and ids stay unique after deletions: ids 2 and 5 give 6.
        long id = FAVORITES_ID;
        for (Playlist2 playlist : playlists) {
            id = Math.max(id, playlist.getId());
        }
        Playlist2 playlist = new Playlist2(id + 1, name);
        playlists.add(playlist);
        save(context);
        return playlist;
    }

    public synchronized void renamePlaylist(Context context, Playlist2 playlist, String name) {
        // Renames the given object as it is and saves whatever lists are loaded.
        playlist.setName(name);
        save(context);
    }

    public synchronized void deletePlaylist(Context context, Playlist2 playlist) {
        // Looked up by id, so a caller's copy with the same id still removes the stored object.
        // The favourites can never be deleted this way.
        Playlist2 own = getPlaylist(playlist.getId());
        if (own != null && own != favorites) {
            playlists.remove(own);
            save(context);
        }
    }

    public boolean isInPlaylist(long playlistId, long songId) {
        Playlist2 playlist = getPlaylist(playlistId);
        if (playlist != null) {
            synchronized (playlist.getSongs()) {
                for (Song song : playlist.getSongs()) {
                    if (song.getId() == songId) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Adds the song (the library's own object when it has one) to the playlist and saves. Adding to
     * playlist 1 marks the song a favourite.
     */
    public synchronized void addSongToPlaylist(Context context, Song song, Playlist2 playlist) {
        // Stores the library's object when there is one, so the favourite flag is shared with
        // every other list. This method does not load the playlists, so the playlist passed in
        // must come from getPlaylist after a load.
        Song own = findTrackById(song.getId());
        playlist.addSong(own != null ? own : song);
        if (playlist.getId() == FAVORITES_ID) {
            // Both the caller's object and the library's are marked, because they can be different
            // objects, as with a song from an older list.
            markFavorite(song, own, true);
        }
        save(context);
    }

    /**
     * Removes the song from the playlist, saves, then runs the callback. Removing from playlist 1
     * unmarks the favourite.
     */
    public void removeSongFromPlaylist(Context context, Song song, long playlistId, ActionCallback callback) {
        // The callback runs outside this lock. When no playlist has the id, the method returns
        // early and the callback never runs.
        synchronized (this) {
            loadPlaylistsIfNeeded(context);
            Playlist2 playlist = getPlaylist(playlistId);
            if (playlist == null) {
                return;
            }
            // Removal is by id, so any copy of the song matches.
            playlist.removeSong(song.getId());
            if (playlistId == FAVORITES_ID) {
                markFavorite(song, findTrackById(song.getId()), false);
            }
            save(context);
        }
        callback.onComplete();
    }

    private static void markFavorite(Song song, Song own, boolean favorite) {
        song.setFavorite(favorite);
        if (own != null) {
            own.setFavorite(favorite);
        }
    }

    /**
     * Puts the song first in the recently played songs (type 3), once, and saves.
     */
    public synchronized void addToHistory(Context context, Song song) {
        loadPlaylistsIfNeeded(context);
        Song own = findTrackById(song.getId());
        synchronized (history) {
            // An entry with the same id is removed first, so each song appears once and moves to
            // the front.
            for (int i = 0; i < history.size(); i++) {
                if (history.get(i).getId() == song.getId()) {
                    history.remove(i);
                    break;
                }
            }
            // The library's object goes in when there is one. Playing C with history [A, B, C]
            // gives [C, A, B].
            history.add(0, own != null ? own : song);
        }
        save(context);
    }

    // ---------------------------------------------------------------- videos

    /**
     * Loads the videos from MediaStore, in the saved sort order.
     */
    public synchronized void loadVideos(Context context) {
        ArrayList<Video> list = new ArrayList<>();
        // No selection or order is requested, so every video MediaStore lists is read in
        // MediaStore's order before sorting.
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "title", "_data", "_size", "duration", "date_added"}, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Columns are read by position. 2 is the path and 3 the size, which the
                    // constructor takes in the other order. date_added is in seconds, hence the
                    // factor of 1000 for Date's milliseconds.
                    list.add(new Video(cursor.getLong(0), cursor.getString(1), cursor.getLong(3), cursor.getString(2),
                            cursor.getLong(4), new Date(cursor.getLong(5) * 1000L)));
                }
            } finally {
                cursor.close();
            }
        }
        // The default sort type of -1 makes sortVideos return false and leaves MediaStore's order.
        sortVideos(context, list, AppSettings.getVideoSortType(context));
        videos = list;
        // The favourites are relinked only once they have been read, since relinkVideos locks and
        // walks that list.
        if (favoriteVideos != null) {
            relinkVideos();
        }
    }

    /**
     * Puts the library's own video objects into the favourites (videos the library no longer has
     * are dropped) and marks them. Before the videos are loaded, the stored favourites are marked.
     */
    private void relinkVideos() {
        // The volatile field is read once. When it is still null, only the marking loop below
        // runs.
        ArrayList<Video> library = videos;
        synchronized (favoriteVideos) {
            if (library != null) {
                HashMap<Long, Video> byId = new HashMap<>();
                for (Video video : library) {
                    // Every mark is cleared first, so a video that is no longer a favourite loses
                    // its mark.
                    video.setMarked(false);
                    byId.put(video.getVideoId(), video);
                }
                ArrayList<Video> linked = new ArrayList<>();
                for (Video video : favoriteVideos) {
                    Video own = byId.get(video.getVideoId());
                    if (own != null) {
                        linked.add(own);
                    }
                }
                favoriteVideos.clear();
                favoriteVideos.addAll(linked);
            }
            // Marks whichever objects the favourites now hold: the library's after relinking, or
            // the stored ones before the library is loaded.
            for (Video video : favoriteVideos) {
                video.setMarked(true);
            }
        }
    }

    /**
     * All videos; null until loaded.
     */
    public ArrayList<Video> getVideoList() {
        return videos;
    }

    /**
     * The favourite videos; null until loaded.
     */
    public ArrayList<Video> getFavoriteVideos() {
        return favoriteVideos;
    }

    /**
     * A new list of the videos grouped by the folder that holds them, sorted by folder name; null
     * until the videos are loaded.
     */
    public ArrayList<VideoFolder> getVideoFolders() {
        ArrayList<Video> list = videos;
        if (list == null) {
            return null;
        }
        HashMap<String, VideoFolder> byPath = new HashMap<>();
        ArrayList<VideoFolder> result = new ArrayList<>();
        for (Video video : list) {
            // The key is the parent folder's path. "/sdcard/Movies/a.mp4" goes into the folder
            // keyed "/sdcard/Movies" and named "Movies". A path with no parent shares the "" key
            // and name.
            File dir = new File(video.getPath()).getParentFile();
            String path = dir != null ? dir.getPath() : "";
            VideoFolder folder = byPath.get(path);
            if (folder == null) {
                // Ids count from 1 in order of first appearance and are set before the name sort.
                folder = new VideoFolder(result.size() + 1, dir != null ? dir.getName() : "");
                byPath.put(path, folder);
                result.add(folder);
            }
            folder.addVideo(video);
        }
        Collections.sort(result, new Comparator<VideoFolder>() {
            @Override
            public int compare(VideoFolder a, VideoFolder b) {
                return compareText(a.getName(), b.getName());
            }
        });
        return result;
    }

    /**
     * A new list of the videos whose title contains the query, ignoring case.
     */
    public ArrayList<Video> searchVideos(Context context, String query) {
        ArrayList<Video> result = new ArrayList<>();
        ArrayList<Video> list = videos;
        if (list != null) {
            String text = query.trim().toLowerCase();
            for (Video video : list) {
                // Matches the display title, which depends on the context, rather than a stored
                // field.
                if (contains(video.getDisplayTitle(context), text)) {
                    result.add(video);
                }
            }
        }
        return result;
    }

    /**
     * Sorts the videos in place by a list_sort index (as sortSongs); false for a null list or
     * another index.
     */
    public boolean sortVideos(final Context context, ArrayList<Video> list, final int mode) {
        if (list == null || mode < 0 || mode > 5) {
            return false;
        }
        synchronized (list) {
            Collections.sort(list, new Comparator<Video>() {
                @Override
                public int compare(Video a, Video b) {
                    // The created date fills the date modes, and a missing date counts as 0, so it
                    // sorts as the oldest.
                    return compareBy(mode, a.getDisplayTitle(context), b.getDisplayTitle(context),
                            time(a.getCreatedDate()), time(b.getCreatedDate()), a.getDuration(), b.getDuration());
                }
            });
        }
        return true;
    }

    private static long time(Date date) {
        return date != null ? date.getTime() : 0;
    }

    /**
     * The videos the video screen plays.
     */
    public void setPlayingVideos(ArrayList<Video> list) {
        playingVideos = list;
    }

    public ArrayList<Video> getPlayingVideos() {
        return playingVideos;
    }

    /**
     * Adds the video to the favourites, saves, then runs the callback.
     */
    public void addFavoriteVideo(Context context, Video video, ActionCallback callback) {
        synchronized (this) {
            loadPlaylistsIfNeeded(context);
            synchronized (favoriteVideos) {
                boolean found = false;
                for (Video v : favoriteVideos) {
                    // Scans the whole list for a matching id, so a video already present is not
                    // added twice.
                    found |= v.getVideoId() == video.getVideoId();
                }
                if (!found) {
                    // The caller's object is stored as given, and nothing here marks it; the marks
                    // are set by saveVideoFavorite.
                    favoriteVideos.add(video);
                }
            }
            save(context);
        }
        // The callback runs outside the lock, after the save.
        callback.onComplete();
    }

    /**
     * Removes the video with the id from the favourites, saves, then runs the callback.
     */
    public void removeFavoriteVideo(Context context, long videoId, ActionCallback callback) {
        synchronized (this) {
            loadPlaylistsIfNeeded(context);
            synchronized (favoriteVideos) {
                for (int i = 0; i < favoriteVideos.size(); i++) {
                    // Only the first entry with the id is removed. When there is none, the list is
                    // unchanged but the file is still saved and the callback still runs.
                    if (favoriteVideos.get(i).getVideoId() == videoId) {
                        favoriteVideos.remove(i);
                        break;
                    }
                }
            }
            save(context);
        }
        callback.onComplete();
    }

    /**
     * Sets the favourite mark on the video and on every loaded video with its id.
     */
    public void saveVideoFavorite(Video video, boolean favorite) {
        // Only flags in memory change. The favourites list and the file are left to
        // addFavoriteVideo and removeFavoriteVideo.
        video.setMarked(favorite);
        ArrayList<Video> list = videos;
        if (list != null) {
            for (Video v : list) {
                if (v.getVideoId() == video.getVideoId()) {
                    v.setMarked(favorite);
                }
            }
        }
    }

    // ---------------------------------------------------------------- themes, backgrounds, quotes

    /**
     * Loads the themes of assets/data/themes.json and marks the one in use.
     */
    public synchronized void loadThemes(Context context) {
        // readAsset returns null on a read error, and then themes keeps its earlier value, which
        // is null on the first load.
        ArrayList<ThemeItem> list = readAsset(context, "data/themes.json", new TypeToken<ArrayList<ThemeItem>>() {
        }.getType());
        if (list != null) {
            // Assigned before reloadTheme, so getCurrentTheme finds the themes loaded and does not
            // read them again.
            themes = list;
            reloadTheme(context);
        }
    }

    /**
     * The themes; null until loaded.
     */
    public ArrayList<ThemeItem> getThemes() {
        return themes;
    }

    public ThemeItem findTheme(int themeId) {
        ArrayList<ThemeItem> list = themes;
        if (list != null) {
            for (ThemeItem theme : list) {
                if (theme.getId() == themeId) {
                    return theme;
                }
            }
        }
        return null;
    }

    /**
     * The theme in use (AppSettings.getThemeId), else the first theme; the themes are loaded
     * first if needed. Null when there are none.
     */
    public ThemeItem getCurrentTheme(Context context) {
        if (themes == null) {
            loadThemes(context);
        }
        ArrayList<ThemeItem> list = themes;
        // A missing or empty theme asset gives null rather than a default theme.
        if (list == null || list.isEmpty()) {
            return null;
        }
        ThemeItem theme = findTheme(AppSettings.getThemeId(context));
        // The default id of -1 matches no theme, so before any choice the first theme is returned.
        return theme != null ? theme : list.get(0);
    }

    /**
     * Marks the theme in use as the selected one, after the theme in use changed.
     */
    public void reloadTheme(Context context) {
        ThemeItem current = getCurrentTheme(context);
        if (current != null) {
            for (ThemeItem theme : themes) {
                // Compared by identity, so exactly the one object getCurrentTheme returned is
                // selected.
                theme.setSelected(theme == current);
            }
            // The grid's starting position follows the theme in use.
            selectedThemeIndex = themes.indexOf(current);
        }
    }

    /**
     * The position of the theme the theme grid shows first.
     */
    public void setSelectedThemeIndex(int index) {
        selectedThemeIndex = index;
    }

    public int getSelectedThemeIndex() {
        return selectedThemeIndex;
    }

    /**
     * The backgrounds that ship with the app (assets/data/backgrounds), as "assets://" image URIs.
     */
    public ArrayList<AlbumItem> getBackgrounds(Context context) {
        ArrayList<AlbumItem> result = new ArrayList<>();
        try {
            String[] names = context.getAssets().list(BACKGROUNDS_DIR);
            // Sorted by file name, so blue.png comes before red.png in the grid.
            Arrays.sort(names);
            for (String name : names) {
                result.add(new AlbumItem("assets://" + BACKGROUNDS_DIR + "/" + name));
            }
        } catch (IOException e) {
            // On failure the list gathered so far is returned, which may be empty.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Deletes the photo file of the custom background when it is one the user made (in getStorageDir).
     */
    public void deleteBackgroundPhoto() {
        if (context == null) {
            return;
        }
        String path = AppSettings.getCustomBackground(context);
        // The file scheme is stripped, so a URI and a plain path compare the same way.
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        // Note that getStorageDir also creates the photos folder if it is missing.
        File dir = getStorageDir(context, false);
        File file = new File(path);
        // A file is deleted only when its parent is exactly the internal photos folder. Asset
        // backgrounds and images elsewhere are never touched.
        if (!StringUtils.isEmpty(path) && dir != null && dir.equals(file.getParentFile())) {
            file.delete();
        }
    }

    /**
     * A random quote of assets/data/quotes.json, or null when there is none.
     */
    public Quote getQuote(Context context) {
        if (quotes == null) {
            // Cached after the first good read. A failed read leaves quotes null, so the next call
            // tries again.
            quotes = readAsset(context, "data/quotes.json", new TypeToken<ArrayList<Quote>>() {
            }.getType());
        }
        ArrayList<Quote> list = quotes;
        // Any quote may come up on each call, including the same one twice in a row.
        return list == null || list.isEmpty() ? null : list.get(random.nextInt(list.size()));
    }

    private static <T> T readAsset(Context context, String name, Type type) {
        // The TypeToken type keeps the element type, so Gson builds ThemeItem or Quote objects
        // rather than maps. An IOException is printed and gives null.
        try (Reader reader = new InputStreamReader(context.getAssets().open(name), "UTF-8")) {
            return new Gson().fromJson(reader, type);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // ---------------------------------------------------------------- storage, language and flags

    /**
     * Whether the external storage (SD card) is mounted.
     */
    public boolean isStorageMounted(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The app's folder for photos (created when missing): in the app's files, or in its external
     * files when external is set. Null when that storage is not available.
     */
    public File getStorageDir(Context context, boolean external) {
        File base = external ? context.getExternalFilesDir(null) : context.getFilesDir();
        if (base == null) {
            return null;
        }
        File dir = new File(base, "photos");
        // mkdirs does nothing when the folder already exists, so this is safe to call on every
        // lookup.
        dir.mkdirs();
        return dir;
    }

    /**
     * Drops the groups' cached count texts, so they are made again in the new language.
     */
    public void onLanguageChanged() {
        clearLabels(artists);
        clearLabels(albums);
        clearLabels(folders);
    }

    private static void clearLabels(ArrayList<Playlist> groups) {
        if (groups != null) {
            for (Playlist group : groups) {
                // A null label makes the group's count text get built again the next time it is
                // shown.
                group.setLabel(null);
            }
        }
    }

    /**
     * Whether the start-up interstitial has been shown in this run.
     */
    public boolean isInterstitialShown() {
        return interstitialShown;
    }

    public void setInterstitialShown(boolean shown) {
        interstitialShown = shown;
    }

    /**
     * Whether leaving the player has already shown its interstitial in this run.
     */
    public boolean isExitConfirmed() {
        return exitConfirmed;
    }

    public void setExitConfirmed(boolean confirmed) {
        exitConfirmed = confirmed;
    }

    /**
     * True while MusicService runs; the service sets it when it starts and stops.
     */
    public boolean isServiceRunning() {
        return serviceRunning;
    }

    public void setServiceRunning(boolean running) {
        // MusicService sets this when it starts and again when it stops.
        serviceRunning = running;
    }
}
