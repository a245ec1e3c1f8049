/*
 * Robolectric tests of the hot-music screen opened from the home tile, run against a
 * CloudMusicServer that is started on this machine before each test and stopped after it. Each
 * test points AppSettings' cloud music URL at that server, at a socket that never answers, or at
 * an error path. It then opens the screen through openHotMusic and waits on the list, the spinner,
 * toasts or the play queue. goOffline replaces the active network with a disconnected Wi-Fi one,
 * so the tile and track taps can be checked with no connection. Tracks load off the UI thread, so
 * waitForList must return before any test reads list rows.
 */
package com.obtetec.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import com.obtetec.music.device.CloudMusicServer;
import com.obtetec.music.device.Screens;
import com.obtetec.music.fragment.FragmentCloudMusic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.ServerSocket;

import unnamed.AppSettings;
import unnamed.PlayQueueManager;
import unnamed.Song;
import unnamed.SongAdapter;

/** Hot music from the online service (the stand-in server on 127.0.0.1). */
public class HotMusicTest extends AppTestCase {
    private CloudMusicServer server;

    @Before
    public void startServer() throws Exception {
        server = new CloudMusicServer();
        server.start();
        // Set before every test so the hot-music screen requests this server; the silent-socket
        // test overrides it for its first half.
        AppSettings.setCloudMusicUrl(app(), server.getBaseUrl());
    }

    @After
    public void stopServer() {
        // JUnit runs this after failing tests too, so no server outlives its test.
        server.stop();
    }

    @Test
    public void hotTileListsTheServerTracks() {
        SmartMainActivity main = openHotMusic();
        assertEquals("Hot music", Screens.title(main));
        ListView list = waitForList(main);
        assertTrue(list.getAdapter() instanceof SongAdapter);
        // The server's hot list has six tracks; the tap test expects the same six as the play
        // queue.
        assertEquals(6, list.getAdapter().getCount());
        // The spinner is hidden once the list is filled.
        assertEquals(View.GONE, main.findViewById(R.id.progressBar1).getVisibility());
        assertTrue(Screens.texts(main).contains("Morning Light"));
        Song first = (Song) list.getAdapter().getItem(0);
        assertTrue(first.isOnline());
        // An online track plays from the server's stream path, not from a local file.
        assertTrue(first.getPath().startsWith(server.getBaseUrl() + "/stream/"));
    }

    @Test
    public void offlineHotTileOnlyShowsLostInternet() {
        SmartMainActivity main = startFromLauncher();
        // The network is cut only after launch, so the main screen starts online and only the tile
        // tap meets the missing connection.
        goOffline();
        main.findViewById(R.id.layout_hot).performClick();
        Screens.idle();
        assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
        // The tap shows the toast and adds no TAG_CLOUD_MUSIC fragment.
        assertNull(cloud(main));
    }

