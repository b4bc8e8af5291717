/*
 * Exercises GetFoodWeb through the clients it sets on the WebView. The tests call WebViewClient,
 * WebChromeClient or the private receivePdf method as a page would, then check the screen, the
 * last loaded URL, started intents and toasts. They cover which tabs, menu items and links load
 * which site paths, and keeping the page hidden until both loading and its script finish. Also
 * covered are the error screen with retry, links handed to other apps, saving a PDF through the
 * document picker, full-screen video, and back through page history.
 */
package bg.getfood.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Plays the WebView: calls the clients that GetFoodWeb set on it, as a page would. */
public class WebTest extends AppCase {
    private static final String SITE = "https://recipes.example";

    private WebView page() {
        // Found even while INVISIBLE, since find skips only GONE views.
        return find(WebView.class, null);
    }

    private void assertPage(String title, String path) {
        assertTrue(texts().contains(title));
        // Robolectric records loads without fetching, so the last loaded URL is what the app asked
        // for.
        assertEquals(SITE + path, shadowOf(page()).getLastLoadedUrl());
    }

    /** The page finishes loading and the header/footer script answers. */
    private void finish() {
        // Both steps are needed before the page is shown: the finished callback alone leaves it
        // INVISIBLE until the script's callback answers.
        WebView page = page();
        shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    }

    /**
     * Only the URL and main-frame flag vary. Main-frame failures show the error screen; failures
     * of other resources do not.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Hands Base64 text to the planner page's PDF listener, as the page's GetFoodPdf object would. */
    private void sendPdf(String encoded) throws Exception {
        // Reaches MainActivity's private field web and GetFoodWeb's private receivePdf by name, so
        // renaming either makes these tests fail at run time.
        Field web = MainActivity.class.getDeclaredField("web");
        web.setAccessible(true);
        Method receive = GetFoodWeb.class.getDeclaredMethod("receivePdf", String.class);
        receive.setAccessible(true);
        receive.invoke(web.get(activity), encoded);
    }

    @Test
    public void tabsMenuHeroAndRecipeOpenTheirPages() throws Exception {
        catalog();
        start();
        // Each bottom tab's label becomes the page title, and it loads its own path on the site.
        for (String[] tab : new String[][]{{"Меню", "/sedmichno-menu/"}, {"Промоции", "/promocii/"}, {"Видеа", "/video-recepti/"}}) {
            tap(tab[0]);
            assertPage(tab[0], tab[1]);
        }
        String[][] options = {{"По продукти", "/kakvo-da-sgotvya/"}, {"Глосар", "/glosar/"},
                {"Контакт", "/kontakt/"}, {"Поверителност", "/poveritelnost/"}};
        for (int i = 0; i < options.length; i++) {
            tap("⋮");
            // Robolectric does not show the popup, so its click listener is called directly with
            // the item at index i, in the order of options.
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
            assertPage(options[i][0], options[i][1]);
        }
        tap("Рецепти");
        tap("По продукти  ›");
        assertPage("По продукти", "/kakvo-da-sgotvya/");
        tap("Рецепти");
        open("Таратор");
        // The recipe's button loads that recipe's catalog URL under the title Рецепта и оферти.
        tap("Рецептата и цените на продуктите  ›");
        assertPage("Рецепта и оферти", "/recepti/tarator/");
    }

    @Test
    public void pageShowsWhenLoadedAndErrorsOffersRetry() {
        start();
        tap("Меню");
        WebView page = page();
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.onPageStarted(page, page.getUrl(), null);
        client.onReceivedError(page, request(SITE + "/style.css", false), null);
        client.onReceivedHttpError(page, request(SITE + "/logo.png", false),
                new WebResourceResponse("image/png", null, 404, "Not Found", null, null));
        client.onPageFinished(page, page.getUrl());
        // Finished but still hidden: the header/footer script has not answered yet.
        assertEquals(View.INVISIBLE, page.getVisibility());
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals(View.VISIBLE, page.getVisibility());
        // The failed stylesheet and the 404 image are not main-frame requests, so no error screen
        // appears.
        assertFalse(texts().contains("Страницата е недостъпна"));

        // A main-frame HTTP error shows the error screen; retry hides it and loads the same path
        // again.
        client.onReceivedHttpError(page, request(page.getUrl(), true),
                new WebResourceResponse("text/html", null, 500, "Server Error", null, null));
        assertTrue(texts().contains("Страницата е недостъпна"));
        tap("Опитай отново");
        assertFalse(texts().contains("Страницата е недостъпна"));
        assertPage("Меню", "/sedmichno-menu/");
        WebView retried = page();
        // A network error on the main frame after retry also brings the error screen back.
        shadowOf(retried).getWebViewClient().onReceivedError(retried, request(retried.getUrl(), true), null);
        assertTrue(texts().contains("Страницата е недостъпна"));
    }

