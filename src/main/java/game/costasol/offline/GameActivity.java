/*
 * Hosts a packaged single-player game in a WebView with network loads blocked. On demand, it puts
 * a second WebView for the online lobby on top of it. The game page asks for online play by
 * sending its main frame to the lobby URL; the game view's client cancels that navigation and
 * calls openOnline instead. The online view fetches the lobby and the online game documents itself
 * so it can attach a fixed Content-Security-Policy header, and its subframes may reach only the
 * API path and inline images. Any failure removes the online view, shows the game again and offers
 * a retry.
 */
package game.costasol.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

public final class GameActivity extends Activity {
    private static final String HOST = "https://costasol-server.example";
    private static final String GAME_PATH = HOST + "/game/Costa-Sol-Frecuencia.html";
    private static final String LOBBY = HOST + "/Costa-Sol-Online/";
    private static final String ONLINE_GAME = GAME_PATH + "?online=1";
    /**
     * Header attached to every fetched document: scripts and styles only inline, images only from
     * data URLs, framing only the online game page, and network requests only to the API path.
     */
    static final String CSP = "default-src 'none'; script-src 'unsafe-inline'; style-src 'unsafe-inline'; img-src data:; base-uri 'self'; form-action 'none'; frame-src " + GAME_PATH + "; connect-src " + HOST + "/api/; worker-src 'none'";
    /**
     * Holds both views stacked; the online view is added last, so it covers the game view while it
     * exists.
     */
    private FrameLayout frame;
    private WebView gameView;
    /**
     * Non-null exactly while an online view is attached; every method checks this field to decide
     * which view is current.
     */
    private WebView online;

    // The main frame may only show the lobby, subframes only the online game.
    static boolean allowedDocument(boolean main, String url) {
        return (main ? LOBBY : ONLINE_GAME).equals(url);
    }

    /**
     * A prefix match, so any address below the API path counts, for example HOST + "/api/x".
     */
    static boolean api(String url) { return url.startsWith(HOST + "/api/"); }

    /**
     * Only a direct main-frame navigation to the exact lobby URL counts; redirects and subframe
     * navigations never open the online view.
     */
    static boolean opensOnline(boolean mainFrame, boolean redirect, String url) {
        return mainFrame && !redirect && LOBBY.equals(url);
    }

