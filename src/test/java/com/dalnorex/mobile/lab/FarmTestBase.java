/*
 * Shared Robolectric base for the app's tests. Before each test it resets app statics that survive
 * between tests and sets up a test WorkManager. After each test it destroys every service it
 * created, drains the main looper and closes the work database. Helpers start DarkFarmService
 * through intents, drive the main looper's clock, simulate touches and page loads, and read what
 * the recording WebView shadow kept. Events records listener calls through a dynamic proxy, and
 * TelegramServer receives Bot API requests on a local port.
 */
package com.dalnorex.mobile.lab;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What every test of the app shares: the host's part (services, WorkManager) and readers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FarmTestBase.RecordingWebView.class)
public abstract class FarmTestBase {
    /**
     * Robolectric's application for this test's sandbox, used as the context throughout.
     */
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each controller built by createService. destroyServices destroys them after the test unless
     * destroy() has already removed one.
     */
    private final List<ServiceController<DarkFarmService>> services = new ArrayList<>();

    /** ShadowWebView keeps only the last script: this one keeps them all, with their callbacks. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * scripts and callbacks grow together, so one index pairs a script with its callback.
         * probeCycle relies on that pairing.
         */
        final List<String> scripts = new ArrayList<>();
        final List<ValueCallback<String>> callbacks = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            callbacks.add(callback);
            // Calling super keeps ShadowWebView's own record of the last script as well.
            super.evaluateJavascript(script, callback);
        }
    }

    @Before
    public void resetProcessState() throws Exception {
        // Estáticos do app sobrevivem entre testes no mesmo sandbox.
        setStatic(FarmLog.class, "instance", null);
        // Clearing the cache makes GameProfiles load again, and the default profile is rebuilt, so
        // profiles a test adds do not leak into the next.
        setStatic(GameProfiles.class, "cachedProfiles", null);
        setStatic(GameProfiles.class, "defaultProfile", GameProfiles.Profile.createDefault());
        // WorkManager calls made in the test then go to a test instance that the test driver can
        // control.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
    }

    @After
    public void destroyServices() {
        for (ServiceController<DarkFarmService> c : services) c.destroy();
        idle();
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    /**
     * The field is set with a null target, so only static fields can be changed this way, private
     * ones included.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Adds a per-domain entry to the profile catalog, as a user's game_profiles.json would. */
    @SuppressWarnings("unchecked")
    protected void putProfile(String domain, String json) throws Exception {
        // init makes sure cachedProfiles is loaded. The new entry is put straight into that cached
        // map, which must therefore be mutable.
        GameProfiles.init(app);
        Field f = GameProfiles.class.getDeclaredField("cachedProfiles");
        f.setAccessible(true);
        ((Map<String, GameProfiles.Profile>) f.get(null)).put(domain, new GameProfiles.Profile(domain, new JSONObject(json)));
    }

    protected static void idle() {
        // Runs every main-looper task that is already due, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void advance(long millis) {
        // Moves the main looper's clock forward and runs the delayed tasks that fall due, such as
        // timers the service posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected Intent startIntent(int slotId, String url, String name) {
        return new Intent(app, DarkFarmService.class).setAction(DarkFarmService.ACTION_START)
                .putExtra(DarkFarmService.EXTRA_URL, url)
                .putExtra(DarkFarmService.EXTRA_SLOT_ID, slotId)
                .putExtra(DarkFarmService.EXTRA_SLOT_NAME, name);
    }

    /** Created but not started, so a listener can be set first. Destroyed after the test. */
    protected ServiceController<DarkFarmService> createService() {
        ServiceController<DarkFarmService> c = Robolectric.buildService(DarkFarmService.class).create();
        services.add(c);
        return c;
    }

    protected static void send(ServiceController<DarkFarmService> c, Intent intent) {
        // Delivers the intent with flags 0 and start id 1, then drains the looper so work the
        // command posted has run before the test checks anything.
        c.withIntent(intent).startCommand(0, 1);
        idle();
    }

    /** The service started with one slot per URL, slot ids from 1, named "Conta A", "Conta B"... */
    protected ServiceController<DarkFarmService> startListened(Events events, String... urls) {
        ServiceController<DarkFarmService> c = createService();
        // The listener is set before the first start command, so events raised while slots start
        // are recorded too.
        c.get().setSessionListener(events.listener);
        // Example: two URLs give slot 1 "Conta A" and slot 2 "Conta B". Past 26 URLs, the added
        // char is no longer a letter.
        for (int i = 0; i < urls.length; i++) send(c, startIntent(i + 1, urls[i], "Conta " + (char) ('A' + i)));
        return c;
    }

    protected DarkFarmService startSlots(String... urls) {
        return startListened(new Events(), urls).get();
    }

    protected static boolean touch(WebView wv, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single event with equal down and event times and meta state 0. The result is whether
        // the WebView handled it.
        return wv.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Destroys a service the test itself stops, as Android does after stopSelf. */
    protected void destroy(ServiceController<DarkFarmService> c) {
        // Removing the controller keeps destroyServices from destroying it a second time.
        services.remove(c);
        c.destroy();
        idle();
    }

    protected static List<String> scripts(WebView wv) {
        return ((RecordingWebView) Shadow.extract(wv)).scripts;
    }

    protected static boolean evaluated(WebView wv, String part) {
        for (String s : scripts(wv)) if (s.contains(part)) return true;
        return false;
    }

    /**
     * Matches only the start of the scheduler script, with its exact spacing. Group 1 is isEco,
     * group 2 fps and group 3 paused.
     */
    private static final Pattern SCHEDULER_FPS = Pattern.compile("^\\(function\\(\\) \\{  try \\{    var isEco = (\\w+);    var fps = (\\d+);    var paused = (\\w+);");

    /** "fps eco paused" of the last frame-scheduler script the slot's page got. */
    protected static String lastScheduler(WebView wv) {
        // Scans from the newest script backwards. For example, isEco=true, fps=20, paused=false
        // returns "20 true false". Returns null when no scheduler script was recorded.
        List<String> all = scripts(wv);
        for (int i = all.size() - 1; i >= 0; i--) {
            Matcher m = SCHEDULER_FPS.matcher(all.get(i));
            if (m.find()) return m.group(2) + " " + m.group(1) + " " + m.group(3);
        }
        return null;
    }

    /**
     * Scripts are counted by exact equality with this text, so any change to the probe's wording
     * must be matched here.
     */
    protected static final String PROBE = "(function(){return Date.now();})()";

    /** Runs the clock up to the watchdog's next probe of the slot (60 s at most) and answers it or not. */
    protected static void probeCycle(DarkFarmService svc, int slotId, boolean answer) {
        // Each pass compares the probe count before and after one second. If the slot's WebView
        // was replaced in that second, any probe on the new one counts. After 60 passes with no
        // new probe, the method returns without answering.
        for (int s = 0; s < 60; s++) {
            WebView before = svc.getGameWebView(slotId);
            int probes = Collections.frequency(scripts(before), PROBE);
            advance(1_000);
            WebView now = svc.getGameWebView(slotId);
            RecordingWebView shadow = (RecordingWebView) Shadow.extract(now);
            if (Collections.frequency(shadow.scripts, PROBE) > (now == before ? probes : 0)) {
                // Answers the most recent probe by calling its paired callback with a fixed
                // timestamp string.
                if (answer) shadow.callbacks.get(shadow.scripts.lastIndexOf(PROBE)).onReceiveValue("1765929600000");
                return;
            }
        }
    }

    /** What WebView reports when the slot's page has loaded. */
    protected static void pageLoad(WebView wv) {
        // Calls onPageStarted and then onPageFinished on the client the service installed, both
        // with the WebView's current URL.
        shadowOf(wv).getWebViewClient().onPageStarted(wv, wv.getUrl(), null);
        shadowOf(wv).getWebViewClient().onPageFinished(wv, wv.getUrl());
    }

    protected SharedPreferences prefs() {
        // The same preferences file name that TelegramNotifier and the service read.
        return app.getSharedPreferences("dark_farm_prefs", Context.MODE_PRIVATE);
    }

    protected Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    protected static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    protected String exportedLog() throws Exception {
        // Reads back the whole file FarmLog prepares for export, as UTF-8.
        return new String(java.nio.file.Files.readAllBytes(FarmLog.get().prepareExportFile().toPath()), UTF_8);
    }

    /** Every SessionListener call, as "method[args]". */
    protected static class Events implements InvocationHandler {
        final List<String> calls = new ArrayList<>();
        /**
         * A proxy implements every SessionListener method at once and sends each call to invoke
         * below.
         */
        final DarkFarmService.SessionListener listener = (DarkFarmService.SessionListener) Proxy.newProxyInstance(
                DarkFarmService.SessionListener.class.getClassLoader(),
                new Class<?>[]{DarkFarmService.SessionListener.class}, this);

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // Example: onSlotWokenByTouch(1) is recorded as "onSlotWokenByTouch[1]", and a call
            // with no arguments as its name plus "[]".
            calls.add(method.getName() + (args == null ? "[]" : Arrays.toString(args)));
            return null;
        }

        boolean has(String prefix) {
            return count(prefix) > 0;
        }

        /**
         * Matching is by prefix, so a prefix such as "onSessionEnded[" counts calls for every
         * slot.
         */
        int count(String prefix) {
            int n = 0;
            for (String c : calls) if (c.startsWith(prefix)) n++;
            return n;
        }
    }

    protected static WebResourceRequest request(String url, boolean mainFrame) {
        // A fixed request: GET, no headers, made with a user gesture and not a redirect. Only the
        // URL and the main-frame flag vary.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** A local server in Telegram's place: each sendMessage as "path chat_id text". */
    protected static class TelegramServer implements AutoCloseable {
        private final HttpServer server;
        private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

        TelegramServer(Context context) throws IOException {
            // Port 0 lets the system pick a free port, which is then written into the preferences.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                Map<String, String> form = new java.util.HashMap<>();
                // Splits the form body on "&" and then on the first "=". Values are URL-decoded,
                // and a pair without "=" maps to an empty string.
                for (String pair : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                    String[] kv = pair.split("=", 2);
                    form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
                }
                // The path carries the bot token, for example "/bot123:ABC/sendMessage", and comes
                // before the chat id and the text.
                messages.add(ex.getRequestURI().getPath() + " " + form.get("chat_id") + " " + form.get("text"));
                byte[] ok = "{\"ok\":true}".getBytes(UTF_8);
                ex.sendResponseHeaders(200, ok.length);
                ex.getResponseBody().write(ok);
                ex.close();
            });
            server.start();
            // These preferences point TelegramNotifier at this server. commit writes them
            // synchronously, before the test triggers an alert.
            context.getSharedPreferences("dark_farm_prefs", Context.MODE_PRIVATE).edit()
                    .putString("telegram_bot_token", "123:ABC")
                    .putString("telegram_chat_id", "4242")
                    .putString("telegram_api_url", "http://127.0.0.1:" + server.getAddress().getPort())
                    .commit();
        }

        String next() throws InterruptedException {
            // Waits up to 10 s for the next message and returns null if none arrives.
            return messages.poll(10, TimeUnit.SECONDS);
        }

        String none() throws InterruptedException {
            // A short 1 s wait, used to check that no message arrives. It returns null in that
            // case.
            return messages.poll(1, TimeUnit.SECONDS);
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
