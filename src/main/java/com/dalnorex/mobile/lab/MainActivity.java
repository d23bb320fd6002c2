/*
 * Binds the farm service when the screen is created. Once connected, it registers as the service's
 * session listener, passes on whether the screen is visible and tiles the active slots' WebViews
 * over the container. onStart and onStop keep visibility in a field, so it can be sent to the
 * service even when the binding completes after onStart. Listener events that add or remove slots
 * trigger a relayout posted to the container's queue; other events show a toast, update the title,
 * open a link or move focus. onDestroy clears the listener and detaches the WebViews before it
 * unbinds.
 */
package com.dalnorex.mobile.lab;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The app's screen: binds DarkFarmService, lays the slot WebViews out as equal tiles in its
 * container and hands the service's events on to the user.
 */
public class MainActivity extends Activity implements DarkFarmService.SessionListener {

    /**
     * Root view inflated from activity_main. layoutSlots places each tile in it by pixel offsets
     * computed from its current width and height.
     */
    private FrameLayout container;
    /**
     * Null until onServiceConnected, and null again after a disconnect or onDestroy. Every use
     * outside onServiceConnected checks for null first.
     */
    private DarkFarmService farmService;
    /**
     * Holds the result of bindService, so unbindService runs only for a binding that was actually
     * made.
     */
    private boolean bound = false;
    /**
     * True between onStart and onStop. It is kept here because the service can connect after
     * onStart, and onServiceConnected then forwards the current value.
     */
    private boolean visible = false;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast assumes the binder is DarkFarmService's LocalBinder, which returns the
            // service instance itself.
            farmService = ((DarkFarmService.LocalBinder) binder).getService();
            farmService.setSessionListener(MainActivity.this);
            farmService.setActivityVisible(visible);
            // If the container has not been measured yet, its width and height are 0 and every
            // tile gets size 0. The layout-change listener then redoes the grid once the real size
            // arrives.
            layoutSlots();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is cleared. bound stays true, so onDestroy still calls
            // unbindService.
            farmService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FarmLog.init(this);
        container = (FrameLayout) getLayoutInflater().inflate(R.layout.activity_main, null);
        setContentView(container);
        // Refaz a grade sempre que o tamanho do contêiner muda.
        container.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // Width and height are compared as right minus left and bottom minus top. A layout
            // pass that only moves the container without resizing it leaves the grid alone.
            if (r - l != or - ol || b - t != ob - ot) layoutSlots();
        });
        // BIND_AUTO_CREATE creates the service if it is not running. The connection is reported
        // later, so farmService is still null when onCreate returns.
        bound = bindService(new Intent(this, DarkFarmService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        visible = true;
        // Before the connection exists, only the field records the change, and onServiceConnected
        // passes it on.
        if (farmService != null) farmService.setActivityVisible(true);
    }

    @Override
    protected void onStop() {
        visible = false;
        if (farmService != null) farmService.setActivityVisible(false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (farmService != null) {
            // The listener is cleared first, so service events raised after this point no longer
            // call into a destroyed screen.
            farmService.setSessionListener(null);
            farmService.detachAllWebViews();
            farmService = null;
        }
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        super.onDestroy();
    }

    /**
     * Equal tiles over the container, ceil(sqrt(n)) columns, in slot-id order. Each tile is
     * visible and interactive.
     */
    private void layoutSlots() {
        // With no service or no active slots, the method returns and the tiles stay where they
        // were.
        if (farmService == null) return;
        List<Integer> ids = farmService.getActiveSlotIds();
        if (ids.isEmpty()) return;
        // Sorting makes each tile's position depend on its slot id rather than on the order the
        // service returns.
        Collections.sort(ids);
        // Example: 5 slots give ceil(sqrt(5)) = ceil(2.236) = 3 columns and (5 + 3 - 1) / 3 = 2
        // rows. On a 1080×1920 container each tile is 360×960, and index 4 goes to column 1, row
        // 1, at (360, 960). Integer division can leave a few unused pixels at the right and bottom
        // edges.
        int cols = (int) Math.ceil(Math.sqrt(ids.size()));
        int rows = (ids.size() + cols - 1) / cols;
        int tileW = container.getWidth() / cols;
        int tileH = container.getHeight() / rows;
        for (int i = 0; i < ids.size(); i++) {
            farmService.updateWebViewBounds(ids.get(i), container,
                    (i % cols) * tileW, (i / cols) * tileH, tileW, tileH, true, true);
        }
    }

    /** O serviço avisa antes de terminar a mudança nos seus mapas: a grade é refeita logo depois. */
    private void relayoutSoon() {
        // The post runs layoutSlots on a later pass of the main thread, after the service's
        // current listener call has returned.
        container.post(this::layoutSlots);
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * A restarting renderer changes the slot's WebView, so the grid is rebuilt.
     */
    @Override
    public void onRendererRestarting(int slotId) {
        relayoutSoon();
    }

    @Override
    public void onPopupBlocked(int slotId) {
        toast("Conta " + slotId + ": janela popup bloqueada.");
    }

    @Override
    public void onPageLoaded(int slotId) {
    }

    @Override
    public void onSessionReady(int slotId) {
        relayoutSoon();
    }

    @Override
    public void onSessionError(int slotId, String message) {
        toast("Conta " + slotId + ": " + message);
    }

    @Override
    public void onSessionEnded(int slotId) {
        relayoutSoon();
    }

    @Override
    public void onAllSessionsEnded() {
        relayoutSoon();
    }

    /**
     * A negative memAvailMb is shown as "?". For example, ECO, unplugged, 31.24, -1, 120 and 100
     * give "ECO · na bateria · 31.2°C · ? MB livres · 120/100". Locale.US keeps the decimal
     * separator a dot.
     */
    @Override
    public void onPowerStateChanged(String tier, boolean plugged, float batteryTemp, int thermalStatus, int memAvailMb, int totalCost, int budget) {
        // Chega a cada broadcast de bateria: vai para o título, não para um Toast.
        setTitle(String.format(Locale.US, "%s · %s · %.1f°C · %s MB livres · %d/%d",
                tier, plugged ? "na tomada" : "na bateria", batteryTemp,
                memAvailMb >= 0 ? String.valueOf(memAvailMb) : "?", totalCost, budget));
    }

    @Override
    public void onSlotHealthAlert(int slotId, String state, String reason) {
        toast("Conta " + slotId + " · " + state + ": " + reason);
        // A health alert both tells the user and rebuilds the grid, since the slot's state has
        // changed.
        relayoutSoon();
    }

    @Override
    public void onExternalNavigationRequested(int slotId, String url) {
        try {
            // The URL is handed to whichever app handles ACTION_VIEW. If none does, the failure is
            // only written to FarmLog and the slot is not told.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            FarmLog.log("ACTIVITY", "Nenhum app abre o link externo: " + url);
        }
    }

    @Override
    public void onSlotTouch(int slotId) {
        // Focus moves to the touched slot. setFocusedSlotId decides which slot gets the focus
        // frame rate, as FrameRateTest shows.
        if (farmService != null) farmService.setFocusedSlotId(slotId);
    }

    @Override
    public void onSlotWokenByTouch(int slotId) {
        // A slot woken from economy sleep by a touch gets focus just as a plain touch does.
        if (farmService != null) farmService.setFocusedSlotId(slotId);
    }

    @Override
    public void onButtonCaptured(int slotId, String payload) {
        toast("Conta " + slotId + ": botão capturado " + payload);
    }

    @Override
    public void onBudgetWarning(int totalCost, int budget, String model) {
        toast("Custo " + totalCost + " acima do orçamento de " + budget + " unidades neste aparelho (" + model + ").");
    }
}
