package game.costasol.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private static final String HOST = "https://costasol-server.example";
    private static final String ONLINE = HOST + "/Costa-Sol-Online/";
    private static final String WORLD = HOST + "/game/Costa-Sol-Frecuencia.html?online=1";
    private static final String API = HOST + "/api/score";

    private ActivityController<GameActivity> controller;
    private GameActivity activity;
    private FrameLayout frame;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        frame = (FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static WebResourceRequest request(boolean main, boolean redirect, String method, String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return main; }
            @Override public boolean isRedirect() { return redirect; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private WebView game() { return (WebView) frame.getChildAt(0); }

    private WebView online() { return (WebView) frame.getChildAt(1); }

    private static WebViewClient client(WebView view) { return shadowOf(view).getWebViewClient(); }

    // Plays the game page's link to the lobby, as the game view's client sees it.
    private boolean navigate(boolean main, boolean redirect, String url) {
        return client(game()).shouldOverrideUrlLoading(game(), request(main, redirect, "GET", url));
    }

    private WebResourceResponse intercept(boolean main, String method, String url) {
        return client(online()).shouldInterceptRequest(online(), request(main, false, method, url));
    }

    private void assertClosedWithDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, frame.getChildCount());
        assertEquals(View.VISIBLE, game().getVisibility());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Онлайн недоступен. Соло работает без сети.", shadowOf(dialog).getMessage().toString());
    }

    private void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String read(InputStream input) throws IOException {
        try (input) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void startsWithPackagedGameOffline() throws IOException {
        assertEquals(1, frame.getChildCount());
        assertTrue(game().getSettings().getBlockNetworkLoads());
        var load = shadowOf(game()).getLastLoadDataWithBaseURL();
        assertEquals("https://costasol.invalid/", load.baseUrl);
        assertEquals(read(activity.getAssets().open("game.html")), load.data);
        assertTrue(load.data.contains("href=\"" + ONLINE + "\""));
    }

    @Test
    public void onlyLobbyLinkOpensOneOnlineView() {
        assertTrue(navigate(false, false, ONLINE));
        assertTrue(navigate(true, true, ONLINE));
        assertTrue(navigate(true, false, WORLD));
        assertEquals(1, frame.getChildCount());
        assertEquals(View.VISIBLE, game().getVisibility());
        assertTrue(navigate(true, false, ONLINE));
        assertEquals(2, frame.getChildCount());
        assertEquals(View.GONE, game().getVisibility());
        assertFalse(online().getSettings().getBlockNetworkLoads());
        assertEquals(ONLINE, shadowOf(online()).getLastLoadedUrl());
        WebView first = online();
        assertTrue(navigate(true, false, ONLINE));
        assertEquals(2, frame.getChildCount());
        assertSame(first, online());
    }

    @Test
    public void onlineViewFiltersRequestsAndNavigations() {
        navigate(true, false, ONLINE);
        assertNull(intercept(false, "GET", API));
        assertNull(intercept(false, "GET", "data:image/png;base64,AA=="));
        for (WebResourceResponse blocked : new WebResourceResponse[] {intercept(true, "GET", API),
                intercept(false, "GET", "https://other.example/x.js"), intercept(true, "POST", ONLINE)}) {
            assertEquals(403, blocked.getStatusCode());
        }
        WebViewClient client = client(online());
        assertFalse(client.shouldOverrideUrlLoading(online(), request(true, false, "GET", ONLINE)));
        assertFalse(client.shouldOverrideUrlLoading(online(), request(false, false, "GET", WORLD)));
        assertTrue(client.shouldOverrideUrlLoading(online(), request(true, true, "GET", ONLINE)));
        assertTrue(client.shouldOverrideUrlLoading(online(), request(true, false, "GET", WORLD)));
        assertTrue(client.shouldOverrideUrlLoading(online(), request(false, false, "GET", API)));
        assertEquals(2, frame.getChildCount());
    }

    @Test
    public void loadErrorsCloseOnlineAndOfferRetry() {
        for (WebResourceRequest failed : new WebResourceRequest[] {request(true, false, "GET", "https://other.example/"),
                request(false, false, "GET", API), request(false, false, "GET", WORLD)}) {
            navigate(true, false, ONLINE);
            client(online()).onReceivedError(online(), failed, null);
            assertClosedWithDialog();
            answer(AlertDialog.BUTTON_NEGATIVE);
            assertEquals(1, frame.getChildCount());
            assertEquals(View.VISIBLE, game().getVisibility());
        }
        navigate(true, false, ONLINE);
        WebView closed = online();
        client(closed).onReceivedError(closed, request(false, false, "GET", HOST + "/favicon.ico"), null);
        assertEquals(2, frame.getChildCount());
        client(closed).onReceivedError(closed, request(true, false, "GET", ONLINE), null);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, frame.getChildCount());
        assertEquals(ONLINE, shadowOf(online()).getLastLoadedUrl());
        client(closed).onReceivedError(closed, request(true, false, "GET", ONLINE), null);
        assertEquals(2, frame.getChildCount());
    }

    @Test
    public void backClosesOnlineElseFinishes() {
        navigate(true, false, ONLINE);
        WebView online = online();
        activity.onBackPressed();
        assertEquals(1, frame.getChildCount());
        assertTrue(shadowOf(online).wasDestroyCalled());
        assertEquals(View.VISIBLE, game().getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecycleReachesCurrentViewAndDestroysBoth() {
        WebView game = game();
        controller.pause();
        assertTrue(shadowOf(game).wasOnPauseCalled());
        controller.resume();
        navigate(true, false, ONLINE);
        WebView online = online();
        controller.pause();
        assertTrue(shadowOf(online).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(online).wasOnResumeCalled());
        controller.stop().destroy();
        assertEquals(0, frame.getChildCount());
        assertTrue(shadowOf(online).wasDestroyCalled());
        assertTrue(shadowOf(game).wasDestroyCalled());
    }
}
