/*
 * Covers the power and memory side of DarkFarmService. PowerPolicy maps plug state, temperature,
 * thermal status and a memory flag to tiers from FULL down to MIN. A worse tier applies at once,
 * while a better one waits for a stable window. DeviceBudget maps total RAM to budget units, and
 * the service answers tier changes and trim callbacks by lowering frame rates or hibernating slots
 * whose profile allows it. setTotalMemory feeds the shadow ActivityManager so that both budget and
 * memory checks see a chosen total.
 */
package com.dalnorex.mobile.lab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

public class PowerAndMemoryTest extends FarmTestBase {
    /**
     * A profile fragment that makes a domain eligible for hibernation. It is spliced into the JSON
     * passed to putProfile.
     */
    private static final String HIBERNATABLE = "\"allowHibernate\":true,\"requiresActiveSession\":false";

    /**
     * Replaces the memory info the shadow ActivityManager reports. Only totalMem is set, so other
     * fields keep their defaults.
     */
    private void setTotalMemory(long bytes) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.totalMem = bytes;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
    }

    @Test
    public void thermalAndBatteryStateDriveTheTierAndMinHibernatesOtherSlots() throws Exception {
        putProfile("game.example", "{" + HIBERNATABLE + "}");
        Events events = new Events();
        ServiceController<DarkFarmService> c = startListened(events, "https://a.game.example/", "https://b.game.example/");

        // Thermal status SEVERE (3) alone puts the policy in ECO. The event text is matched only
        // up to the thermal status field.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        idle();
        assertTrue(events.has("onPowerStateChanged[ECO, true, 30.0, 3, "));

        // The battery temperature extra is in tenths of a degree, so 490 reads as 49.0 °C. That is
        // above the 48 °C that the table below maps to MIN.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 490));
        idle();
        assertEquals(PowerPolicy.Tier.MIN, c.get().getPowerPolicy().getCurrentTier());
        assertTrue(events.has("onPowerStateChanged[MIN, true, 49.0, 3, "));
        // Entering MIN hibernates slot 2, whose profile allows it, and posts notification 2999.
        // Slot 1 keeps running at 5 FPS.
        assertNull(c.get().getGameWebView(2));
        assertTrue(events.has("onSlotHealthAlert[2, hibernado, Temperatura/Térmico crítico (MIN)]"));
        assertEquals("Alerta Térmico Crítico", title(notification(2999)));
        assertEquals("5 true false", lastScheduler(c.get().getGameWebView(1)));
    }

    @Test
    public void tiersFollowThermalTemperaturePlugAndMemory() {
        // Columns: plugged, temperature in °C, thermal status, memory flag, expected tier. The
        // rows pin the boundaries at 41.9, 42, 45 and 48 °C and at thermal status 2, 3 and 4.
        // Being unplugged or having the memory flag set gives ECO.
        Object[][] cases = {
                {true, 41.9f, 1, false, PowerPolicy.Tier.FULL},
                {true, 42f, 0, false, PowerPolicy.Tier.BALANCED},
                {true, 30f, 2, false, PowerPolicy.Tier.BALANCED},
                {true, 45f, 0, false, PowerPolicy.Tier.ECO},
                {true, 30f, 3, false, PowerPolicy.Tier.ECO},
                {false, 30f, 0, false, PowerPolicy.Tier.ECO},
                {true, 30f, 0, true, PowerPolicy.Tier.ECO},
                {true, 48f, 0, false, PowerPolicy.Tier.MIN},
                {true, 30f, 4, false, PowerPolicy.Tier.MIN},
        };
        for (Object[] k : cases) {
            // A new policy for each row, so no waiting window from an earlier row carries over.
            PowerPolicy policy = new PowerPolicy();
            policy.update((Boolean) k[0], (Float) k[1], (Integer) k[2], (Boolean) k[3]);
            assertEquals(java.util.Arrays.toString(k), k[4], policy.getCurrentTier());
        }
    }

    @Test
    public void betterTierWaitsThreeStableMinutesAndThenJumpsStraightThere() {
        PowerPolicy policy = new PowerPolicy();
        // The first reading of 49 °C drops straight to MIN and reports a change. Better readings
        // then report nothing until 180 000 ms have passed.
        assertTrue(policy.update(true, 49f, 0, false));
        assertFalse(policy.update(true, 30f, 0, false));
        advance(179_000);
        assertFalse(policy.update(true, 30f, 0, false));
        advance(1_000);
        assertTrue(policy.update(true, 30f, 0, false));
        // After the wait the policy jumps directly from MIN to FULL, with no stop at ECO or
        // BALANCED.
        assertEquals(PowerPolicy.Tier.FULL, policy.getCurrentTier());

        assertTrue(policy.update(true, 43f, 0, false));
        assertFalse(policy.update(true, 30f, 0, false));
        advance(120_000);
        assertFalse("de volta ao tier atual: a janela recomeça", policy.update(true, 43f, 0, false));
        // A negative reading is not stored; the last temperature of 43 stays.
        assertFalse(policy.update(true, -1f, 0, false));
        assertEquals(43f, policy.getTempCelsius(), 0f);
        assertFalse(policy.update(true, 30f, 0, false));
        advance(120_000);
        // Only 120 000 ms have passed since the window restarted, short of 180 000, so the tier
        // stays BALANCED.
        assertFalse(policy.update(true, 30f, 0, false));
        assertEquals(PowerPolicy.Tier.BALANCED, policy.getCurrentTier());
    }

    @Test
    public void budgetUnitsFollowRamAndLowRamDevicesGetOne() {
        long mb = 1024L * 1024L;
        // Pairs of total MB and expected units: 3199→1, 3200→2, 4600→4, 6800→6, 9500→8.
        long[][] cases = {{3199, 1}, {3200, 2}, {4600, 4}, {6800, 6}, {9500, 8}};
        for (long[] k : cases) {
            setTotalMemory(k[0] * mb);
            assertEquals(k[0] + " MB", k[1], new DeviceBudget(app).getMaxBudgetUnits());
        }
        // The low-RAM flag forces 1 unit even though the total left over from the loop is 9500 MB.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setIsLowRamDevice(true);
        assertEquals(1, new DeviceBudget(app).getMaxBudgetUnits());
    }

    @Test
    public void criticalMemoryHibernatesTheHeaviestAllowedSlotOrAlerts() throws Exception {
        putProfile("mid.example", "{\"weight\":2," + HIBERNATABLE + "}");
        putProfile("heavy.example", "{\"weight\":3," + HIBERNATABLE + "}");
        Events events = new Events();
        ServiceController<DarkFarmService> c = startListened(events, "https://focus.example/", "https://mid.example/", "https://heavy.example/");
        DarkFarmService svc = c.get();
        // No total memory is set here, so the budget is 1 unit. The weights are 1 for the default
        // profile, 2 for mid and 3 for heavy, which sum to 6.
        assertEquals(1, svc.getDeviceBudget().getMaxBudgetUnits());
        assertEquals(6, svc.calculateTotalBudgetCost());

        // RUNNING_CRITICAL hibernates the heaviest slot that may hibernate (slot 3, weight 3) and
        // drops slot 2 to 5 FPS. The cost falls from 6 to 3.
        svc.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        idle();
        assertEquals("5 true false", lastScheduler(svc.getGameWebView(2)));
        assertNull(svc.getGameWebView(3));
        assertEquals(3, svc.calculateTotalBudgetCost());
        // onLowMemory then hibernates slot 2, leaving only slot 1 at 5 FPS with a cost of 1.
        svc.onLowMemory();
        idle();
        assertNull(svc.getGameWebView(2));
        assertEquals("5 true false", lastScheduler(svc.getGameWebView(1)));
        assertEquals(1, svc.calculateTotalBudgetCost());

        // Neither slot 1 nor the new slot 4 has a hibernatable profile. onLowMemory therefore
        // posts notification 2998 instead, and slot 4 keeps running.
        send(c, startIntent(4, "https://other.example/", "D"));
        svc.onLowMemory();
        idle();
        assertEquals("Memória Crítica no Aparelho", title(notification(2998)));
        assertNotNull(svc.getGameWebView(4));

        // Waking slot 3 adds its weight back: slots 1, 4 and 3 cost 1 + 1 + 3 = 5.
        svc.wakeSlot(3);
        assertNotNull(svc.getGameWebView(3));
        assertTrue(events.has("onSlotHealthAlert[3, OK, Reativado]"));
        assertEquals(5, svc.calculateTotalBudgetCost());
        WebView wv = svc.getGameWebView(1);
        // Trimming one slot clears that WebView's cache but not its disk files.
        svc.trimSlotMemory(1);
        assertTrue(shadowOf(wv).wasClearCacheCalled());
        assertFalse(shadowOf(wv).didClearCacheIncludeDiskFiles());
    }

    @Test
    public void memoryCheckLeavesEcoAndWakesSlotsOnlyAfterTwoGoodChecksInARow() throws Exception {
        setTotalMemory(8L << 30);
        putProfile("a.example", "{\"fpsBackground\":30}");
        DarkFarmService svc = startSlots("https://a.example/", "https://b.example/");
        // RUNNING_LOW moves the policy to ECO. Slot 1 then runs at 20 rather than the 30 its
        // profile asks for.
        svc.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        idle();
        assertEquals(PowerPolicy.Tier.ECO, svc.getPowerPolicy().getCurrentTier());
        assertEquals("20 true false", lastScheduler(svc.getGameWebView(1)));
        svc.hibernateSlot(2, "teste");

        // Com 1 GB de total, o MemAvailable real do aparelho passa de 25%; com 1 PB, não.
        setTotalMemory(1L << 30);
        // Each 300 000 ms step runs one memory check, in the order good, bad, good, good. The bad
        // check resets the streak, so slot 2 wakes only after the last of the two good checks in a
        // row.
        advance(300_000);
        setTotalMemory(1L << 50);
        advance(300_000);
        setTotalMemory(1L << 30);
        advance(300_000);
        assertNull(svc.getGameWebView(2));
        advance(300_000);
        assertNotNull(svc.getGameWebView(2));
        assertTrue(exportedLog().contains("MemAvailable > 15% por 2 verificações seguidas. FPS normal restaurado."));
    }
}