    @Test
    public void loadsOffTheUiThreadWithSpinnerAndServerThatDoesNotAnswerShowsNoResult() throws Exception {
        // accepts the connection but never answers, so the read times out
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Port 0 let the system pick a free port, so this URL reaches a listener that accepts
            // the connection but never writes a reply.
            AppSettings.setCloudMusicUrl(app(), "http://127.0.0.1:" + silent.getLocalPort());
            SmartMainActivity main = openHotMusic();
            // the UI thread is free while the request waits, with the spinner shown
            assertEquals(View.VISIBLE, main.findViewById(R.id.progressBar1).getVisibility());
            // Checked before the wait, so the empty text is known to appear only once the request
            // has failed.
            assertFalse(Screens.texts(main).contains("Nothing to show"));
            // Passes only if the read gives up within TIMEOUT_MS and the screen then falls back to
            // its empty text.
            assertTrue(Screens.waitFor(() -> Screens.texts(main).contains("Nothing to show"), TIMEOUT_MS));
            assertEquals(View.GONE, main.findViewById(R.id.progressBar1).getVisibility());
        }
        // an error status is no track list either
        AppSettings.setCloudMusicUrl(app(), server.getBaseUrl() + "/image");
        // A fresh activity, so the empty text awaited next comes from this request and not from
        // the one above.
        SmartMainActivity main = openHotMusic();
        assertTrue(Screens.waitFor(() -> Screens.texts(main).contains("Nothing to show"), TIMEOUT_MS));
    }

    @Test
    public void toolbarSearchListsServerMatchesAndIgnoresEmptyQuery() {
        SmartMainActivity main = openHotMusic();
        ListView list = waitForList(main);
        main.searchView.setIconified(false);
        // Submitting with true searches the server; "anna" matches two tracks.
        main.searchView.setQuery("anna", true);
        assertTrue(Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, TIMEOUT_MS));
        assertTrue(Screens.texts(main).contains("Quiet River"));
        // clearing the text, or submitting it empty, keeps the matches
        main.searchView.setQuery("", false);
        main.searchView.setQuery("", true);
        Screens.pass(500);
        assertEquals(2, list.getAdapter().getCount());
        // The cloud fragment is still attached, so the empty query did not leave the screen.
        assertNotNull(cloud(main));
        main.searchView.setQuery("no such song", true);
        assertTrue(Screens.waitFor(() -> Screens.texts(main).contains("Nothing to show"), TIMEOUT_MS));
    }

    @Test
    public void tappedTrackPlaysItsStreamWithTheListAsQueue() {
        SmartMainActivity main = openHotMusic();
        ListView list = waitForList(main);
        Song track = (Song) list.getAdapter().getItem(1);
        // The list is unscrolled, so child 1 is the row for item 1; the tap goes to the row's
        // layout_root view.
        list.getChildAt(1).findViewById(R.id.layout_root).performClick();
        deliverCommands();
        PlayQueueManager queue = PlayQueueManager.getInstance();
        assertTrue(Screens.waitFor(queue::isPlaying, TIMEOUT_MS));
        assertEquals(track.getId(), queue.getCurrentSong().getId());
        // The whole list becomes the queue in list order, checked by size and at the last index,
        // 5.
        assertEquals(6, queue.getQueue().size());
        assertEquals(((Song) list.getAdapter().getItem(5)).getId(), queue.getQueue().get(5).getId());
        // The media player's data source is the track's stream URL.
        assertEquals(DataSource.toDataSource(track.getPath()), shadowOf(queue.getMediaPlayer()).getDataSource());
    }

    @Test
    public void onlineTrackTappedOfflineShowsLostInternet() {
        SmartMainActivity main = openHotMusic();
        ListView list = waitForList(main);
        // The network is cut after the list has loaded, so the rows are present but the tap finds
        // no connection.
        goOffline();
        list.getChildAt(0).findViewById(R.id.layout_root).performClick();
        Screens.idle();
        assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
        // No service was started and no song became current, so the tap stopped before playback.
        assertNull(shadowOf(app()).peekNextStartedService());
        assertNull(PlayQueueManager.getInstance().getCurrentSong());
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts from the launcher and taps the hot tile; it checks that the cloud fragment exists but
     * does not wait for the list.
     */
    private SmartMainActivity openHotMusic() {
        SmartMainActivity main = startFromLauncher();
        main.findViewById(R.id.layout_hot).performClick();
        Screens.idle();
        assertNotNull(cloud(main));
        return main;
    }

    /**
     * Sets a disconnected Wi-Fi network as the active one in the shadow ConnectivityManager, so
     * connectivity checks made afterwards in the test see no connection.
     */
    private static void goOffline() {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    private static FragmentCloudMusic cloud(SmartMainActivity main) {
        return (FragmentCloudMusic) main.getSupportFragmentManager().findFragmentByTag("TAG_CLOUD_MUSIC");
    }

    /**
     * Waits until an adapter is set and at least one row is laid out, so callers can use
     * getChildAt right away.
     */
    private static ListView waitForList(SmartMainActivity main) {
        ListView list = (ListView) main.findViewById(R.id.list_tracks);
        assertTrue(Screens.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0, TIMEOUT_MS));
        return list;
    }
}
