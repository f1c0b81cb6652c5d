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

import com.sun.net.httpserver.HttpServer;

import game.costasol.server.OnlineServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private static final String HOST = "https://costasol-server.example";
    private static final String LOBBY = HOST + "/Costa-Sol-Online/";
    private static final String ONLINE_GAME = HOST + "/game/Costa-Sol-Frecuencia.html?online=1";
    private static final String API = HOST + "/api/score";
    // The origin that HOST is served from in this JVM: the stand-in, or a faulty server of a test.
    private static final String SERVER = "costasol.server";
    private static String standIn;

    private ActivityController<GameActivity> controller;
    private GameActivity activity;
    private FrameLayout frame;

    private static String origin(HttpServer server) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /**
     * Starts the stand-in once and maps HOST to it: a URL handler, set once per JVM, sends HOST's
     * https requests to the origin in SERVER with the same path and query, and other hosts to the
     * JDK's own handler.
     */
    @BeforeClass
    public static void serveOnline() throws IOException {
        // The property doubles as a once-per-JVM flag: URL.setURLStreamHandlerFactory throws an
        // Error on a second call, so the handler is installed only while SERVER has never been
        // set.
        if (System.getProperty(SERVER) == null) {
            URL direct = new URL(HOST);
            // Returning null for every protocol but https lets the JDK use its default handlers
            // for them.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL url) throws IOException {
                    // direct was built before the factory was set, so it holds the JDK's own https
                    // handler, and new URL(direct, spec) reuses it for a same-protocol spec
                    // instead of looping back here. For HOST, getFile keeps path and query, so
                    // ".../game/Costa-Sol-Frecuencia.html?online=1" becomes SERVER +
                    // "/game/Costa-Sol-Frecuencia.html?online=1".
                    return (url.getHost().equals(direct.getHost()) ? new URL(System.getProperty(SERVER) + url.getFile()) : new URL(direct, url.toExternalForm())).openConnection();
                }
            });
            standIn = origin(OnlineServer.start());
        }
        System.setProperty(SERVER, standIn);
    }

    @Before
    public void start() {
        // setup() runs create, start and resume, so each test gets a fresh, visible activity.
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        // Index 0 of this frame holds the game view and index 1 holds the online view while it is
        // open.
        frame = (FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Only the frame flag, redirect flag, method and URL vary; the gesture is always true and the
     * headers are always empty.
     */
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

    /**
     * The shadow returns the client the activity installed, so tests can invoke its callbacks
     * without loading pages.
     */
    private static WebViewClient client(WebView view) { return shadowOf(view).getWebViewClient(); }

    // Plays the game page's link to the lobby, as the game view's client sees it.
    private boolean navigate(boolean main, boolean redirect, String url) {
        return client(game()).shouldOverrideUrlLoading(game(), request(main, redirect, "GET", url));
    }

    /**
     * Asks the online view's client, so an online view must already be open.
     */
    private WebResourceResponse intercept(boolean main, String method, String url) {
        return client(online()).shouldInterceptRequest(online(), request(main, false, method, url));
    }

    private void assertClosedWithDialog() {
        // Runs the work the client posted to the main looper, so the view removal and the dialog
        // exist before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, frame.getChildCount());
        assertEquals(View.VISIBLE, game().getVisibility());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Онлайн недоступен. Соло работает без сети.", shadowOf(dialog).getMessage().toString());
    }

    private void answer(int button) {
        // Idling after the click lets the dialog's handler finish before the caller asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String read(InputStream input) throws IOException {
        // try-with-resources on the existing variable closes the stream even when reading fails.
        try (input) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void startsWithPackagedGameOffline() throws IOException {
        assertEquals(1, frame.getChildCount());
        // The game page's network loads are blocked, and its base URL lies in a reserved top-level
        // domain that never resolves.
        assertTrue(game().getSettings().getBlockNetworkLoads());
        var load = shadowOf(game()).getLastLoadDataWithBaseURL();
        assertEquals("https://costasol.invalid/", load.baseUrl);
        assertEquals(read(activity.getAssets().open("game.html")), load.data);
        assertTrue(load.data.contains("href=\"" + LOBBY + "\""));
    }

    @Test
    public void onlyLobbyLinkOpensOneOnlineView() {
        // A subframe, a redirect, or the online game URL is overridden (true) yet opens nothing;
        // only a main-frame, non-redirect GET to LOBBY opens the online view.
        assertTrue(navigate(false, false, LOBBY));
        assertTrue(navigate(true, true, LOBBY));
        assertTrue(navigate(true, false, ONLINE_GAME));
        assertEquals(1, frame.getChildCount());
        assertEquals(View.VISIBLE, game().getVisibility());
        assertTrue(navigate(true, false, LOBBY));
        assertEquals(2, frame.getChildCount());
        assertEquals(View.GONE, game().getVisibility());
        assertFalse(online().getSettings().getBlockNetworkLoads());
        assertEquals(LOBBY, shadowOf(online()).getLastLoadedUrl());
        WebView first = online();
        // A second lobby link reuses the same online view rather than adding a third child.
        assertTrue(navigate(true, false, LOBBY));
        assertEquals(2, frame.getChildCount());
        assertSame(first, online());
    }

    @Test
    public void onlineViewFiltersRequestsAndNavigations() {
        navigate(true, false, LOBBY);
        // null lets the WebView load normally: a subframe GET on HOST and a data: URL pass.
        assertNull(intercept(false, "GET", API));
        assertNull(intercept(false, "GET", "data:image/png;base64,AA=="));
        for (WebResourceResponse blocked : new WebResourceResponse[] {intercept(true, "GET", API),
                intercept(false, "GET", "https://other.example/x.js"), intercept(true, "POST", LOBBY)}) {
            // Blocked are a main-frame API request, any other host, and a POST even to the lobby.
            assertEquals(403, blocked.getStatusCode());
        }
        WebViewClient client = client(online());
        // Only a main-frame lobby load or a subframe online-game load proceeds (false); a
        // redirect, a main-frame game load and a subframe API load are overridden.
        assertFalse(client.shouldOverrideUrlLoading(online(), request(true, false, "GET", LOBBY)));
        assertFalse(client.shouldOverrideUrlLoading(online(), request(false, false, "GET", ONLINE_GAME)));
        assertTrue(client.shouldOverrideUrlLoading(online(), request(true, true, "GET", LOBBY)));
        assertTrue(client.shouldOverrideUrlLoading(online(), request(true, false, "GET", ONLINE_GAME)));
        assertTrue(client.shouldOverrideUrlLoading(online(), request(false, false, "GET", API)));
        assertEquals(2, frame.getChildCount());
    }

    @Test
    public void loadErrorsCloseOnlineAndOfferRetry() {
        // Each of these errors closes the online view: a main-frame error on another host, or a
        // subframe error for the API or the online game.
        for (WebResourceRequest failed : new WebResourceRequest[] {request(true, false, "GET", "https://other.example/"),
                request(false, false, "GET", API), request(false, false, "GET", ONLINE_GAME)}) {
            navigate(true, false, LOBBY);
            client(online()).onReceivedError(online(), failed, null);
            assertClosedWithDialog();
            answer(AlertDialog.BUTTON_NEGATIVE);
            assertEquals(1, frame.getChildCount());
            assertEquals(View.VISIBLE, game().getVisibility());
        }
        navigate(true, false, LOBBY);
        WebView closed = online();
        // A favicon error on HOST is ignored and the online view stays open.
        client(closed).onReceivedError(closed, request(false, false, "GET", HOST + "/favicon.ico"), null);
        assertEquals(2, frame.getChildCount());
        client(closed).onReceivedError(closed, request(true, false, "GET", LOBBY), null);
        // The positive button reopens online with a new view loading LOBBY.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, frame.getChildCount());
        assertEquals(LOBBY, shadowOf(online()).getLastLoadedUrl());
        // Errors from the view already closed no longer touch the frame, so two children remain.
        client(closed).onReceivedError(closed, request(true, false, "GET", LOBBY), null);
        assertEquals(2, frame.getChildCount());
    }

    @Test
    public void backClosesOnlineElseFinishes() {
        navigate(true, false, LOBBY);
        WebView online = online();
        // Back first closes and destroys the online view; only when the game view is alone does
        // back finish the activity.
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
        // Pause and resume reach the view on top: the game view first, then the online view once
        // it is open.
        controller.pause();
        assertTrue(shadowOf(game).wasOnPauseCalled());
        controller.resume();
        navigate(true, false, LOBBY);
        WebView online = online();
        controller.pause();
        assertTrue(shadowOf(online).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(online).wasOnResumeCalled());
        // Destroying the activity removes both views from the frame and destroys each.
        controller.stop().destroy();
        assertEquals(0, frame.getChildCount());
        assertTrue(shadowOf(online).wasDestroyCalled());
        assertTrue(shadowOf(game).wasDestroyCalled());
    }

    private void assertServed(boolean main, String url, String body) throws IOException {
        WebResourceResponse response = intercept(main, "GET", url);
        assertEquals(200, response.getStatusCode());
        assertEquals("text/html", response.getMimeType());
        assertEquals("UTF-8", response.getEncoding());
        // The CSP header must be the only header the app attaches.
        assertEquals(Collections.singletonMap("Content-Security-Policy", GameActivity.CSP), response.getResponseHeaders());
        assertEquals(body, read(response.getData()));
    }

    @Test
    public void onlineDocumentsComeWithTheAppsPolicy() throws IOException {
        navigate(true, false, LOBBY);
        assertServed(true, LOBBY, OnlineServer.LOBBY);
        assertServed(false, ONLINE_GAME, OnlineServer.GAME);
        assertEquals(2, frame.getChildCount());
    }

    // Serves every path with one reply: a status, a type and a body of the given size.
    private static HttpServer faulty(int status, String type, int size) throws IOException {
        // Port 0 asks for a free loopback port, which origin later reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The Location header gives the 302 case a real lobby target, yet the test still
            // expects that reply to be blocked.
            exchange.getResponseHeaders().set("Location", standIn + "/Costa-Sol-Online/");
            // A positive size sets Content-Length to that exact byte count.
            exchange.sendResponseHeaders(status, size);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(new byte[size]);
            } catch (IOException aborted) {
                // The app stops reading an oversized body.
            }
        });
        server.start();
        return server;
    }

    @Test
    public void badDocumentsAreBlockedAndCloseOnline() throws IOException {
        // Four replies must each be refused: a 404, a 302, a non-HTML type, and a body of
        // 8_388_609 bytes, one more than 8 × 1024 × 1024.
        for (HttpServer server : new HttpServer[] {faulty(404, "text/html", 10), faulty(302, "text/html", 10),
                faulty(200, "application/json", 10), faulty(200, "text/html", 8_388_609)}) {
            System.setProperty(SERVER, origin(server));
            try {
                navigate(true, false, LOBBY);
                // A refused main-frame document yields 403 and also closes the online view behind
                // the dialog.
                assertEquals(403, intercept(true, "GET", LOBBY).getStatusCode());
                assertClosedWithDialog();
                answer(AlertDialog.BUTTON_NEGATIVE);
            } finally {
                server.stop(0);
                System.setProperty(SERVER, standIn);
            }
        }
    }
}
