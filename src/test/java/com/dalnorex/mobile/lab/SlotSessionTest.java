/*
 * Exercises the slot lifecycle of DarkFarmService. It covers starting a slot from an intent,
 * rejecting bad URLs and ids, updating a slot in place or rebuilding it, stopping one slot or all
 * of them, and rebuilding saved slots after a restart with a null intent. The service keeps slots
 * as a JSON array under "persisted_slots", a "farm_desired_running" flag and a unique watchdog
 * work entry. The helpers read that state back.
 */
package com.dalnorex.mobile.lab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

public class SlotSessionTest extends FarmTestBase {

    /**
     * Parses the stored array, treating a missing key as empty, and returns the first entry with
     * the given slotId or null.
     */
    private JSONObject savedSlot(int slotId) throws Exception {
        JSONArray saved = new JSONArray(prefs().getString("persisted_slots", "[]"));
        for (int i = 0; i < saved.length(); i++) {
            if (saved.getJSONObject(i).getInt("slotId") == slotId) return saved.getJSONObject(i);
        }
        return null;
    }

    /**
     * Blocks on the WorkManager future for the unique watchdog work name.
     */
    private List<WorkInfo> watchdogWork() throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork("dark_farm_watchdog_worker").get();
    }

    @Test
    public void startIntentRunsSlotInForegroundAndSavesIt() throws Exception {
        Events events = new Events();
        ServiceController<DarkFarmService> c = startListened(events, "https://game.example/play");

        WebView wv = c.get().getGameWebView(1);
        // A started slot gets a PermanentWebView that loads its URL and a foreground notification
        // whose first action stops everything. The wake lock is held, the run flag is saved, the
        // entry is persisted under the name the helper supplied, the watchdog work is enqueued and
        // onSessionReady is sent.
        assertTrue(wv instanceof DarkFarmService.PermanentWebView);
        assertEquals("https://game.example/play", shadowOf(wv).getLastLoadedUrl());
        Notification fg = shadowOf(c.get()).getLastForegroundNotification();
        assertEquals("Parar tudo", fg.actions[0].title.toString());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(prefs().getBoolean("farm_desired_running", false));
        assertEquals("Conta A", savedSlot(1).getString("name"));
        assertEquals(WorkInfo.State.ENQUEUED, watchdogWork().get(0).getState());
        assertTrue(events.has("onSessionReady[1]"));

        // Sem memória informada o aparelho vale 1 unidade: a segunda conta passa do orçamento.
        send(c, startIntent(2, "https://other.example/", "Outra"));
        // The warning carries slot 2, the 1-unit budget and the device model. The slot is still
        // created, so a warning does not refuse a start.
        assertTrue(events.has("onBudgetWarning[2, 1, " + Build.MODEL + "]"));
        assertNotNull(c.get().getGameWebView(2));
    }

    @Test
    public void badUrlsAndIdsAreIgnoredOnStartAndRestore() throws Exception {
        ServiceController<DarkFarmService> c = createService();
        // Rejected inputs: plain http, a URL with user info, slot id 0, a null URL and a
        // javascript: URL. None of them creates a slot.
        send(c, startIntent(1, "http://game.example/", "A"));
        send(c, startIntent(2, "https://user@game.example/", "B"));
        send(c, startIntent(0, "https://game.example/", "C"));
        send(c, startIntent(3, null, "D"));
        c.get().startOrUpdateSlotSession(4, "javascript:alert(1)", "E");
        assertTrue(c.get().getActiveSlotIds().isEmpty());

        // Restoring applies the same checks: id -1 and the http entry are dropped, so only slot 6
        // returns. A null intent to onStartCommand starts the restore, and an entry without a name
        // gets "Conta 6".
        prefs().edit().putString("persisted_slots", "[{\"slotId\":-1,\"url\":\"https://a.example/\"},"
                + "{\"slotId\":5,\"url\":\"http://b.example/\"},{\"slotId\":6,\"url\":\"https://c.example/\"}]").commit();
        c.get().onStartCommand(null, 0, 2);
        idle();
        assertEquals(List.of(6), c.get().getActiveSlotIds());
        assertEquals("Conta 6", savedSlot(6).getString("name"));
    }

    @Test
    public void updateKeepsPageOnSameHostAndRebuildsUnderNewNameOnAnother() throws Exception {
        DarkFarmService svc = startSlots("https://game.example/a");
        WebView first = svc.getGameWebView(1);

        // A new URL under the same parent domain keeps the WebView and the page already loaded.
        // Only the saved name changes.
        svc.startOrUpdateSlotSession(1, "https://play.game.example/b", "Renomeada");
        assertSame(first, svc.getGameWebView(1));
        assertEquals("Renomeada", savedSlot(1).getString("name"));
        assertEquals("https://game.example/a", shadowOf(first).getLastLoadedUrl());

        // A URL on another domain destroys the old WebView and builds a new one that loads the new
        // URL.
        svc.startOrUpdateSlotSession(1, "https://other.example/c", "Nova casa");
        WebView rebuilt = svc.getGameWebView(1);
        assertNotSame(first, rebuilt);
        assertTrue(shadowOf(first).wasDestroyCalled());
        assertEquals("https://other.example/c", shadowOf(rebuilt).getLastLoadedUrl());
        assertEquals("Nova casa", savedSlot(1).getString("name"));
    }

    @Test
    public void stopSessionEndsOneAndNotificationStopEndsAll() throws Exception {
        Events events = new Events();
        ServiceController<DarkFarmService> c = startListened(events, "https://a.example/", "https://b.example/");
        WebView one = c.get().getGameWebView(1);

        // Stopping one slot destroys its WebView, removes it from the active and persisted lists
        // and sends onSessionEnded.
        c.get().stopSession(1);
        assertTrue(shadowOf(one).wasDestroyCalled());
        assertTrue(events.has("onSessionEnded[1]"));
        assertEquals(List.of(2), c.get().getActiveSlotIds());
        assertNull(savedSlot(1));

        Notification fg = shadowOf(c.get()).getLastForegroundNotification();
        // The stop action's PendingIntent carries ACTION_STOP. Sending it ends every slot, clears
        // the run flag and the persisted entries, leaves the foreground, stops the service and
        // cancels the watchdog work.
        Intent stop = shadowOf(fg.actions[0].actionIntent).getSavedIntent();
        assertEquals(DarkFarmService.ACTION_STOP, stop.getAction());
        send(c, stop);
        assertTrue(c.get().getActiveSlotIds().isEmpty());
        assertTrue(events.has("onAllSessionsEnded"));
        assertFalse(prefs().getBoolean("farm_desired_running", true));
        assertNull(savedSlot(2));
        assertTrue(shadowOf(c.get()).isForegroundStopped());
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        assertEquals(WorkInfo.State.CANCELLED, watchdogWork().get(0).getState());
    }

    @Test
    public void stoppingTheLastSlotWindsTheFarmDown() {
        ServiceController<DarkFarmService> c = startListened(new Events(), "https://a.example/");
        // Stopping the only slot winds down the whole farm, including the wake lock.
        c.get().stopSession(1);
        assertFalse(prefs().getBoolean("farm_desired_running", true));
        assertTrue(shadowOf(c.get()).isForegroundStopped());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void boundStopAllEndsHibernatedSlotsTooAndTheFarm() throws Exception {
        ServiceController<DarkFarmService> c = startListened(new Events(), "https://a.example/", "https://b.example/");
        c.get().hibernateSlot(2, "teste");
        // A hibernated slot stays persisted with hibernated true. stopAllSessions still removes
        // it, and the cost falls to 0.
        assertTrue(savedSlot(2).getBoolean("hibernated"));

        c.get().stopAllSessions();
        idle();
        assertFalse(prefs().getBoolean("farm_desired_running", true));
        assertTrue(c.get().getSlotHibernatedMap().isEmpty());
        assertNull(savedSlot(2));
        assertEquals(0, c.get().calculateTotalBudgetCost());
    }

    @Test
    public void stickyRestartRebuildsSavedSlotsWithTheirSettings() throws Exception {
        ServiceController<DarkFarmService> first = startListened(new Events(), "https://a.example/", "https://b.example/");
        first.get().hibernateSlot(2, "teste");
        first.get().setSlotZoom(1, 150);
        // Zoom, device mode and mute are written to the saved entry as soon as they are set.
        assertEquals(150, savedSlot(1).getInt("zoom"));
        first.get().setSlotDeviceMode(1, true);
        assertTrue(savedSlot(1).getBoolean("desktop"));
        first.get().setSlotAudioMute(1, true);
        destroy(first);
        // Destroying the service leaves the run flag true, which lets a later restart rebuild the
        // slots.
        assertTrue(prefs().getBoolean("farm_desired_running", false));

        ServiceController<DarkFarmService> again = createService();
        // The restart rebuilds slot 1 with the desktop user agent. Slot 2 comes back hibernated
        // with no WebView, and both saved entries keep their settings and names.
        again.get().onStartCommand(null, 0, 1);
        idle();
        WebView wv = again.get().getGameWebView(1);
        assertEquals(DarkFarmService.DESKTOP_USER_AGENT, wv.getSettings().getUserAgentString());
        assertNull(again.get().getGameWebView(2));
        assertEquals(Boolean.TRUE, again.get().getSlotHibernatedMap().get(2));
        JSONObject one = savedSlot(1);
        assertEquals(150, one.getInt("zoom"));
        assertTrue(one.getBoolean("muted"));
        assertTrue(one.getBoolean("desktop"));
        assertEquals("Conta B", savedSlot(2).getString("name"));
    }
}
