/*
 * Checks the two experiment flags. It covers their defaults, setFlags changing one flag while null
 * leaves the other unchanged, and calls made with a null context. A running slot then shows each
 * setting: with both flags off the WebView can be hidden and no anti-pause marker is injected,
 * while with both on the WebView stays visible, the marker is injected and a silent-audio thread
 * runs.
 */
package com.dalnorex.mobile.lab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

public class ExperimentFlagsTest extends FarmTestBase {

    /**
     * Polls every 100 ms, up to 20 times (about 2 s), for a live thread named
     * DarkSilentAudioTrack, since the thread may start after the slot does.
     */
    private static boolean silentAudioPlaying() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            boolean alive = Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.isAlive() && "DarkSilentAudioTrack".equals(t.getName()));
            if (alive) return true;
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void flagsDefaultToOnAndChangeOneAtATime() {
        assertEquals("fakeVis=true,silentAudio=true", ExperimentFlags.summary(app));
        // Null means "leave unchanged", so this turns off only fakeVis and leaves silentAudio on.
        ExperimentFlags.setFlags(app, false, null);
        assertEquals("fakeVis=false,silentAudio=true", ExperimentFlags.summary(app));
        ExperimentFlags.setFlags(app, null, false);
        assertFalse(ExperimentFlags.isSilentAudio(app));
        assertFalse(ExperimentFlags.isFakeVisibility(app));
        // Even with a null context, setting both flags on leads to a summary that reads both on.
        ExperimentFlags.setFlags(null, true, true);
        assertEquals("fakeVis=true,silentAudio=true", ExperimentFlags.summary(null));
    }

    @Test
    public void flagsSwitchFakeVisibilityAndSilentAudioInTheSlots() throws Exception {
        ExperimentFlags.setFlags(app, false, false);
        ServiceController<DarkFarmService> off = startListened(new Events(), "https://game.example/");
        WebView real = off.get().getGameWebView(1);
        // With fake visibility off, the hide takes effect and the WebView reports GONE.
        real.setVisibility(View.GONE);
        assertEquals(View.GONE, real.getVisibility());
        pageLoad(real);
        // After the page load, the slot still gets a script that sets __darkAntiPauseFakeVis to
        // false, but never the __darkAntiPauseInjected marker.
        assertTrue(evaluated(real, "window.__darkAntiPauseFakeVis = false;"));
        assertFalse(evaluated(real, "__darkAntiPauseInjected"));
        // The first service is destroyed so the second starts with a fresh slot 1 under the new
        // flags.
        destroy(off);

        ExperimentFlags.setFlags(app, true, true);
        WebView faked = startSlots("https://game.example/").getGameWebView(1);
        // With fake visibility on, the service's WebView still reports VISIBLE after
        // setVisibility(GONE).
        faked.setVisibility(View.GONE);
        assertEquals(View.VISIBLE, faked.getVisibility());
        pageLoad(faked);
        assertTrue(evaluated(faked, "window.__darkAntiPauseInjected = true;"));
        assertTrue(silentAudioPlaying());
    }
}