    // Fetches an HTML document directly so it is served with the app's CSP header.
    private static WebResourceResponse fetchDocument(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Redirects are not followed, so a 3xx reply fails the status check below instead of
        // loading another address.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(12000);
        try {
            String type = connection.getContentType();
            // Only a 200 with a text/html media type passes; parameters after ';' are ignored, so
            // "text/html; charset=utf-8" is accepted.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || type == null || !"text/html".equalsIgnoreCase(type.split(";", 2)[0].trim())) {
                throw new IOException("Lobby document unavailable");
            }
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = input.read(buffer)) != -1;) {
                    // Caps the body at 8 MiB: with 8_388_000 bytes already buffered, another
                    // 8192-byte chunk makes 8_396_192, so the read aborts before writing it.
                    if (bytes.size() + count > 8_388_608) throw new IOException("Document too large");
                    bytes.write(buffer, 0, count);
                }
                // The server's own headers are dropped; the response always declares UTF-8 and
                // carries only the CSP header.
                return new WebResourceResponse("text/html", "UTF-8", HttpURLConnection.HTTP_OK, "OK", Collections.singletonMap("Content-Security-Policy", CSP), new ByteArrayInputStream(bytes.toByteArray()));
            }
        } finally {
            // Runs both after a successful read and after any IOException thrown above.
            connection.disconnect();
        }
    }

    /**
     * Both views share these settings, and only the offline game view passes true. The empty
     * download listener means download links do nothing.
     */
    private WebView webView(boolean blockNetwork) {
        WebView result = new WebView(this);
        WebSettings settings = result.getSettings();
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setBlockNetworkLoads(blockNetwork);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true);
        result.setDownloadListener((url, agent, disposition, media, size) -> { });
        return result;
    }

    /**
     * API 30 and later use the insets controller, and older versions use the visibility flags; in
     * both cases a swipe shows the bars only for a moment.
     */
    private void immersive() {
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.systemBars());
            }
        } else {
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Reapplied each time focus returns, since the system bars can come back while focus is
        // elsewhere, such as during the unavailable dialog.
        if (focused) immersive();
    }

    /**
     * Precondition: online is non-null. Clearing the field first makes later callbacks from the
     * old view fail the source check in unavailable.
     */
    private void closeOnline() {
        WebView old = online;
        online = null;
        old.stopLoading();
        frame.removeView(old);
        old.destroy();
        gameView.setVisibility(View.VISIBLE);
        gameView.onResume();
    }

    @Override
    public void onBackPressed() {
        if (online != null) closeOnline();
        else super.onBackPressed();
    }

    private void unavailable(WebView source) {
        // Ignores reports from a view that is already closed or replaced, and never shows a dialog
        // on a finishing or destroyed activity.
        if (source != online || isFinishing() || isDestroyed()) return;
        closeOnline();
        // The negative button only dismisses, so the solo game stays shown; the positive button
        // calls openOnline again.
        new AlertDialog.Builder(this).setMessage("Онлайн недоступен. Соло работает без сети.")
                .setNegativeButton("В соло", null)
                .setPositiveButton("Повторить", (dialog, which) -> openOnline()).show();
    }

    private void openOnline() {
        // Keeps at most one online view.
        if (online != null) return;
        gameView.onPause();
        gameView.setVisibility(View.GONE);
        online = webView(false);
        online.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the navigation. Every redirect is cancelled, and other
                // navigations go ahead only when allowedDocument accepts that URL for that kind of frame.
                return request.isRedirect() || !allowedDocument(request.isForMainFrame(), request.getUrl().toString());
            }

            // Called off the UI thread, which is why the failure handler is posted with
            // runOnUiThread.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String address = request.getUrl().toString();
                if (allowedDocument(request.isForMainFrame(), address) && "GET".equals(request.getMethod())) {
                    try {
                        return fetchDocument(address);
                    } catch (IOException reason) {
                        // After a failure, control falls through to the 403 reply below.
                        runOnUiThread(() -> unavailable(view));
                    }
                } else if (!request.isForMainFrame() && (api(address) || address.startsWith("data:image/"))) {
                    // Null lets the WebView load the request normally. Only subframe requests
                    // reach this branch, so main-frame requests to the API are blocked.
                    return null;
                }
                return new WebResourceResponse("text/plain", "UTF-8", HttpURLConnection.HTTP_FORBIDDEN, "Blocked", null, null);
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors on the main frame, on any API call or on the online game frame close the
                // online view; other failed loads are ignored.
                if (request.isForMainFrame() || api(request.getUrl().toString()) || ONLINE_GAME.equals(request.getUrl().toString()))
                    unavailable(view);
            }
        });
        frame.addView(online);
        online.loadUrl(LOBBY);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        frame = new FrameLayout(this);
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams layout = window.getAttributes();
            // On API 30 and later the page may draw into every cutout; on 28 and 29, only into
            // short-edge cutouts.
            layout.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(layout);
        }
        gameView = webView(true);
        frame.addView(gameView);
        setContentView(frame);
        immersive();
        gameView.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Always returns true, so the game view never leaves its packaged page.
                if (opensOnline(request.isForMainFrame(), request.isRedirect(), request.getUrl().toString())) openOnline();
                return true;
            }
        });
        try (InputStream input = getAssets().open("game.html")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1; ) bytes.write(buffer, 0, count);
            // The asset is decoded as UTF-8, and the same base URL is used as both the base and
            // the history URL.
            gameView.loadDataWithBaseURL("https://costasol.invalid/", bytes.toString(StandardCharsets.UTF_8.name()), "text/html", null, "https://costasol.invalid/");
        } catch (IOException fatal) {
            // The activity cannot run without the packaged page, so a read failure ends startup.
            throw new IllegalStateException("Cannot read packaged game", fatal);
        }
    }

    @Override
    protected void onPause() {
        (online != null ? online : gameView).onPause();
        // pauseTimers applies to every WebView in the process, so it also stops the online view's
        // timers; onResume undoes both steps in reverse order.
        gameView.pauseTimers();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        gameView.resumeTimers();
        (online != null ? online : gameView).onResume();
    }

    @Override
    protected void onDestroy() {
        // Removes the online view first. closeOnline also resumes gameView, which is destroyed
        // right after.
        if (online != null) closeOnline();
        frame.removeView(gameView);
        gameView.destroy();
        super.onDestroy();
    }
}
