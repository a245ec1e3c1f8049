/*
 * Stand-in for starting the app on a device: the start example. It does only the device's part
 * (storage, permissions, media library, the hot-music server and its address setting), starts the
 * launcher and follows the screens the app opens as a new user would, printing each screen's title
 * and texts and saving its picture under target/screens/.
 * Run: mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.obtetec.music.device;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.widget.TextView;

import com.obtetec.music.R;
import com.obtetec.music.SmartHelpActivity;
import com.obtetec.music.SmartMainActivity;
import com.obtetec.music.SmartSettingActivity;
import com.obtetec.music.SmartSplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import unnamed.AppSettings;
import unnamed.MenuConfig;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Screens.QUALIFIERS)
public class StartApp {

    /** Real time a screen may take to load or to open the next one. */
    private static final long TIMEOUT_MS = 30000;

    @Test
    public void start() throws Exception {
        Device.setUp();
        CloudMusicServer cloud = new CloudMusicServer();
        cloud.start();
        try {
            AppSettings.setCloudMusicUrl(RuntimeEnvironment.getApplication(), cloud.getBaseUrl());
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(SmartSplashActivity.class).setup();
            for (int n = 1; ; n++) {
                final Activity activity = screen.get();
                if (activity instanceof SmartSplashActivity) {
                    // The splash loads the library and opens the next screen by itself.
                    Screens.waitFor(Screens::hasNext, TIMEOUT_MS);
                    Screens.show(n, activity);
                } else if (activity instanceof SmartHelpActivity) {
                    Screens.idle();
                    Screens.show(n, activity);
                    activity.findViewById(R.id.btn_start).performClick();
                } else if (activity instanceof SmartSettingActivity) {
                    Screens.waitFor(() -> hasText(activity, R.id.tv_language), TIMEOUT_MS);
                    Screens.show(n, activity);
                    Screens.back(activity);
                } else if (activity instanceof SmartMainActivity) {
                    Screens.waitFor(() -> hasText(activity, R.id.tv_number_song), TIMEOUT_MS);
                    Screens.pass(500);
                    Screens.show(n, activity);
                    printHomeTiles(activity);
                    return;
                } else {
                    Screens.show(n, activity);
                    fail("Unexpected screen " + activity.getClass().getName());
                }
                ActivityController<? extends Activity> next = Screens.next(screen, TIMEOUT_MS);
                assertNotNull(activity.getClass().getSimpleName() + " opened no screen", next);
                screen = next;
            }
        } finally {
            cloud.stop();
        }
    }

    private static boolean hasText(Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        return view != null && view.length() > 0;
    }

    /** Prints each library tile of the home screen with its count. */
    private static void printHomeTiles(Activity activity) {
        System.out.println("   Home tiles:");
        for (int i = 0; i < MenuConfig.LIBRARY_TEXT_IDS.length; i++) {
            TextView title = (TextView) activity.findViewById(MenuConfig.LIBRARY_TEXT_IDS[i]);
            TextView count = (TextView) activity.findViewById(MenuConfig.LIBRARY_COUNT_IDS[i]);
            String line = String.valueOf(title.getText());
            if (count != title) {
                line += ": " + count.getText();
            }
            System.out.println("     " + line);
        }
    }
}
