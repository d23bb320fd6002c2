/*
 * Checks how the service picks each slot's frame rate, read as "fps eco paused" from the last
 * scheduler script. It covers screen visibility and focus, screen on and off, a fixed per-slot
 * rate, economy sleep with wake by touch, power tiers and the floor for unvalidated profiles, and
 * the rate after a page load. It also checks that the anti-pause script registers its listeners
 * only through the saved original addEventListener.
 */
package com.dalnorex.mobile.lab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;

public class FrameRateTest extends FarmTestBase {

    @Test
    public void frameRateFollowsScreenVisibilityAndFocus() throws Exception {
        // Both slot hosts fall under this profile's domain, which supplies the expected rates of
        // 60, 20 and 5.
        putProfile("game.example", "{\"validated\":true,\"fpsFocus\":60,\"fpsBackground\":20,\"fpsScreenOff\":5}");
        DarkFarmService svc = startSlots("https://a.game.example/", "https://b.game.example/");
        WebView one = svc.getGameWebView(1);
        WebView two = svc.getGameWebView(2);

        // With the screen hidden, even slot 1 drops to the background rate of 20 with eco on.
        svc.setActivityVisible(false);
        assertEquals("20 true false", lastScheduler(one));
        // Slot 1 gets the focus rate without any setFocusedSlotId call, while slot 2 stays at the
        // background rate.
        svc.setActivityVisible(true);
        assertEquals("60 false false", lastScheduler(one));
        assertEquals("20 true false", lastScheduler(two));
        svc.setFocusedSlotId(2);
        assertEquals("20 true false", lastScheduler(one));
        assertEquals("60 false false", lastScheduler(two));

        // Screen off gives the focused slot the profile's fpsScreenOff of 5, with eco on.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertEquals("5 true false", lastScheduler(two));
        // Old scripts are cleared so that, after 2 s, a manual tick can only come from the
        // screen-off timer.
        scripts(two).clear();
        advance(2_000);
        assertTrue("tick manual com a tela apagada", evaluated(two, "window.__triggerManualTick(false)"));

        // Screen on tells the page and restores the focused rate of 60.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertTrue(evaluated(two, "window.__onScreenStateChanged(true)"));
        assertTrue(evaluated(two, "window.__screenIsOff = false;"));
        assertEquals("60 false false", lastScheduler(two));
    }

    @Test
    public void fixedRateEcoSleepAndWakeByTouch() {
        Events events = new Events();
        DarkFarmService svc = startListened(events, "https://game.example/").get();
        WebView wv = svc.getGameWebView(1);
        // A fixed rate of 30 still runs with eco on.
        svc.setSlotFps(1, 30);
        assertEquals("30 true false", lastScheduler(wv));

        // Economy at 5 with sleep turns paused on.
        svc.setSlotBackgroundEconomy(1, true, 5, true);
        assertEquals("5 true true", lastScheduler(wv));
        // The bounds make the tile visible but not interactive, yet a tap still wakes the slot
        // back to 60 and reports onSlotWokenByTouch.
        svc.updateWebViewBounds(1, new FrameLayout(app), 0, 0, 300, 200, true, false);
        assertTrue(touch(wv, MotionEvent.ACTION_DOWN, 10, 10));
        assertTrue(touch(wv, MotionEvent.ACTION_UP, 10, 10));
        assertEquals("60 false false", lastScheduler(wv));
        assertTrue(events.has("onSlotWokenByTouch[1]"));

        wv.setVisibility(View.INVISIBLE);
        scripts(wv).clear();
        // A slot whose WebView is INVISIBLE is still woken by recalibrateAndWakeAllWebViews.
        svc.recalibrateAndWakeAllWebViews();
        assertTrue(evaluated(wv, "window.__wakeUpFrameScheduler()"));
    }

    @Test
    public void situationRateIsCutByTierAndFloorsUnvalidatedProfiles() throws Exception {
        // Only v.example has a validated profile, with fpsBackground 15. u.example falls back to
        // the default profile.
        putProfile("v.example", "{\"validated\":true,\"fpsBackground\":15}");
        DarkFarmService svc = startSlots("https://v.example/", "https://u.example/");
        WebView validated = svc.getGameWebView(1);
        WebView unvalidated = svc.getGameWebView(2);
        PowerPolicy policy = svc.getPowerPolicy();

        // Before any power update, focused slot 1 runs at 60 and unvalidated slot 2 at the
        // background floor of 20.
        svc.applyFpsForAllSlots();
        assertEquals("60 false false", lastScheduler(validated));
        assertEquals("20 true false", lastScheduler(unvalidated));

        // Under BALANCED, focused validated slot 1 runs at 30 and unvalidated slot 2 stays at 20.
        // Once slot 2 has focus, slot 1 gets max(10, 15 / 2) = max(10, 7) = 10 and slot 2 gets 30.
        policy.update(true, 43f, 0, false);
        svc.applyFpsForAllSlots();
        assertEquals("BALANCED", policy.getCurrentTier().name());
        assertEquals("30 true false", lastScheduler(validated));
        assertEquals("sem pressão, nunca abaixo de 20", "20 true false", lastScheduler(unvalidated));
        svc.setFocusedSlotId(2);
        assertEquals("max(10, 15 / 2)", "10 true false", lastScheduler(validated));
        assertEquals("30 true false", lastScheduler(unvalidated));

        // Under ECO, with slot 2 still focused, validated slot 1 gets 15 and unvalidated slot 2
        // gets 20.
        policy.update(false, 30f, 0, false);
        svc.applyFpsForAllSlots();
        assertEquals("ECO", policy.getCurrentTier().name());
        assertEquals("15 true false", lastScheduler(validated));
        assertEquals("20 true false", lastScheduler(unvalidated));

        // Under MIN both slots drop to 5; the floor of 20 for unvalidated profiles no longer
        // holds.
        policy.update(true, 49f, 0, false);
        svc.applyFpsForAllSlots();
        assertEquals("MIN", policy.getCurrentTier().name());
        assertEquals("5 true false", lastScheduler(validated));
        assertEquals("sob pressão o piso não vale", "5 true false", lastScheduler(unvalidated));
    }

    @Test
    public void loadedPageRunsAtItsSituationRate() {
        // Slot 2 has no focus, so once its page loads it runs at the background rate of 20 with
        // eco on.
        DarkFarmService svc = startSlots("https://a.example/", "https://b.example/");
        WebView background = svc.getGameWebView(2);
        pageLoad(background);
        assertEquals("20 true false", lastScheduler(background));
    }

    @Test
    public void antiPauseScriptRegistersItsCaptureListenersThroughTheOriginalMethod() {
        // Each of the four event types must be registered with capture set to true through
        // origAddEventListener.call, and the script must contain no direct window.addEventListener
        // call.
        String script = DarkFarmService.getAntiPauseScript(true);
        for (String type : new String[]{"visibilitychange", "webkitvisibilitychange", "pagehide", "beforeunload"}) {
            assertTrue(type, script.contains("origAddEventListener.call(window, '" + type + "', stopEvent, true);"));
        }
        assertFalse(script.contains("window.addEventListener("));
    }
}
