/*
 * Checks the equalizer end to end with a shadowed Equalizer that reports three presets. The test
 * opens the screen from the mini player, picks a preset, and checks that the choice is shown,
 * saved in AppSettings, and applied to the playing player and to the next one. It then checks the
 * choice is shown again when the screen is reopened from the full player's menu.
 */
package com.obtetec.music;

import static com.obtetec.music.device.Screens.pass;
import static com.obtetec.music.device.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.audiofx.Equalizer;
import android.widget.Spinner;

import com.obtetec.music.device.Screens;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import unnamed.AppSettings;

/** The equalizer, on a device whose equalizer has presets (a shadow, hence a config of its own). */
@Config(shadows = EqualizerTest.PresetEqualizer.class)
public class EqualizerTest extends AppTestCase {

    /** The device's equalizer with three presets (Robolectric's has none); notes the ones turned on. */
    @Implements(Equalizer.class)
    public static class PresetEqualizer extends ShadowEqualizer {
        /**
         * Every Equalizer enabled, in order; static, so it outlives a test and is cleared at the
         * start.
         */
        static final List<Equalizer> ON = new ArrayList<>();
        @RealObject
        private Equalizer equalizer;

        @Override
        @Implementation
        protected int native_setEnabled(boolean enabled) {
            // Records the real object before delegating, so the last entry is the latest enabled
            // equalizer.
            ON.add(equalizer);
            return super.native_setEnabled(enabled);
        }

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            // Reads the request in native byte order; its first int selects the parameter.
            ByteBuffer p = parameter.duplicate().order(ByteOrder.nativeOrder());
            if (p.getInt(0) == 7) { // number of presets
                return Optional.of(ByteBuffer.allocate(2).order(ByteOrder.nativeOrder()).putShort(0, (short) 3));
            }
            // A request whose first int is 8 gets the name at the index in its second int,
            // null-terminated, e.g. 2 gives "Jazz"; every other request goes to the stock shadow.
            return p.getInt(0) == 8 ? Optional.of(ByteBuffer.wrap((new String[]{"Normal", "Rock", "Jazz"}[p.getInt(4)]
                    + "\0").getBytes())) : super.getDefaultParameter(parameter);
        }
    }

    /** Taps the view and lets the service (frames paused, see PlaybackTest) and the screens act on it. */
    private Activity tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        deliverCommands();
        pass(300);
        // Returns the screen the tap opened, or null if it opened none.
        return Screens.hasNext() ? Screens.next(null, TIMEOUT_MS).get() : null;
    }

    @Test
    public void equalizerListsPresetsAppliesAndSavesChoice() {
        ShadowChoreographer.setPaused(true);
        List<Equalizer> on = PresetEqualizer.ON;
        on.clear();
        SmartMainActivity main = startMain();
        // Plays first, so an equalizer is already enabled on the playing song's session.
        tap(main, R.id.btn_small_play);
        Activity screen = tap(main, R.id.layout_equalizer);
        pass(100);
        // Before any choice, the spinner shows preset 0.
        assertEquals(Arrays.asList("Equalizer", "Choose a preset", "Normal"), texts(screen));
        Spinner spinner = (Spinner) screen.findViewById(R.id.spinner_preset);
        // Clicks the drop-down row at position 2, "Jazz", as a user would.
        spinner.getAdapter().getDropDownView(2, null, spinner).findViewById(R.id.tv_name).performClick();
        pass(100);
        assertEquals("Jazz", texts(screen).get(2));
        assertEquals(2, AppSettings.getEqualizerPreset(screen));
        assertEquals(2, on.get(on.size() - 1).getCurrentPreset()); // on the playing song's session
        // The next song's equalizer will be added at this index.
        int count = on.size();
        tap(main, R.id.btn_small_next);
        assertEquals(2, on.get(count).getCurrentPreset()); // on the next song's player
        // Reopening from the full player's menu shows the saved preset being read back.
        shadowOf(tap(main, R.id.layout_child_listen)).clickMenuItem(R.id.action_equalizer);
        screen = Screens.next(null, TIMEOUT_MS).get();
        pass(100);
        assertEquals("Jazz", texts(screen).get(2));
    }
}
