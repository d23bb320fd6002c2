/*
 * Watches the WebViews that the callback supplies and reloads or gives up on slots that stop
 * answering. Every 60 s on the main handler, each slot that is not down or hibernated is probed by
 * running a tiny script; a null result, an exception or 15 s of silence counts as a failure. Three
 * failures in a row clear the counter and log a reload time stamp. Up to three reloads within 30
 * min are requested through the callback, and a fourth crossing marks the slot down and sends a
 * local and a Telegram alert. A success clears failures and announces recovery; start() must be
 * called before any probe runs.
 */
package com.dalnorex.mobile.lab;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Observador de saúde dos slots.
 *
 * - Sonda cada WebView ativo a cada PROBE_INTERVAL_MS (60s), com timeout de PROBE_TIMEOUT_MS (15s).
 * - Reload: Após MAX_CONSECUTIVE_FAILS (3) falhas seguidas, pede o reload via callback.onWatchdogReloadRequested.
 * - Desligamento (slot_down): Se recarregar MAX_RELOADS_IN_WINDOW (3) vezes em RELOAD_WINDOW_MS (30min),
 *   ele vai para o status `caído` e emite alerta.
 */
public class SlotWatchdog {

    /**
     * Every method here is called from the probe cycle or from the failure and success handlers,
     * all of which run on the handler passed to the constructor.
     */
    public interface Callback {
        /** Retorna os WebViews ativos para sondar. */
        Map<Integer, WebView> getActiveWebViews();
        /** Retorna o nome associado ao slot. */
        String getSlotName(int slotId);
        /** Informa se o slot está em hibernação e não deve ser sondado. */
        boolean isSlotHibernated(int slotId);
        /** Notifica mudanças no estado da saúde do slot (ex: recuperando, caído). */
        void onWatchdogSlotAlert(int slotId, String state, String message);
        /** Pede o reload do WebView do slot. */
        void onWatchdogReloadRequested(int slotId);
    }

    /**
     * Also the delay before the first probe after start(), so nothing is probed in the first
     * minute.
     */
    private static final long PROBE_INTERVAL_MS = 60_000L;
    /**
     * A probe that has not answered within this delay is counted as one failure by the timeout
     * runnable.
     */
    private static final long PROBE_TIMEOUT_MS = 15_000L;
    /**
     * Sliding window for counting reloads, in milliseconds: 30 × 60 000 = 1 800 000.
     */
    private static final long RELOAD_WINDOW_MS = 30 * 60_000L;
    private static final int MAX_CONSECUTIVE_FAILS = 3;
    private static final int MAX_RELOADS_IN_WINDOW = 3;

    /**
     * Used both to create the channel and to post every alert, so the two must stay equal.
     */
    public static final String ALERT_CHANNEL_ID = "dark_farm_alerts";

    private final Context context;
    private final Handler mainHandler;
    private final Callback callback;

    /**
     * Read by the loop runnable and by each probe timeout, so clearing it stops both rescheduling
     * and pending failure counts.
     */
    private boolean running = false;

    // Estados operacionais por slot (mantidos no Watchdog)
    private final Map<Integer, Integer> consecutiveFailures = new ConcurrentHashMap<>();
    /**
     * Wall-clock milliseconds of the last successful probe; getLastAliveAt reports 0 for a slot
     * that never answered.
     */
    private final Map<Integer, Long> lastAliveAt = new ConcurrentHashMap<>();
    /**
     * Pruned only when a failure threshold is crossed, so stale entries can remain;
     * getReloadsInWindow filters by the cutoff instead of trusting the list size.
     */
    private final Map<Integer, List<Long>> reloadTimestamps = new ConcurrentHashMap<>();
    /**
     * A slot whose value here is TRUE is skipped by runProbeCycle, so it stays down until
     * resetSlot or removeSlot clears it.
     */
    private final Map<Integer, Boolean> slotDown = new ConcurrentHashMap<>();
    private final Map<Integer, String> slotHealthState = new ConcurrentHashMap<>();

