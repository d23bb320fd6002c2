/*
 * Reads the device's total RAM and low-RAM flag once, at construction, and turns them into a fixed
 * unit budget that the getters expose with the measured values.
 */
package com.dalnorex.mobile.lab;

import android.app.ActivityManager;
import android.content.Context;

/** Estima o orçamento de unidades conforme a RAM e o aparelho. */
public class DeviceBudget {

    private final long totalMemMb;
    private final boolean lowRamDevice;
    private final int maxBudgetUnits;

    public DeviceBudget(Context context) {
        // The 4096 MB fallback is kept when the activity service is missing or any call throws,
        // and it maps to 2 units below.
        long total = 4096;
        boolean lowRam = false;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                // Converts bytes to whole megabytes with integer division.
                total = mi.totalMem / (1024L * 1024L);
                lowRam = am.isLowRamDevice();
            }
        } catch (Exception ignored) {
        }
        totalMemMb = total;
        lowRamDevice = lowRam;

        int units;
        // For example, 5800 MB is not under 3200 or 4600 but is under 6800, so it gets 4 units.
        if (totalMemMb < 3200) units = 1;        // ate 3GB
        else if (totalMemMb < 4600) units = 2;   // 4GB
        else if (totalMemMb < 6800) units = 4;   // 6GB
        else if (totalMemMb < 9500) units = 6;   // 8GB
        else units = 8;                          // 12GB+

        // A low-RAM device is capped at 1 unit whatever its memory.
        if (lowRam) {
            units = Math.min(1, units);
        }
        maxBudgetUnits = Math.max(1, units);
    }

    public long getTotalMemMb() {
        return totalMemMb;
    }

    public boolean isLowRamDevice() {
        return lowRamDevice;
    }

    public int getMaxBudgetUnits() {
        return maxBudgetUnits;
    }
}
