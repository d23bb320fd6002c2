/*
 * Tests the WebView clients that DarkFarmService attaches to each slot. They cover navigation
 * inside the slot versus handing off outside, blocking non-HTTPS, reporting errors and handling
 * popups. Zoom, desktop mode and mute are reapplied after page loads, a crashed renderer is
 * rebuilt after growing delays, and a learning bridge reports captured buttons. The helpers reach
 * a slot's WebViewClient through its Robolectric shadow and simulate main-frame navigations. A
 * true return means the WebView does not load the URL itself.
 */
package com.dalnorex.mobile.lab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.util.Date;

public class WebViewSlotTest extends FarmTestBase {
    /**
     * JUnit makes a new instance for each test, so the event list starts empty every time.
     */
    private final Events events = new Events();

    private DarkFarmService start(String... urls) {
        return startListened(events, urls).get();
    }

    private static WebViewClient client(DarkFarmService svc, int slotId) {
        return shadowOf(svc.getGameWebView(slotId)).getWebViewClient();
    }

    private static boolean navigate(DarkFarmService svc, int slotId, String url) {
        return client(svc, slotId).shouldOverrideUrlLoading(svc.getGameWebView(slotId), request(url, true));
    }

    /**
     * Builds a renderer-gone detail whose didCrash value is chosen by the caller.
     */
    private static RenderProcessGoneDetail gone(boolean crashed) {
        return new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return crashed; }
            @Override public int rendererPriorityAtExit() { return 0; }
        };
    }

    @Test
    public void backForwardReloadAndNonHttpsBlocked() {
        DarkFarmService svc = start("https://game.example/play");
        WebView wv = svc.getGameWebView(1);
        shadowOf(wv).setCanGoBack(true);
        assertTrue(svc.canGoBack(1));
        // goBack is forwarded because the shadow reports that it can go back. goForward is not,
        // since going forward was never enabled.
        svc.goBack(1);
        assertEquals(1, shadowOf(wv).getGoBackInvocations());
        svc.goForward(1);
        assertEquals(0, shadowOf(wv).getGoForwardInvocations());

        wv.loadUrl("https://game.example/outra-pagina");
        // Reloading goes back to the slot's start URL, not to the page loaded last.
        svc.reloadSlot(1);
        assertEquals("https://game.example/play", shadowOf(wv).getLastLoadedUrl());

        // A plain-http navigation is blocked with a session error. An https subdomain of the same
        // site loads inside the slot.
        assertTrue(navigate(svc, 1, "http://game.example/inseguro"));
        assertTrue(events.has("onSessionError[1, O jogo tentou abrir um endereço sem HTTPS; a navegação foi bloqueada.]"));
        assertFalse(navigate(svc, 1, "https://cdn.game.example/level2"));
    }

    @Test
    public void externalSitesByListOrOtherRootDomainLeaveTheSlot() {
        DarkFarmService svc = start("https://www.roblox.com/games", "https://game.example/");
        // A host under the same root domain stays in the slot even when the query mentions another
        // domain. The same holds when another domain name appears only in the path.
        assertFalse("mesmo domínio raiz", navigate(svc, 1, "https://web.roblox.com/home?ref=x.com"));
        assertFalse(navigate(svc, 2, "https://game.example/netflix.com"));
        assertTrue("lista fixa", navigate(svc, 2, "https://x.com/jogo"));
        assertTrue(navigate(svc, 2, "https://mobile.x.com/jogo"));
        assertTrue(navigate(svc, 2, "https://discord.com/invite/abc"));
        // A host on the fixed list, any of its subdomains, or a different root domain is handed
        // off. Only the last kind is reported through onExternalNavigationRequested.
        assertTrue("outro domínio raiz", navigate(svc, 2, "https://other.example/"));
        idle();
        assertTrue(events.has("onExternalNavigationRequested[2, https://other.example/]"));
        assertFalse(events.has("onExternalNavigationRequested[1"));
    }

    @Test
    public void mainFrameErrorsAreReportedAndPopupsHandled() {
        DarkFarmService svc = start("https://game.example/");
        WebView wv = svc.getGameWebView(1);
        WebViewClient client = client(svc, 1);
        client.onReceivedHttpError(wv, request("https://game.example/img.png", false),
                new WebResourceResponse("image/png", null, 404, "Not Found", null, null));
        client.onReceivedError(wv, request("https://game.example/", true), new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        boolean[] cancelled = {false};
        client.onReceivedSslError(wv, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("game.example", "CA", new Date(), new Date()), "https://game.example/"));
        // Exactly two session errors result from the three callbacks, and one of them is the
        // main-frame DNS failure. The SSL error is cancelled, not proceeded.
        assertEquals(2, events.count("onSessionError"));
        assertTrue(events.has("onSessionError[1, Não foi possível carregar a conta: net::ERR_NAME_NOT_RESOLVED]"));
        assertTrue(cancelled[0]);

        WebChromeClient chrome = shadowOf(wv).getWebChromeClient();
        // A popup from a link with a URL is passed on as an external navigation, and no window is
        // made. A popup with no URL is blocked and reported.
        shadowOf(wv).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://wiki.example/"));
        assertFalse(chrome.onCreateWindow(wv, false, true, null));
        shadowOf(wv).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        assertFalse(chrome.onCreateWindow(wv, false, false, null));
        idle();
        assertTrue(events.has("onExternalNavigationRequested[1, https://wiki.example/]"));
        assertTrue(events.has("onPopupBlocked[1]"));
    }

    @Test
    public void zoomAndDesktopModeAreKeptAndReappliedAfterLoad() {
        DarkFarmService svc = start("https://game.example/");
        WebView wv = svc.getGameWebView(1);
        svc.setSlotZoom(1, 150);
        // At zoom 150 the mobile viewport width is 256. Switching to desktop sets the desktop user
        // agent, reloads once and uses width 683.
        assertTrue(evaluated(wv, "m.content = 'width=256, user-scalable=yes'"));
        svc.setSlotDeviceMode(1, true);
        assertEquals(DarkFarmService.DESKTOP_USER_AGENT, wv.getSettings().getUserAgentString());
        assertEquals(1, shadowOf(wv).getReloadInvocations());
        assertTrue(evaluated(wv, "width=683, user-scalable=yes"));

        // The recorded scripts are cleared so that each check proves a new injection. The settings
        // are applied again on page load and once more 1.5 s later.
        scripts(wv).clear();
        pageLoad(wv);
        assertTrue(evaluated(wv, "width=683, user-scalable=yes"));
        scripts(wv).clear();
        advance(1_500);
        assertTrue("de novo após 1,5 s", evaluated(wv, "width=683, user-scalable=yes"));

        svc.setSlotDeviceMode(1, false);
        // Back in mobile mode, the user agent changes and the width returns to 256.
        assertNotEquals(DarkFarmService.DESKTOP_USER_AGENT, wv.getSettings().getUserAgentString());
        assertTrue(evaluated(wv, "width=256, user-scalable=yes"));
    }

    @Test
    public void muteIsKeptAndReappliedAfterLoad() {
        DarkFarmService svc = start("https://game.example/");
        WebView wv = svc.getGameWebView(1);
        svc.setSlotAudioMute(1, true);
        // Mute is injected as a page flag, applied again on the next page load, and cleared when
        // unmuted.
        assertTrue(evaluated(wv, "window.__dark_muted = true;"));
        scripts(wv).clear();
        pageLoad(wv);
        assertTrue(evaluated(wv, "window.__dark_muted = true;"));
        svc.setSlotAudioMute(1, false);
        assertTrue(evaluated(wv, "window.__dark_muted = false;"));
    }

    @Test
    public void crashedRendererIsRecreatedAfterBackOff() {
        DarkFarmService svc = start("https://game.example/");
        WebView dead = svc.getGameWebView(1);
        // Returning true marks the loss as handled. The dead view is destroyed and the slot is
        // left empty.
        assertTrue(client(svc, 1).onRenderProcessGone(dead, gone(true)));
        assertTrue(shadowOf(dead).wasDestroyCalled());
        assertNull(svc.getGameWebView(1));

        advance(8_000);
        // The first delay for slot 1 is 5 000 + 4 000 = 9 000 ms. At 8 s there is still no view,
        // and at 9 s it exists and loads the start URL.
        assertNull("5 s + 4 s por id de slot", svc.getGameWebView(1));
        advance(1_000);
        assertNotNull(svc.getGameWebView(1));
        assertEquals("https://game.example/", shadowOf(svc.getGameWebView(1)).getLastLoadedUrl());
        assertTrue(events.has("onRendererRestarting[1]"));

        // Recarregado pelo usuário durante o backoff: o backoff não cria outro WebView por cima.
        client(svc, 1).onRenderProcessGone(svc.getGameWebView(1), gone(true));
        // A reload during the wait creates a view. The timer that fires later must leave that view
        // in place.
        svc.reloadSlot(1);
        WebView reloaded = svc.getGameWebView(1);
        advance(20_000);
        assertSame(reloaded, svc.getGameWebView(1));
    }

    @Test
    public void rendererGivesUpAfterFiveRecreations() throws Exception {
        try (TelegramServer telegram = new TelegramServer(app)) {
            DarkFarmService svc = start("https://game.example/");
            // Delays of 5, 15, 45, 120 and 300 s, each plus 4 s for slot 1, yield five rebuilds.
            long[] backoff = {5_000, 15_000, 45_000, 120_000, 300_000};
            for (long delay : backoff) {
                client(svc, 1).onRenderProcessGone(svc.getGameWebView(1), gone(false));
                advance(delay + 4_000);
                assertNotNull(svc.getGameWebView(1));
            }
            assertEquals(5, events.count("onRendererRestarting[1]"));

            // A sixth loss is not rebuilt even after 600 s. It reports an error asking for a
            // reload and sends a Telegram message saying five attempts were made.
            client(svc, 1).onRenderProcessGone(svc.getGameWebView(1), gone(true));
            advance(600_000);
            assertNull(svc.getGameWebView(1));
            assertTrue(events.has("onSessionError[1, O processo do navegador foi encerrado (Crash interno). Toque em recarregar.]"));
            String message = telegram.next();
            assertTrue(message, message.contains("Conta A (slot 1)") && message.contains("após 5 tentativas"));
        }
    }

    @Test
    public void learningReportsCapturedButtonsThroughBridgeAndConsole() throws Exception {
        DarkFarmService svc = start("https://game.example/");
        WebView wv = svc.getGameWebView(1);
        svc.startLearningInSlot(1, "recovery");
        // The injected learning script embeds the mode string passed in.
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("var isRecovery = ('recovery' === 'recovery');"));

        DarkFarmService.DarkGameBridge bridge = (DarkFarmService.DarkGameBridge) shadowOf(wv).getJavascriptInterface("DarkAndroidBridge");
        // A captured button arrives through the bridge named DarkAndroidBridge or through a
        // console line with the capture marker. Both paths send onButtonCaptured for slot 1.
        bridge.onButtonCaptured("{\"label\":\"coletar\"}");
        shadowOf(wv).getWebChromeClient().onConsoleMessage(new ConsoleMessage(
                "[DarkLearnCaptured]: {\"label\":\"jogar\"}", "https://game.example/", 1, ConsoleMessage.MessageLevel.LOG));
        idle();
        assertTrue(events.has("onButtonCaptured[1, {\"label\":\"coletar\"}]"));
        assertTrue(events.has("onButtonCaptured[1, {\"label\":\"jogar\"}]"));

        svc.cancelLearningInSlot(1);
        // Cancelling learning calls the page's cleanup function.
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("window.__darkLearningCleanup()"));
        svc.executeScriptInSlot(1, "window.jogar();");
        // An empty script is not evaluated, so the last one evaluated is still the previous
        // script.
        svc.executeScriptInSlot(1, "");
        assertEquals("window.jogar();", shadowOf(wv).getLastEvaluatedJavascript());
    }
}
