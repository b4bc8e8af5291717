/*
 * Checks RecipeRepository below the screens. The tests cover which URLs its trusted method
 * accepts, that an answer larger than RESPONSE_LIMIT fails like an unreachable catalog, and that a
 * load still running when the repository is closed never reaches its callback.
 */
package bg.getfood.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RepositoryTest extends AppCase {
    @Test
    public void onlyTheSiteItselfIsTrusted() {
        assertTrue(RecipeRepository.trusted("https://recipes.example/recepti/tarator/"));
        // Exact match expected: an explicit port, user info, upper-case host, plain http or an
        // empty string are each rejected.
        for (String url : new String[]{"https://recipes.example:443/", "https://cook@recipes.example/",
                "https://Recipes.Example/", "http://recipes.example/", ""}) {
            assertFalse(url, RecipeRepository.trusted(url));
        }
    }

    @Test
    public void answerOverTheLimitFails() throws Exception {
        // Spaces keep the JSON valid while pushing the body at least RESPONSE_LIMIT bytes past its
        // real content, so only the size can cause the failure.
        put("catalog.json", "{\"items\":[" + item("tarator", "Таратор", SOUPS, "", 10, "2026-06-02") + "]"
                + " ".repeat(RecipeRepository.RESPONSE_LIMIT) + "}");
        start();
        assertEquals("Каталогът е недостъпен. Провери връзката си.", status());
    }

    @Test
    public void aLoadThatEndsAfterCloseDeliversNothing() throws Exception {
        // Frees the proxy port so a raw socket can accept the connection and never answer it.
        stopSite();
        List<Object> delivered = new ArrayList<>();
        try (ServerSocket proxy = new ServerSocket()) {
            proxy.setReuseAddress(true);
            // Bound to the port the JVM sends HTTPS through, so the repository's request lands
            // here.
            proxy.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("https.proxyPort")));
            RecipeRepository repository = new RecipeRepository(RuntimeEnvironment.getApplication());
            repository.catalog((value, cached) -> delivered.add(value));
            // The site holds the load until the repository is closed, then drops the connection.
            try (Socket held = proxy.accept()) {
                repository.close();
            }
        }
        // Gives a late callback up to ten seconds to be posted: it sleeps while the main looper
        // has nothing queued, then runs whatever arrived.
        long end = System.nanoTime() + 10_000_000_000L;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.nanoTime() < end) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), delivered);
    }
}
