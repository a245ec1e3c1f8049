/*
 * Stand-in for the device's MediaStore (authority "media"). On create it builds an in-memory SQLite
 * database from the rows of media.csv (see MediaFiles) and answers queries on
 * content://media/external/audio/media and content://media/external/video/media (and their
 * /<id> item uris) with real SQL. The library is read-only, as MediaStore is to this app.
 */
package com.obtetec.music.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

public class MediaStoreProvider extends ContentProvider {

    public static final String AUTHORITY = "media";
    /** Preparation delay, in ms, of every local file registered with the media player. */
    public static final int PREPARE_MS = 100;

    private static final int AUDIO = 1;
    private static final int AUDIO_ID = 2;
    private static final int VIDEO = 3;
    private static final int VIDEO_ID = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Only these four uris answer. The real MediaStore also serves the internal volume,
        // albums, artists, genres, playlists and images.
        MATCHER.addURI(AUTHORITY, "external/audio/media", AUDIO);
        MATCHER.addURI(AUTHORITY, "external/audio/media/#", AUDIO_ID);
        MATCHER.addURI(AUTHORITY, "external/video/media", VIDEO);
        MATCHER.addURI(AUTHORITY, "external/video/media/#", VIDEO_ID);
    }

    private SQLiteDatabase db;
    private List<MediaFiles.Item> items;

    /**
     * Registers this provider for the authority "media" and every file of the library (by path
     * and by content uri) with Robolectric's media player, so the files can be played.
     */
    public static MediaStoreProvider install() {
        MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, AUTHORITY);
        for (MediaFiles.Item item : provider.items) {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo((int) item.duration, PREPARE_MS);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.path), info);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(itemUri(item).toString()), info);
        }
        return provider;
    }

    /** content://media/external/audio/media/<id> or .../video/media/<id> of an item. */
    public static Uri itemUri(MediaFiles.Item item) {
        String kind = item.video ? "video" : "audio";
        return ContentUris.withAppendedId(Uri.parse("content://media/external/" + kind + "/media"), item.id);
    }

    /** The items this provider serves, in data file order. */
    public List<MediaFiles.Item> getItems() {
        return items;
    }

    @Override
    public boolean onCreate() {
        items = MediaFiles.load();
        db = SQLiteDatabase.create(null);
        // Only these columns exist, a small part of what MediaStore has; for instance, video here
        // has no artist or album. A projection, selection or sort order that names any other
        // MediaStore column fails in SQLite instead of returning data.
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT,"
                + " album_id INTEGER, duration INTEGER, _data TEXT, date_added INTEGER, is_music INTEGER,"
                + " mime_type TEXT, _size INTEGER)");
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, title TEXT, _data TEXT, _size INTEGER,"
                + " duration INTEGER, date_added INTEGER, mime_type TEXT, bucket_display_name TEXT)");
        for (MediaFiles.Item item : items) {
            ContentValues values = new ContentValues();
            values.put("_id", item.id);
            values.put("title", item.title);
            values.put("_data", item.path);
            values.put("_size", item.size);
            values.put("duration", item.duration);
            values.put("date_added", item.dateAdded);
            values.put("mime_type", item.mimeType);
            if (item.video) {
                values.put("bucket_display_name", item.folder);
                db.insertOrThrow("video", null, values);
            } else {
                values.put("artist", item.artist);
                values.put("album", item.album);
                values.put("album_id", item.albumId);
                values.put("is_music", item.music ? 1 : 0);
                db.insertOrThrow("audio", null, values);
            }
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(match == AUDIO || match == AUDIO_ID ? "audio" : "video");
        if (match == AUDIO_ID || match == VIDEO_ID) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[]{String.valueOf(ContentUris.parseId(uri))});
        }
        Cursor cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case AUDIO:
                return "vnd.android.cursor.dir/audio";
            case AUDIO_ID:
                return "vnd.android.cursor.item/audio";
            case VIDEO:
                return "vnd.android.cursor.dir/video";
            case VIDEO_ID:
                return "vnd.android.cursor.item/video";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes always throw here, and delete and update below do the same. The real MediaStore
        // accepts inserts, updates and deletes from an app that holds the storage permission.
        throw new UnsupportedOperationException("The media library is read-only: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The media library is read-only: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The media library is read-only: " + uri);
    }
}
