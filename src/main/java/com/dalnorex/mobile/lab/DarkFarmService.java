/*
 * Runs a foreground service that hosts one WebView per numbered slot, each loading an HTTPS game
 * page, and keeps those pages running while the screen is off or the activity is hidden. Per-slot
 * state lives in parallel concurrent maps keyed by slot id. slotUrls holds every slot that exists,
 * gameWebViews holds only slots with a live view, and slotHibernated marks slots whose view was
 * destroyed to save memory. Battery, thermal, screen and memory signals feed evaluatePowerPolicy
 * and applyFpsForSituation, which push a frame-rate target into each page through injected
 * JavaScript. The slot list is saved to SharedPreferences on changes and rebuilt by onStartCommand
 * when the service restarts without an action.
 */
package com.dalnorex.mobile.lab;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.net.http.SslError;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

// Serviço mantendo WebViews ativas em segundo plano via WakeLock e Foreground Service.
public class DarkFarmService extends Service {
    /**
     * Intent actions read by onStartCommand. START needs a positive EXTRA_SLOT_ID and an HTTPS
     * EXTRA_URL, or it is ignored. STOP ends every session, clears the saved slot list and stops
     * the service.
     */
    public static final String ACTION_START = "com.dalnorex.mobile.lab.action.START_FARM";
    public static final String ACTION_STOP = "com.dalnorex.mobile.lab.action.STOP_FARM";
    public static final String EXTRA_URL = "farm_url";
    public static final String EXTRA_SLOT_ID = "farm_slot_id";
    public static final String EXTRA_SLOT_NAME = "farm_slot_name";
    /**
     * Sent as the User-Agent for slots in desktop mode. createSlotWebView sets it when a view is
     * built, and setSlotDeviceMode sets it on a toggle. Switching back to mobile passes null,
     * which restores the WebView default string.
     */
    public static final String DESKTOP_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36";

    private static final int NOTIFICATION_ID = 1001;
    private static final String CHANNEL_ID = "dark_farm_channel";
    /**
     * A crashed or killed renderer is recreated at most this many times in a row. The count goes
     * back to zero only after a view of the same generation has stayed up for ten minutes after
     * its page finished loading.
     */
    private static final int MAX_RENDERER_RETRIES = 5;
    /**
     * Indexed by the retry count before it is incremented. The first recreation waits 5 s, the
     * fifth waits 300 s, and each wait also gets a per-slot stagger added in onRenderProcessGone.
     */
    private static final long[] RENDERER_BACKOFF_DELAYS_MS = {5_000L, 15_000L, 45_000L, 120_000L, 300_000L};
    /**
     * The wake lock always carries a 60-minute timeout and is renewed every 30 minutes. If a
     * renewal is missed, the lock still expires on its own instead of being held forever.
     */
    private static final long WAKE_LOCK_DURATION_MS = 60L * 60L * 1000L; // 60 min
    private static final long WAKE_LOCK_RENEW_INTERVAL_MS = 30L * 60L * 1000L; // 30 min
    /**
     * Set in onCreate and cleared in onDestroy. It is static and volatile, so other components can
     * ask whether an instance is running without binding to it.
     */
    private volatile static boolean serviceAlive = false;

    public static boolean isServiceAlive() {
        return serviceAlive;
    }

    /**
     * Starts the self-rescheduling backgroundTickRunnable once. The flag makes repeated calls from
     * startOrUpdateSlotSession do nothing while a loop is running. The first tick runs on the next
     * turn of the main looper.
     */
    private synchronized void startBackgroundTicker() {
        if (isBackgroundTickerRunning) return;
        isBackgroundTickerRunning = true;
        mainHandler.post(backgroundTickRunnable);
    }

