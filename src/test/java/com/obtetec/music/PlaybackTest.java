/*
 * Drives playback end to end under Robolectric: tests start the main screen, tap songs and
 * controls, then check views, the shared PlayQueueManager and toasts for what the service did.
 * Commands reach the service only through deliver(), and broadcasts come back only after a frame,
 * so every action is followed by deliver() and pass() before anything is asserted. The helpers
 * build on each other: tap and tapSong end with deliver, play starts main and taps the mini play
 * button, and endSong seeks near the song's end so that completion moves the queue on.
 * Choreographer frames are paused before every test.
 */
package com.obtetec.music;

import static com.obtetec.music.device.Screens.pass;
import static com.obtetec.music.device.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obtetec.music.device.Screens;
import com.woxthebox.draglistview.DragListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AppSettings;
import unnamed.MusicManager;
import unnamed.PlayQueueManager;
import unnamed.Song;

public class PlaybackTest extends AppTestCase {

    /** Frames run as time passes; else Robolectric fast-forwards the clock through the disk's turns. */
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    /** Hands the commands to the service; a frame passes (layout passes hold broadcasts back till then). */
    private void deliver() {
        deliverCommands();
        pass(50);
    }

    /**
     * Clicks the view, delivers the commands it caused, then lets 300 ms pass so the screens
     * update before the caller asserts.
     */
    private void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        deliver();
        pass(300);
    }

    /**
     * Opens the all-songs list from the home screen and waits until its rows show a title. It then
     * clicks the root layout of the given child; the index counts the ListView's child views, not
     * adapter positions.
     */
    private void tapSong(SmartMainActivity main, int row) {
        main.findViewById(R.id.layout_all_songs).performClick();
        assertTrue(Screens.waitFor(() -> hasText(main, R.id.tv_song), TIMEOUT_MS));
        ((ListView) main.findViewById(R.id.list_tracks)).getChildAt(row).findViewById(R.id.layout_root).performClick();
        deliver();
    }

    /**
     * Starts the main screen and taps the mini player's play button; in
     * fullPlayerControlsModesAndPages this starts Last Platform.
     */
    private SmartMainActivity play() {
        SmartMainActivity main = startMain();
        tap(main, R.id.btn_small_play);
        return main;
    }

    /**
     * Takes the screen that Screens.next yields within TIMEOUT_MS, then lets 100 ms pass so it can
     * lay out before it is read.
     */
    private static Activity next() {
        Activity screen = Screens.next(null, TIMEOUT_MS).get();
        pass(100);
        return screen;
    }

    private static SmartListenActivity openPlayer(SmartMainActivity main) {
        main.findViewById(R.id.layout_child_listen).performClick();
        return (SmartListenActivity) next();
    }

    private static Song song() {
        return PlayQueueManager.getInstance().getCurrentSong();
    }

    private static boolean playing() {
        return PlayQueueManager.getInstance().isPlaying();
    }

    /**
     * Seeks to 200 ms before the current song's end, delivers the seek and waits 500 ms so the
     * song completes and the queue applies its repeat and shuffle modes. The title read afterwards
     * is the song now current. It equals the old title when playback stopped on that song or
     * repeat mode 1 replayed it.
     */
    private String endSong(SmartFragmentActivity screen) {
        screen.seekTo((int) song().getDuration() - 200);
        deliver();
        pass(500);
        return song().getTitle();
    }

    /** A finger's drag (a tap in the middle if toY is 0); a frame drawn lands a scroll. */
    private void swipe(View view, float x, float toX, float y, float toY) {
        // Every event shares t as its down time, so the view sees a single gesture.
        long t = SystemClock.uptimeMillis();
        // A tap (toY of 0) ignores the given x and presses the middle of the view. On a SeekBar
        // this lands at half the duration, e.g. 92000 of a 184000 ms song.
        x = toY == 0 ? view.getWidth() / 2f : x;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Eight moves, 50 ms apart, interpolate linearly; going from x 600 to 100, step 4 sits at
        // 600 + (100 - 600) * 4 / 8 = 350.
        for (int i = 1; i <= 8 && toY != 0; i++) {
            pass(50);
            view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + (toX - x) * i / 8, y + (toY - y) * i / 8, 0));
        }
        // The release is at toY, which for a tap is y 0.
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, toY, 0));
        // Commands raised by the gesture, such as a seek, reach the service before the 800 ms
        // wait.
        deliver();
        pass(800);
        view.getRootView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
    }

    private static void idle(int seconds) {
        // Runs the main looper's tasks that fall due within the given seconds and advances the
        // clock; the sleep timer test uses it to cross the one-minute mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String icon(int res) {
        // Parses the string resource as HTML so that entities become the characters a TextView
        // shows, which lets tests compare button texts against it.
        return Html.fromHtml(RuntimeEnvironment.getApplication().getString(res)).toString();
    }

    private static void assertTint(int color, Activity activity, int id) {
        // Compares with PorterDuffColorFilter equality, which matches colour and mode, to check
        // the image's SRC_ATOP tint.
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP),
                ((ImageView) activity.findViewById(id)).getDrawable().getColorFilter());
    }

    @Test
    public void serviceCommandsModesAndHistory() {
        // Collects, in arrival order, the int event extra of player-event broadcasts or the action
        // name of history broadcasts.
        final List<Object> events = new ArrayList<>();
        IntentFilter filter = new IntentFilter(MusicService.ACTION_PLAYER_EVENT);
        filter.addAction(".action.ACTION_HISTORY");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.hasExtra("event") ? (Object) intent.getIntExtra("event", 0) : intent.getAction());
            }
        }, filter);
        SmartMainActivity main = startMain();
        tapSong(main, 0);
        pass(300);
        // Only the first four events are pinned; later ones may follow while the song plays.
        assertEquals(Arrays.<Object>asList(2, 3, 1, ".action.ACTION_HISTORY"), events.subList(0, 4));
        // After next, prev and prev the mini player shows Quiet River.
        tap(main, R.id.btn_small_next);
        tap(main, R.id.btn_small_prev);
        tap(main, R.id.btn_small_prev);
        assertEquals("Quiet River", text(main, R.id.tv_small_song));
        List<Song> history = MusicManager.getInstance().getTracksByType(3);
        // Title and size are joined so that one assert checks both: the list fetched with type 3
        // holds 3 entries, with Quiet River first.
        assertEquals("Quiet River3", history.get(0).getTitle() + history.size());
        assertEquals("Quiet River", endSong(main)); // the last song, repeat off: stops
        // The last event recorded, after playback stops, is EVENT_STOPPED.
        assertEquals(MusicService.EVENT_STOPPED, events.get(events.size() - 1));
        // With repeat 2, the stopped last song, played again, ends into Last Platform, and Last
        // Platform ends into Morning Light.
        main.sendActionWithInt(".action.REPEAT", 2);
        tap(main, R.id.btn_small_play);
        assertEquals("Last Platform", endSong(main));
        assertEquals("Morning Light", endSong(main));
        // Repeat 1 makes Morning Light follow itself.
        main.sendActionWithInt(".action.REPEAT", 1);
        deliver();
        assertEquals("Morning Light", endSong(main));
        // With repeat 0 and shuffle on, a different song follows Morning Light and playback goes
        // on.
        main.sendActionWithInt(".action.REPEAT", 0);
        main.sendActionWithBoolean(".action.SHUFFLE", true);
        deliver();
        assertFalse(endSong(main).equals("Morning Light"));
        assertTrue(playing());
        main.sendAction(".action.STOP");
        deliver();
        assertFalse(playing());
    }

    @Test
    public void eventsReachEveryOpenScreen() {
        SmartMainActivity main = startMain();
        tapSong(main, 0);
        SmartListenActivity player = openPlayer(main);
        // Pausing from the full player must turn both the full and the mini play buttons back to
        // the play icon.
        tap(player, R.id.fb_play);
        assertEquals(icon(R.string.icon_play) + icon(R.string.icon_play), text(main, R.id.btn_small_play) + text(player, R.id.btn_play));
        main.sendActionWithInt(".action.REPEAT", 2);
        deliver();
        // A repeat change sent from the main screen still tints the open player's repeat icon with
        // its accent colour.
        assertTint(player.accentColor, player, R.id.cb_repeat);
        // ShadowMediaPlayer throws this IOException when a player is given the current song's
        // path, so the next PLAY fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(song().getPath()), new IOException("broken file"));
        main.sendAction(".action.PLAY");
        deliver();
        deliver(); // the stop the player asks for on the error
        // One string holds both the error toast and the duration reset to 00:00.
        assertEquals("This song cannot be played.00:00", ShadowToast.getTextOfLatestToast() + text(player, R.id.tv_duration));
        // The main screen's loading indicator is hidden again after the failure.
        assertEquals(View.GONE, main.findViewById(R.id.img_status_loading).getVisibility());
        // The player's heart changes at once; the main screen's heart follows later, so it is
        // waited for.
        tap(player, R.id.icon_favorite);
        assertEquals(icon(R.string.icon_heart), text(player, R.id.icon_favorite));
        assertTrue(Screens.waitFor(() -> icon(R.string.icon_heart).equals(text(main, R.id.img_favorite)), TIMEOUT_MS));
    }

    @Test
    public void miniPlayerShowsLastSongThenPlaysFollowsAndSeeks() {
        // With track 4 stored as the last one, the mini player shows Night Tram at launch while no
        // MediaPlayer exists yet.
        AppSettings.setLastTrackId(RuntimeEnvironment.getApplication(), 4);
        SmartMainActivity main = startMain();
        assertEquals("Night Tram", text(main, R.id.tv_small_song));
        assertEquals(null, PlayQueueManager.getInstance().getMediaPlayer());
        tapSong(main, 1);
        // The loading indicator shows while the chosen song prepares; 5 s later its title, singer
        // and pause icon are shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.img_status_loading).getVisibility());
        pass(5000);
        assertEquals("Morning LightAnna Reed" + icon(R.string.icon_pause),
                text(main, R.id.tv_small_song) + text(main, R.id.tv_small_singer) + text(main, R.id.btn_small_play));
        SeekBar bar = (SeekBar) main.findViewById(R.id.small_seekBar);
        assertEquals(2, bar.getProgress());
        // A tap mid-bar seeks to half of Morning Light's 184000 ms, so the position is 92000
        // within one second.
        swipe(bar, 0, 0, 5, 0);
        assertEquals(92000, PlayQueueManager.getInstance().getMediaPlayer().getCurrentPosition(), 1000);
    }

    @Test
    public void fullPlayerControlsModesAndPages() throws Exception {
        // Road is the only playlist, so item 0 of the add-to-playlist dialog adds the song to it.
        MusicManager.getInstance().createPlaylist(RuntimeEnvironment.getApplication(), "Road");
        SmartListenActivity player = openPlayer(play());
        pass(2000);
        // After 2 s Last Platform stands at 00:02 of 04:00, with the pause icon and an outlined
        // heart, since it is not a favourite.
        assertEquals(Arrays.asList("Last Platform", "Mira Stone", "00:02", "04:00", "«", icon(R.string.icon_pause), "»",
                "Last Platform", "by Mira Stone", icon(R.string.icon_heart_outline)), texts(player));
        assertTrue(player.findViewById(R.id.img_track).getAnimation().hasStarted());
        // A tap mid-bar on a 04:00 song lands at 02:00.
        swipe(player.findViewById(R.id.seekBar1), 0, 0, 5, 0);
        assertEquals("02:00", text(player, R.id.tv_current_time));
        tap(player, R.id.btn_next);
        assertEquals("Morning Light03:04", Screens.title(player) + text(player, R.id.tv_duration));
        tap(player, R.id.btn_prev);
        assertEquals("Last Platform", Screens.title(player));
        tap(player, R.id.cb_shuffle);
        assertTint(player.accentColor, player, R.id.cb_shuffle);
        // Each tap moves the repeat mode on through 1, 2 and back to 0; only mode 0 uses the body
        // text colour.
        for (int mode : new int[]{1, 2, 0}) {
            tap(player, R.id.cb_repeat);
            assertTint(mode == 0 ? player.textBodyColor : player.accentColor, player, R.id.cb_repeat);
        }
        tap(player, R.id.icon_add_playlist);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(song(), MusicManager.getInstance().getPlaylists().get(0).getSongs().get(0));

        View pager = player.findViewById(R.id.pager);
        // A leftward drag from x 600 to 100 turns the pager to the quote page.
        swipe(pager, 600, 100, 400, 400);
        assertTrue(Screens.waitFor(() -> hasText(player, R.id.tv_author), TIMEOUT_MS));
        // The author and quote shown must sit side by side in quotes.json, matching the file's
        // exact layout: the author value, then a content key on the next line with four-space
        // indentation.
        assertTrue(new String(Files.readAllBytes(new File("src/main/assets/data/quotes.json").toPath()), "UTF-8")
                .contains(text(player, R.id.tv_author) + "\",\n    \"content\": \"" + text(player, R.id.tv_info_quote)));
        // Two rightward drags bring the pager to the song list page.
        swipe(pager, 100, 600, 400, 400);
        swipe(pager, 100, 600, 400, 400);
        RecyclerView list = ((DragListView) player.findViewById(R.id.list_song)).getRecyclerView();
        assertTrue(Screens.waitFor(() -> list.getChildCount() > 3, TIMEOUT_MS));
        int row = list.getChildAt(0).getHeight(); // the drag handle is at the row's left
        // Dragging from mid first row down to 2.7 row heights moves Last Platform from position 0
        // to 2, so Morning Light and Neon Rain each rise by one.
        swipe(list, 40, 40, row / 2f, row * 2.7f);
        String queue = "";
        for (int i = 0; i < 3; i++) {
            queue += ((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_song)).getText() + ",";
        }
        assertEquals("Morning Light,Neon Rain,Last Platform,", queue);
        // Clicking position 1 of the new order plays Neon Rain, so the reordered queue is the one
        // that plays.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.layout_root).performClick();
        deliver();
        pass(300);
        assertTrue(playing() && song().getTitle().equals("Neon Rain"));
    }

    /**
     * Opens the edit dialog, types the text and clicks the last child of the EditText's
     * grandparent. It returns the latest toast, which is an earlier toast if this entry raised
     * none.
     */
    private String enterMinutes(SmartSleepModeActivity sleep, String text) {
        sleep.findViewById(R.id.edit).performClick();
        EditText edit = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.ed_name);
        edit.setText(text);
        ViewGroup root = (ViewGroup) edit.getParent().getParent();
        root.getChildAt(root.getChildCount() - 1).performClick();
        deliver();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void sleepTimerCountsEditsAndPausesPlayback() {
        SmartListenActivity player = openPlayer(play());
        shadowOf(player).clickMenuItem(R.id.action_sleep_mode);
        SmartSleepModeActivity sleep = (SmartSleepModeActivity) next();
        // Before any timer is set, the counter reads 0 and the info line reads OFF.
        assertEquals("0OFF", text(sleep, R.id.counter) + text(sleep, R.id.tv_info_sleep));
        // Up, a tap on the root layout and down leave the counter at 5 minutes.
        tap(sleep, R.id.direction_up);
        tap(sleep, R.id.layout_root);
        tap(sleep, R.id.direction_down);
        assertEquals("5Music stops in 5 minutes", text(sleep, R.id.counter) + text(sleep, R.id.tv_info_sleep));
        // Empty, fractional and over-120 entries are each rejected with their own toast.
        assertEquals("Please enter the number of minutes.", enterMinutes(sleep, ""));
        assertEquals("Please enter a whole number.", enterMinutes(sleep, "1.5"));
        assertEquals("At most 120 minutes", enterMinutes(sleep, "121"));
        enterMinutes(sleep, "1");
        // One minute is written in the singular.
        assertEquals("Music stops in 1 minute", text(sleep, R.id.tv_info_sleep));
        tap(sleep, R.id.reset); // 0: off
        // With the timer off, 61 s pass and playback goes on.
        idle(61);
        assertTrue(playing());
        // A 1-minute timer has not fired at 57 s and has fired by 60 s.
        enterMinutes(sleep, "1");
        idle(57);
        assertTrue(playing());
        idle(3);
        assertFalse(playing());
        // The timer that fired is off again, on both screens that show it.
        Activity again = Robolectric.buildActivity(SmartSleepModeActivity.class).setup().get();
        pass(100);
        assertEquals("0OFF", text(again, R.id.counter) + text(again, R.id.tv_info_sleep));
        // The settings screen shows the timer in tv_video, which reads Off.
        Activity settings = Robolectric.buildActivity(SmartSettingActivity.class).setup().get();
        assertTrue(Screens.waitFor(() -> hasText(settings, R.id.tv_video), TIMEOUT_MS));
        assertEquals("Off", text(settings, R.id.tv_video));
    }

    @Test
    public void openAudioFilePlaysShowsNameTimesPausesResumes() {
        // The MediaInfo registered below gives a 184000 ms (03:04) duration and a 100 ms
        // preparation delay.
        Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "Music/Blue Hours/morning_light.mp3"));
        // The device plays a file uri as its path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri.toString()), new ShadowMediaPlayer.MediaInfo(184000, 100));
        // An audio/mpeg view intent carrying the file uri, as another app would send it.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "audio/mpeg");
        SmartPlayLocalActivity screen = Robolectric.buildActivity(SmartPlayLocalActivity.class, view).setup().get();
        // After 2.1 s the file name without its extension shows twice, at 00:02 of 03:04.
        pass(2100);
        assertEquals(Arrays.asList("morning_light", "morning_light", "00:02", "03:04"), texts(screen));
        // The first tap pauses, so 2 s later the time still reads 00:02; the second tap resumes,
        // and 1.8 s more reach 00:03.
        tap(screen, R.id.btn_play);
        pass(2000);
        assertEquals("00:02", text(screen, R.id.tv_current_time));
        tap(screen, R.id.btn_play);
        pass(1800);
        assertEquals("00:03", text(screen, R.id.tv_current_time));
        // A video type, or an audio intent with no data, makes the screen finish at once.
        for (Intent closes : new Intent[]{new Intent(view).setType("video/mp4"), new Intent(Intent.ACTION_VIEW).setType("audio/mpeg")}) {
            assertTrue(Robolectric.buildActivity(SmartPlayLocalActivity.class, closes).setup().get().isFinishing());
        }
        // Opened by name, with no action and no file: it stays, showing the unknown title.
        SmartPlayLocalActivity bare = Robolectric.buildActivity(SmartPlayLocalActivity.class, new Intent()).setup().get();
        assertFalse(bare.isFinishing());
        assertEquals("Unknown", text(bare, R.id.tv_songs));
    }
}
