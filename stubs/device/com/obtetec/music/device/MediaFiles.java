/*
 * Stand-in for the media files on a device's external storage. It reads the small data file
 * media.csv from the class path, places each file under Environment.getExternalStorageDirectory()
 * (a tiny placeholder file, so folders exist and files can be streamed) and describes each one
 * with the values MediaStore would hold. Used by MediaStoreProvider and CloudMusicServer.
 */
package com.obtetec.music.device;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MediaFiles {

    /** The data file, at the root of the class path. */
    public static final String DATA_FILE = "/media.csv";
    /** Size of each placeholder file in bytes. */
    static final int PLACEHOLDER_SIZE = 1024;

    private MediaFiles() {
    }

    /** One song, sound or video of the library. */
    public static final class Item {
        public boolean video;
        /** _id, counted from 1 per kind in file order. */
        public long id;
        public String title;
        public String artist;
        public String album;
        /** album_id, counted from 1 per album name in file order. */
        public long albumId;
        public long duration;
        /** Absolute path on the external storage. */
        public String path;
        /** Seconds since the epoch, like MediaStore's date_added. */
        public long dateAdded;
        public boolean music;
        public String mimeType;
        public long size;
        /** Name of the folder holding the file (bucket_display_name). */
        public String folder;
    }

    /** Reads the data file and makes sure every file of it exists on the external storage. */
    public static List<Item> load() {
        List<Item> items = new ArrayList<>();
        Map<String, Long> albumIds = new HashMap<>();
        long audioId = 0;
        long videoId = 0;
        long now = System.currentTimeMillis() / 1000;
        File root = Environment.getExternalStorageDirectory();
        InputStream in = MediaFiles.class.getResourceAsStream(DATA_FILE);
        if (in == null) {
            throw new IllegalStateException("No " + DATA_FILE + " on the class path");
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            boolean header = true;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (header) {
                    header = false;
                    continue;
                }
                // kind,title,artist,album,duration,path,added_days_ago,is_music
                String[] f = line.split(",", -1);
                Item item = new Item();
                item.video = "video".equals(f[0]);
                // Ids restart from 1 for each kind, so a song and a video can share an _id. On a
                // real device, MediaStore takes audio and video ids from one files table, so they
                // differ across kinds.
                item.id = item.video ? ++videoId : ++audioId;
                item.title = f[1];
                item.artist = f[2];
                item.album = f[3];
                if (!item.video) {
                    Long albumId = albumIds.get(item.album);
                    if (albumId == null) {
                        albumId = (long) albumIds.size() + 1;
                        albumIds.put(item.album, albumId);
                    }
                    item.albumId = albumId;
                }
                item.duration = Long.parseLong(f[4]);
                File file = new File(root, f[5]);
                item.path = file.getAbsolutePath();
                item.folder = file.getParentFile().getName();
                item.dateAdded = now - Long.parseLong(f[6]) * 24 * 3600;
                item.music = "1".equals(f[7]);
                item.mimeType = mimeType(f[5]);
                createPlaceholder(file, item);
                // This is the length on disk, which is 1024 bytes for a placeholder and far below
                // the size of a real song file.
                item.size = file.length();
                items.add(item);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + DATA_FILE, e);
        }
        return items;
    }

    /** The songs of the library (is_music = 1), in file order. */
    public static List<Item> music(List<Item> items) {
        List<Item> songs = new ArrayList<>();
        for (Item item : items) {
            if (!item.video && item.music) {
                songs.add(item);
            }
        }
        return songs;
    }

    private static String mimeType(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "mp3":
                return "audio/mpeg";
            case "ogg":
                return "audio/ogg";
            case "mp4":
                return "video/mp4";
            default:
                return "application/octet-stream";
        }
    }

    /** Writes a small file that names the item, padded to PLACEHOLDER_SIZE bytes, if none is there. */
    private static void createPlaceholder(File file, Item item) throws IOException {
        if (file.isFile()) {
            return;
        }
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        byte[] data = new byte[PLACEHOLDER_SIZE];
        byte[] text = ("placeholder " + item.mimeType + " " + item.title + "\n").getBytes(StandardCharsets.UTF_8);
        System.arraycopy(text, 0, data, 0, Math.min(text.length, data.length));
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