    @Test
    public void linksLeavingTheSiteOpenOutside() {
        start();
        tap("Видеа");
        WebView page = page();
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Returning false keeps same-site links inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(page, request(SITE + "/recepti/tarator/", true)));
        // Other https hosts, mailto and tel links are consumed and handed to ACTION_VIEW with the
        // link unchanged.
        for (String link : new String[]{"https://video.example/v/1", "mailto:hello@recipes.example", "tel:+35920000000"}) {
            assertTrue(client.shouldOverrideUrlLoading(page, request(link, true)));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(link), view.getData());
        }
        // A plain http link is consumed but starts nothing, and the same WebView stays on screen.
        assertTrue(client.shouldOverrideUrlLoading(page, request("http://video.example/v/1", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertSame(page, page());
        // From here Robolectric resolves intents, so a link that no activity handles shows the
        // toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(page, request("https://video.example/v/1", true));
        assertEquals("Няма приложение за тази връзка.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shoppingListIsSavedAsPdf() throws Exception {
        start();
        tap("Меню");
        byte[] pdf = "%PDF-1.4 shopping list for the week".getBytes(StandardCharsets.US_ASCII);
        sendPdf(Base64.encodeToString(pdf, Base64.NO_WRAP));
        // The bytes go to a document the person picks; the suggested file name is
        // getfood-spisak.pdf.
        Intent save = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        assertEquals("application/pdf", save.getType());
        assertEquals("getfood-spisak.pdf", save.getStringExtra(Intent.EXTRA_TITLE));
        // The decoded bytes wait in the cache until the picker answers.
        File pending = new File(activity.getCacheDir(), "pending-shopping-list.pdf");
        assertTrue(pending.exists());
        Uri chosen = Uri.parse("content://documents/spisak.pdf");
        ByteArrayOutputStream document = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(chosen, document);
        // An OK result copies the pending bytes unchanged to the chosen URI, shows a toast and
        // deletes the pending file.
        shadowOf(activity).receiveResult(save, Activity.RESULT_OK, new Intent().setData(chosen));
        assertEquals("Списъкът е запазен като PDF.", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(pdf, document.toByteArray());
        assertFalse(pending.exists());

        sendPdf(Base64.encodeToString(pdf, Base64.NO_WRAP));
        save = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Cancelling deletes the pending file without a toast, so the count stays at the one from
        // the save.
        shadowOf(activity).receiveResult(save, Activity.RESULT_CANCELED, null);
        assertFalse(pending.exists());
        assertEquals(1, ShadowToast.shownToastCount());

        // Bytes without the PDF header are refused with a toast and never reach the picker.
        sendPdf(Base64.encodeToString("<html>not a document</html>".getBytes(StandardCharsets.US_ASCII), Base64.NO_WRAP));
        assertEquals("PDF файлът не може да се отвори.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void pdfTooLargeOrTooShortIsRefused() throws Exception {
        start();
        tap("Меню");
        // 4 * ((1_048_576 + 2) / 3) is 1,398,104, the Base64 length of exactly 1 MiB; four more
        // characters add one quad, up to 3 bytes, so the expected answer is too large.
        sendPdf("A".repeat(4 * ((1_048_576 + 2) / 3) + 4));
        assertEquals("PDF файлът е твърде голям.", ShadowToast.getTextOfLatestToast());
        // The bare eight-byte header is expected to be refused as unreadable, not saved.
        sendPdf(Base64.encodeToString("%PDF-1.4".getBytes(StandardCharsets.US_ASCII), Base64.NO_WRAP));
        assertEquals("PDF файлът не може да се отвори.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void videoPlaysFullScreenUntilBack() {
        start();
        tap("Видеа");
        WebView page = page();
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        View video = new View(activity);
        int[] hidden = new int[2];
        // The first custom view covers the screen, hiding the page and the tabs.
        chrome.onShowCustomView(video, () -> hidden[0]++);
        assertTrue(video.isShown());
        assertFalse(page.isShown() || texts().contains("Видеа"));
        // A second custom view while one is showing is expected to be hidden at once through its
        // own callback; the first stays.
        chrome.onShowCustomView(new View(activity), () -> hidden[1]++);
        assertEquals(0, hidden[0]);
        assertEquals(1, hidden[1]);
        // Back hides the full-screen view through its callback and returns to the same WebView.
        activity.onBackPressed();
        assertEquals(1, hidden[0]);
        assertFalse(video.isShown());
        assertSame(page, page());
    }

    @Test
    public void backWalksPageHistoryThenRecipeThenList() throws Exception {
        catalog();
        start();
        open("Таратор");
        tap("Рецептата и цените на продуктите  ›");
        finish();
        // While the page can go back, back calls goBack once and stays on the page.
        shadowOf(page()).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(page()).getGoBackInvocations());
        shadowOf(page()).setCanGoBack(false);
        // With no page history left, back returns to the recipe detail, whose meta line shows once
        // it reloads; the next back returns to the list.
        activity.onBackPressed();
        Screen.waitFor(() -> texts().contains("10 мин  ·  4 порции"));
        activity.onBackPressed();
        assertTrue(texts().contains("Какво ще\nсготвим днес?"));
        tap("Меню");
        // Back from a site tab returns to Рецепти.
        activity.onBackPressed();
        assertTrue(texts().contains("Какво ще\nсготвим днес?"));
    }

    @Test
    public void tabAndPageSurviveRecreation() throws Exception {
        catalog();
        start();
        open("Таратор");
        tap("Рецептата и цените на продуктите  ›");
        // After recreation the same recipe page URL is expected to be loaded again.
        controller.recreate();
        activity = controller.get();
        Screen.waitFor(() -> true);
        assertEquals(SITE + "/recepti/tarator/", shadowOf(page()).getLastLoadedUrl());
    }
}
