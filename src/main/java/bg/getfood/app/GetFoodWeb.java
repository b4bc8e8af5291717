/*
 * Hosts the recipe site in a WebView, keeps main-frame navigation on the site and passes other
 * links to the system, and reports page results to the caller through Events. Page loads report
 * failure on main-frame errors; successful loads hide the site's header and footer by script and
 * then report success. The Chrome client hands full-screen video to the host one view at a time,
 * and a web message listener accepts a Base64 PDF from the planner page. Callers construct it,
 * call start with a site path, route back presses to back, and call close once at the end.
 */
package bg.getfood.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

final class GetFoodWeb {
    // Hides the site's own header and footer inside the app.
    private static final String PRESENTATION = """
            (() => {
                for (const element of document.querySelectorAll('body > header.top, body > footer.footer')) {
                    element.style.setProperty('display', 'none', 'important');
                }
            })();
            """;

    /**
     * Compared exactly with the page URL's path in isPlanner, so a planner URL without the
     * trailing slash, or with extra segments, is not accepted.
     */
    private static final String PLANNER = "/sedmichno-menu/";
    /**
     * Upper bound in bytes for a PDF received from the page; receivePdf also derives the longest
     * accepted Base64 text from it.
     */
    private static final int MAX_PDF = 1_048_576;
    /**
     * Callbacks from the web clients to the host, all made on the WebView's thread; failed can
     * fire more than once for one page when several main-frame errors arrive.
     */
    interface Events {
        void loaded();
        void failed();
        void enterFullscreen(View view);
        void exitFullscreen();
        void savePdf(byte[] bytes);
    }

    final WebView view;
    private final MainActivity activity;
    private final Events events;
    /**
     * Set by start so that the first finished load on the site clears the back history, making
     * that page the bottom of the back stack.
     */
    private boolean resetHistory;
    /**
     * Set by main-frame errors and cleared at each page start; while set, the script is skipped
     * and loaded is not reported.
     */
    private boolean error;
    /**
     * Non-null only while a custom view is shown; at most one is held at a time.
     */
    private WebChromeClient.CustomViewCallback fullscreenCallback;

    GetFoodWeb(MainActivity activity, Events events) {
        this.activity = activity;
        this.events = events;
        view = new WebView(activity);
        view.setBackgroundColor(MainActivity.PAPER);

        WebSettings settings = view.getSettings();
        settings.setUserAgentString(settings.getUserAgentString() + " " + RecipeRepository.USER_AGENT);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, false);
        // The listener is registered only where the feature exists; without it the page gets no
        // GetFoodPdf object and PDFs never arrive.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(
                    view,
                    "GetFoodPdf",
                    Collections.singleton(RecipeRepository.SITE),
                    (web, message, origin, main, reply) -> {
                        // Messages are dropped silently unless they come from the main frame, from
                        // an origin that passes trusted, while the current page is the planner.
                        if (main && RecipeRepository.trusted(origin.toString()) && isPlanner(web.getUrl())) {
                            receivePdf(message.getData());
                        }
                    }
            );
        }

        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView web, WebResourceRequest request) {
                // Subframe navigations are left to the WebView unchanged.
                if (!request.isForMainFrame()) return false;
                Uri uri = request.getUrl();
                if (RecipeRepository.trusted(uri.toString())) return false;
                // Anything that fails trusted is handed to openExternal, and returning true
                // cancels the in-view load.
                openExternal(uri);
                return true;
            }

            @Override
            public void onPageStarted(WebView web, String url, Bitmap icon) {
                error = false;
            }

            @Override
            public void onReceivedError(WebView web, WebResourceRequest request, WebResourceError ignored) {
                if (request.isForMainFrame()) showError();
            }

            @Override
            public void onReceivedHttpError(
                    WebView web,
                    WebResourceRequest request,
                    WebResourceResponse response
            ) {
                // Only main-frame statuses of 400 or above count; failed subresources do not mark
                // the page as failed.
                if (request.isForMainFrame() && response.getStatusCode() >= 400) showError();
            }

            @Override
            public void onPageFinished(WebView web, String url) {
                if (error || !RecipeRepository.trusted(url)) return;
                if (resetHistory) {
                    web.clearHistory();
                    resetHistory = false;
                }
                // loaded fires from the script callback, and only if the view is still on the same
                // URL with no error since, so a quick navigation away does not report the earlier
                // page.
                web.evaluateJavascript(PRESENTATION, ignored -> {
                    if (url.equals(web.getUrl()) && !error) events.loaded();
                });
            }
        });
        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View content, CustomViewCallback callback) {
                // A second custom view while one is shown is dismissed at once, so only one
                // callback is ever held.
                if (fullscreenCallback != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                fullscreenCallback = callback;
                events.enterFullscreen(content);
            }

            @Override
            public void onHideCustomView() {
                closeFullscreen();
            }
        });
    }

    void start(String path) {
        String url = RecipeRepository.SITE + path;
        if (!RecipeRepository.trusted(url)) return;
        resetHistory = true;
        view.loadUrl(url);
    }

    boolean back() {
        // Back closes full screen first, then steps through history; false tells the caller
        // nothing was handled here.
        if (fullscreenCallback != null) {
            closeFullscreen();
            return true;
        }
        if (view.canGoBack()) {
            view.goBack();
            return true;
        }
        return false;
    }

    void close() {
        // Full screen ends before the view is detached and destroyed, so the host removes the
        // custom view first; the object must not be used after this.
        closeFullscreen();
        view.stopLoading();
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup group) group.removeView(view);
        view.destroy();
    }

    private void closeFullscreen() {
        if (fullscreenCallback == null) return;
        // The field is cleared before the callbacks run, so any nested call to closeFullscreen
        // returns at once instead of hiding twice.
        WebChromeClient.CustomViewCallback callback = fullscreenCallback;
        fullscreenCallback = null;
        events.exitFullscreen();
        callback.onCustomViewHidden();
    }

    private void showError() {
        error = true;
        events.failed();
    }

    private void openExternal(Uri uri) {
        String scheme = uri.getScheme();
        // Only https, mailto and tel links leave the app; for example an http link is ignored with
        // no message.
        if (!"https".equals(scheme) && !"mailto".equals(scheme) && !"tel".equals(scheme)) return;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException error) {
            activity.toast("Няма приложение за тази връзка.");
        }
    }

    private static boolean isPlanner(String url) {
        return RecipeRepository.trusted(url) && PLANNER.equals(Uri.parse(url).getPath());
    }

    private void receivePdf(String encoded) {
        // Longest Base64 text that can still decode to at most MAX_PDF bytes.
        if (encoded != null && encoded.length() > 4 * ((MAX_PDF + 2) / 3)) {
            activity.toast("PDF файлът е твърде голям.");
            return;
        }
        try {
            // Null is treated as empty text, which decodes to zero bytes and then fails the length
            // check.
            byte[] bytes = Base64.decode(encoded == null ? "" : encoded, Base64.NO_WRAP);
            // The minimum of 20 bytes guarantees the five header bytes exist before they are read
            // and compared with the PDF signature.
            if (bytes.length > MAX_PDF || bytes.length < 20
                    || !new String(bytes, 0, 5, StandardCharsets.US_ASCII).equals("%PDF-")) {
                throw new IllegalArgumentException("Invalid document");
            }
            events.savePdf(bytes);
        } catch (IllegalArgumentException error) {
            activity.toast("PDF файлът не може да се отвори.");
        }
    }
}