    /**
     * Makes the no-network message appear once per outage instead of once per minute.
     */
    private boolean lastNetworkMissingLogged = false;

    /**
     * Keeps the application context, which outlives any Activity passed in, and creates the alert
     * channel before any alert can be posted.
     */
    public SlotWatchdog(Context context, Handler mainHandler, Callback callback) {
        this.context = context.getApplicationContext();
        this.mainHandler = mainHandler;
        this.callback = callback;
        ensureAlertChannel();
    }

    /**
     * Calling it twice is harmless; removing before posting also guarantees that at most one loop
     * runnable is queued.
     */
    public void start() {
        if (running) return;
        running = true;
        mainHandler.removeCallbacks(probeLoopRunnable);
        mainHandler.postDelayed(probeLoopRunnable, PROBE_INTERVAL_MS);
    }

    /**
     * Pending probe timeouts stay queued, but they check running and count nothing once it is
     * false.
     */
    public void stop() {
        running = false;
        mainHandler.removeCallbacks(probeLoopRunnable);
    }

    /**
     * Clears failures and reload history so the slot gets three fresh reloads, but keeps
     * lastAliveAt; the OK alert fires only if the slot had been down.
     */
    public void resetSlot(int slotId) {
        consecutiveFailures.remove(slotId);
        reloadTimestamps.remove(slotId);
        boolean wasDown = Boolean.TRUE.equals(slotDown.remove(slotId));
        slotHealthState.put(slotId, "OK");
        if (wasDown) {
            callback.onWatchdogSlotAlert(slotId, "OK", "Recarregado manualmente");
        }
    }

    /**
     * Drops the slot from all five maps, unlike resetSlot, which keeps lastAliveAt and sets OK.
     */
    public void removeSlot(int slotId) {
        consecutiveFailures.remove(slotId);
        lastAliveAt.remove(slotId);
        reloadTimestamps.remove(slotId);
        slotDown.remove(slotId);
        slotHealthState.remove(slotId);
    }

    public int getFailures(int slotId) {
        return consecutiveFailures.getOrDefault(slotId, 0);
    }

    /**
     * Example: stamps at now−40 min and now−10 min give cutoff now−30 min, so the count is 1.
     */
    public int getReloadsInWindow(int slotId) {
        List<Long> ts = reloadTimestamps.get(slotId);
        if (ts == null) return 0;
        long cutoff = System.currentTimeMillis() - RELOAD_WINDOW_MS;
        int count = 0;
        for (Long t : ts) {
            if (t != null && t >= cutoff) count++;
        }
        return count;
    }

    /**
     * Hibernation wins over down, down wins over the stored state, and a slot with no stored state
     * reads as OK.
     */
    public String getHealthState(int slotId) {
        if (callback.isSlotHibernated(slotId)) return "hibernado";
        if (Boolean.TRUE.equals(slotDown.get(slotId))) return "caído";
        return slotHealthState.getOrDefault(slotId, "OK");
    }

    public long getLastAliveAt(int slotId) {
        return lastAliveAt.getOrDefault(slotId, 0L);
    }

