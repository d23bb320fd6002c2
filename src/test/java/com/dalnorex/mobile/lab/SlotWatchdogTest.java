/*
 * Tests the per-slot watchdog. Each probe cycle injects a probe script into the slot's WebView,
 * and an unanswered probe becomes a failure once its 15-second timeout passes. Three failures
 * reload the slot. After three reloads, one more round within the 30-minute window marks the slot
 * down, posts notification 2001 and sends a Telegram message. Answered probes clear failures, a
 * down slot is not probed until it is reloaded by hand, and no probes are sent while the network
 * is inactive.
 */
package com.dalnorex.mobile.lab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Collections;

/** Instrumented so that the watchdog's System.currentTimeMillis follows the test clock. */
@Config(instrumentedPackages = "com.dalnorex.mobile.lab")
public class SlotWatchdogTest extends FarmTestBase {
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty event list.
     */
    private final Events events = new Events();

    private DarkFarmService startWatchedSlot() {
        return startListened(events, "https://game.example/").get();
    }

    /** Three unanswered probes, and the timeout of the last one. */
    private static void failThreeProbes(DarkFarmService svc) {
        for (int i = 0; i < 3; i++) probeCycle(svc, 1, false);
        advance(15_000);
    }

    /**
     * Counts how many of the evaluated scripts are exactly the probe script.
     */
    private static int probes(WebView wv) {
        return Collections.frequency(scripts(wv), PROBE);
    }

    @Test
    public void stuckSlotIsReloadedAfterThreeFailedProbes() {
        DarkFarmService svc = startWatchedSlot();
        WebView stuck = svc.getGameWebView(1);
        probeCycle(svc, 1, false);
        probeCycle(svc, 1, false);
        advance(15_000);
        // Only the second unanswered probe's timeout has passed, giving 2 failures; no reload yet.
        assertEquals(2, svc.getSlotWatchdog().getFailures(1));
        assertSame(stuck, svc.getGameWebView(1));

        // The third failure comes from time passing alone, with no probeCycle call. Its timeout
        // replaces the WebView as reload 1 of 3.
        advance(45_000);
        advance(15_000);
        assertNotSame(stuck, svc.getGameWebView(1));
        assertTrue(events.has("onSlotHealthAlert[1, recuperando, Recarregando slot travado (1/3)]"));
        assertTrue(events.has("onRendererRestarting[1]"));
        assertEquals("recuperando", svc.getSlotWatchdog().getHealthState(1));
    }

    @Test
    public void slotIsDownOnlyAfterThirdReloadFailsAndManualReloadRevivesIt() throws Exception {
        try (TelegramServer telegram = new TelegramServer(app)) {
            DarkFarmService svc = startWatchedSlot();
            // Three rounds give three reloads, all in the "recuperando" state, and the slot is not
            // yet down.
            for (int i = 0; i < 3; i++) failThreeProbes(svc);
            assertEquals(3, events.count("onSlotHealthAlert[1, recuperando"));
            assertFalse(events.has("onSlotHealthAlert[1, caído"));

            failThreeProbes(svc);
            assertTrue(events.has("onSlotHealthAlert[1, caído, Sem resposta após 3 recargas em 30 min]"));
            assertTrue(title(notification(2001)).startsWith("Conta A parou"));
            // The message starts with the bot path and chat id and names the account, the slot and
            // the stop. telegram.none() returning null shows that no second message was sent.
            String message = telegram.next();
            assertTrue(message, message.startsWith("/bot123:ABC/sendMessage 4242 "));
            assertTrue(message, message.contains("Conta A") && message.contains("slot 1") && message.contains("parou"));
            assertNull(telegram.none());

            WebView down = svc.getGameWebView(1);
            int before = probes(down);
            // A down slot gets no probe injected.
            probeCycle(svc, 1, false);
            assertEquals("slot caído não é sondado", before, probes(down));

            // A manual reload brings the slot back to OK, and the next cycle injects one probe
            // again.
            svc.reloadSlot(1);
            assertTrue(events.has("onSlotHealthAlert[1, OK, Recarregado manualmente]"));
            assertEquals("OK", svc.getSlotWatchdog().getHealthState(1));
            probeCycle(svc, 1, false);
            assertEquals(before + 1, probes(down));
        }
    }

    @Test
    public void answeredProbeClearsFailuresAndReloadsOlderThanTheWindowDontCount() {
        DarkFarmService svc = startWatchedSlot();
        probeCycle(svc, 1, false);
        probeCycle(svc, 1, false);
        // One answered probe resets the two earlier failures to 0.
        probeCycle(svc, 1, true);
        assertEquals(0, svc.getSlotWatchdog().getFailures(1));

        failThreeProbes(svc);
        probeCycle(svc, 1, true);
        // The first answer after a reload sends an OK alert.
        assertTrue(events.has("onSlotHealthAlert[1, OK, voltou]"));
        for (int i = 0; i < 31; i++) probeCycle(svc, 1, true);

        // A recarga de 30+ min atrás saiu da janela: mais três cabem antes de cair.
        for (int i = 0; i < 3; i++) failThreeProbes(svc);
        // Three reloads sit inside the window and the slot is still up. The fourth round then
        // brings it down.
        assertEquals(3, svc.getSlotWatchdog().getReloadsInWindow(1));
        assertFalse(events.has("onSlotHealthAlert[1, caído"));
        failThreeProbes(svc);
        assertEquals("caído", svc.getSlotWatchdog().getHealthState(1));
    }

    @Test
    public void probingPausesWhileThereIsNoNetwork() {
        DarkFarmService svc = startWatchedSlot();
        WebView wv = svc.getGameWebView(1);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, five cycles inject no probe and count no failure.
        shadowOf(cm).setDefaultNetworkActive(false);
        for (int i = 0; i < 5; i++) probeCycle(svc, 1, false);
        assertEquals(0, probes(wv));
        assertEquals(0, svc.getSlotWatchdog().getFailures(1));

        shadowOf(cm).setDefaultNetworkActive(true);
        probeCycle(svc, 1, false);
        advance(15_000);
        // Once the network is back, one unanswered probe turns into one failure after its 15 s
        // timeout.
        assertEquals(1, svc.getSlotWatchdog().getFailures(1));
    }
}
