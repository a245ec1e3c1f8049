/*
 * Launching from the launcher must reach the main screen, whose library summary counts six songs,
 * three artists and two albums.
 */
package com.obtetec.music;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartupTest extends AppTestCase {

    @Test
    public void launcherReachesMainWithLibraryCounts() {
        SmartMainActivity main = startFromLauncher();
        assertEquals("6 songs", text(main, R.id.tv_number_song));
        assertEquals("3 artists", text(main, R.id.tv_number_artist));
        assertEquals("2 albums", text(main, R.id.tv_number_album));
    }
}
