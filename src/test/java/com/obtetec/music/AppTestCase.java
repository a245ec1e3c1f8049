/*
 * Base for Robolectric tests. Before each test it resets static singletons and flags by reflection
 * and sets up the device. It then offers helpers that walk the launcher flow to the main screen
 * and feed queued startService intents into a lazily created MusicService. Subclasses start with
 * startMain or startFromLauncher, then call deliverCommands after any tap that should reach the
 * service. service() and deliverCommands share one controller per test instance.
 */
package com.obtetec.music;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.obtetec.music.device.Device;
import com.obtetec.music.device.Screens;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import unnamed.AppSettings;
import unnamed.FavoritesManager;
import unnamed.MusicManager;
import unnamed.PlayQueueManager;

/**
 * Base of the app's tests: a fresh process state on a device with the data file's library, and
 * the ways a user reaches the screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Screens.QUALIFIERS)
public abstract class AppTestCase {
    /**
     * Upper bound in ms for every wait on the screens.
     */
    protected static final long TIMEOUT_MS = 30000;
    /**
     * Null until service() first runs; JUnit makes a new instance per test, so each test gets its
     * own service.
     */
    private ServiceController<MusicService> service;

    @Before
    public void setUpDevice() throws Exception {
        // The process singletons outlive a test in Robolectric's class loader.
        clear(MusicManager.class, "instance", null);
        clear(PlayQueueManager.class, "instance", null);
        clear(FavoritesManager.class, "instance", null);
        // Resets the activity's static fields to false and 0, so state left by an earlier test
        // cannot change the flow.
        clear(SmartFragmentActivity.class, "rateAsked", false);
        clear(SmartFragmentActivity.class, "interstitialRequests", 0);
        Device.setUp();
    }

    /**
     * Sets a static field by name, even a private one; a missing field throws NoSuchFieldException
     * and fails setUp.
     */
    private static void clear(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Follows the launcher as a new user: splash, help (start), settings (back), main. */
    protected SmartMainActivity startFromLauncher() {
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(SmartSplashActivity.class).setup();
        // Acts on each known screen, then waits for whatever it opened; the splash and other
        // screens are simply waited past.
        while (true) {
            Activity activity = screen.get();
            if (activity instanceof SmartHelpActivity) {
                activity.findViewById(R.id.btn_start).performClick();
            } else if (activity instanceof SmartSettingActivity) {
                // The language row getting text shows the settings screen has loaded before it is
                // left.
                Screens.waitFor(() -> hasText(activity, R.id.tv_language), TIMEOUT_MS);
                Screens.back(activity);
            } else if (activity instanceof SmartMainActivity) {
                // Main counts as ready once the song count shows; idle then drains the work still
                // queued.
                assertTrue(Screens.waitFor(() -> hasText(activity, R.id.tv_number_song), TIMEOUT_MS));
                Screens.idle();
                return (SmartMainActivity) activity;
            }
            screen = Screens.next(screen, TIMEOUT_MS);
            // Names the stuck screen in the failure.
            assertNotNull(activity.getClass().getSimpleName() + " opened no screen", screen);
        }
    }

    /** Starts the launcher as a returning user, who goes straight from the splash to main. */
    protected SmartMainActivity startMain() {
        // With both flags set, the same loop skips help and settings and goes straight to main.
        AppSettings.setHelpShown(RuntimeEnvironment.getApplication(), true);
        AppSettings.setMainScreenOpened(RuntimeEnvironment.getApplication(), true);
        return startFromLauncher();
    }

    protected static boolean hasText(Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        // An absent view or empty text both read as false.
        return view != null && view.length() > 0;
    }

    protected static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    /** The playback service; created on first use, as the system would on the first command. */
    protected MusicService service() {
        if (service == null) {
            // Only create() runs; commands arrive through deliverCommands.
            service = Robolectric.buildService(MusicService.class).create();
        }
        return service.get();
    }

    /** Hands the commands the screens sent with startService to the playback service. */
    protected void deliverCommands() {
        Intent intent;
        // Drains every queued startService intent in order; ones for other services are consumed
        // and ignored.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (MusicService.class.getName().equals(intent.getComponent().getClassName())) {
                service().onStartCommand(intent, 0, 1);
            }
        }
        // Lets the main looper run what the service posted in reply.
        Screens.idle();
    }
}
