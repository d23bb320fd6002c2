/*
 * Drives MainActivity against a DarkFarmService in Robolectric. The activity binds to the service,
 * which adds the slot WebViews to the activity's content container as side-by-side tiles, forwards
 * touches, errors and external links, and takes the views out when the activity is destroyed. The
 * second test calls the service's bounds API directly on a bare container. It checks translation,
 * clipping, touch filtering and overlay hiding without any activity.
 */
package com.dalnorex.mobile.lab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends FarmTestBase {

    /** Android's part: the bound service hands its binder to the activity. */
    private ActivityController<MainActivity> openBoundTo(ServiceController<DarkFarmService> service) {
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DarkFarmService.class), service.get().onBind(null));
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return activity;
    }

    @Test
    public void activityBindsServiceShowsSlotsAndHandsEventsOn() {
        ServiceController<DarkFarmService> service = createService();
        ActivityController<MainActivity> activity = openBoundTo(service);
        // The first child of android.R.id.content is the container that receives the slot tiles.
        FrameLayout container = (FrameLayout) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);

        send(service, startIntent(1, "https://a.example/", "A"));
        send(service, startIntent(2, "https://b.example/", "B"));
        WebView one = service.get().getGameWebView(1);
        WebView two = service.get().getGameWebView(2);
        assertSame(container, one.getParent());
        assertSame(container, two.getParent());
        // Two slots split the width in half. Slot 1 sits at translationX 0 and slot 2 at one tile
        // width, both at full container height. For example, a 1000-pixel container gives
        // 500-pixel tiles with slot 2 at x=500.
        int tileW = container.getWidth() / 2;
        assertEquals(tileW, one.getLayoutParams().width);
        assertEquals(container.getHeight(), two.getLayoutParams().height);
        assertEquals(tileW, (int) two.getTranslationX());

        // Um toque foca a conta 2: ela passa a 60 FPS e a conta 1 ao ritmo de fundo.
        touch(two, MotionEvent.ACTION_DOWN, 10, 10);
        idle();
        // The first field of the scheduler string is the frame rate. The touched slot moves to 60
        // with the second flag false, and the other slot gets the background rate of 20 with that
        // flag true.
        assertEquals("60 false false", lastScheduler(two));
        assertEquals("20 true false", lastScheduler(one));

        // An HTTP error on a main-frame request of slot 1 appears as a toast that names the
        // account number and the status code.
        shadowOf(one).getWebViewClient().onReceivedHttpError(one, FarmTestBase.request("https://a.example/", true),
                new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
        assertEquals("Conta 1: O site respondeu com erro HTTP 503.", ShadowToast.getTextOfLatestToast());

        // Returning true means the slot does not load the link itself. Instead an ACTION_VIEW
        // intent with the same URL is started, which idle() lets go through.
        assertTrue(shadowOf(one).getWebViewClient().shouldOverrideUrlLoading(one,
                FarmTestBase.request("https://discord.gg/convite", true)));
        idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://discord.gg/convite", opened.getDataString());

        // Once the activity is paused and stopped, the slot that had focus also drops to the
        // background rate.
        activity.pause().stop();
        assertEquals("20 true false", lastScheduler(two));
        // Destroying the activity takes the service's WebViews out of its container.
        activity.destroy();
        assertNull(one.getParent());
    }

    @Test
    public void boundsClipOverlaysAndTouchFiltering() {
        Events events = new Events();
        DarkFarmService svc = startListened(events, "https://a.example/").get();
        FrameLayout container = new FrameLayout(app);
        WebView wv = svc.getGameWebView(1);

        // Twelve-argument form: position 10,20, size 300x200, four clip values, then two flags.
        // The third clip value of 100 cuts the 300-wide view down to a 200-wide clip rect.
        svc.updateWebViewBounds(1, container, 10, 20, 300, 200, 0, 0, 100, 0, true, true);
        assertEquals(10f, wv.getTranslationX(), 0f);
        assertEquals(new Rect(0, 0, 200, 200), wv.getClipBounds());
        // x=250 lies past the clip's right edge at 200, so the touch is not consumed and no
        // onSlotTouch event fires.
        assertFalse("fora do recorte", touch(wv, MotionEvent.ACTION_DOWN, 250, 50));
        assertFalse(events.has("onSlotTouch"));
        touch(wv, MotionEvent.ACTION_DOWN, 50, 50);
        assertTrue(events.has("onSlotTouch[1]"));

        // Tamanho ainda não medido: usa o último tamanho válido.
        svc.updateWebViewBounds(1, container, 10, 20, 0, 0, true, false);
        assertEquals(300, wv.getLayoutParams().width);
        // With no measured size, the view is also parked at translationX -35000, off screen, until
        // a real size arrives.
        assertEquals(-35000f, wv.getTranslationX(), 0f);

        svc.updateWebViewBounds(1, container, 10, 20, 300, 200, true, false);
        // With the last flag false, even a touch inside the clip is refused.
        assertFalse("não interativa", touch(wv, MotionEvent.ACTION_DOWN, 50, 50));

        svc.setGlobalOverlaysVisible(false);
        // Hiding overlays moves the view to translationY -35000. Showing them again restores the
        // stored y of 20.
        assertEquals(-35000f, wv.getTranslationY(), 0f);
        svc.setGlobalOverlaysVisible(true);
        assertEquals(20f, wv.getTranslationY(), 0f);

        // Limites novos enquanto os overlays estão ocultos valem quando eles voltam.
        svc.setGlobalOverlaysVisible(false);
        svc.updateWebViewBounds(1, container, 10, 20, 300, 200, 0, 0, 100, 0, true, true);
        svc.setGlobalOverlaysVisible(true);
        assertEquals(new Rect(0, 0, 200, 200), wv.getClipBounds());
        touch(wv, MotionEvent.ACTION_DOWN, 50, 50);
        // The count is 2 because the earlier touch at 50,50 also counted. The refused touch while
        // the slot was not interactive did not.
        assertEquals(2, events.count("onSlotTouch[1]"));

        svc.detachWebView(1);
        assertNull(wv.getParent());
        // detachAllWebViews must still leave the view without a parent after a bounds update that
        // follows the single-slot detach.
        svc.updateWebViewBounds(1, container, 0, 0, 300, 200, true, true);
        svc.detachAllWebViews();
        assertNull(wv.getParent());
    }
}
