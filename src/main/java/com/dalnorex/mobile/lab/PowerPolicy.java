package com.dalnorex.mobile.lab;

import android.os.PowerManager;
import android.os.SystemClock;

/** Politica experimental de energia. Decide o tier efetivo do farm. */
public class PowerPolicy {

    public enum Tier {
        FULL,      // sem reducao
        BALANCED,  // reducao moderada
        ECO,       // fortemente reduzido
        MIN        // maxima preservacao
    }

    private static final long STEP_UP_HYSTERESIS_MS = 180_000L; // 3 min em estado melhor para voltar a um tier melhor

    private Tier currentTier = Tier.FULL;
    private long stableBetterSinceMs = 0L;

    /**
     * The starting state is plugged in at 30 C, which computes to FULL.
     */
    private boolean plugged = true;
    private float tempCelsius = 30f;
    private int thermalStatus = PowerManager.THERMAL_STATUS_NONE;
    private boolean memoryPressureEco = false;

    /** Recalcula o tier a partir do estado atual do aparelho. Retorna true se o tier mudou. */
    public synchronized boolean update(boolean plugged, float tempCelsius, int thermalStatus, boolean memoryPressureEco) {
        this.plugged = plugged;
        // A non-positive reading is treated as missing, and the last temperature is kept.
        if (tempCelsius > 0f) this.tempCelsius = tempCelsius;
        this.thermalStatus = thermalStatus;
        this.memoryPressureEco = memoryPressureEco;

        Tier target = computeTargetTier();
        long now = SystemClock.elapsedRealtime();

        // Returning to the current tier restarts the stability window.
        if (target == currentTier) {
            stableBetterSinceMs = 0L;
            return false;
        }

        // A higher ordinal is a more restrictive tier.
        if (target.ordinal() > currentTier.ordinal()) {
            // Piorou (tier maior): aplica imediatamente.
            Tier prev = currentTier;
            currentTier = target;
            stableBetterSinceMs = 0L;
            FarmLog.log("POWER_TIER", prev.name() + " -> " + currentTier.name()
                    + " (plugged=" + plugged + ", temp=" + this.tempCelsius
                    + "C, thermal=" + thermalStatus + ", memEco=" + memoryPressureEco + ")");
            return true;
        }

        // Melhorou (tier menor): aplica so apos janela de estabilidade.
        if (stableBetterSinceMs == 0L) {
            stableBetterSinceMs = now;
            return false;
        }
        // The switch happens only inside update() and goes straight to the latest target, possibly
        // skipping tiers. For example, with the first better reading at t=0 and calls every 60 s,
        // the tier changes on the call at 180 s.
        if (now - stableBetterSinceMs >= STEP_UP_HYSTERESIS_MS) {
            Tier prev = currentTier;
            currentTier = target;
            stableBetterSinceMs = 0L;
            FarmLog.log("POWER_TIER", prev.name() + " -> " + currentTier.name()
                    + " após histerese 3m (plugged=" + plugged + ", temp=" + this.tempCelsius
                    + "C, thermal=" + thermalStatus + ")");
            return true;
        }
        return false; // ainda em janela de estabilidade
    }

    private Tier computeTargetTier() {
        // Termico critico / temperatura muito alta -> MIN.
        if (thermalStatus >= PowerManager.THERMAL_STATUS_CRITICAL || tempCelsius >= 48f) {
            return Tier.MIN;
        }
        // Termico grave / temperatura alta / fora da tomada / pressao de memoria -> ECO
        if (thermalStatus >= PowerManager.THERMAL_STATUS_SEVERE || tempCelsius >= 45f || !plugged || memoryPressureEco) {
            return Tier.ECO;
        }
        // Termico moderado / temperatura media
        if (thermalStatus >= PowerManager.THERMAL_STATUS_MODERATE || tempCelsius >= 42f) {
            return Tier.BALANCED;
        }
        return Tier.FULL;
    }

    public Tier getCurrentTier() { return currentTier; }
    public boolean isPlugged() { return plugged; }
    public float getTempCelsius() { return tempCelsius; }
    public int getThermalStatus() { return thermalStatus; }
}
