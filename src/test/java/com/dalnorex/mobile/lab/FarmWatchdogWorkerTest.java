/*
 * Checks the periodic watchdog worker. It restarts the farm service only when the farm is marked
 * as wanted and the service is not alive, and the restarted service rebuilds its slots from
 * persisted_slots. When Android refuses the start, the worker still succeeds and instead posts a
 * notification that opens MainActivity and sends a Telegram message.
 */
package com.dalnorex.mobile.lab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

import java.util.UUID;
import java.util.concurrent.Executors;

public class FarmWatchdogWorkerTest extends FarmTestBase {

    /**
     * Finds the unique periodic work by name and marks its period delay as met, so the test driver
     * runs it right away.
     */
    private void runScheduledWorker() throws Exception {
        UUID id = WorkManager.getInstance(app).getWorkInfosForUniqueWork("dark_farm_watchdog_worker").get().get(0).getId();
        WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(id);
    }

    @Test
    public void workerRestartsAWantedFarmThatDiedWithItsSavedSlots() throws Exception {
        // One saved slot, id 3, which the restarted service must rebuild.
        prefs().edit().putString("persisted_slots", "[{\"slotId\":3,\"url\":\"https://game.example/\",\"name\":\"Salva\"}]").commit();
        FarmWatchdogWorker.schedule(app);
        runScheduledWorker();
        // No started service means the worker did nothing while farm_desired_running was unset.
        assertNull("farm não desejado: nada a reiniciar", shadowOf(app).getNextStartedService());

        prefs().edit().putBoolean("farm_desired_running", true).commit();
        runScheduledWorker();
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(DarkFarmService.class.getName(), restart.getComponent().getClassName());

        // The intent the worker produced goes to a real controller, so the test sees which slots
        // it restores.
        ServiceController<DarkFarmService> c = createService();
        send(c, restart);
        assertNotNull(c.get().getGameWebView(3));
        assertTrue(DarkFarmService.isServiceAlive());
        // With the service alive, another run must not start it again.
        runScheduledWorker();
        assertNull("serviço vivo: nada a reiniciar", shadowOf(app).getNextStartedService());
    }

    @Test
    public void blockedRestartAlertsByNotificationAndTelegram() throws Exception {
        try (TelegramServer telegram = new TelegramServer(app)) {
            prefs().edit().putBoolean("farm_desired_running", true).commit();
            // This context throws from startForegroundService, imitating Android refusing to start
            // a foreground service from the background.
            Context background = new ContextWrapper(app) {
                @Override
                public ComponentName startForegroundService(Intent service) {
                    throw new IllegalStateException("ForegroundServiceStartNotAllowedException");
                }
            };
            // The worker is built directly on that context, so the refused start reaches it and
            // doWork can be called in the test.
            FarmWatchdogWorker worker = TestWorkerBuilder.from(background, FarmWatchdogWorker.class,
                    Executors.newSingleThreadExecutor()).build();

            // The refused start is handled inside doWork, so the result is still success.
            assertEquals(ListenableWorker.Result.success(), worker.doWork());
            Notification stopped = notification(2999);
            assertEquals("O farm parou — toque para reabrir", title(stopped));
            assertEquals(MainActivity.class.getName(),
                    shadowOf(stopped.contentIntent).getSavedIntent().getComponent().getClassName());
            String message = telegram.next();
            // The token and chat id are the values TelegramServer wrote into the preferences.
            assertTrue(message, message.startsWith("/bot123:ABC/sendMessage 4242 "));
            assertTrue(message, message.contains("O farm parou"));
        }
    }
}