    /**
     * Reports true when the manager is missing or throws, so probing goes on; no active network,
     * no capabilities, or a transport other than Wi-Fi, cellular or Ethernet reports false.
     */
    private boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return true;
            Network net = cm.getActiveNetwork();
            if (net == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            if (caps == null) return false;
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        } catch (Exception e) {
            // Se não conseguir ler, assume rede ativa.
            return true;
        }
    }

    /**
     * Reposts itself only after a full cycle, so probe starts are spaced by the interval plus the
     * cycle time.
     */
    private final Runnable probeLoopRunnable = new Runnable() {
        @Override public void run() {
            if (!running) return;
            
            runProbeCycle();
            
            mainHandler.postDelayed(this, PROBE_INTERVAL_MS);
        }
    };

    private void runProbeCycle() {
        // The callback's map is iterated directly, so it must not be changed by another thread
        // during the cycle.
        Map<Integer, WebView> views = callback.getActiveWebViews();
        if (views == null || views.isEmpty()) return;

        // Verifica a conectividade antes de sondar.
        if (!isNetworkAvailable()) {
            if (!lastNetworkMissingLogged) {
                FarmLog.log("WATCHDOG", "sem rede ativa: sondagem pausada até conexão retornar.");
                lastNetworkMissingLogged = true;
            }
            return; // Não incrementa falhas de watchdog quando a rede está fora do ar
        } else {
            lastNetworkMissingLogged = false;
        }

        // Each slot gets its own probe and timeout; the probes run concurrently, and their results
        // arrive later on the handler.
        for (Map.Entry<Integer, WebView> entry : views.entrySet()) {
            int slotId = entry.getKey();
            WebView wv = entry.getValue();
            if (wv == null) continue;
            
            // Pula slots caídos ou hibernados
            if (Boolean.TRUE.equals(slotDown.get(slotId))) continue;
            if (callback.isSlotHibernated(slotId)) continue;
            
            probeSingleSlot(slotId, wv);
        }
    }

    /**
     * Posts the timeout first and then starts the script, so a probe that throws or never calls
     * back is still counted once.
     */
    private void probeSingleSlot(int slotId, WebView wv) {
        // A one-element array lets the lambdas change the flag. Only the first of timeout,
        // callback or exception is counted, and later arrivals are ignored. A timeout that comes
        // after stop() counts nothing.
        final boolean[] responded = {false};

        Runnable timeoutRunnable = () -> {
            if (!responded[0] && running) {
                responded[0] = true;
                handleProbeFailure(slotId);
            }
        };
        mainHandler.postDelayed(timeoutRunnable, PROBE_TIMEOUT_MS);

        try {
            // The script returns a number, so any page whose JavaScript still runs yields a
            // non-null numeric string; the result callback arrives on the UI thread.
            wv.evaluateJavascript("(function(){return Date.now();})()", value -> {
                if (responded[0]) return;
                responded[0] = true;
                mainHandler.removeCallbacks(timeoutRunnable);

                // The string "null" is what evaluateJavascript gives when the script's result is
                // null or undefined, which is treated like no answer.
                if (value == null || "null".equals(value)) {
                    handleProbeFailure(slotId);
                } else {
                    handleProbeSuccess(slotId);
                }
            });
        } catch (Exception e) {
            // Only runs when evaluateJavascript itself throws before a result or timeout was
            // recorded.
            if (!responded[0]) {
                responded[0] = true;
                mainHandler.removeCallbacks(timeoutRunnable);
                handleProbeFailure(slotId);
            }
        }
    }

    /**
     * Resets failures to 0 rather than removing them, so getFailures reports 0 after any success.
     */
    private void handleProbeSuccess(int slotId) {
        consecutiveFailures.put(slotId, 0);
        lastAliveAt.put(slotId, System.currentTimeMillis());
        boolean wasDown = Boolean.TRUE.equals(slotDown.remove(slotId));
        String prevState = slotHealthState.put(slotId, "OK");

        FarmLog.log("WATCHDOG", "probe_ok slot=" + slotId + " (" + ExperimentFlags.summary(context) + ")");

        // Recovery is announced to the callback when the slot was down or recovering, but the
        // notification and Telegram message are sent only when it had actually been down.
        if (wasDown || "caído".equals(prevState) || "recuperando".equals(prevState)) {
            if (wasDown) {
                FarmLog.log("WATCHDOG", "slot_back slot=" + slotId);
                String slotName = callback.getSlotName(slotId);
                postAlertNotification(slotId, slotName + " voltou a responder", "Conexão restaurada com sucesso.");
                TelegramNotifier.notifySlotEvent(context, slotId, slotName, "voltou a responder");
            }
            callback.onWatchdogSlotAlert(slotId, "OK", "voltou");
        }
    }

    /**
     * Trace: failures 1 and 2 return early; the third resets the counter to 0 and records a reload
     * stamp, so a later failure starts counting from 1 again.
     */
    private void handleProbeFailure(int slotId) {
        int fails = consecutiveFailures.getOrDefault(slotId, 0) + 1;
        consecutiveFailures.put(slotId, fails);
        FarmLog.log("WATCHDOG", "probe_fail slot=" + slotId + " falhas=" + fails + "/" + MAX_CONSECUTIVE_FAILS + " (" + ExperimentFlags.summary(context) + ")");

        if (fails < MAX_CONSECUTIVE_FAILS) {
            return;
        }

        consecutiveFailures.put(slotId, 0);

        long now = System.currentTimeMillis();
        List<Long> reloads = reloadTimestamps.computeIfAbsent(slotId, k -> new ArrayList<>());
        // Limpa reloads antigos fora da janela
        Iterator<Long> it = reloads.iterator();
        // Drops stamps older than 30 min before adding the new one, so the size check below counts
        // only reloads inside the window.
        while (it.hasNext()) {
            if (now - it.next() > RELOAD_WINDOW_MS) it.remove();
        }

        reloads.add(now);
        String slotName = callback.getSlotName(slotId);

        // The current crossing is included in the count. Three reloads within 30 min are allowed;
        // a crossing after the third one marks the slot down instead of requesting another reload.
        if (reloads.size() > MAX_RELOADS_IN_WINDOW) {
            slotDown.put(slotId, true);
            slotHealthState.put(slotId, "caído");
            String reason = "Sem resposta após " + MAX_RELOADS_IN_WINDOW + " recargas em 30 min";
            FarmLog.log("WATCHDOG", "slot_down slot=" + slotId + " (" + reason + ")");
            postAlertNotification(slotId, slotName + " parou: " + reason, "Toque para abrir o Dark Launcher e recarregar.");
            TelegramNotifier.notifySlotEvent(context, slotId, slotName, "parou (" + reason + ")");
            callback.onWatchdogSlotAlert(slotId, "caído", reason);
        } else {
            // Reached on the first three crossings in the window; the attempt number shown is the
            // list size, 1 to 3.
            slotHealthState.put(slotId, "recuperando");
            FarmLog.log("WATCHDOG", "reload slot=" + slotId + " tentativa=" + reloads.size() + "/" + MAX_RELOADS_IN_WINDOW);
            callback.onWatchdogSlotAlert(slotId, "recuperando", "Recarregando slot travado (" + reloads.size() + "/" + MAX_RELOADS_IN_WINDOW + ")");
            callback.onWatchdogReloadRequested(slotId);
        }
    }

    /**
     * Channels exist only from API 26; the lookup avoids recreating one that already exists, and
     * any failure is swallowed so construction never throws.
     */
    private void ensureAlertChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager nm = context.getSystemService(NotificationManager.class);
                if (nm != null && nm.getNotificationChannel(ALERT_CHANNEL_ID) == null) {
                    NotificationChannel ch = new NotificationChannel(
                            ALERT_CHANNEL_ID,
                            "Alertas de Queda do Farm",
                            NotificationManager.IMPORTANCE_HIGH
                    );
                    ch.setDescription("Notificações imediatas quando uma conta trava ou para de responder.");
                    ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null);
                    ch.enableVibration(true);
                    nm.createNotificationChannel(ch);
                }
            } catch (Exception e) {}
        }
    }

    public void postAlertNotification(int slotId, String title, String text) {
        try {
            ensureAlertChannel();
            Intent openIntent = new Intent(context, MainActivity.class);
            openIntent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
            );
            // Request code slotId + 2000 (slot 3 gives 2003) keeps each slot's intent separate;
            // FLAG_IMMUTABLE is required for pending intents from API 31.
            PendingIntent pi = PendingIntent.getActivity(
                    context, slotId + 2000, openIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ALERT_CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_notify_error)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pi);

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                // Uses the same id as the intent, so a newer alert for a slot replaces the older
                // one instead of stacking.
                nm.notify(slotId + 2000, builder.build());
            }
        } catch (Exception e) {
            FarmLog.log("WATCHDOG", "Erro ao publicar notificação local: " + e.getMessage());
        }
    }
}