    /**
     * Clearing the flag first means a tick that is already running will not post itself again.
     * removeCallbacks then drops any tick that is already queued.
     */
    private synchronized void stopBackgroundTicker() {
        isBackgroundTickerRunning = false;
        mainHandler.removeCallbacks(backgroundTickRunnable);
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Every WebView call is routed through this handler. The views are created on the main thread,
     * and WebView methods must be called on the thread that created the view.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds only slots that currently own a live WebView. A slot can be in slotUrls but missing
     * here while it is hibernated or waiting out a renderer backoff.
     */
    private final Map<Integer, WebView> gameWebViews = new ConcurrentHashMap<>();
    /**
     * Its key set defines which slots exist. persistActiveSlots, stopAllSessions and
     * calculateTotalBudgetCost iterate this map rather than gameWebViews, so hibernated slots are
     * still saved, released and counted.
     */
    private final Map<Integer, String> slotUrls = new ConcurrentHashMap<>();
    private final Map<Integer, String> slotNames = new ConcurrentHashMap<>();
    /**
     * Set to false when a session starts and to true in onPageFinished.
     */
    private final Map<Integer, Boolean> pageLoadedMap = new ConcurrentHashMap<>();
    /**
     * Counts consecutive renderer recreations per slot. It is compared with MAX_RENDERER_RETRIES
     * and zeroed by the ten-minute healthy-reset task.
     */
    private final Map<Integer, Integer> rendererRetriesMap = new ConcurrentHashMap<>();
    /**
     * Incremented each time createSlotWebView builds a view for a slot. A healthy-reset task
     * remembers the generation it was created for, so a task left over from a destroyed view
     * cannot zero the counter of its replacement.
     */
    private final Map<Integer, Long> slotWebViewGeneration = new ConcurrentHashMap<>();
    /**
     * The pending healthy-reset task for each slot, kept so that it can be cancelled when the view
     * is released, hibernated or crashes.
     */
    private final Map<Integer, Runnable> slotHealthyResetRunnables = new ConcurrentHashMap<>();
    /**
     * The last bounds the UI asked for, stored before the main-thread hop.
     * setGlobalOverlaysVisible uses them to put views back on screen.
     */
    private final Map<Integer, SlotBounds> slotBoundsMap = new ConcurrentHashMap<>();
    /**
     * The last width and height that were both at least 40 px. updateWebViewBounds falls back to
     * them when layout reports a smaller size.
     */
    private final Map<Integer, int[]> lastKnownSlotDimensions = new ConcurrentHashMap<>();
    private final Map<Integer, Boolean> slotDesktopModes = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> slotZooms = new ConcurrentHashMap<>();
    private final Map<Integer, Boolean> slotMuted = new ConcurrentHashMap<>();
    /**
     * True while the slot's frame scheduler is paused. While it is true, updateWebViewBounds makes
     * a tap wake the slot instead of reaching the game.
     */
    private final Map<Integer, Boolean> slotEcoSleeping = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> slotNormalFps = new ConcurrentHashMap<>();
    private final Map<Integer, GameProfiles.Profile> slotProfiles = new ConcurrentHashMap<>();
    /**
     * Only true entries are written; a missing key means the slot is not hibernated. Hibernated
     * slots keep their URL and settings but have no live view.
     */
    private final Map<Integer, Boolean> slotHibernated = new ConcurrentHashMap<>();

    private final PowerPolicy powerPolicy = new PowerPolicy();
    /**
     * Starts at -1 and is set to the first slot started. The focused slot gets the profile's
     * fpsFocus rate and is the one kept alive when the MIN tier hibernates the others.
     */
    private volatile int focusedSlotId = -1;
    /**
     * Counts consecutive five-minute checks with more than 25 % of RAM free. memInfoRunnable only
     * tries to wake hibernated slots after two such checks in a row.
     */
    private int consecutiveWakeMemChecks = 0;

    /**
     * Before API 29 there is no thermal API, so the value stays 0 and is still passed to
     * powerPolicy.
     */
    private int lastThermalStatus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? PowerManager.THERMAL_STATUS_NONE : 0;
    private int lastBatteryLevel = -1;
    /**
     * Defaults used until the first battery broadcast arrives: a cool, plugged-in device, so early
     * policy checks start from the least restrictive inputs.
     */
    private float lastBatteryTemp = 30.0f;
    private boolean lastPlugged = true;

    private boolean globalOverlaysVisible = true;
    /**
     * Last battery values that were written to the log. The -1, -999 and null starting values mean
     * nothing has been logged yet, so the first broadcast is always logged.
     */
    private int lastLoggedBatteryLevel = -1;
    private float lastLoggedBatteryTemp = -999.0f;
    private Boolean lastLoggedBatteryPlugged = null;
    /**
     * Set by onTrimMemory and onLowMemory and passed to powerPolicy. memInfoRunnable clears it
     * after two checks in a row above 15 % free RAM.
     */
    private volatile boolean memoryPressureEco = false;
    private int consecutiveMemRecoverChecks = 0;

    /**
     * The only listener; setting a new one replaces the old. Every notify path checks it for null,
     * so the service runs the same with no UI bound.
     */
    private SessionListener listener;
    private SlotWatchdog slotWatchdog;
    private DeviceBudget deviceBudget;

    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private AudioTrack silentAudioTrack;
    private Thread audioTrackThread;
    private BroadcastReceiver screenReceiver;
    private BroadcastReceiver batteryReceiver;
    /**
     * Held as Object and cast back in unregisterThermalListener. It is only set on API 29 and
     * later.
     */
    private Object thermalStatusListener;

    /**
     * Guards the single silent-audio thread. It is also the write loop's exit condition, so
     * clearing it stops that thread.
     */
    private volatile boolean isAudioTrackPlaying = false;
    private volatile boolean isBackgroundTickerRunning = false;

    /**
     * Both flags feed applyFpsForSituation and the background tick rate. Receivers and the
     * activity write them from outside the main thread, hence volatile.
     */
    private volatile boolean isScreenOn = true;
    private volatile boolean isActivityVisible = true;

    /**
     * Re-acquires the locks and re-posts itself every 30 minutes. promoteToForeground posts it;
     * releaseWakeLock and onDestroy remove it. It reschedules after an error too, so one failure
     * does not end the renewal chain.
     */
    private final Runnable wakeLockRenewRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Besides extending the wake lock, acquireWakeLock re-creates the Wi-Fi lock if it
                // is no longer held and starts the silent audio track if that flag is on and it is
                // not playing.
                acquireWakeLock();
                FarmLog.log("WAKELOCK", "WakeLock renovado preventivamente (ciclo 30 min).");
            } catch (Exception e) {
                FarmLog.log("WAKELOCK", "Erro ao renovar WakeLock: " + e.getMessage(), e);
            }
            mainHandler.postDelayed(this, WAKE_LOCK_RENEW_INTERVAL_MS);
        }
    };

    /**
     * Runs every five minutes. While memoryPressureEco is set, two checks in a row above 15 % of
     * total RAM clear it. Separately, two checks in a row above 25 % try to wake hibernated slots.
     * With 4,194,304 kB total, recovery needs more than 629,145.6 kB free and waking needs more
     * than 1,048,576 kB.
     */
    private final Runnable memInfoRunnable = new Runnable() {
        @Override
        public void run() {
            FarmLog.log("MEMORY_CHECK", "Memória: " + FarmLog.getMemInfoAvailableString());
            try {
                long availKb = FarmLog.getMemAvailableKb();
                // Total RAM comes from ActivityManager in bytes and is divided by 1024, so it is
                // in the same kB unit as getMemAvailableKb.
                android.app.ActivityManager am = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
                long totalKb = -1L;
                if (am != null) {
                    android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
                    am.getMemoryInfo(mi);
                    totalKb = mi.totalMem / 1024;
                }

                // Both checks are skipped when either reading is missing or non-positive, so a
                // failed read neither lifts eco mode nor wakes slots.
                if (availKb > 0 && totalKb > 0) {
                    if (memoryPressureEco) {
                        if (availKb > totalKb * 0.15) {
                            consecutiveMemRecoverChecks++;
                            if (consecutiveMemRecoverChecks >= 2) {
                                memoryPressureEco = false;
                                consecutiveMemRecoverChecks = 0;
                                // The tier is re-evaluated with the memory flag cleared before FPS
                                // is reapplied, so slots return to the targets for their current
                                // situation.
                                evaluatePowerPolicy();
                                applyFpsForAllSlots();
                                FarmLog.log("MEMORY", "MemAvailable > 15% por 2 verificações seguidas. FPS normal restaurado.");
                            }
                        } else {
                            // Any reading at or below 15 % restarts the count, so recovery needs
                            // two good readings in a row.
                            consecutiveMemRecoverChecks = 0;
                        }
                    }

                    // Reativa slots hibernados somente quando memória livre real for alta (>25% do total)
                    if (!slotHibernated.isEmpty()) {
                        // Only runs while at least one slot is hibernated; the count is otherwise
                        // left as it was.
                        if (availKb > totalKb * 0.25) {
                            consecutiveWakeMemChecks++;
                            if (consecutiveWakeMemChecks >= 2) {
                                consecutiveWakeMemChecks = 0;
                                tryWakeHibernatedSlots();
                            }
                        } else {
                            // A reading at or below 25 % restarts the wake count.
                            consecutiveWakeMemChecks = 0;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            // Reposted after every run, including one where the body threw, because the catch
            // above swallows the error.
            mainHandler.postDelayed(this, 5 * 60 * 1000);
        }
    };

    /**
     * Posted every 2 s while the screen is on and the activity is visible, and every 1.5 s
     * otherwise. While the app is in the background it drives each page's frame scheduler from
     * native code.
     */
    private final Runnable backgroundTickRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (!gameWebViews.isEmpty()) {
                    // Mantém os timers nativos do WebView rodando.
                    try {
                        // WebView.resumeTimers acts on every WebView in the process, so calling it
                        // on any one view resumes JavaScript timers for all slots.
                        WebView first = gameWebViews.values().iterator().next();
                        if (first != null) {
                            first.resumeTimers();
                        }
                    } catch (Exception ignored) {}

                    // Manual ticks are only sent when the screen is off or the activity is hidden.
                    // In the foreground the pages' own timers and frames drive the scheduler.
                    if (!isScreenOn || !isActivityVisible) {
                        // Dispara um tick manual do agendador de frames em cada slot,
                        // mesmo com a app em segundo plano.
                        for (WebView wv : gameWebViews.values()) {
                            if (wv != null) {
                                // Calls __triggerManualTick(false), which
                                // buildFrameSchedulerScript installs, and falls back to
                                // __darkPulseTick. The typeof checks make it do nothing on a page
                                // where the scheduler has not been injected yet.
                                try { wv.evaluateJavascript("if (typeof window.__triggerManualTick === 'function') { window.__triggerManualTick(false); }else if (typeof window.__darkPulseTick === 'function') { window.__darkPulseTick(); }", null); } catch (Exception ignored) {}
                            }
                        }
                    }
                }
            } catch (Exception ignored) {}

            // Checked again after the body, so stopBackgroundTicker ends the loop even if it ran
            // while this tick was executing.
            if (isBackgroundTickerRunning) {
                long nextDelay = (!isScreenOn || !isActivityVisible) ? 1500L : 2000L;
                mainHandler.postDelayed(this, nextDelay);
            }
        }
    };

    @Override
    public void onCreate() {
        // FarmLog and GameProfiles are initialised before anything logs or looks up a profile. The
        // receivers and the memory timer are registered last, after the watchdog exists, because
        // their callbacks can reach it through evaluatePowerPolicy.
        super.onCreate();
        serviceAlive = true;
        FarmLog.init(this);
        GameProfiles.init(this);
        deviceBudget = new DeviceBudget(this);
        FarmLog.log("SERVICE", "DarkFarmService onCreate iniciado (budget=" + deviceBudget.getMaxBudgetUnits() + " unid, totalMem=" + deviceBudget.getTotalMemMb() + " MB).");
        createNotificationChannel();
        // The callback hands the watchdog the live gameWebViews map, not a copy, and sends its
        // reload requests to reloadOrRecreateSlot and its alerts to the listener.
        slotWatchdog = new SlotWatchdog(this, mainHandler, new SlotWatchdog.Callback() {
            @Override
            public Map<Integer, WebView> getActiveWebViews() {
                return gameWebViews;
            }

            @Override
            public String getSlotName(int slotId) {
                // A slot with no stored name is shown as "Conta " followed by its id, the same
                // default used when saving slots.
                return slotNames.getOrDefault(slotId, "Conta " + slotId);
            }

            @Override
            public boolean isSlotHibernated(int slotId) {
                // Lets the watchdog tell a hibernated slot, which has no view on purpose, apart
                // from one whose view is missing for another reason.
                return Boolean.TRUE.equals(slotHibernated.get(slotId));
            }

            @Override
            public void onWatchdogReloadRequested(int slotId) {
                reloadOrRecreateSlot(slotId);
            }

            @Override
            public void onWatchdogSlotAlert(int slotId, String state, String reason) {
                if (listener != null) {
                    listener.onSlotHealthAlert(slotId, state, reason);
                }
            }
        });
        slotWatchdog.start();
        registerScreenReceiver();
        registerBatteryReceiver();
        registerThermalListener();
        startMemInfoReporting();
    }

    private void registerBatteryReceiver() {
        // Registers at most once. ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver
        // gets the current state right after registering, and the first evaluatePowerPolicy runs
        // with real readings.
        if (batteryReceiver != null) return;
        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || intent.getAction() == null) return;
                if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                    // A missing extra gives -1, which the lines below treat as unknown.
                    int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
                    // EXTRA_TEMPERATURE is in tenths of a degree, so 312 becomes 31.2 °C. A zero
                    // or missing value becomes -1 and is not stored.
                    float tempCelsius = temp > 0 ? temp / 10.0f : -1.0f;

                    // AC, USB and wireless power count as plugged. Any other value, including -1
                    // when the extra is missing, counts as unplugged.
                    boolean isPlugged = plugged == BatteryManager.BATTERY_PLUGGED_AC ||
                            plugged == BatteryManager.BATTERY_PLUGGED_USB ||
                            plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
                    lastPlugged = isPlugged;
                    // A missing level or temperature keeps the previous stored value instead of
                    // overwriting it.
                    if (level >= 0) {
                        lastBatteryLevel = level;
                    }
                    if (tempCelsius > 0) {
                        lastBatteryTemp = tempCelsius;
                    }

                    // Logging is throttled: a line is written only when plug state changes, the
                    // level moves by 5 points or more, or the temperature moves by 2 °C or more.
                    // With 80 % last logged, 76 % is skipped and 75 % is logged.
                    boolean pluggedChanged = lastLoggedBatteryPlugged == null || lastLoggedBatteryPlugged != isPlugged;
                    boolean levelChanged = lastLoggedBatteryLevel < 0 || Math.abs(level - lastLoggedBatteryLevel) >= 5;
                    boolean tempChanged = tempCelsius > 0 && (lastLoggedBatteryTemp < -900.0f || Math.abs(tempCelsius - lastLoggedBatteryTemp) >= 2.0f);

                    if (pluggedChanged || levelChanged || tempChanged) {
                        lastLoggedBatteryPlugged = isPlugged;
                        lastLoggedBatteryLevel = level;
                        if (tempCelsius > 0) {
                            lastLoggedBatteryTemp = tempCelsius;
                        }
                        FarmLog.log("BATTERY", "Bateria: " + level + "%, Temp: " + tempCelsius + "°C, Plugado: " + isPlugged);
                    }

                    // The policy is evaluated on every broadcast, whether or not it was logged.
                    evaluatePowerPolicy();
                }
            }
        };
        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            registerReceiver(batteryReceiver, filter);
        } catch (Exception ignored) {}
    }

    private void unregisterBatteryReceiver() {
        if (batteryReceiver != null) {
            try {
                unregisterReceiver(batteryReceiver);
            } catch (Exception ignored) {}
            batteryReceiver = null;
        }
    }

    private void registerThermalListener() {
        // The thermal API exists only from API 29. The current status is read before the listener
        // is added, so the policy sees it before the first change event.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // The null check on the stored listener makes a second registration do nothing.
                if (pm != null && thermalStatusListener == null) {
                    lastThermalStatus = pm.getCurrentThermalStatus();
                    PowerManager.OnThermalStatusChangedListener tl = new PowerManager.OnThermalStatusChangedListener() {
                        @Override
                        public void onThermalStatusChanged(int status) {
                            lastThermalStatus = status;
                            FarmLog.log("THERMAL", "Status térmico alterado para nível: " + status);
                            evaluatePowerPolicy();
                        }
                    };
                    pm.addThermalStatusListener(tl);
                    thermalStatusListener = tl;
                }
            } catch (Exception ignored) {}
        }
    }

    private void evaluatePowerPolicy() {
        // powerPolicy.update gets the latest plug, temperature, thermal and memory readings and
        // returns whether the tier changed. Only a change reapplies FPS or triggers MIN handling.
        // The listener is updated on every call.
        boolean changed = powerPolicy.update(lastPlugged, lastBatteryTemp, lastThermalStatus, memoryPressureEco);
        if (changed) {
            if (powerPolicy.getCurrentTier() == PowerPolicy.Tier.MIN) {
                // Keeps the focused slot, or the first live slot when none is focused. Ids from
                // intents and saved state are positive, so the test is > 0 rather than >= 0.
                int keepSlot = focusedSlotId > 0 ? focusedSlotId : getCurrentSlotId();
                // Iterates a copy because hibernateSlot removes entries from gameWebViews when it
                // runs on the main thread.
                for (Integer id : new ArrayList<>(gameWebViews.keySet())) {
                    if (id != keepSlot) {
                        GameProfiles.Profile p = slotProfiles.getOrDefault(id, GameProfiles.Profile.createDefault());
                        // Only slots whose profile allows hibernation and does not require an
                        // active session are put to sleep; the others keep running at MIN-tier
                        // FPS.
                        if (p.allowHibernate && !p.requiresActiveSession) {
                            hibernateSlot(id, "Temperatura/Térmico crítico (MIN)");
                        }
                    }
                }
                if (slotWatchdog != null) {
                    slotWatchdog.postAlertNotification(999, "Alerta Térmico Crítico", "Modo mínimo ativado (" + lastBatteryTemp + "°C). Reduzindo carga para proteger o aparelho.");
                }
                // TelegramNotifier.notifySystem is called with the battery temperature even when
                // the thermal status, not the temperature, caused the MIN tier.
                TelegramNotifier.notifySystem(this, "Modo térmico MIN ativado (" + lastBatteryTemp + "°C).");
            }
            applyFpsForAllSlots();
        }
        if (listener != null) {
            long availKb = FarmLog.getMemAvailableKb();
            // Free memory goes to the listener in MB, or -1 when the reading failed. For example,
            // 524,288 kB becomes 512 MB.
            int freeMb = availKb > 0 ? (int) (availKb / 1024) : -1;
            // Falls back to 4 budget units when deviceBudget has not been built yet.
            int budget = deviceBudget != null ? deviceBudget.getMaxBudgetUnits() : 4;
            listener.onPowerStateChanged(powerPolicy.getCurrentTier().name(), lastPlugged, lastBatteryTemp, lastThermalStatus, freeMb, calculateTotalBudgetCost(), budget);
        }
    }

    private void unregisterThermalListener() {
        // Only removes a listener that registerThermalListener actually stored, so it does nothing
        // before API 29 or when registration failed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && thermalStatusListener != null) {
            try {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    pm.removeThermalStatusListener((PowerManager.OnThermalStatusChangedListener) thermalStatusListener);
                }
            } catch (Exception ignored) {}
            thermalStatusListener = null;
        }
    }

    private void startMemInfoReporting() {
        // Removing first keeps a single five-minute chain when this is called more than once. The
        // first check runs five minutes after start, not right away.
        mainHandler.removeCallbacks(memInfoRunnable);
        // Roda a verificação do monitor de memória a cada 5 minutos (300000 ms)
        mainHandler.postDelayed(memInfoRunnable, 300_000L);
    }

    private void registerScreenReceiver() {
        // Screen on and off broadcasts only reach receivers registered at runtime, so this one is
        // created here and registered at most once.
        if (screenReceiver != null) return;
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || intent.getAction() == null) return;
                String action = intent.getAction();
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    // The wake lock is extended as the screen goes off, before the pages are told
                    // about it.
                    acquireWakeLock();
                    notifyScreenState(false);
                } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    notifyScreenState(true);
                } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    notifyScreenState(true);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        try {
            // From API 33 the receiver is registered as not exported. If that call throws, the
            // fallback retries without the flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(screenReceiver, filter);
            }
        } catch (Exception e) {
            try {
                registerReceiver(screenReceiver, filter);
            } catch (Exception ignored) {
            }
        }
    }

    private void unregisterScreenReceiver() {
        if (screenReceiver != null) {
            try {
                unregisterReceiver(screenReceiver);
            } catch (Exception ignored) {
            }
            screenReceiver = null;
        }
    }

    public void setActivityVisible(boolean visible) {
        // Only a real change is logged and triggers a full FPS pass, because applyFpsForSituation
        // picks fpsBackground for every slot while the activity is hidden.
        if (isActivityVisible != visible) {
            isActivityVisible = visible;
            FarmLog.log("ACTIVITY", "setActivityVisible: " + (visible ? "VISÍVEL (foreground)" : "OCULTA (background)"));
            applyFpsForAllSlots();
        }
    }

    private void notifyScreenState(boolean screenOn) {
        FarmLog.log("SCREEN", "notifyScreenState: " + (screenOn ? "TELA LIGADA" : "TELA APAGADA"));
        // The flag is set at once on the calling thread so that the ticker and
        // applyFpsForSituation see the new state. The WebView calls are posted to the main thread.
        isScreenOn = screenOn;
        mainHandler.post(() -> {
            for (WebView wv : gameWebViews.values()) {
                if (wv != null) {
                    try {
                        // Tells each page's scheduler about the change. With the screen off,
                        // __onScreenStateChanged cancels the pending tick and reschedules it on
                        // timers; with it on, it wakes the scheduler.
                        wv.evaluateJavascript(String.format(Locale.US,
                                "if (typeof window.__onScreenStateChanged === 'function') { window.__onScreenStateChanged(%b); }",
                                screenOn), null);
                        if (screenOn) {
                            // When the screen comes back on, each view is resumed and redrawn, and
                            // the page's loops are restarted.
                            wv.onResume();
                            wv.resumeTimers();
                            wv.requestLayout();
                            wv.invalidate();
                            // Reacorda os loops do jogo e, se o perfil pedir, recria os buffers dos canvas.
                            wv.evaluateJavascript("(function() {" +
                                    "  try {" +
                                    "    window.__screenIsOff = false;" +
                                    "    window.__ecoPaused = false;" +
                                    "    if (typeof window.__wakeUpFrameScheduler === 'function') window.__wakeUpFrameScheduler();" +
                                    "    if (typeof window.__triggerManualTick === 'function') window.__triggerManualTick();" +
                                    "    window.dispatchEvent(new Event('resize'));" +
                                    "    if (" + (slotProfiles.get(getSlotIdByWebView(wv)) != null && slotProfiles.get(getSlotIdByWebView(wv)).forceCanvasReset) + ") {" +
                                    "      var canvases = document.querySelectorAll('canvas');" +
                                    "      canvases.forEach(function(cv) { if (cv) { var w = cv.width; cv.width = w; } });" +
                                    "    }" +
                                    "  } catch(e) {}" +
                                    "})();", null);
                        }
                    } catch (Exception ignored) {}
                }
            }
            // Runs after the per-view work, inside the same posted task, so the new screen state
            // is applied to every slot's frame target.
            applyFpsForAllSlots();
        });
    }

    /**
     * Linear search by object identity. It returns -1 when the view is not in the map, and
     * slotProfiles.get(-1) is then null, so that view gets no canvas reset.
     */
    private int getSlotIdByWebView(WebView wv) {
        if (wv == null) return -1;
        for (Map.Entry<Integer, WebView> e : gameWebViews.entrySet()) {
            if (e.getValue() == wv) return e.getKey();
        }
        return -1;
    }

    public synchronized void recalibrateAndWakeAllWebViews() {
        // Re-posts itself from other threads. Because the method is synchronized, the posted run
        // waits until the calling thread has released the lock.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::recalibrateAndWakeAllWebViews);
            return;
        }
        // Does the same wake-up as the screen-on path in notifyScreenState, and also forces each
        // view back to VISIBLE in case it was hidden elsewhere.
        for (Map.Entry<Integer, WebView> entry : gameWebViews.entrySet()) {
            WebView wv = entry.getValue();
            if (wv != null) {
                try {
                    wv.setVisibility(View.VISIBLE);
                    wv.onResume();
                    wv.resumeTimers();
                    wv.requestLayout();
                    wv.invalidate();
                    // Reacorda os loops do jogo e, se o perfil pedir, recria os buffers dos canvas.
                    String wakeScript = "(function() {" +
                            "  try {" +
                            "    window.__screenIsOff = false;" +
                            "    window.__ecoPaused = false;" +
                            "    if (typeof window.__wakeUpFrameScheduler === 'function') window.__wakeUpFrameScheduler();" +
                            "    if (typeof window.__triggerManualTick === 'function') window.__triggerManualTick();" +
                            "    window.dispatchEvent(new Event('resize'));" +
                            "    if (" + (slotProfiles.get(entry.getKey()) != null && slotProfiles.get(entry.getKey()).forceCanvasReset) + ") {" +
                            "      var canvases = document.querySelectorAll('canvas');" +
                            "      canvases.forEach(function(cv) { if (cv) { var w = cv.width; cv.width = w; } });" +
                            "    }" +
                            "  } catch(e) {}" +
                            "})();";
                    wv.evaluateJavascript(wakeScript, null);
                } catch (Exception ex) {}
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is the system restarting the service after it was killed. The log labels
        // that case, and it is handled below as a restore.
        String action = intent != null ? intent.getAction() : "null/RECREATED";
        FarmLog.log("SERVICE", "onStartCommand flags=" + flags + " startId=" + startId + " action=" + action);

        // STOP clears the wish to keep farming and the saved slots, cancels the watchdog worker
        // and tells the UI, then releases every slot and stops only this start request.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            setDesiredFarmRunning(false);
            clearPersistedSlots();
            FarmWatchdogWorker.cancel(this);
            notifyAllEnded();
            // preservePersisted is false here, so each slot's maps and isolated cookies are
            // cleared and the empty list is saved.
            stopAllSessions(false);
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // Foreground promotion comes before any session work, so a start with
        // startForegroundService reaches the foreground state promptly. The watchdog worker is
        // scheduled on every non-stop start.
        promoteToForeground();
        FarmWatchdogWorker.schedule(this);

        // Android restaurou o serviço pós-kill (intent == null) ou o FarmWatchdogWorker o
        // reiniciou (intent sem ação). Recupera as sessões persistidas automaticamente.
        if (intent == null || intent.getAction() == null) {
            FarmLog.log("SERVICE", "Serviço restaurado pelo Android (START_STICKY). Recuperando sessões salvas...");
            restoreSavedSlotSessions();
        }
        if (intent != null && ACTION_START.equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA_URL);
            String name = intent.getStringExtra(EXTRA_SLOT_NAME);
            int slotId = intent.getIntExtra(EXTRA_SLOT_ID, -1);
            // An invalid slot id or a non-HTTPS URL is silently ignored; the notification is still
            // refreshed below.
            if (slotId > 0 && isAllowedHttpsUrl(url)) {
                startOrUpdateSlotSession(slotId, url, name);
            }
        }
        updateNotification();
        // START_STICKY makes the system recreate the service after a kill and call this method
        // with a null intent, which leads to the restore branch above.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only logs. The service keeps running when the task is swiped away, because it is in the
        // foreground and nothing here stops it.
        super.onTaskRemoved(rootIntent);
        FarmLog.log("LIFECYCLE", "onTaskRemoved disparado (app deslizado dos recentes). Serviço em primeiro plano mantido.");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        FarmLog.log("MEMORY", "onTrimMemory level=" + level + " (" + FarmLog.getMemInfoAvailableString() + ")");
        // RUNNING_LOW caps each live slot at the lower of its profile's fpsBackground and 20, so
        // 30 becomes 20 and 15 stays 15. RUNNING_CRITICAL goes to the stricter handler. Other
        // levels are only logged.
        if (level == TRIM_MEMORY_RUNNING_LOW) {
            memoryPressureEco = true;
            consecutiveMemRecoverChecks = 0;
            // The tier is evaluated before the caps, so a tier change cannot lift them again.
            evaluatePowerPolicy();
            // These caps last until the next applyFpsForSituation, which runs on visibility, focus
            // or tier changes and replaces them with the policy target.
            for (Integer id : gameWebViews.keySet()) {
                GameProfiles.Profile p = slotProfiles.getOrDefault(id, GameProfiles.Profile.createDefault());
                int targetFps = Math.min(p.fpsBackground, 20);
                setSlotBackgroundEconomy(id, true, targetFps, false);
            }
            FarmLog.log("MEMORY", "Pressão moderada (RUNNING_LOW): slots reduzidos para <= 20 FPS.");
        } else if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            handleCriticalMemoryPressure();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        FarmLog.log("MEMORY", "onLowMemory disparado pelo sistema (" + FarmLog.getMemInfoAvailableString() + ")");
        // onLowMemory gets the same handling as TRIM_MEMORY_RUNNING_CRITICAL.
        handleCriticalMemoryPressure();
    }

    private void handleCriticalMemoryPressure() {
        // Caps each live slot at the lower of fpsScreenOff and 5. If the total weight is still
        // above the device budget, it hibernates the single heaviest eligible slot that is not
        // focused, or raises an alert when none qualifies. Only one slot is hibernated per call.
        memoryPressureEco = true;
        consecutiveMemRecoverChecks = 0;
        // The tier is evaluated before the caps, so a tier change cannot lift them again.
        evaluatePowerPolicy();
        for (Integer id : gameWebViews.keySet()) {
            GameProfiles.Profile p = slotProfiles.getOrDefault(id, GameProfiles.Profile.createDefault());
            int targetFps = Math.min(p.fpsScreenOff, 5);
            setSlotBackgroundEconomy(id, true, targetFps, false);
        }
        FarmLog.log("MEMORY", "Pressão crítica (RUNNING_CRITICAL/onLowMemory): slots reduzidos para <= 5 FPS.");
        int budget = deviceBudget != null ? deviceBudget.getMaxBudgetUnits() : 4;
        // The cost counts every non-hibernated slot in slotUrls, including one whose view is
        // waiting out a renderer backoff.
        if (calculateTotalBudgetCost() > budget) {
            // Tenta hibernar o slot mais pesado não focado não-crítico
            int candidateSlot = -1;
            int highestWeight = -1;
            for (Integer id : new ArrayList<>(gameWebViews.keySet())) {
                if (id == focusedSlotId) continue;
                GameProfiles.Profile p = slotProfiles.getOrDefault(id, GameProfiles.Profile.createDefault());
                // Strict > means that among slots of equal weight the first one found in iteration
                // order is chosen. Any weight of 0 or more beats the starting -1.
                if (p.allowHibernate && !p.requiresActiveSession && p.weight > highestWeight) {
                    highestWeight = p.weight;
                    candidateSlot = id;
                }
            }
            if (candidateSlot > 0) {
                hibernateSlot(candidateSlot, "Pressão crítica de RAM acima do orçamento");
            } else {
                if (slotWatchdog != null) {
                    slotWatchdog.postAlertNotification(998, "Memória Crítica no Aparelho", "Uso acima do recomendado (" + calculateTotalBudgetCost() + "/" + budget + ") e nenhum slot permite hibernação.");
                }
                TelegramNotifier.notifySystem(this, "Memória crítica acima do orçamento (" + calculateTotalBudgetCost() + "/" + budget + ").");
            }
        }
    }

    private void setDesiredFarmRunning(boolean desired) {
        // Stores the user's wish to keep farming as a boolean. apply() writes asynchronously, and
        // failures are ignored.
        try {
            SharedPreferences prefs = getSharedPreferences("dark_farm_prefs", MODE_PRIVATE);
            prefs.edit().putBoolean("farm_desired_running", desired).apply();
        } catch (Exception ignored) {}
    }

    private void clearPersistedSlots() {
        try {
            SharedPreferences prefs = getSharedPreferences("dark_farm_prefs", MODE_PRIVATE);
            // Removes only the saved slot list; other values in the same preferences file stay.
            prefs.edit().remove("persisted_slots").apply();
        } catch (Exception ignored) {}
    }

    private void persistActiveSlots() {
        // Rewrites the whole list on every call from slotUrls, so hibernated slots and slots
        // waiting for a renderer are included. Each entry is an object with slotId, url and name,
        // plus desktop, zoom and muted only when set and hibernated only when true.
        try {
            SharedPreferences prefs = getSharedPreferences("dark_farm_prefs", MODE_PRIVATE);
            JSONArray array = new JSONArray();
            for (Map.Entry<Integer, String> entry : slotUrls.entrySet()) {
                int id = entry.getKey();
                String url = entry.getValue();
                String name = slotNames.getOrDefault(id, "Conta " + id);
                JSONObject obj = new JSONObject();
                obj.put("slotId", id);
                obj.put("url", url);
                obj.put("name", name);
                Boolean isDesktop = slotDesktopModes.get(id);
                if (isDesktop != null) {
                    obj.put("desktop", isDesktop);
                }
                Integer zoom = slotZooms.get(id);
                if (zoom != null) {
                    obj.put("zoom", zoom);
                }
                Boolean isMuted = slotMuted.get(id);
                if (isMuted != null) {
                    obj.put("muted", isMuted);
                }
                // Only a true flag is written, so an entry without "hibernated" is started as a
                // live session on restore.
                if (Boolean.TRUE.equals(slotHibernated.get(id))) {
                    obj.put("hibernated", true);
                }
                array.put(obj);
            }
            prefs.edit().putString("persisted_slots", array.toString()).apply();
        } catch (Exception e) {
            FarmLog.log("PERSIST", "Erro ao persistir slots: " + e.getMessage(), e);
        }
    }

    private void restoreSavedSlotSessions() {
        // Rebuilds slots from the saved list. Entries with a non-positive id or a non-HTTPS URL
        // are skipped. Malformed JSON stops the whole restore, and the error is logged.
        try {
            SharedPreferences prefs = getSharedPreferences("dark_farm_prefs", MODE_PRIVATE);
            String saved = prefs.getString("persisted_slots", null);
            if (saved != null && !saved.trim().isEmpty()) {
                JSONArray array = new JSONArray(saved);
                FarmLog.log("PERSIST", "Restaurando " + array.length() + " slots salvos...");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    int slotId = obj.optInt("slotId", -1);
                    String url = obj.optString("url", "");
                    String name = obj.optString("name", "Conta " + slotId);
                    if (slotId > 0 && isAllowedHttpsUrl(url)) {
                        // Desktop mode, zoom and mute go into the maps before the session starts,
                        // so createSlotWebView and onPageFinished apply them to the new view.
                        if (obj.has("desktop")) {
                            slotDesktopModes.put(slotId, obj.optBoolean("desktop", false));
                        }
                        if (obj.has("zoom")) {
                            slotZooms.put(slotId, obj.optInt("zoom", 100));
                        }
                        if (obj.has("muted")) {
                            slotMuted.put(slotId, obj.optBoolean("muted", false));
                        }
                        // A hibernated entry is registered with its URL, name and profile but gets
                        // no view, so restoring does not load pages that were asleep.
                        if (obj.optBoolean("hibernated", false)) {
                            slotUrls.put(slotId, url);
                            slotNames.put(slotId, name);
                            slotProfiles.put(slotId, GameProfiles.getProfile(this, url));
                            slotHibernated.put(slotId, true);
                        } else {
                            startOrUpdateSlotSession(slotId, url, name);
                        }
                    }
                }
                // Saves again once every slot is back, so hibernated slots restored after the
                // last started one stay in the list.
                persistActiveSlots();
            }
        } catch (Exception e) {
            FarmLog.log("PERSIST", "Erro ao restaurar slots: " + e.getMessage(), e);
        }
    }

    private void promoteToForeground() {
        // The notification is built before foreground promotion because startForeground needs it.
        // From API 34 the service declares the special-use type, plus media playback only while
        // the silent-audio experiment is on.
        Notification notification = buildNotification();
        // O tipo MEDIA_PLAYBACK só é somado quando o AudioTrack silencioso está habilitado.
        boolean useSilentAudio = ExperimentFlags.isSilentAudio(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            int types = android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
            if (useSilentAudio) {
                types |= android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
            }
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, types);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        // Foreground promotion also acquires the locks and restarts the 30-minute renewal chain.
        acquireWakeLock();
        // Removing the pending renewal first keeps a single chain when the service is promoted
        // more than once.
        mainHandler.removeCallbacks(wakeLockRenewRunnable);
        mainHandler.postDelayed(wakeLockRenewRunnable, WAKE_LOCK_RENEW_INTERVAL_MS);
    }

    private void acquireWakeLock() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                // The wake lock is created once and is not reference-counted. Each acquire just
                // resets the 60-minute timeout, and a single release frees it however many times
                // it was acquired.
                if (wakeLock == null) {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DarkLauncher:FarmServiceWakeLock");
                    wakeLock.setReferenceCounted(false);
                }
                wakeLock.acquire(WAKE_LOCK_DURATION_MS);
                FarmLog.log("WAKELOCK", "WakeLock adquirido/renovado com timeout de 60 min.");
            }
        } catch (Exception e) {
            FarmLog.log("WAKELOCK", "Erro ao adquirir WakeLock: " + e.getMessage(), e);
        }

        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A new Wi-Fi lock is created only when there is none or the old one is no longer
            // held. Low-latency mode is used from API 29, high-performance mode before that.
            if (wm != null && (wifiLock == null || !wifiLock.isHeld())) {
                int wifiMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                wifiLock = wm.createWifiLock(wifiMode, "DarkLauncher:FarmWifiLock");
                wifiLock.setReferenceCounted(false);
                wifiLock.acquire();
                FarmLog.log("WIFILOCK", "WifiLock adquirido com sucesso (modo=" + (wifiMode == WifiManager.WIFI_MODE_FULL_LOW_LATENCY ? "LOW_LATENCY" : "HIGH_PERF") + ").");
            }
        } catch (Exception ignored) {}

        startSilentAudioTrack();
    }

    private void releaseWakeLock() {
        // Cancels renewal first so a pending run cannot re-acquire the locks right after they are
        // released. Both fields are then nulled, so the next acquire builds new locks.
        mainHandler.removeCallbacks(wakeLockRenewRunnable);
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                FarmLog.log("WAKELOCK", "WakeLock liberado.");
            }
        } catch (Exception ignored) {
        }
        wakeLock = null;

        try {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
                FarmLog.log("WIFILOCK", "WifiLock liberado.");
            }
        } catch (Exception ignored) {
        }
        wifiLock = null;

        stopSilentAudioTrack();
    }

    private synchronized void startSilentAudioTrack() {
        // Só inicializa o AudioTrack silencioso se o experimento estiver habilitado.
        if (!ExperimentFlags.isSilentAudio(this)) return;
        if (isAudioTrackPlaying) return;
        isAudioTrackPlaying = true;
        audioTrackThread = new Thread(() -> {
            int sampleRate = 44100;
            int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            // Each thread writes to and releases its own track, so a quick stop and start cannot
            // release the newer thread's track.
            AudioTrack track = null;
            try {
                // At least 4096 bytes are used, including when getMinBufferSize returns a negative
                // error code. A 4096-byte buffer holds 2048 16-bit samples.
                int bufferSize = Math.max(AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat), 4096);
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                AudioFormat format = new AudioFormat.Builder()
                        .setSampleRate(sampleRate)
                        .setChannelMask(channelConfig)
                        .setEncoding(audioFormat)
                        .build();
                track = new AudioTrack.Builder()
                        .setAudioAttributes(audioAttributes)
                        .setAudioFormat(format)
                        .setBufferSizeInBytes(bufferSize)
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build();
                // Published so that stopSilentAudioTrack, on another thread, can stop and release
                // this track.
                silentAudioTrack = track;
                track.play();
                short[] buffer = new short[bufferSize / 2];
                for (int i = 0; i < buffer.length; i++) {
                    // Alternates +2 and -2, a square wave at the smallest amplitudes, so the
                    // stream has non-zero samples but stays close to silence.
                    buffer[i] = (short) ((i % 2 == 0) ? 2 : -2);
                }
                // write blocks in MODE_STREAM until there is room, which paces the loop to
                // playback speed. The loop ends when stopSilentAudioTrack clears the flag or
                // interrupts this thread, even if a new start has set the flag again.
                while (isAudioTrackPlaying && !Thread.currentThread().isInterrupted()) {
                    track.write(buffer, 0, buffer.length);
                }
            } catch (Exception ignored) {
            } finally {
                // Runs whether the loop ended normally or threw, so the track this thread built is
                // always released.
                stopSilentAudioTrackInternal(track);
            }
        }, "DarkSilentAudioTrack");
        // Minimum priority, because the loop only keeps a stream fed and does no work that matters
        // for timing.
        audioTrackThread.setPriority(Thread.MIN_PRIORITY);
        audioTrackThread.start();
    }

    private synchronized void stopSilentAudioTrack() {
        // The flag is cleared first so the write loop ends on its next check. Interrupting the
        // thread also ends it if it is still running.
        isAudioTrackPlaying = false;
        if (silentAudioTrack != null) {
            try {
                silentAudioTrack.stop();
                silentAudioTrack.release();
            } catch (Exception ignored) {
            }
            silentAudioTrack = null;
        }
        if (audioTrackThread != null) {
            audioTrackThread.interrupt();
            audioTrackThread = null;
        }
    }

    private synchronized void stopSilentAudioTrackInternal(AudioTrack track) {
        // Releases the given track, and clears the shared field only if it still points at that
        // track, so a newer thread's track stays in place.
        if (track != null) {
            try {
                track.release();
            } catch (Exception ignored) {
            }
            if (silentAudioTrack == track) silentAudioTrack = null;
        }
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26. Low importance keeps the ongoing notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Sessões de jogo em segundo plano",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Mostra quando as sessões de jogo do Dark Launcher estão ativas.");
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    private Notification buildNotification() {
        // The stop action sends ACTION_STOP to this service. Tapping the notification opens
        // MainActivity and reuses the instance already on top. The two request codes differ so
        // neither PendingIntent replaces the other.
        Intent stopIntent = new Intent(this, DarkFarmService.class).setAction(ACTION_STOP);
        PendingIntent stopPendingIntent = PendingIntent.getService(
                this, 1002, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Intent resumeIntent = new Intent(this, MainActivity.class);
        resumeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent resumePendingIntent = PendingIntent.getActivity(
                this, 1003, resumeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // Counts live views only, so hibernated slots are not included in the number shown.
        int activeCount = gameWebViews.size();
        String contentText = activeCount > 1
                ? activeCount + " contas rodando em segundo plano."
                : "O jogo continua rodando em segundo plano.";
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_darkfarm)
                .setContentTitle("Dark Launcher PRO · " + (activeCount > 1 ? activeCount + " contas ativas" : "sessão ativa"))
                .setContentText(contentText)
                .setContentIntent(resumePendingIntent)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(0, "Parar tudo", stopPendingIntent)
                .build();
    }

    private void updateNotification() {
        // Posting with the same id replaces the foreground notification in place.
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    public synchronized void startOrUpdateSlotSession(int slotId, String url, String name) {
        // The name is trimmed, or replaced by "Conta <id>" when empty, and stored before the
        // main-thread hop, so callers see it at once.
        if (!isAllowedHttpsUrl(url)) return;
        final String safeName = name == null || name.trim().isEmpty() ? "Conta " + slotId : name.trim();
        slotNames.put(slotId, safeName);
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> startOrUpdateSlotSession(slotId, url, safeName));
            return;
        }

        // An existing view is kept when the new URL equals the stored one or when its host matches
        // the host the view is on now. Any other URL releases the slot fully, so its desktop, zoom
        // and mute settings and its isolated cookies are cleared before the new page loads.
        WebView existing = gameWebViews.get(slotId);
        String oldUrl = slotUrls.get(slotId);
        if (existing != null) {
            String currentViewUrl = existing.getUrl();
            boolean sameHost = false;
            if (currentViewUrl != null && !currentViewUrl.isEmpty()) {
                try {
                    String currentHost = URI.create(currentViewUrl).getHost();
                    String newHost = URI.create(url).getHost();
                    // Hosts match if equal, ignoring case, or if either is a subdomain of the
                    // other. "a.b.c" matches "b.c", but "xb.c" does not match "b.c" because a dot
                    // must come before the shorter host.
                    if (currentHost != null && newHost != null && (currentHost.equalsIgnoreCase(newHost) || currentHost.endsWith("." + newHost) || newHost.endsWith("." + currentHost))) {
                        sameHost = true;
                    }
                } catch (Exception ignored) {}
            }
            // For the same URL or host only the name is updated and saved, and the listener is
            // told the session is ready. The page is not reloaded.
            if (url.equals(oldUrl) || sameHost) {
                slotNames.put(slotId, safeName);
                persistActiveSlots();
                if (listener != null) {
                    listener.onSessionReady(slotId);
                }
                return;
            }
            releaseSlotWebView(slotId);
            // The name is put back after the release, since releaseSlotWebView removed it.
            slotNames.put(slotId, safeName);
        }
        // A new or changed session starts fresh: not hibernated, no renderer retries, page not
        // loaded.
        slotUrls.put(slotId, url);
        slotHibernated.remove(slotId);
        rendererRetriesMap.put(slotId, 0);
        pageLoadedMap.put(slotId, false);

        // The first slot started becomes the focused slot when none is set yet.
        if (focusedSlotId < 0) {
            focusedSlotId = slotId;
        }

        // The profile is stored before the view is created, because the view's page callbacks read
        // it for frame rates and canvas reset.
        GameProfiles.Profile gameProfile = GameProfiles.getProfile(this, url);
        slotProfiles.put(slotId, gameProfile);
        FarmLog.log("PROFILES", "Slot " + slotId + " perfil='" + gameProfile.domain + "' weight=" + gameProfile.weight + " validated=" + gameProfile.validated);

        WebView webView = createSlotWebView(slotId, url);
        gameWebViews.put(slotId, webView);
        FarmLog.log("SESSION", "Sessão iniciada/atualizada slot " + slotId + " (" + safeName + ")");

        // An over-budget start only logs and warns the listener. The session still runs.
        if (deviceBudget != null) {
            int totalCost = calculateTotalBudgetCost();
            int budget = deviceBudget.getMaxBudgetUnits();
            if (totalCost > budget) {
                FarmLog.log("BUDGET_EXCEEDED", "Custo total " + totalCost + " > orçamento " + budget + " em " + Build.MODEL);
                if (listener != null) {
                    listener.onBudgetWarning(totalCost, budget, Build.MODEL);
                }
            }
        }

        // Marks farming as wanted, saves the list, makes sure the background ticker runs and
        // refreshes the notification count.
        setDesiredFarmRunning(true);
        persistActiveSlots();
        startBackgroundTicker();
        updateNotification();
    }

    // Cancela handler pendente de reseta de retentativas por estabilidade, se houver.
    private void cancelSlotHealthyReset(int slotId) {
        Runnable prev = slotHealthyResetRunnables.remove(slotId);
        if (prev != null) {
            mainHandler.removeCallbacks(prev);
        }
    }

    /**
     * Builds, configures and starts loading a view for the slot, and returns it. The caller must
     * put it in gameWebViews. Each call raises the slot's generation by one.
     */
    private WebView createSlotWebView(int slotId, String url) {
        // The first view of a slot gets generation 1 and a recreation after a crash gets 2.
        // Releasing the slot removes the entry, so a later session starts again at 1.
        long currentGen = slotWebViewGeneration.getOrDefault(slotId, 0L) + 1L;
        slotWebViewGeneration.put(slotId, currentGen);

        // Built on the application context, so the view does not hold an activity and can be moved
        // between containers by updateWebViewBounds.
        WebView webView = new PermanentWebView(getApplicationContext());
        webView.setBackgroundColor(Color.BLACK);
        // Reports a finger-down to the listener and returns false, so the WebView still gets the
        // touch. updateWebViewBounds replaces this listener once the slot is placed.
        webView.setOnTouchListener((v, event) -> {
            if (event.getAction() == android.view.MotionEvent.ACTION_DOWN && listener != null) {
                listener.onSlotTouch(slotId);
            }
            return false;
        });

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // File and content access, script-opened windows and multiple windows are all turned off
        // for game pages.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Allows media to start without a tap, which the keepalive audio in the anti-pause script
        // needs.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setOffscreenPreRaster(false);

        // Hardware layer. From API 26 the renderer gets important priority with
        // waivedWhenNotVisible set to false, so the priority is kept while the view is off screen.
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        }

        // Aplica o User-Agent Desktop se o modo estiver habilitado para o slot
        Boolean isDesktop = slotDesktopModes.get(slotId);
        // Desktop slots get the desktop User-Agent and pinch zoom without on-screen zoom buttons.
        if (isDesktop != null && isDesktop) {
            settings.setUserAgentString(DESKTOP_USER_AGENT);
            // Garante viewport desktop: ativa suporte a zoom e zoom na aba
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(true);
        }
        // When named profiles are supported, each slot uses profile "dark_slot_<id>", so cookies
        // and storage are kept apart per slot and stay the same across recreations of that slot.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
            try {
                androidx.webkit.ProfileStore profileStore = androidx.webkit.ProfileStore.getInstance();
                String profileName = "dark_slot_" + slotId;
                androidx.webkit.Profile profile = profileStore.getOrCreateProfile(profileName);
                WebViewCompat.setProfile(webView, profileName);
                android.webkit.CookieManager slotCookies = profile.getCookieManager();
                slotCookies.setAcceptCookie(true);
                slotCookies.setAcceptThirdPartyCookies(webView, true);
                try {
                    slotCookies.flush();
                } catch (Exception ignored) {
                }
            } catch (Exception e) {
                android.webkit.CookieManager cookies = android.webkit.CookieManager.getInstance();
                cookies.setAcceptCookie(true);
                cookies.setAcceptThirdPartyCookies(webView, true);
                try {
                    cookies.flush();
                } catch (Exception ignored) {
                }
            }
        } else {
            android.webkit.CookieManager cookies = android.webkit.CookieManager.getInstance();
            cookies.setAcceptCookie(true);
            cookies.setAcceptThirdPartyCookies(webView, true);
            try {
                cookies.flush();
            } catch (Exception ignored) {
            }
        }

        // The bridge knows only its own slot id, so captures from this page are always reported
        // for this slot.
        webView.addJavascriptInterface(new DarkGameBridge(slotId), "DarkAndroidBridge");

        // Where supported, the anti-pause script is injected at document start for every origin,
        // ahead of the page's own scripts. onPageStarted and onPageFinished inject it again, which
        // does nothing once it is installed.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            try {
                WebViewCompat.addDocumentStartJavaScript(webView, getAntiPauseScript(), java.util.Collections.singleton("*"));
            } catch (Exception ignored) {
            }
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Verifica se o link foi acionado extraindo a URL do hitTestResult
                WebView.HitTestResult result = view.getHitTestResult();
                String data = result != null ? result.getExtra() : null;
                if (data != null && (data.startsWith("http://") || data.startsWith("https://"))) {
                    mainHandler.post(() -> {
                        if (listener != null) listener.onExternalNavigationRequested(slotId, data);
                    });
                    return false; // Nenhuma janela de popup é criada
                }

                // Fallback: captura a URL numa WebView temporária
                if (resultMsg != null && resultMsg.obj instanceof WebView.WebViewTransport) {
                    WebView tempView = new WebView(DarkFarmService.this);
                    tempView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                            if (req != null && req.getUrl() != null) {
                                String u = req.getUrl().toString();
                                mainHandler.post(() -> {
                                    if (listener != null) listener.onExternalNavigationRequested(slotId, u);
                                });
                            }
                            return true; // Captura a URL e aborta o carregamento em popup
                        }
                    });
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(tempView);
                    resultMsg.sendToTarget();
                    return true;
                }
                notifyPopupBlocked(slotId);
                return false;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if (consoleMessage != null && consoleMessage.message() != null) {
                    String msg = consoleMessage.message();
                    if (msg.startsWith("[DarkLearn]")) {
                        Log.d("DarkLearn", "Slot " + slotId + " console: " + msg);
                    } else if (msg.startsWith("[DarkLearnCaptured]:")) {
                        String payload = msg.substring("[DarkLearnCaptured]:".length()).trim();
                        Log.d("DarkLearn", "Slot " + slotId + " captured via console bridge: " + payload);
                        mainHandler.post(() -> {
                            if (listener != null) {
                                listener.onButtonCaptured(slotId, payload);
                            }
                        });
                    }
                }
                return super.onConsoleMessage(consoleMessage);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A request without a URL is left to the WebView. A non-HTTPS target is blocked
                // with an error, an external target goes to the listener and is not loaded here,
                // and anything else loads in place.
                if (request == null || request.getUrl() == null) {
                    return false;
                }
                String targetUrl = request.getUrl().toString();
                if (!isAllowedHttpsUrl(targetUrl)) {
                    notifyError(slotId, "O jogo tentou abrir um endereço sem HTTPS; a navegação foi bloqueada.");
                    return true;
                }
                if (isExternalNavigation(slotId, targetUrl)) {
                    mainHandler.post(() -> {
                        if (listener != null) {
                            listener.onExternalNavigationRequested(slotId, targetUrl);
                        }
                    });
                    return true;
                }
                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures are reported; failed sub-resources such as images or
                // scripts are ignored.
                if (request == null || !request.isForMainFrame()) {
                    return;
                }
                String description = error == null ? "Falha de rede" : error.getDescription().toString();
                notifyError(slotId, "Não foi possível carregar a conta: " + description);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                // Reports HTTP statuses of 400 and above for the main frame only.
                if (request != null && request.isForMainFrame() && response != null && response.getStatusCode() >= 400) {
                    notifyError(slotId, "O site respondeu com erro HTTP " + response.getStatusCode() + ".");
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Every SSL error cancels the load, and the user is told the certificate could not
                // be validated.
                handler.cancel();
                notifyError(slotId, "O certificado SSL do site não pôde ser validado.");
            }

            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                // Installs audio hooks once per page, guarded by __dark_audio_hooked, so the same
                // script in onPageFinished does nothing afterwards. The hooks record each
                // AudioContext and media element that is created, resumed or played, and refuse
                // resume and play while __dark_muted is set, so setSlotAudioMute can reach audio
                // started later.
                try {
                    view.evaluateJavascript("(function() {" +
                            "  if (window.__dark_audio_hooked) return;" +
                            "  window.__dark_audio_hooked = true;" +
                            "  window.__dark_audio_contexts = window.__dark_audio_contexts || [];" +
                            "  window.__dark_audio_elements = window.__dark_audio_elements || [];" +
                            "  var ACProto = window.AudioContext ? window.AudioContext.prototype : (window.webkitAudioContext ? window.webkitAudioContext.prototype : null);" +
                            "  if (ACProto && !ACProto.__dark_resume_patched) {" +
                            "    ACProto.__dark_resume_patched = true;" +
                            "    ACProto.__orig_resume = ACProto.resume;" +
                            "    ACProto.resume = function() {" +
                            "      if (window.__dark_audio_contexts && window.__dark_audio_contexts.indexOf(this) === -1) {" +
                            "        window.__dark_audio_contexts.push(this);" +
                            "      }" +
                            "      if (window.__dark_muted) { return Promise.resolve(); }" +
                            "      return this.__orig_resume.apply(this, arguments);" +
                            "    };" +
                            "  }" +
                            "  var OrigAC = window.AudioContext || window.webkitAudioContext;" +
                            "  if (OrigAC && !OrigAC.__dark_patched) {" +
                            "    var PatchedAC = function() {" +
                            "      var ctx = new OrigAC(...arguments);" +
                            "      window.__dark_audio_contexts.push(ctx);" +
                            "      if (window.__dark_muted) { try { ctx.suspend(); } catch(e){} }" +
                            "      return ctx;" +
                            "    };" +
                            "    PatchedAC.__dark_patched = true;" +
                            "    PatchedAC.prototype = OrigAC.prototype;" +
                            "    window.AudioContext = PatchedAC;" +
                            "    if (window.webkitAudioContext) window.webkitAudioContext = PatchedAC;" +
                            "  }" +
                            "  if (window.HTMLMediaElement && !window.__dark_media_hooked) {" +
                            "    window.__dark_media_hooked = true;" +
                            "    window.HTMLMediaElement.prototype.__orig_play = window.HTMLMediaElement.prototype.play;" +
                            "    window.HTMLMediaElement.prototype.play = function() {" +
                            "      if (window.__dark_audio_elements.indexOf(this) === -1) window.__dark_audio_elements.push(this);" +
                            "      if (window.__dark_muted) { try { this.muted = true; this.pause(); } catch(e){} return Promise.resolve(); }" +
                            "      return this.__orig_play.apply(this, arguments);" +
                            "    };" +
                            "  }" +
                            "})();", null);
                } catch (Exception ignored) {}

                try {
                    view.evaluateJavascript(getAntiPauseScript(), null);
                } catch (Exception ignored) {}

                try {
                    // Reads the slot's eco-pause state, so a sleeping slot does not start running
                    // frames just because its page reloaded.
                    boolean isEcoPaused = slotEcoSleeping.getOrDefault(slotId, false);
                    GameProfiles.Profile p = slotProfiles.getOrDefault(slotId, GameProfiles.Profile.createDefault());
                    // The scheduler is seeded at the profile's focus FPS with economy off, keeping
                    // any eco pause the slot already had. onPageFinished then replaces this with
                    // the real target for the slot's situation through applyFpsForSituation.
                    view.evaluateJavascript(buildFrameSchedulerScript(p.fpsFocus, false, isEcoPaused), null);
                } catch (Exception ignored) {}
            }

            @Override
            public void onPageFinished(WebView view, String finishedUrl) {
                // Marks the slot loaded and flushes the shared cookie store so login cookies reach
                // disk. The hooks are injected again in case the page-start run came too early to
                // take effect.
                pageLoadedMap.put(slotId, true);
                try {
                    android.webkit.CookieManager.getInstance().flush();
                } catch (Exception ignored) {
                }
                try {
                    view.evaluateJavascript("(function() {" +
                            "  if (window.__dark_audio_hooked) return;" +
                            "  window.__dark_audio_hooked = true;" +
                            "  window.__dark_audio_contexts = window.__dark_audio_contexts || [];" +
                            "  window.__dark_audio_elements = window.__dark_audio_elements || [];" +
                            "  var ACProto = window.AudioContext ? window.AudioContext.prototype : (window.webkitAudioContext ? window.webkitAudioContext.prototype : null);" +
                            "  if (ACProto && !ACProto.__dark_resume_patched) {" +
                            "    ACProto.__dark_resume_patched = true;" +
                            "    ACProto.__orig_resume = ACProto.resume;" +
                            "    ACProto.resume = function() {" +
                            "      if (window.__dark_audio_contexts && window.__dark_audio_contexts.indexOf(this) === -1) {" +
                            "        window.__dark_audio_contexts.push(this);" +
                            "      }" +
                            "      if (window.__dark_muted) { return Promise.resolve(); }" +
                            "      return this.__orig_resume.apply(this, arguments);" +
                            "    };" +
                            "  }" +
                            "  var OrigAC = window.AudioContext || window.webkitAudioContext;" +
                            "  if (OrigAC && !OrigAC.__dark_patched) {" +
                            "    var PatchedAC = function() {" +
                            "      var ctx = new OrigAC(...arguments);" +
                            "      window.__dark_audio_contexts.push(ctx);" +
                            "      if (window.__dark_muted) { try { ctx.suspend(); } catch(e){} }" +
                            "      return ctx;" +
                            "    };" +
                            "    PatchedAC.__dark_patched = true;" +
                            "    PatchedAC.prototype = OrigAC.prototype;" +
                            "    window.AudioContext = PatchedAC;" +
                            "    if (window.webkitAudioContext) window.webkitAudioContext = PatchedAC;" +
                            "  }" +
                            "  if (window.HTMLMediaElement && !window.__dark_media_hooked) {" +
                            "    window.__dark_media_hooked = true;" +
                            "    window.HTMLMediaElement.prototype.__orig_play = window.HTMLMediaElement.prototype.play;" +
                            "    window.HTMLMediaElement.prototype.play = function() {" +
                            "      if (window.__dark_audio_elements.indexOf(this) === -1) window.__dark_audio_elements.push(this);" +
                            "      if (window.__dark_muted) { try { this.muted = true; this.pause(); } catch(e){} return Promise.resolve(); }" +
                            "      return this.__orig_play.apply(this, arguments);" +
                            "    };" +
                            "  }" +
                            "})();", null);
                } catch (Exception ignored) {}

                try {
                    view.evaluateJavascript(getAntiPauseScript(), null);
                } catch (Exception ignored) {}

                try {
                    // Seeds the scheduler at fpsFocus, then applyFpsForSituation replaces that
                    // with the target for the slot's current situation.
                    boolean isEcoPaused = slotEcoSleeping.getOrDefault(slotId, false);
                    GameProfiles.Profile p = slotProfiles.getOrDefault(slotId, GameProfiles.Profile.createDefault());
                    view.evaluateJavascript(buildFrameSchedulerScript(p.fpsFocus, false, isEcoPaused), null);
                    applyFpsForSituation(slotId);
                } catch (Exception ignored) {}

                // Monitor do canvas: dispara resize quando o buffer não corresponde ao tamanho exibido
                try {
                    // Installs once per page. A MutationObserver fires a resize, debounced by 100
                    // ms, when a canvas or iframe is added. calibrateAttempt finds the largest
                    // canvas by on-screen area, also inside same-origin iframes, and fires a
                    // resize when its buffer does not match. It retries every 1.5 s, up to five
                    // more times, while it finds no canvas or a mismatch.
                    String canvasHealScript = "(function() {" +
                            "  if (window.__darkCanvasHealInstalled) return;" +
                            "  window.__darkCanvasHealInstalled = true;" +
                            "  var debounceTimer = null;" +
                            "  function triggerResize() {" +
                            "    try {" +
                            "      window.dispatchEvent(new Event('resize'));" +
                            "      if (window.visualViewport) { try { window.visualViewport.dispatchEvent(new Event('resize')); } catch(e){} }" +
                            "      if (window.game && window.game.scale && typeof window.game.scale.refresh === 'function') window.game.scale.refresh();" +
                            "      if (window.Phaser && window.Phaser.GAMES) { window.Phaser.GAMES.forEach(function(g){ if(g && g.scale) g.scale.refresh(); }); }" +
                            "    } catch(e) {}" +
                            "  }" +
                            "  function scheduleResize() {" +
                            "    if (debounceTimer) clearTimeout(debounceTimer);" +
                            "    debounceTimer = setTimeout(triggerResize, 100);" +
                            "  }" +
                            "  try {" +
                            "    if (window.MutationObserver && document.body) {" +
                            "      var obs = new MutationObserver(function(muts) {" +
                            "        for (var i = 0; i < muts.length; i++) {" +
                            "          var added = muts[i].addedNodes;" +
                            "          for (var j = 0; j < added.length; j++) {" +
                            "            var n = added[j];" +
                            "            if (n && n.nodeType === 1 && (n.tagName === 'CANVAS' || n.tagName === 'IFRAME' || (n.querySelector && n.querySelector('canvas,iframe')))) {" +
                            "              scheduleResize();" +
                            "              return;" +
                            "            }" +
                            "          }" +
                            "        }" +
                            "      });" +
                            "      obs.observe(document.body, { childList: true, subtree: true });" +
                            "    }" +
                            "  } catch(e) {}" +
                            "  function scanCanvas(doc) {" +
                            "    if (!doc) return null;" +
                            "    var best = null, bestA = 0;" +
                            "    try {" +
                            "      var cvs = doc.querySelectorAll('canvas');" +
                            "      for (var i = 0; i < cvs.length; i++) {" +
                            "        var r = cvs[i].getBoundingClientRect(); var a = r.width * r.height;" +
                            "        if (a > bestA) { bestA = a; best = { bw: cvs[i].width, bh: cvs[i].height, cw: r.width, ch: r.height }; }" +
                            "      }" +
                            "      var ifs = doc.querySelectorAll('iframe');" +
                            "      for (var k = 0; k < ifs.length; k++) {" +
                            "        try { var sub = scanCanvas(ifs[k].contentDocument); if (sub && (sub.cw * sub.ch) > bestA) { best = sub; bestA = sub.cw * sub.ch; } } catch(e) {}" +
                            "      }" +
                            "    } catch(e) {}" +
                            "    return best;" +
                            "  }" +
                            "  function calibrateAttempt(attempt) {" +
                            "    var d = scanCanvas(document);" +
                            "    var dpr = window.devicePixelRatio || 1;" +
                            "    if (!d || d.cw <= 0 || d.ch <= 0 || d.bw <= 0 || d.bh <= 0) {" +
                            "      if (attempt < 5) setTimeout(function() { calibrateAttempt(attempt + 1); }, 1500);" +
                            "      return;" +
                            "    }" +
                            "    var aspectScreen = d.cw / d.ch;" +
                            "    var aspectBuf = d.bw / (d.bh || 1);" +
                            "    if (Math.abs(aspectScreen - aspectBuf) > 0.15 || d.bw < d.cw * dpr * 0.85) {" +
                            "      triggerResize();" +
                            "      if (attempt < 5) setTimeout(function() { calibrateAttempt(attempt + 1); }, 1500);" +
                            "    }" +
                            "  }" +
                            "  calibrateAttempt(0);" +
                            "})();";
                    // Example: a canvas shown at 400×300 with a 300×150 buffer has aspects 1.333
                    // and 2.0, which differ by more than 0.15, so it is resized. A 800×600 buffer
                    // at devicePixelRatio 2 passes, since 800 is at least 400×2×0.85 = 680.
                    view.evaluateJavascript(canvasHealScript, null);
                } catch (Exception ignored) {}


                Boolean savedMuted = slotMuted.get(slotId);
                if (savedMuted != null && savedMuted) {
                    setSlotAudioMute(slotId, true);
                }
                if (listener != null) {
                    listener.onPageLoaded(slotId);
                }
                // Re-aplicar o zoom customizado
                Integer savedZoom = slotZooms.get(slotId);
                // The zoom is applied now and again 1.5 s later. Only positive saved values are
                // applied.
                if (savedZoom != null && savedZoom > 0) {
                    setSlotZoom(slotId, savedZoom);
                    // Re-aplica o zoom uma segunda vez após 1,5 s, quando o layout já estabilizou.
                    mainHandler.postDelayed(() -> setSlotZoom(slotId, savedZoom), 1500L);
                }
                if (savedMuted != null) {
                    setSlotAudioMute(slotId, Boolean.TRUE.equals(savedMuted));
                }
                // Cancela reseta de retentativas por estabilidade anterior, se houver,
                // e agenda nova reset para daqui a 10 min somente para esta geração de WebView.
                cancelSlotHealthyReset(slotId);
                Runnable healthyResetTask = () -> {
                    Long gen = slotWebViewGeneration.get(slotId);
                    if (gen != null && gen == currentGen && gameWebViews.containsKey(slotId)) {
                        rendererRetriesMap.put(slotId, 0);
                        FarmLog.log("RENDERER", "Slot " + slotId + " estável por 10 min contínuos (gen " + currentGen + "). Retentativas zeradas.");
                    }
                };
                slotHealthyResetRunnables.put(slotId, healthyResetTask);
                mainHandler.postDelayed(healthyResetTask, 10 * 60 * 1000L);
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // detail is null before API 26; the crash flag is then false and the priority is
                // logged as -1.
                boolean didCrash = detail != null && detail.didCrash();
                int priority = detail != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? detail.rendererPriorityAtExit() : -1;
                FarmLog.log("RENDERER_CRASH", "onRenderProcessGone slot " + slotId
                        + " didCrash=" + didCrash + " priorityAtExit=" + priority);

                // Cancela reseta de retentativas por estabilidade pendente para este slot e
                // desanexa o WebView morto do container antes de qualquer outra coisa.
                cancelSlotHealthyReset(slotId);
                detachWebView(slotId);

                // Destroi o WebView morto
                try {
                    view.destroy();
                } catch (Exception ignored) {
                }
                gameWebViews.remove(slotId);

                // Verifica contagem de retentativas
                int retries = rendererRetriesMap.getOrDefault(slotId, 0);
                // A retry is only planned while the slot still exists in slotUrls, so a slot the
                // user stopped is not recreated.
                if (retries < MAX_RENDERER_RETRIES && slotUrls.containsKey(slotId)) {
                    rendererRetriesMap.put(slotId, retries + 1);
                    // Backoff crescente com teto de 300 s (5 min): 5s, 15s, 45s, 120s e
                    // 300s para tentativas além da lista.
                    long backoffDelay = retries < RENDERER_BACKOFF_DELAYS_MS.length
                            ? RENDERER_BACKOFF_DELAYS_MS[retries]
                            : 300_000L;
                    // Escalona os slots para que não sejam recriados ao mesmo tempo.
                    long staggerDelay = slotId * 4000L;
                    long totalDelay = backoffDelay + staggerDelay;
                    FarmLog.log("RENDERER_CRASH", "Agendando recriação do slot " + slotId + " em " + (totalDelay / 1000) + "s (tentativa " + (retries + 1) + "/" + MAX_RENDERER_RETRIES + ")");

                    // A renderer ended without a crash is reported to the user as lack of memory.
                    // In that case every remaining live slot is capped at the lower of its
                    // fpsBackground and 20.
                    if (!didCrash) {
                        // Processo encerrado pelo sistema (sem crash): reduz o FPS background de todos os slots
                        for (Map.Entry<Integer, WebView> e : gameWebViews.entrySet()) {
                            GameProfiles.Profile p = slotProfiles.getOrDefault(e.getKey(), GameProfiles.Profile.createDefault());
                            setSlotBackgroundEconomy(e.getKey(), true, Math.min(p.fpsBackground, 20), false);
                        }
                    }

                    // Runs after the backoff. The slot may have been stopped, hibernated, or
                    // reloaded or restarted by the user in the meantime, so all are checked again
                    // before a new WebView is built.
                    mainHandler.postDelayed(() -> {
                        // Confirma que o slot ainda existe, não foi hibernado e não ganhou
                        // outro WebView enquanto o backoff estava rodando.
                        if (!slotUrls.containsKey(slotId) || gameWebViews.containsKey(slotId)) return;
                        if (Boolean.TRUE.equals(slotHibernated.get(slotId))) return;
                        String targetUrl = slotUrls.get(slotId);
                        gameWebViews.put(slotId, createSlotWebView(slotId, targetUrl));
                        notifyRendererRestarting(slotId);
                        FarmLog.log("RENDERER_CRASH", "Slot " + slotId + " recriado e salvo em gameWebViews com sucesso.");
                    }, totalDelay);
                } else {
                    // After the limit, the slot keeps its URL but has no view until the user
                    // reloads it. An external notice and an error message are sent.
                    FarmLog.log("RENDERER_CRASH", "Slot " + slotId + " atingiu limite de " + MAX_RENDERER_RETRIES + " retentativas.");
                    String sName = slotNames.getOrDefault(slotId, "Conta " + slotId);
                    TelegramNotifier.notifySlotEvent(DarkFarmService.this, slotId, sName, "Processo do navegador falhou após " + MAX_RENDERER_RETRIES + " tentativas");
                    notifyError(slotId, "O processo do navegador foi encerrado (" + (didCrash ? "Crash interno" : "Falta de memória") + "). Toque em recarregar.");
                }
                // Returning true tells the WebView that the app handled the lost renderer, so the
                // app process is not ended with it.
                return true;
            }
        });
        // onSessionReady fires right after loading starts, before the page has finished.
        // onPageLoaded comes later from onPageFinished.
        webView.loadUrl(url);
        if (listener != null) {
            listener.onSessionReady(slotId);
        }
        return webView;
    }

    public synchronized void updateWebViewBounds(int slotId, FrameLayout container, int left, int top, int width, int height, boolean visible, boolean interactive) {
        // Same as the full overload with all four clip insets set to 0, so the whole slot area
        // stays visible and touchable.
        updateWebViewBounds(slotId, container, left, top, width, height, 0, 0, 0, 0, visible, interactive);
    }

    public synchronized void updateWebViewBounds(int slotId, FrameLayout container, int left, int top, int width, int height, int clipLeft, int clipTop, int clipRight, int clipBottom, boolean visible, boolean interactive) {
        // Bounds are stored before the thread hop, so setGlobalOverlaysVisible sees the latest
        // request even while this call is still queued.
        slotBoundsMap.put(slotId, new SlotBounds(left, top, width, height, visible, interactive));
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> updateWebViewBounds(slotId, container, left, top, width, height, clipLeft, clipTop, clipRight, clipBottom, visible, interactive));
            return;
        }
        WebView webView = gameWebViews.get(slotId);
        // Does nothing until the slot has a live view and a container; the stored bounds are used
        // once the view exists.
        if (webView == null || container == null) {
            return;
        }

        // Salva últimas dimensões válidas para evitar miniaturas quando o Layout ainda não calculou o tamanho
        if (width >= 40 && height >= 40) {
            lastKnownSlotDimensions.put(slotId, new int[]{width, height});
        }

        int targetW = width;
        int targetH = height;
        int[] lastKnown = lastKnownSlotDimensions.get(slotId);
        // Example: a 0×0 report with 720×1280 stored earlier uses 720×1280. With nothing stored,
        // the container's size is used, or 1080×1920 when it has not been measured yet.
        if (targetW < 40 || targetH < 40) {
            if (lastKnown != null && lastKnown[0] >= 40 && lastKnown[1] >= 40) {
                targetW = lastKnown[0];
                targetH = lastKnown[1];
            } else {
                targetW = (container.getWidth() > 0) ? container.getWidth() : 1080;
                targetH = (container.getHeight() > 0) ? container.getHeight() : 1920;
            }
        }
        // Layout size is never below 100 px on either side, even when a small but valid size such
        // as 60 px was requested.
        int safeW = Math.max(100, targetW);
        int safeH = Math.max(100, targetH);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView.getLayoutParams();
        boolean sizeChanged = params == null || params.width != safeW || params.height != safeH;
        // Usa sempre LayoutParams de tamanho fixo, com margens zeradas
        if (webView.getParent() != container) {
            detachWebView(slotId);
            // Cria LayoutParams novos em vez de reaproveitar os antigos
            params = new FrameLayout.LayoutParams(safeW, safeH, Gravity.TOP | Gravity.START);
            params.leftMargin = 0;
            params.topMargin = 0;
            container.addView(webView, params);
        } else {
            // An attached view only gets new params when its size changed or a margin is not zero,
            // which avoids a needless layout pass.
            if (sizeChanged
                    || params.leftMargin != 0
                    || params.topMargin != 0) {
                if (params == null) {
                    params = new FrameLayout.LayoutParams(safeW, safeH, Gravity.TOP | Gravity.START);
                }
                params.width = safeW;
                params.height = safeH;
                params.leftMargin = 0;
                params.topMargin = 0;
                webView.setLayoutParams(params);
            }
        }

        // Uses the raw width and height, not the safe size: a slot reported at 0 px is moved off
        // screen even though its layout size stays at least 100 px. Hidden global overlays only
        // move the slot off screen, as setGlobalOverlaysVisible does, so its clip and touch
        // handling are in place when the overlays are shown again.
        boolean isActuallyOnScreen = visible && width > 0 && height > 0;
        if (isActuallyOnScreen) {
            // Posiciona o WebView no tile do slot
            webView.setTranslationX(globalOverlaysVisible ? left : -35000.0f);
            webView.setTranslationY(globalOverlaysVisible ? top : -35000.0f);
            // Recorta a área visível dentro dos limites do slot.
            int cLeft = Math.max(0, clipLeft);
            int cTop = Math.max(0, clipTop);
            int cRight = safeW - Math.max(0, clipRight);
            int cBottom = safeH - Math.max(0, clipBottom);
            if (cRight > cLeft && cBottom > cTop) {
                webView.setClipBounds(new android.graphics.Rect(cLeft, cTop, cRight, cBottom));
            } else {
                webView.setClipBounds(new android.graphics.Rect(0, 0, 0, 0));
            }
            // Informa ao PermanentWebView se ele deve aceitar toques.
            if (webView instanceof PermanentWebView) {
                ((PermanentWebView) webView).setInteractive(interactive || slotEcoSleeping.getOrDefault(slotId, false));
            }
            // MODO ECO: se o slot estiver em sleep, qualquer toque nele acorda a conta
            if (slotEcoSleeping.getOrDefault(slotId, false)) {
                // While eco-sleeping, every touch is consumed. Only a finger-up wakes the slot
                // locally and tells the listener, and the tap never reaches the game.
                webView.setOnTouchListener((v, event) -> {
                    if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                        wakeSlotLocally(slotId);
                        if (listener != null) {
                            listener.onSlotWokenByTouch(slotId);
                        }
                    }
                    return true;
                });
            } else if (!interactive) {
                webView.setOnTouchListener((v, event) -> false);
            } else {
                webView.setOnTouchListener((v, event) -> {
                    if (event.getAction() == android.view.MotionEvent.ACTION_DOWN && listener != null) {
                        listener.onSlotTouch(slotId);
                    }
                    return false;
                });
            }
            // The resize, orientation and game-engine scale refresh events are fired only when the
            // layout size changed.
            if (sizeChanged) {
                webView.evaluateJavascript("(function() {" +
                        "  try {" +
                        "    window.dispatchEvent(new Event('resize'));" +
                        "    try { window.dispatchEvent(new UIEvent('resize')); } catch(e) {}" +
                        "    if (window.visualViewport) { try { window.visualViewport.dispatchEvent(new Event('resize')); } catch(e) {} }" +
                        "    document.dispatchEvent(new Event('resize'));" +
                        "    try { if (window.dispatchEvent) window.dispatchEvent(new Event('orientationchange')); } catch(e) {}" +
                        "    try { if (window.game && window.game.scale && typeof window.game.scale.refresh === 'function') window.game.scale.refresh(); } catch(e) {}" +
                        "    try { if (window.Phaser && window.Phaser.GAMES) { window.Phaser.GAMES.forEach(function(g){ if(g && g.scale) g.scale.refresh(); }); } } catch(e) {}" +
                        "  } catch(e) {}" +
                        "})();", null);
            }
        } else {
            // Move o WebView para fora da tela, mantendo-o ativo
            webView.setTranslationX(-35000.0f);
            webView.setTranslationY(-35000.0f);
            webView.setClipBounds(new android.graphics.Rect(0, 0, 0, 0));
            webView.setOnTouchListener((v, event) -> false);
        }

        // Runs for on-screen and off-screen slots alike, so every view stays VISIBLE and resumed.
        webView.setVisibility(View.VISIBLE);
        webView.onResume();
        webView.requestLayout();
        webView.invalidate();
    }

    // Mostra ou esconde os slots conforme os overlays globais. Cada slot fica sempre
    // VISIBLE e resumido; quando oculto, é apenas deslocado para fora da tela.
    public synchronized void setGlobalOverlaysVisible(boolean visible) {
        // Stored before the thread hop, so updateWebViewBounds calls made meanwhile already use
        // the new value.
        globalOverlaysVisible = visible;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> setGlobalOverlaysVisible(visible));
            return;
        }
        for (Map.Entry<Integer, WebView> entry : gameWebViews.entrySet()) {
            int slotId = entry.getKey();
            WebView webView = entry.getValue();
            SlotBounds bounds = slotBoundsMap.get(slotId);
            // Uses each slot's last stored bounds. A slot with no stored bounds, or with zero
            // size, stays off screen even when the overlays are shown. Clip and touch settings are
            // not changed here.
            boolean finalVisible = visible && bounds != null && bounds.visible && bounds.width > 0 && bounds.height > 0;

            if (finalVisible && bounds != null) {
                webView.setTranslationX(bounds.left);
                webView.setTranslationY(bounds.top);
            } else {
                webView.setTranslationX(-35000.0f);
                webView.setTranslationY(-35000.0f);
            }
            webView.setVisibility(View.VISIBLE);
            webView.onResume();
        }
        try { android.webkit.CookieManager.getInstance().flush(); } catch (Exception ignored) {}
    }

    public synchronized void detachWebView(int slotId) {
        // Only removes the view from its parent. The view stays alive in gameWebViews and keeps
        // running.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> detachWebView(slotId));
            return;
        }
        WebView webView = gameWebViews.get(slotId);
        if (webView != null && webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
    }

    public synchronized void detachAllWebViews() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::detachAllWebViews);
            return;
        }
        // Each detach runs at once because this method is already on the main thread.
        for (Integer slotId : gameWebViews.keySet()) {
            detachWebView(slotId);
        }
    }

    public synchronized void releaseSlotWebView(int slotId) {
        // Releases the slot completely, including its saved entry and isolated cookies.
        releaseSlotWebView(slotId, false);
    }

    private synchronized void releaseSlotWebView(int slotId, boolean preservePersisted) {
        // With preservePersisted true, only the view is torn down, and the slot's settings,
        // hibernation flag and saved entry stay, as onDestroy needs for a later restore. With
        // false, all per-slot state and the profile's cookies are cleared and the shortened list
        // is saved.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> releaseSlotWebView(slotId, preservePersisted));
            return;
        }
        // Cancela a reseta de retentativas por estabilidade desta sessão
        // antes de derrubar o WebView, evitando dispara-la para um slot
        // que já foi explicitamente parado e/ou trocado de geração.
        cancelSlotHealthyReset(slotId);
        // Order matters: cancel the healthy reset, detach while the map still holds the view, then
        // remove it. The view stops loading, drops its cache and history and loads a blank page
        // before it is destroyed.
        detachWebView(slotId);
        WebView webView = gameWebViews.remove(slotId);
        if (webView != null) {
            webView.stopLoading();
            try { webView.clearCache(true); } catch (Exception ignored) {}
            try { webView.clearHistory(); } catch (Exception ignored) {}
            webView.loadUrl("about:blank");
            webView.destroy();
        }
        if (!preservePersisted) {
            if (slotWatchdog != null) slotWatchdog.removeSlot(slotId);
            slotUrls.remove(slotId);
            slotNames.remove(slotId);
            slotBoundsMap.remove(slotId);
            pageLoadedMap.remove(slotId);
            rendererRetriesMap.remove(slotId);
            slotWebViewGeneration.remove(slotId);
            lastKnownSlotDimensions.remove(slotId);
            slotDesktopModes.remove(slotId);
            slotZooms.remove(slotId);
            slotMuted.remove(slotId);
            slotEcoSleeping.remove(slotId);
            slotNormalFps.remove(slotId);
            slotProfiles.remove(slotId);
            slotHibernated.remove(slotId);

            // Limpa os cookies do Profile isolado do slot
            if (WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
                try {
                    androidx.webkit.Profile profile = androidx.webkit.ProfileStore.getInstance().getProfile("dark_slot_" + slotId);
                    if (profile != null) {
                        profile.getCookieManager().removeAllCookies(null);
                    }
                } catch (Exception ignored) {}
            }

            persistActiveSlots();
        }
        // The background ticker stops once no live views are left.
        if (gameWebViews.isEmpty()) {
            stopBackgroundTicker();
        }
        FarmLog.log("SESSION", "Sessão liberada slot " + slotId + (preservePersisted ? " (persistência preservada)" : ""));
        updateNotification();
    }

    public synchronized void stopSession(int slotId) {
        // Ends one slot. If that leaves no live view, everything is stopped, and hibernated slots,
        // which never had a view, are released as well.
        releaseSlotWebView(slotId, false);
        if (listener != null) {
            listener.onSessionEnded(slotId);
        }
        if (gameWebViews.isEmpty()) {
            setDesiredFarmRunning(false);
            stopAllSessions(false);
        }
    }

    public synchronized void stopAllSessions() {
        // Public form: marks farming as no longer wanted and drops the saved slots.
        setDesiredFarmRunning(false);
        stopAllSessions(false);
    }

    private synchronized void stopAllSessions(boolean preservePersisted) {
        // Releases all slots, frees the locks and silent audio, flushes cookies, leaves the
        // foreground state while removing its notification, and tells the listener.
        stopBackgroundTicker();
        // Iterates over a copy because releaseSlotWebView removes entries. Every slot with a URL
        // is released, hibernated ones included. Off the main thread, each release is posted and
        // runs after this method returns.
        for (Integer slotId : new ArrayList<>(slotUrls.keySet())) {
            releaseSlotWebView(slotId, preservePersisted);
        }
        releaseWakeLock();
        try { android.webkit.CookieManager.getInstance().flush(); } catch (Exception ignored) {}
        stopForeground(true);
        if (listener != null) {
            listener.onAllSessionsEnded();
        }
    }

    // Listeners
    public void setSessionListener(SessionListener listener) {
        this.listener = listener;
    }

    // Consultas de estado
    public boolean isRunning() {
        // Counts live views only, so a service whose slots are all hibernated reports false.
        return !gameWebViews.isEmpty();
    }

    public boolean hasSession() {
        return !gameWebViews.isEmpty();
    }

    public boolean hasSession(int slotId) {
        return gameWebViews.containsKey(slotId);
    }

    public List<Integer> getActiveSlotIds() {
        return new ArrayList<>(gameWebViews.keySet());
    }

    public WebView getGameWebView(int slotId) {
        return gameWebViews.get(slotId);
    }

    /**
     * Returns the live map itself, not a copy, so callers see later changes.
     */
    public Map<Integer, WebView> getGameWebViews() {
        return gameWebViews;
    }

    public int getCurrentSlotId() {
        // Returns whichever key the map yields first, or -1 when there are no live views.
        for (Integer slotId : gameWebViews.keySet()) {
            return slotId;
        }
        return -1;
    }

    public boolean canGoBack(int slotId) {
        WebView webView = gameWebViews.get(slotId);
        return webView != null && webView.canGoBack();
    }

    public void goBack(int slotId) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> goBack(slotId));
            return;
        }
        WebView webView = gameWebViews.get(slotId);
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        }
    }

    public synchronized void setSlotZoom(int slotId, int zoom) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> setSlotZoom(slotId, zoom));
            return;
        }
        // Saves only when the value differs from the stored one; the first zoom set for a slot is
        // always saved. The stored value is kept even when the slot has no live view.
        if (!Integer.valueOf(zoom).equals(slotZooms.put(slotId, zoom))) persistActiveSlots();
        WebView webView = gameWebViews.get(slotId);
        if (webView == null) return;
        try {
            // Mantém textZoom em 100; o zoom é aplicado via meta viewport no JS abaixo.
            webView.getSettings().setTextZoom(100);

            // Mapeamento de Zoom para modos
            // Slot em modo desktop -> largura de viewport 1024px dividida pelo fator de zoom
            // 100% (zoom == 100) -> Mobile Adaptável (largura do dispositivo)
            // Demais valores -> largura de viewport 384px dividida pelo fator de zoom
            String jsScript;
            // Zoom is a percentage clamped to a factor from 0.2 to 3.0. A desktop slot at 125 gets
            // a viewport 819 px wide (1024 / 1.25, rounded). A mobile slot at 80 gets 480 px (384
            // / 0.8). A mobile slot at 100 gets device width.
            float factor = Math.max(0.2f, Math.min(3.0f, zoom / 100.0f));
            Boolean isDesktopSlot = slotDesktopModes.get(slotId);
            boolean isDesktop = isDesktopSlot != null && isDesktopSlot;

            if (isDesktop) {
                // Em modo DESKTOP, limpa o CSS zoom e recalcula a largura do meta viewport.
                int targetWidth = Math.round(1024.0f / factor);
                jsScript = "(function(){ try {" +
                        "  document.documentElement.style.zoom = '';" +
                        "  document.documentElement.style.width = '';" +
                        "  document.documentElement.style.height = '';" +
                        "  document.body.style.zoom = '';" +
                        "  document.body.style.width = '';" +
                        "  document.body.style.height = '';" +
                        "  var m = document.querySelector('meta[name=viewport]');" +
                        "  if (!m) { m = document.createElement('meta'); m.name = 'viewport'; document.head.appendChild(m); }" +
                        "  m.content = 'width=" + targetWidth + ", user-scalable=yes';" +
                        "  window.dispatchEvent(new Event('resize'));" +
                        "} catch(e){} })();";
            } else {
                // Mobile 100 % only rewrites an existing viewport meta tag. The other modes create
                // the tag when the page has none.
                if (zoom == 100) {
                    // Padrão mobile sem escala CSS
                    jsScript = "(function(){ try {" +
                            "  document.documentElement.style.zoom = '';" +
                            "  document.documentElement.style.width = '';" +
                            "  document.documentElement.style.height = '';" +
                            "  document.body.style.zoom = '';" +
                            "  document.body.style.width = '';" +
                            "  document.body.style.height = '';" +
                            "  var m = document.querySelector('meta[name=viewport]');" +
                            "  if (m) m.content = 'width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no';" +
                            "  window.dispatchEvent(new Event('resize'));" +
                            "} catch(e){} })();";
                } else {
                    // MODO COMPACTADO/EXPANDIDO MÓVEL (com largura base de 384px)
                    int targetWidth = Math.round(384.0f / factor);
                    jsScript = "(function(){ try {" +
                            "  document.documentElement.style.zoom = '';" +
                            "  document.documentElement.style.width = '';" +
                            "  document.documentElement.style.height = '';" +
                            "  document.body.style.zoom = '';" +
                            "  document.body.style.width = '';" +
                            "  document.body.style.height = '';" +
                            "  var m = document.querySelector('meta[name=viewport]');" +
                            "  if (!m) { m = document.createElement('meta'); m.name = 'viewport'; document.head.appendChild(m); }" +
                            "  m.content = 'width=" + targetWidth + ", user-scalable=yes';" +
                            "  window.dispatchEvent(new Event('resize'));" +
                            "} catch(e){} })();";
                }
            }
            webView.evaluateJavascript(jsScript, null);
        } catch (Exception ignored) {}
    }

    public String getAntiPauseScript() {
        // Reads the fake-visibility experiment flag on every call, so a changed flag takes effect
        // at the next injection.
        return getAntiPauseScript(ExperimentFlags.isFakeVisibility(this));
    }

    public static String getAntiPauseScript(boolean fakeVisibility) {
        // With fake visibility off, the script only sets __darkAntiPauseFakeVis to false and
        // leaves the page's visibility behaviour alone.
        if (!fakeVisibility) {
            return "(function(){ window.__darkAntiPauseFakeVis = false; })();";
        }
        // Installs once per page, guarded by __darkAntiPauseInjected, so evaluating it again on
        // page start, page finish and every FPS change does nothing. It reports the document as
        // visible and focused. It drops visibilitychange, webkitvisibilitychange, pagehide and
        // beforeunload listeners that are registered through addEventListener after it runs, and
        // registers its own capture listeners at window for those four types through the original
        // addEventListener. visibilitychange and webkitvisibilitychange fire at document, so these
        // stop them before any of the page's listeners; pagehide and beforeunload fire at window
        // itself, where a listener the page registered earlier still runs. The document-start
        // injection in createSlotWebView is what puts this script ahead of the page's own listeners.
        // It pins onpagehide and onvisibilitychange to null, turns off Phaser visibility pausing,
        // and starts a near-zero-gain oscillator and a looping audio element.
        return "(function() {" +
                "  try {" +
                "    if (window.__darkAntiPauseInjected) return;" +
                "    window.__darkAntiPauseInjected = true;" +

                "    try {" +
                "      Object.defineProperty(document, 'hidden', { get: function() { return false; }, configurable: true });" +
                "      Object.defineProperty(document, 'visibilityState', { get: function() { return 'visible'; }, configurable: true });" +
                "      Object.defineProperty(document, 'webkitHidden', { get: function() { return false; }, configurable: true });" +
                "      Object.defineProperty(document, 'webkitVisibilityState', { get: function() { return 'visible'; }, configurable: true });" +
                "    } catch(e) {}" +

                "    try {" +
                "      document.hasFocus = function() { return true; };" +
                "    } catch(e) {}" +

                "    try {" +
                "      var origAddEventListener = EventTarget.prototype.addEventListener;" +
                "      EventTarget.prototype.addEventListener = function(type, listener, options) {" +
                "        if (type === 'pagehide' || type === 'beforeunload' || " +
                "            type === 'visibilitychange' || type === 'webkitvisibilitychange') {" +
                "          return;" +
                "        }" +
                "        return origAddEventListener.call(this, type, listener, options);" +
                "      };" +
                "    } catch(e) {}" +

                "    try {" +
                "      window.onpagehide = null;" +
                "      document.onvisibilitychange = null;" +
                "      Object.defineProperty(window, 'onpagehide', { get: function() { return null; }, set: function() {}, configurable: true });" +
                "      Object.defineProperty(document, 'onvisibilitychange', { get: function() { return null; }, set: function() {}, configurable: true });" +
                "    } catch(e) {}" +

                "    var stopEvent = function(e) { if (e) { try { e.stopImmediatePropagation(); e.stopPropagation(); } catch(err){} } };" +
                "    origAddEventListener.call(window, 'visibilitychange', stopEvent, true);" +
                "    origAddEventListener.call(window, 'webkitvisibilitychange', stopEvent, true);" +
                "    origAddEventListener.call(window, 'pagehide', stopEvent, true);" +
                "    origAddEventListener.call(window, 'beforeunload', stopEvent, true);" +

                "    try {" +
                "      if (window.game) {" +
                "        if (window.game.stage) window.game.stage.disableVisibilityChange = true;" +
                "        if (window.game.paused) window.game.paused = false;" +
                "      }" +
                "      if (window.Phaser && window.Phaser.GAMES) {" +
                "        window.Phaser.GAMES.forEach(function(g) {" +
                "          if (g && g.stage) g.stage.disableVisibilityChange = true;" +
                "          if (g && g.paused) g.paused = false;" +
                "        });" +
                "      }" +
                "    } catch(e) {}" +

                "    try {" +
                "      var AudioCtx = window.AudioContext || window.webkitAudioContext;" +
                "      if (AudioCtx && !window.__dark_silent_keepalive) {" +
                "        var kCtx = new AudioCtx();" +
                "        var osc = kCtx.createOscillator();" +
                "        var gain = kCtx.createGain();" +
                "        gain.gain.value = 0.000001;" +
                "        osc.connect(gain);" +
                "        gain.connect(kCtx.destination);" +
                "        osc.start();" +
                "        window.__dark_silent_keepalive = kCtx;" +
                "        if (kCtx.state === 'suspended') { kCtx.resume(); }" +
                "      }" +
                "    } catch(e) {}" +

                "    try {" +
                "      if (!document.getElementById('__dark_silent_audio_tag')) {" +
                "        var silentAudio = document.createElement('audio');" +
                "        silentAudio.id = '__dark_silent_audio_tag';" +
                "        silentAudio.loop = true;" +
                "        silentAudio.autoplay = true;" +
                "        silentAudio.muted = false;" +
                "        silentAudio.volume = 0.0001;" +
                "        silentAudio.src = 'data:audio/wav;base64,UklGRigAAABXQVZFZm10IBIAAAABAAEARKwAAIhYAQACABAAAABkYXRhAgAAAAEA';" +
                "        document.documentElement.appendChild(silentAudio);" +
                "        silentAudio.play().catch(function(){});" +
                "      }" +
                "    } catch(e) {}" +

                "  } catch(e) {}" +
                "})();";
    }

    /**
     * Builds the frame throttle for one slot. The top part runs on every call and only updates
     * __targetFps, __economyFps, __isBackgroundEconomy, __ecoPaused and the worker rate.
     * Everything after the __darkFrameSchedulerInjected guard installs once per page, so later
     * calls retune the existing scheduler and never stack a second requestAnimationFrame wrapper.
     * A callback that waits on a browser frame is run by the timers only once that frame is
     * overdue, so while the browser gives frames each frame runs the game loop once.
     * The three placeholders are filled in order with isEconomy, targetFps and isEcoPaused.
     * Locale.US keeps the number in plain ASCII digits.
     */
    public static String buildFrameSchedulerScript(int targetFps, boolean isEconomy, boolean isEcoPaused) {
        // Interval examples: at 20 FPS a frame is 50 ms and a tick runs once 47 ms have passed. At
        // 60 FPS or more it is 1000/60 ms. With a target of 0, the interval is 1000/60 ms without
        // economy and falls back to 30 FPS with it. The worker ticks at max(16, round(1000/fps))
        // ms, so 20 FPS gives 50 ms, 60 gives 17 and 100 gives 16.
        return String.format(Locale.US,
                "(function() {" +
                "  try {" +
                "    var isEco = %b;" +
                "    var fps = %d;" +
                "    var paused = %b;" +
                "    window.__isBackgroundEconomy = isEco;" +
                "    window.__economyFps = fps;" +
                "    window.__targetFps = fps;" +
                "    window.__ecoPaused = paused;" +
                "    if (window.__darkWorkerTicker) {" +
                "      try { window.__darkWorkerTicker.postMessage({ fps: fps }); } catch(e) {}" +
                "    }" +

                "    var sleepEl = document.getElementById('__dark_memory_sleep_overlay');" +
                "    if (sleepEl) sleepEl.remove();" +

                "    if (paused) {" +
                "      if (typeof window.__pauseEcoFrameScheduler === 'function') window.__pauseEcoFrameScheduler();" +
                "    } else {" +
                "      if (typeof window.__wakeUpFrameScheduler === 'function') window.__wakeUpFrameScheduler();" +
                "    }" +

                "    if (window.__darkFrameSchedulerInjected) return;" +
                "    window.__darkFrameSchedulerInjected = true;" +
                "    window.__screenIsOff = false;" +

                "    var origRAF = window.requestAnimationFrame ? window.requestAnimationFrame.bind(window) : null;" +
                "    var origCAF = window.cancelAnimationFrame ? window.cancelAnimationFrame.bind(window) : null;" +

                "    var rafCallbacks = new Map();" +
                "    var nativeIdMap = new Map();" +
                "    var rafIdCounter = 1;" +
                "    var lastTickTimestamp = performance.now();" +
                "    var tickTimer = null;" +
                "    var lastActiveGameLoop = null;" +
                "    var lastRafCallTime = performance.now();" +

                "    function currentFrameInterval() {" +
                "      if (window.__targetFps && window.__targetFps < 60) return 1000 / window.__targetFps;" +
                "      return window.__isBackgroundEconomy ? (1000 / (window.__economyFps || 30)) : (1000 / 60);" +
                "    }" +

                "    function runTick() {" +
                "      tickTimer = null;" +
                "      if (window.__ecoPaused) return;" +
                "      if (rafCallbacks.size === 0) return;" +
                "      var now = performance.now();" +
                "      var interval = currentFrameInterval();" +
                "      if (now - lastTickTimestamp >= interval - 3 || window.__forcePulse) {" +
                "        lastTickTimestamp = now;" +
                "        var currentBatch = new Map(rafCallbacks);" +
                "        rafCallbacks.clear();" +
                "        currentBatch.forEach(function(cb, id) {" +
                "          var nativeId = nativeIdMap.get(id);" +
                "          if (nativeId !== undefined && !window.__forcePulse && now - lastRafCallTime < interval * 1.5) { rafCallbacks.set(id, cb); return; }" +
                "          if (nativeId !== undefined) {" +
                "            nativeIdMap.delete(id);" +
                "            if (origCAF) origCAF(nativeId);" +
                "          }" +
                "          try { cb(now); } catch(err) {}" +
                "        });" +
                "      }" +
                "      if (rafCallbacks.size > 0 && !window.__ecoPaused) scheduleTick();" +
                "    }" +

                "    function scheduleTick() {" +
                "      if (window.__ecoPaused) return;" +
                "      if (tickTimer !== null) return;" +
                "      var interval = currentFrameInterval();" +
                "      var elapsed = performance.now() - lastTickTimestamp;" +
                "      var wait = Math.max(1, Math.round(interval - elapsed));" +
                "      tickTimer = setTimeout(runTick, wait);" +
                "    }" +

                "    window.__triggerManualTick = function(force) {" +
                "      if (window.__ecoPaused) return;" +
                "      if (force === true) window.__forcePulse = true;" +
                "      runTick();" +
                "      window.__forcePulse = false;" +
                "      if (rafCallbacks.size === 0 && typeof lastActiveGameLoop === 'function') {" +
                "        var now = performance.now();" +
                "        var interval = currentFrameInterval();" +
                "        if (force === true || (now - lastTickTimestamp >= interval - 3)) {" +
                "          lastTickTimestamp = now;" +
                "          try { lastActiveGameLoop(now); } catch(e) {}" +
                "        }" +
                "      }" +
                "    };" +
                "    window.__darkPulseTick = function() { window.__triggerManualTick(true); };" +

                "    window.__wakeUpFrameScheduler = function() {" +
                "      window.__ecoPaused = false;" +
                "      if (tickTimer !== null) { clearTimeout(tickTimer); tickTimer = null; }" +
                "      if (rafCallbacks.size === 0 && typeof lastActiveGameLoop === 'function') {" +
                "        try { window.requestAnimationFrame(lastActiveGameLoop); } catch(e) {}" +
                "      } else {" +
                "        scheduleTick();" +
                "      }" +
                "    };" +

                "    window.__pauseEcoFrameScheduler = function() {" +
                "      window.__ecoPaused = true;" +
                "      if (tickTimer !== null) { clearTimeout(tickTimer); tickTimer = null; }" +
                "    };" +

                "    window.__onScreenStateChanged = function(isScreenOn) {" +
                "      window.__screenIsOff = !isScreenOn;" +
                "      if (!isScreenOn) {" +
                "        if (tickTimer !== null) { clearTimeout(tickTimer); tickTimer = null; }" +
                "        scheduleTick();" +
                "      } else {" +
                "        if (typeof window.__wakeUpFrameScheduler === 'function') window.__wakeUpFrameScheduler();" +
                "      }" +
                "    };" +

                "    window.requestAnimationFrame = function(cb) {" +
                "      lastRafCallTime = performance.now();" +
                "      if (typeof cb === 'function') lastActiveGameLoop = cb;" +
                "      var id = rafIdCounter++;" +
                "      if (window.__ecoPaused) {" +
                "        rafCallbacks.set(id, cb);" +
                "        return id;" +
                "      }" +
                "      rafCallbacks.set(id, cb);" +
                "      if (window.__screenIsOff || window.__isBackgroundEconomy || (window.__targetFps && window.__targetFps < 60)) {" +
                "        scheduleTick();" +
                "        return id;" +
                "      }" +
                "      var called = false;" +
                "      var nativeId = null;" +
                "      if (origRAF) {" +
                "        nativeId = origRAF(function(time) {" +
                "          nativeIdMap.delete(id);" +
                "          if (window.__ecoPaused) return;" +
                "          lastTickTimestamp = time;" +
                "          if (!called && rafCallbacks.has(id)) {" +
                "            called = true;" +
                "            rafCallbacks.delete(id);" +
                "            try { cb(time); } catch(err) {}" +
                "          }" +
                "        });" +
                "      }" +
                "      if (nativeId !== null) {" +
                "        nativeIdMap.set(id, nativeId);" +
                "      }" +
                "      scheduleTick();" +
                "      return id;" +
                "    };" +

                "    window.cancelAnimationFrame = function(id) {" +
                "      if (rafCallbacks.has(id)) {" +
                "        var nativeId = nativeIdMap.get(id);" +
                "        if (nativeId !== undefined) {" +
                "          nativeIdMap.delete(id);" +
                "          if (origCAF) origCAF(nativeId);" +
                "        }" +
                "        rafCallbacks.delete(id);" +
                "      }" +
                "    };" +


                "    try {" +
                "      if (!window.__darkWorkerTicker) {" +
                "        var workerBlob = new Blob([" +
                "          'var timer = null;' +" +
                "          'var currentInterval = ' + Math.max(16, Math.round(1000 / (fps || 30))) + ';' +" +
                "          'self.onmessage = function(e) {' +" +
                "          '  if (e.data && e.data.fps) {' +" +
                "          '    var f = Number(e.data.fps) || 30;' +" +
                "          '    currentInterval = Math.max(16, Math.round(1000 / f));' +" +
                "          '    if (timer) { clearInterval(timer); timer = setInterval(function() { self.postMessage(1); }, currentInterval); }' +" +
                "          '  } else if (e.data === \"start\") {' +" +
                "          '    if (timer) clearInterval(timer);' +" +
                "          '    timer = setInterval(function() { self.postMessage(1); }, currentInterval);' +" +
                "          '  } else if (e.data === \"stop\") {' +" +
                "          '    if (timer) clearInterval(timer);' +" +
                "          '    timer = null;' +" +
                "          '  }' +" +
                "          '};'" +
                "        ], { type: 'application/javascript' });" +
                "        var worker = new Worker(URL.createObjectURL(workerBlob));" +
                "        worker.onmessage = function() {" +
                "          if (typeof window.__triggerManualTick === 'function') {" +
                "            window.__triggerManualTick(false);" +
                "          }" +
                "        };" +
                "        worker.postMessage('start');" +
                "        window.__darkWorkerTicker = worker;" +
                "      }" +
                "    } catch(e) {}" +

                "  } catch(e) {}" +
                "})();", isEconomy, targetFps, isEcoPaused);
    }

    public synchronized void setSlotBackgroundEconomy(int slotId, boolean isEconomy, int targetFps, boolean isEcoPaused) {
        // Re-posts from other threads. The eco-pause state is recorded even for a slot without a
        // live view, so its next page load starts in the same state.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> setSlotBackgroundEconomy(slotId, isEconomy, targetFps, isEcoPaused));
            return;
        }
        slotEcoSleeping.put(slotId, isEcoPaused);
        WebView webView = gameWebViews.get(slotId);
        if (webView == null) return;

        try {
            // The scheduler update goes first, then the anti-pause script, which only sets its
            // marker again once it is installed.
            webView.evaluateJavascript(buildFrameSchedulerScript(targetFps, isEconomy, isEcoPaused), null);
            webView.evaluateJavascript(getAntiPauseScript(), null);
        } catch (Exception ignored) {}
    }

    public synchronized void setSlotFps(int slotId, int fps) {
        // Values under 60 turn economy on. This call does not consult the tier or memory pressure;
        // the next applyFpsForSituation replaces its value.
        slotNormalFps.put(slotId, fps);
        setSlotBackgroundEconomy(slotId, fps < 60, fps, false);
    }

    // Libera memória do WebView do slot sem destruir o componente e sugere um GC
    public synchronized void trimSlotMemory(int slotId) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> trimSlotMemory(slotId));
            return;
        }
        // Asks the live view to drop memory and in-memory cache without touching disk cache.
        // System.gc then asks the runtime to collect garbage, whether or not the slot had a view.
        WebView webView = gameWebViews.get(slotId);
        if (webView != null) {
            try {
                // Pede ao WebView que libere a memória que puder
                webView.freeMemory();
                // Limpa o cache em memória, sem apagar os arquivos em disco
                webView.clearCache(false);
            } catch (Exception ignored) {}
        }
        // Sinaliza limpeza ao Garbage Collector globalmente
        System.gc();
    }

    // Tira o slot do modo eco (sleep) após o usuário tocar nele e volta a 60 FPS
    public synchronized void wakeSlotLocally(int slotId) {
        // Marks the slot awake at 60 FPS with economy off. It then removes the touch listener, so
        // taps reach the game again without being reported until updateWebViewBounds sets a new
        // listener.
        slotEcoSleeping.put(slotId, false);
        slotNormalFps.put(slotId, 60);
        setSlotBackgroundEconomy(slotId, false, 60, false);

        WebView webView = gameWebViews.get(slotId);
        if (webView != null) {
            webView.setOnTouchListener(null);
        }
    }

    public synchronized void setSlotAudioMute(int slotId, boolean muted) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> setSlotAudioMute(slotId, muted));
            return;
        }
        // Saves only when the mute state changes. The state is stored even without a live view,
        // and onPageFinished applies it to the next page.
        if (!Boolean.valueOf(muted).equals(slotMuted.put(slotId, muted))) persistActiveSlots();
        WebView webView = gameWebViews.get(slotId);
        if (webView == null) return;
        try {
            // Sets __dark_muted, installs the resume and play hooks if the page has none, and
            // scans window properties for objects with a destination and a suspend method, to find
            // AudioContexts created before the hooks. Muting suspends them and mutes and pauses
            // media. Unmuting resumes contexts and unmutes media but does not start paused media
            // again.
            String script = String.format(Locale.US, "(function() {" +
                    "  try {" +
                    "    window.__dark_muted = %b;" +
                    "    window.__dark_audio_contexts = window.__dark_audio_contexts || [];" +
                    "    window.__dark_audio_elements = window.__dark_audio_elements || [];" +
                    "    var ACProto = window.AudioContext ? window.AudioContext.prototype : (window.webkitAudioContext ? window.webkitAudioContext.prototype : null);" +
                    "    if (ACProto && !ACProto.__dark_resume_patched) {" +
                    "      ACProto.__dark_resume_patched = true;" +
                    "      ACProto.__orig_resume = ACProto.resume;" +
                    "      ACProto.resume = function() {" +
                    "        if (window.__dark_audio_contexts && window.__dark_audio_contexts.indexOf(this) === -1) {" +
                    "          window.__dark_audio_contexts.push(this);" +
                    "        }" +
                    "        if (window.__dark_muted) { return Promise.resolve(); }" +
                    "        return this.__orig_resume.apply(this, arguments);" +
                    "      };" +
                    "    }" +
                    "    if (window.HTMLMediaElement && !window.__dark_media_hooked) {" +
                    "      window.__dark_media_hooked = true;" +
                    "      window.HTMLMediaElement.prototype.__orig_play = window.HTMLMediaElement.prototype.play;" +
                    "      window.HTMLMediaElement.prototype.play = function() {" +
                    "        if (window.__dark_audio_elements.indexOf(this) === -1) window.__dark_audio_elements.push(this);" +
                    "        if (window.__dark_muted) { try { this.muted = true; this.pause(); } catch(e){} return Promise.resolve(); }" +
                    "        return this.__orig_play.apply(this, arguments);" +
                    "      };" +
                    "    }" +
                    "    for (var k in window) {" +
                    "      try {" +
                    "        var val = window[k];" +
                    "        if (val && typeof val === 'object' && val.destination && typeof val.suspend === 'function') {" +
                    "          if (window.__dark_audio_contexts.indexOf(val) === -1) window.__dark_audio_contexts.push(val);" +
                    "        }" +
                    "      } catch(e){}" +
                    "    }" +
                    "    if (%b) {" +
                    "      window.__dark_audio_contexts.forEach(function(ctx) {" +
                    "        try { if (ctx.state === 'running') ctx.suspend(); } catch(e){}" +
                    "      });" +
                    "      document.querySelectorAll('audio, video').forEach(function(el) {" +
                    "        try { el.muted = true; el.pause(); } catch(e){}" +
                    "      });" +
                    "      window.__dark_audio_elements.forEach(function(el) {" +
                    "        try { el.muted = true; el.pause(); } catch(e){}" +
                    "      });" +
                    "      if (window.Howler) { try { Howler.mute(true); } catch(e){} }" +
                    "      if (window.Phaser && window.Phaser.GAMES) {" +
                    "        window.Phaser.GAMES.forEach(function(g) {" +
                    "          try { if (g && g.sound) g.sound.mute = true; } catch(e){}" +
                    "        });" +
                    "      }" +
                    "      if (window.createjs && createjs.Sound) { try { createjs.Sound.muted = true; } catch(e){} }" +
                    "      if (window.PIXI && PIXI.sound) { try { PIXI.sound.muteAll(); } catch(e){} }" +
                    "    } else {" +
                    "      window.__dark_audio_contexts.forEach(function(ctx) {" +
                    "        try {" +
                    "          var resumeFn = ctx.__orig_resume || ctx.resume;" +
                    "          resumeFn.call(ctx);" +
                    "        } catch(e){}" +
                    "      });" +
                    "      document.querySelectorAll('audio, video').forEach(function(el) {" +
                    "        try { el.muted = false; } catch(e){}" +
                    "      });" +
                    "      window.__dark_audio_elements.forEach(function(el) {" +
                    "        try { el.muted = false; } catch(e){}" +
                    "      });" +
                    "      if (window.Howler) { try { Howler.mute(false); } catch(e){} }" +
                    "      if (window.Phaser && window.Phaser.GAMES) {" +
                    "        window.Phaser.GAMES.forEach(function(g) {" +
                    "          try { if (g && g.sound) g.sound.mute = false; } catch(e){}" +
                    "        });" +
                    "      }" +
                    "      if (window.createjs && createjs.Sound) { try { createjs.Sound.muted = false; } catch(e){} }" +
                    "      if (window.PIXI && PIXI.sound) { try { PIXI.sound.unmuteAll(); } catch(e){} }" +
                    "    }" +
                    "  } catch(e) {}" +
                    "})();", muted, muted);
            webView.evaluateJavascript(script, null);
        } catch (Exception ignored) {}
    }

    public synchronized void setSlotDeviceMode(int slotId, boolean desktopMode) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> setSlotDeviceMode(slotId, desktopMode));
            return;
        }
        Boolean current = slotDesktopModes.get(slotId);
        // Does nothing when the stored mode already matches. A slot with no stored mode is still
        // updated, even to mobile.
        if (current != null && current == desktopMode) return;
        slotDesktopModes.put(slotId, desktopMode);
        persistActiveSlots();
        WebView webView = gameWebViews.get(slotId);
        if (webView == null) return;

        try {
            WebSettings settings = webView.getSettings();
            if (desktopMode) {
                settings.setUserAgentString(DESKTOP_USER_AGENT);
                // Ativa suporte a tela larga em modo desktop
                settings.setUseWideViewPort(true);
                settings.setLoadWithOverviewMode(true);
                settings.setSupportZoom(true); // Suporta zoom para mimetizar um desktop
                settings.setBuiltInZoomControls(true);
                settings.setDisplayZoomControls(false);
            } else {
                settings.setUserAgentString(null); // Reseta para o UA padrão do dispositivo móvel
                settings.setUseWideViewPort(true);
                settings.setLoadWithOverviewMode(true);
            }
            // The reload loads the page again under the new User-Agent. The stored zoom, or 100
            // when none is stored, is then applied for the new viewport width, and onPageFinished
            // applies the stored zoom again after the page loads.
            webView.reload();
            // Apply stored zoom to fit design under new viewport
            Integer savedZoom = slotZooms.get(slotId);
            setSlotZoom(slotId, savedZoom != null && savedZoom > 0 ? savedZoom : 100);
        } catch (Exception ignored) {}
    }

    public boolean canGoForward(int slotId) {
        WebView webView = gameWebViews.get(slotId);
        return webView != null && webView.canGoForward();
    }

    public void goForward(int slotId) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> goForward(slotId));
            return;
        }
        WebView webView = gameWebViews.get(slotId);
        if (webView != null && webView.canGoForward()) {
            webView.goForward();
        }
    }

    public void reloadSlot(int slotId) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> reloadSlot(slotId));
            return;
        }
        // Clears the watchdog's state for the slot, then loads the stored slot URL rather than the
        // page the view is on now. The view is made clickable and focusable again, and its touch
        // listener is removed.
        if (slotWatchdog != null) slotWatchdog.resetSlot(slotId);
        WebView webView = gameWebViews.get(slotId);
        String url = slotUrls.get(slotId);
        if (webView != null) {
            // Recarrega a URL do slot e restaura a interatividade do WebView.
            webView.stopLoading();
            if (url != null && !url.trim().isEmpty() && !url.startsWith("about:")) {
                webView.loadUrl(url);
            } else {
                webView.reload();
            }
            webView.setClickable(true);
            webView.setFocusable(true);
            webView.setFocusableInTouchMode(true);
            webView.setOnTouchListener(null);
            webView.requestFocus();
        } else if (url != null) {
            gameWebViews.put(slotId, createSlotWebView(slotId, url));
        }
    }

    // Notificações para a Activity (atualiza a UI)
    private void notifyError(int slotId, String message) {
        if (listener != null) {
            listener.onSessionError(slotId, message);
        }
    }

    private void notifyPopupBlocked(int slotId) {
        if (listener != null) {
            listener.onPopupBlocked(slotId);
        }
    }

    private void notifyRendererRestarting(int slotId) {
        if (listener != null) {
            listener.onRendererRestarting(slotId);
        }
    }

    private void notifyAllEnded() {
        if (listener != null) {
            listener.onAllSessionsEnded();
        }
    }

    // Valida se a URL é um HTTPS válido
    private boolean isAllowedHttpsUrl(String rawUrl) {
        // Accepts only https URLs with a non-blank host and no user info. Null becomes an empty
        // string, which has no scheme, and a string URI.create cannot parse also returns false.
        try {
            URI uri = URI.create(rawUrl == null ? "" : rawUrl);
            return "https".equalsIgnoreCase(uri.getScheme()) &&
                    uri.getHost() != null &&
                    !uri.getHost().trim().isEmpty() &&
                    uri.getUserInfo() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    public synchronized void startLearningInSlot(int slotId, String kind) {
        // Injects a one-shot capture: after any previous capture is cleaned up, the next click,
        // touchend or pointerup on a clickable element, or its closest clickable ancestor, is
        // described and reported through the console and the JavaScript bridge. Escape or 30 s
        // without a capture reports null. The selector climbs at most 12 levels and stops early at
        // the first element with an id.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> startLearningInSlot(slotId, kind));
            return;
        }
        Log.d("DarkLearn", "startLearningInSlot called: slot=" + slotId + ", kind=" + kind);
        WebView webView = gameWebViews.get(slotId);
        if (webView == null) {
            Log.e("DarkLearn", "startLearningInSlot: WebView is NULL for slot " + slotId);
            return;
        }
        try {
            // Kind "recovery" reports origin, path, label, tag and selector. "success" reports a
            // spec in click mode, and any other kind reports the spec in appearance mode.
            String script = "(function() {  try {    console.log('[DarkLearn] Script attached to slot " + slotId
                    + ", mode: " + kind
                    + ", url: ' + location.href);    if (window.__darkLearningCleanup) { window.__darkLearningCleanup(); }    var isRecovery = ('"
                    + kind + "' === 'recovery');    var isSuccess = ('" + kind
                    + "' === 'success');    var timer = null;    var captured = false;    var cleanup = function() {      if (timer) { clearTimeout(timer); timer = null; }      document.removeEventListener('click', onEvent, true);      document.removeEventListener('touchend', onEvent, true);      document.removeEventListener('pointerup', onEvent, true);      document.removeEventListener('keydown', onKey, true);      window.__darkLearningCleanup = null;    };    var done = function(val) {      console.log('[DarkLearn] done() invoked with:', JSON.stringify(val));      cleanup();      var str = val ? JSON.stringify(val) : 'null';      console.log('[DarkLearnCaptured]:' + str);      if (window.DarkAndroidBridge && typeof window.DarkAndroidBridge.onButtonCaptured === 'function') {        try { window.DarkAndroidBridge.onButtonCaptured(str); } catch(err) { console.error('[DarkLearn] bridge call failed:', err); }      }    };    window.__darkLearningCleanup = function() { done(null); };    var onKey = function(e) { if (e && e.key === 'Escape') done(null); };    var processEl = function(target) {      if (!target || captured) return;      if (/^(BODY|HTML|IFRAME)$/i.test(target.tagName)) return;      var el = (target.closest) ? (target.closest('button, [role=\"button\"], a, input[type=\"button\"], input[type=\"submit\"], .btn, [onclick], div[class*=\"button\"], div[class*=\"btn\"], div[class*=\"play\"], div[class*=\"jogar\"], div[class*=\"coletar\"], div[class*=\"action\"], div[class*=\"fechar\"], div[class*=\"close\"]') || target) : target;      if (!el || /^(TEXTAREA|BODY|HTML)$/i.test(el.tagName)) return;      captured = true;      console.log('[DarkLearn] Found clickable target:', el.tagName, el.className, el.innerText || el.textContent);      var aria = String(el.getAttribute('aria-label') || el.getAttribute('title') || el.getAttribute('alt') || '').trim().replace(/\\s+/g, ' ').slice(0, 160);      var text = String(el.innerText || el.textContent || '').trim().replace(/\\s+/g, ' ').slice(0, 160);      var raw = (el.tagName === 'INPUT') ? (el.value || '') : (text || aria);      var label = String(raw || '').normalize('NFD').replace(/[\\u0300-\\u036f]/g, '').trim().toLowerCase().replace(/\\s+/g, ' ');      var parts = []; var node = el;      while (node && node !== document.body && node.parentElement && parts.length < 12) {        if (node.id) { parts.unshift('#' + (window.CSS && CSS.escape ? CSS.escape(node.id) : node.id)); break; }        var siblings = Array.from(node.parentElement.children || []).filter(function(x){ return x.tagName === node.tagName; });        parts.unshift(node.tagName.toLowerCase() + ':nth-of-type(' + (siblings.indexOf(node) + 1) + ')');        node = node.parentElement;      }      var selector = parts.join(' > ');      if (isRecovery) {        if (!label || label.length > 100) {          label = aria || (el.id ? ('#' + el.id) : (el.className ? ('.' + String(el.className).trim().split(/\\s+/)[0]) : el.tagName.toLowerCase()));        }        done({ origin: location.origin, path: location.pathname, label: label, tag: el.tagName, selector: selector });      } else {        var spec = {          selector: selector,          text: text,          label: aria,          mode: (isSuccess ? 'click' : 'appearance'),          origin: location.origin,          path: location.pathname        };        done(spec);      }    };    var onEvent = function(e) {      if (!e) return;      var t = (e.target instanceof Element) ? e.target : (e.target ? e.target.parentElement : null);      if (!t && e.changedTouches && e.changedTouches.length > 0) {        t = e.changedTouches[0].target;      }      if (t) processEl(t);    };    document.addEventListener('click', onEvent, true);    document.addEventListener('touchend', onEvent, true);    document.addEventListener('pointerup', onEvent, true);    document.addEventListener('keydown', onKey, true);    timer = setTimeout(function() { done(null); }, 30000);  } catch(e) { console.error('[DarkLearn] Injected script error:', e); }})();";
            webView.evaluateJavascript(script, null);
        } catch (Exception e) {
            Log.e("DarkLearn", "Failed to evaluate learning script in slot " + slotId, e);
        }
    }

    public synchronized void cancelLearningInSlot(int slotId) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> cancelLearningInSlot(slotId));
            return;
        }
        // Calls the page's cleanup, which calls done(null), so the listener is sent a null capture
        // for this slot.
        WebView webView = gameWebViews.get(slotId);
        if (webView == null) {
            return;
        }
        try {
            webView.evaluateJavascript("if (typeof window.__darkLearningCleanup === 'function') window.__darkLearningCleanup();",
                    null);
        } catch (Exception ignored) {}
    }

    public synchronized void executeScriptInSlot(int slotId, String script) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> executeScriptInSlot(slotId, script));
            return;
        }
        WebView webView = gameWebViews.get(slotId);
        // A null or empty script, or a slot without a live view, is ignored.
        if (webView != null && script != null && !script.isEmpty()) {
            try {
                webView.evaluateJavascript(script, null);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Plain holder for the last bounds requested for a slot, in the container's pixels.
     */
    public static class SlotBounds {
        public int left;
        public int top;
        public int width;
        public int height;
        public boolean visible;
        public boolean interactive;

        public SlotBounds(int left, int top, int width, int height, boolean visible, boolean interactive) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
            this.visible = visible;
            this.interactive = interactive;
        }
    }

    public class LocalBinder extends Binder {
        /**
         * Returns the running service to clients that bind in the same process.
         */
        DarkFarmService getService() {
            return DarkFarmService.this;
        }
    }

    /**
     * WebView permanente para o grid.
     * Funções:
     * - Bloqueia toques quando não interativa ou fora da região visível (clip bounds).
     * - Com fakeVisibility, informa sempre visibilidade e foco ao Chromium e não entra em pausa.
     */
    public static class PermanentWebView extends WebView {
        /**
         * Updated from updateWebViewBounds; dispatchTouchEvent drops every touch while it is
         * false.
         */
        private volatile boolean interactive = true;
        /**
         * Read once in the constructor from the experiment flag, so toggling the flag only affects
         * views created afterwards.
         */
        private final boolean fakeVisibility;

        public PermanentWebView(Context context) {
            super(context);
            this.fakeVisibility = ExperimentFlags.isFakeVisibility(context);
        }

        public void setInteractive(boolean interactive) {
            this.interactive = interactive;
        }

        public boolean isInteractive() {
            return interactive;
        }

        @Override
        public boolean dispatchTouchEvent(android.view.MotionEvent ev) {
            // A null clip means no clip was set, and every touch passes. An empty clip rejects all
            // touches. Otherwise a touch is accepted only inside the rectangle, so with a clip
            // from 0 to 700 in x, a touch at x = 700 is rejected.
            if (!interactive) return false;
            // Rejeita toques fora da região visível do slot (clip bounds em px),
            // para que não atinjam o jogo na parte recortada.
            android.graphics.Rect clip = getClipBounds();
            if (clip != null) {
                if (clip.isEmpty()) return false;
                float x = ev.getX();
                float y = ev.getY();
                if (x < clip.left || x >= clip.right || y < clip.top || y >= clip.bottom) {
                    return false;
                }
            }
            return super.dispatchTouchEvent(ev);
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            // Bloqueia completamente o estado de visibilidade real em fakeVisibility
            super.onWindowVisibilityChanged(fakeVisibility ? View.VISIBLE : visibility);
        }

        @Override
        public void dispatchWindowVisibilityChanged(int visibility) {
            super.dispatchWindowVisibilityChanged(fakeVisibility ? View.VISIBLE : visibility);
        }

        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, fakeVisibility ? View.VISIBLE : visibility);
        }

        @Override
        public void onWindowFocusChanged(boolean hasWindowFocus) {
            super.onWindowFocusChanged(fakeVisibility || hasWindowFocus);
        }

        @Override
        public int getWindowVisibility() {
            return fakeVisibility ? View.VISIBLE : super.getWindowVisibility();
        }

        @Override
        public int getVisibility() {
            return fakeVisibility ? View.VISIBLE : super.getVisibility();
        }

        @Override
        public boolean isShown() {
            return fakeVisibility || super.isShown();
        }

        @Override
        public boolean hasWindowFocus() {
            return fakeVisibility || super.hasWindowFocus();
        }

        @Override
        public void onPause() {
            // Com fakeVisibility o WebView nunca entra no estado de pausa.
            if (!fakeVisibility) {
                super.onPause();
            }
        }
    }

    /**
     * Callbacks to the UI. Some are called on the main thread directly, and others are posted to
     * it from WebView and bridge callbacks.
     */
    public interface SessionListener {
        void onRendererRestarting(int slotId);
        void onPopupBlocked(int slotId);
        void onPageLoaded(int slotId);
        void onSessionReady(int slotId);
        void onSessionError(int slotId, String message);
        void onSessionEnded(int slotId);
        void onAllSessionsEnded();
        void onPowerStateChanged(String tier, boolean plugged, float batteryTemp, int thermalStatus, int memAvailMb, int totalCost, int budget);
        void onSlotHealthAlert(int slotId, String state, String reason);
        void onExternalNavigationRequested(int slotId, String url);
        void onSlotTouch(int slotId);
        void onSlotWokenByTouch(int slotId);
        void onButtonCaptured(int slotId, String payload);
        void onBudgetWarning(int totalCost, int budget, String model);
    }

    public class DarkGameBridge {
        /**
         * The slot this bridge instance reports for; it is fixed when createSlotWebView builds the
         * view.
         */
        private final int slotId;

        public DarkGameBridge(int slotId) {
            this.slotId = slotId;
        }

        @JavascriptInterface
        public void onButtonCaptured(String resultJson) {
            Log.d("DarkLearn", "DarkGameBridge.onButtonCaptured: slot=" + slotId + ", json=" + resultJson);
            mainHandler.post(() -> {
                if (listener != null) {
                    listener.onButtonCaptured(slotId, resultJson);
                }
            });
        }
    }

    private boolean isExternalNavigation(int slotId, String targetUrl) {
        if (targetUrl == null || targetUrl.isEmpty()) return false;
        String lower = targetUrl.toLowerCase();
        String host = null;
        try { host = new URI(targetUrl).getHost(); } catch (Exception ignored) {}
        boolean isXHost = host != null && (host.equalsIgnoreCase("x.com") || host.toLowerCase().endsWith(".x.com"));
        if (lower.contains("topidle.com") || lower.contains("idleboxe.com") ||
                lower.contains("discord.gg") || lower.contains("discord.com") ||
                lower.contains("fandom.com") || lower.contains("wikia.com") ||
                lower.contains("youtube.com") ||
                lower.contains("twitter.com") || isXHost ||
                lower.contains("accounts.google.com") || lower.contains("google.com/signin") ||
                lower.contains("google.com/gsi") || lower.contains("google.com/o/oauth2")) {
            return true;
        }

        String slotUrl = slotUrls.get(slotId);
        if (slotUrl != null) {
            try {
                URI baseUri = new URI(slotUrl);
                URI targetUri = new URI(targetUrl);
                String baseHost = baseUri.getHost();
                String targetHost = targetUri.getHost();
                if (baseHost != null && targetHost != null) {
                    baseHost = baseHost.toLowerCase();
                    targetHost = targetHost.toLowerCase();
                    if (baseHost.startsWith("www.")) baseHost = baseHost.substring(4);
                    if (targetHost.startsWith("www.")) targetHost = targetHost.substring(4);
                    String rootBase = getRootDomain(baseHost);
                    String rootTarget = getRootDomain(targetHost);
                    if (!rootBase.isEmpty() && !rootTarget.isEmpty() && !rootBase.equals(rootTarget)) {
                        return true;
                    }
                }
            } catch (Exception ignored) {}
        }
        return false;
    }

    private String getRootDomain(String host) {
        // Returns the last two dot-separated labels, so "x.y.z" gives "y.z". A host with one label
        // is returned as it is.
        if (host == null) return "";
        String[] parts = host.split("\\.");
        if (parts.length >= 2) {
            return parts[parts.length - 2] + "." + parts[parts.length - 1];
        }
        return host;
    }

    // Orquestração do Motor de Economia Inteligente (Smart Orchestration Engine)
    public synchronized void setFocusedSlotId(int slotId) {
        // Only a real change triggers a full FPS pass, since the focused slot gets fpsFocus and
        // the others fpsBackground.
        if (this.focusedSlotId != slotId) {
            this.focusedSlotId = slotId;
            applyFpsForAllSlots();
        }
    }

    public void applyFpsForAllSlots() {
        // Covers live views only; hibernated slots are also skipped inside applyFpsForSituation.
        for (Integer id : gameWebViews.keySet()) {
            applyFpsForSituation(id);
        }
    }

    public void applyFpsForSituation(int slotId) {
        // Base rate: fpsScreenOff with the screen off, fpsBackground when hidden or not focused,
        // otherwise fpsFocus. The tier then adjusts it. Example with profile 60/30/10: BALANCED
        // focused gives 30, BALANCED screen-off gives max(10, 5) = 10, ECO gives at most 30 and
        // MIN at most 10.
        if (Boolean.TRUE.equals(slotHibernated.get(slotId))) return;
        GameProfiles.Profile p = slotProfiles.getOrDefault(slotId, GameProfiles.Profile.createDefault());

        int targetFps;
        if (!isScreenOn) {
            targetFps = p.fpsScreenOff;
        } else if (!isActivityVisible || slotId != focusedSlotId) {
            targetFps = p.fpsBackground;
        } else {
            targetFps = p.fpsFocus;
        }

        PowerPolicy.Tier tier = powerPolicy.getCurrentTier();
        if (tier == PowerPolicy.Tier.BALANCED) {
            targetFps = Math.max(10, targetFps / 2);
        } else if (tier == PowerPolicy.Tier.ECO) {
            targetFps = Math.min(targetFps, p.fpsBackground);
        } else if (tier == PowerPolicy.Tier.MIN) {
            targetFps = Math.min(targetFps, p.fpsScreenOff);
        }

        boolean underPressure = memoryPressureEco || tier == PowerPolicy.Tier.ECO || tier == PowerPolicy.Tier.MIN;
        // Profiles not marked validated get floors. With no memory pressure and no ECO or MIN
        // tier, the target is raised to at least max(20, fpsBackground), so a screen-off 10
        // becomes 30 when fpsBackground is 30. In ECO without memory pressure, anything under 20
        // becomes 20.
        if (!p.validated && !underPressure && targetFps < Math.max(20, p.fpsBackground)) {
            targetFps = Math.max(20, p.fpsBackground);
        }
        if (!p.validated && tier == PowerPolicy.Tier.ECO && !memoryPressureEco && targetFps < 20) {
            targetFps = 20;
        }

        setSlotBackgroundEconomy(slotId, targetFps < 60, targetFps, false);
    }

    public int calculateTotalBudgetCost() {
        // Sums profile weights over non-hibernated slots in slotUrls, including slots waiting for
        // a renderer restart. A slot without a stored profile counts the default profile's weight.
        int sum = 0;
        for (Integer id : slotUrls.keySet()) {
            if (Boolean.TRUE.equals(slotHibernated.get(id))) continue;
            GameProfiles.Profile p = slotProfiles.getOrDefault(id, GameProfiles.Profile.createDefault());
            sum += p.weight;
        }
        return sum;
    }

    public synchronized void hibernateSlot(int slotId, String reason) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> hibernateSlot(slotId, reason));
            return;
        }
        // Ignores unknown slots and slots that are already hibernated. Otherwise the view is
        // destroyed, the URL and settings are kept, and the flag is saved, so the slot survives a
        // service restart still asleep.
        if (!slotUrls.containsKey(slotId) || Boolean.TRUE.equals(slotHibernated.get(slotId))) return;

        cancelSlotHealthyReset(slotId);
        detachWebView(slotId);
        WebView wv = gameWebViews.remove(slotId);
        if (wv != null) {
            wv.stopLoading();
            try { wv.clearCache(true); } catch (Exception ignored) {}
            wv.loadUrl("about:blank");
            wv.destroy();
        }
        slotHibernated.put(slotId, true);
        persistActiveSlots();
        FarmLog.log("HIBERNATE", "Slot " + slotId + " hibernado: " + reason);
        if (listener != null) {
            listener.onSlotHealthAlert(slotId, "hibernado", reason);
        }
        updateNotification();
    }

    public synchronized void wakeSlot(int slotId) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> wakeSlot(slotId));
            return;
        }
        // Only wakes a slot that is marked hibernated and still has an HTTPS URL. A fresh view of
        // the next generation is built and the list is saved.
        if (!Boolean.TRUE.equals(slotHibernated.get(slotId))) return;
        String url = slotUrls.get(slotId);
        if (url == null || !isAllowedHttpsUrl(url)) return;

        slotHibernated.remove(slotId);
        gameWebViews.put(slotId, createSlotWebView(slotId, url));
        persistActiveSlots();
        FarmLog.log("WAKE", "Slot " + slotId + " reativado após hibernação.");
        if (listener != null) {
            listener.onSlotHealthAlert(slotId, "OK", "Reativado");
        }
        updateNotification();
    }

    private void tryWakeHibernatedSlots() {
        // Wakes hibernated slots in map order while each still fits the budget, recomputing the
        // cost each time. With budget 6, cost 4 and sleeping weights 2 then 1: the first fits (6 ≤
        // 6), the second does not (7 > 6).
        int budget = deviceBudget != null ? deviceBudget.getMaxBudgetUnits() : 4;
        for (Integer id : new ArrayList<>(slotHibernated.keySet())) {
            GameProfiles.Profile p = slotProfiles.getOrDefault(id, GameProfiles.Profile.createDefault());
            if (calculateTotalBudgetCost() + p.weight <= budget) {
                wakeSlot(id);
            }
        }
    }

    public synchronized void reloadOrRecreateSlot(int slotId) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> reloadOrRecreateSlot(slotId));
            return;
        }
        // The watchdog path: the view is always destroyed and rebuilt from the stored URL as the
        // next generation, with no check on hibernation. The renderer retry count is left as it
        // is.
        String url = slotUrls.get(slotId);
        if (url == null || !isAllowedHttpsUrl(url)) return;

        detachWebView(slotId);
        WebView oldWv = gameWebViews.remove(slotId);
        if (oldWv != null) {
            oldWv.stopLoading();
            oldWv.destroy();
        }
        gameWebViews.put(slotId, createSlotWebView(slotId, url));
        notifyRendererRestarting(slotId);
        FarmLog.log("WATCHDOG", "Slot " + slotId + " recriado pelo Watchdog.");
    }

    public SlotWatchdog getSlotWatchdog() {
        return slotWatchdog;
    }

    public DeviceBudget getDeviceBudget() {
        return deviceBudget;
    }

    public PowerPolicy getPowerPolicy() {
        return powerPolicy;
    }

    public Map<Integer, Boolean> getSlotHibernatedMap() {
        // Returns the live map, not a copy.
        return slotHibernated;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Clears the alive flag, stops the watchdog, receivers, timers, ticker and locks, then
        // releases every view with the saved list kept, so a sticky restart can restore the same
        // slots.
        serviceAlive = false;
        FarmLog.log("SERVICE", "DarkFarmService onDestroy chamado (preservando lista de slots persistida).");
        if (slotWatchdog != null) {
            slotWatchdog.stop();
        }
        unregisterScreenReceiver();
        unregisterBatteryReceiver();
        unregisterThermalListener();
        mainHandler.removeCallbacks(memInfoRunnable);
        mainHandler.removeCallbacks(wakeLockRenewRunnable);
        stopBackgroundTicker();
        releaseWakeLock();
        // Preserva slots persistidos em onDestroy para possibilitar recriação limpa em onStartCommand.
        // stopAllSessions(true) libera recursos sem remover os slots salvos de SharedPreferences.
        stopAllSessions(true);
        super.onDestroy();
    }
}
