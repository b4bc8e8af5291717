/*
 * Fetches the recipe catalog, recipe details and photos from the site, keeping the last good JSON
 * on disk and decoded photos in memory. catalog and recipe share load, which runs on one
 * background thread: it fetches through fetch, parses, saves the raw bytes, and on failure falls
 * back to the saved file. Results are always posted back to the main thread. photo downloads on a
 * separate pool, scales down while decoding, and checks the ImageView's tag before showing the
 * result. close stops both pools and drops pending posts, and any that a running task makes later.
 */
package bg.getfood.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RecipeRepository {
    static final String SITE = "https://recipes.example";
    static final String USER_AGENT = "GetFoodAndroid/1.0";
    /**
     * Per-response cap in bytes for every fetch, JSON and photos alike.
     */
    static final int RESPONSE_LIMIT = 4 * 1024 * 1024;

    /**
     * Marks a 404 or 410 reply, which load treats as removed content: the saved copy is deleted
     * instead of used.
     */
    private static final class MissingResource extends IOException {
    }

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs data loads one at a time in the order submitted, so two writes to the
     * same cache file never overlap.
     */
    private final ExecutorService data = Executors.newSingleThreadExecutor();
    private final ExecutorService photos = Executors.newFixedThreadPool(3);
    /**
     * Measured in bytes with getByteCount; for example, a 600×400 ARGB_8888 bitmap takes 960,000
     * of the 12 MiB.
     */
    private final LruCache<String, Bitmap> images = new LruCache<>(12 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private final File cache;

    RecipeRepository(Context context) {
        // Lives in internal storage; if mkdirs fails, later writes fail and load swallows the
        // error.
        cache = new File(context.getFilesDir(), "recipe-cache");
        //noinspection ResultOfMethodCallIgnored
        cache.mkdirs();
    }

    record Recipe(String slug, String title, String category, String summary, String image, int minutes, String published) {
        String path() { return "/recepti/" + slug + "/"; }
    }

    record Detail(String title, String summary, String image, String serves, List<String> ingredients, List<String> steps) {
    }

    /**
     * Called on the main thread; value is null when neither the network nor the saved copy gave
     * data, and cached is true only for the saved copy.
     */
    interface Result<T> {
        void deliver(T value, boolean cached);
    }

    void catalog(Result<List<Recipe>> result) {
        load("/catalog.json", "catalog.json", raw -> {
            JSONObject root = new JSONObject(raw);
            JSONArray source = root.getJSONArray("items");
            List<Recipe> recipes = new ArrayList<>();
            for (int i = 0; i < source.length(); i++) {
                JSONObject item = source.getJSONObject(i);
                String url = item.optString("url");
                String path = Uri.parse(url).getPath();
                // The path must be /recepti/ followed by a 1–110 character slug that starts with a
                // lowercase letter or digit and continues with letters, digits or hyphens; other
                // items are skipped. A missing name throws and fails the whole parse.
                if (trusted(url) && path != null && path.matches("/recepti/[a-z0-9][a-z0-9-]{0,109}/")) {
                    String slug = path.substring("/recepti/".length(), path.length() - 1);
                    recipes.add(new Recipe(slug, item.getString("name"), item.optString("category"),
                            item.optString("summary"), item.optString("image"), item.optInt("minutes"),
                            item.optString("published_at", item.optString("updated_at"))));
                }
            }
            Map<String, Integer> homepage = new HashMap<>();
            JSONArray order = root.optJSONArray("homepage");
            if (order != null) {
                // If a slug appears twice, its later position overwrites the earlier one.
                for (int i = 0; i < order.length(); i++) homepage.put(order.getString(i), i);
            }
            // Slugs listed on the homepage come first in list order; the rest share MAX_VALUE and
            // fall back to published, compared as strings in descending order. Items with no
            // published_at or updated_at get an empty string and sort last.
            recipes.sort(Comparator.comparingInt((Recipe recipe) -> homepage.getOrDefault(recipe.slug(), Integer.MAX_VALUE))
                    .thenComparing(Comparator.comparing(Recipe::published).reversed()));
            return recipes;
        }, result);
    }

    void recipe(Recipe recipe, Result<Detail> result) {
        load("/api/recipes/" + recipe.slug() + ".json", "recipe-" + recipe.slug() + ".json", raw -> {
            JSONObject item = new JSONObject(raw);
            List<String> ingredients = new ArrayList<>();
            List<String> steps = new ArrayList<>();
            JSONArray sourceIngredients = item.getJSONArray("recipeIngredient");
            JSONArray sourceSteps = item.getJSONArray("recipeInstructions");
            for (int i = 0; i < sourceIngredients.length(); i++) ingredients.add(sourceIngredients.getString(i));
            // Each step must be an object with a text field; a missing required field fails the
            // whole parse, which sends load to the saved copy.
            for (int i = 0; i < sourceSteps.length(); i++) steps.add(sourceSteps.getJSONObject(i).getString("text"));
            JSONArray images = item.optJSONArray("image");
            // Takes the first element of the image array, or the catalog image when the array is
            // absent or empty.
            return new Detail(item.getString("name"), item.optString("description"),
                    images == null ? recipe.image() : images.optString(0, recipe.image()),
                    item.optString("recipeYield"), ingredients, steps);
        }, result);
    }

    private <T> void load(String path, String name, Parser<T> parser, Result<T> result) {
        data.execute(() -> {
            File file = new File(cache, name);
            AtomicFile atomic = new AtomicFile(file);
            T value = null;
            boolean saved = false;
            try {
                byte[] response = fetch(SITE + path);
                // The response is parsed before it is saved, so a response that does not parse
                // never overwrites a good saved copy.
                value = parser.parse(new String(response, StandardCharsets.UTF_8));
                try {
                    FileOutputStream output = atomic.startWrite();
                    try {
                        output.write(response);
                        atomic.finishWrite(output);
                    } catch (IOException error) {
                        atomic.failWrite(output);
                    }
                } catch (IOException ignored) {
                    // A storage failure must not hide a successful live response.
                }
            } catch (MissingResource unavailable) {
                // The resource is gone on the server, so the local copy is removed and null is
                // delivered with cached false.
                atomic.delete();
            } catch (IOException | JSONException error) {
                try {
                    // For network or parse failures, the last saved copy is parsed instead.
                    value = parser.parse(new String(atomic.readFully(), StandardCharsets.UTF_8));
                    saved = true;
                } catch (IOException | JSONException cacheError) {
                    // No usable local copy; the result is delivered as null.
                }
            }
            T delivered = value;
            boolean cached = saved;
            // The values are copied into effectively final locals so the posted lambda can capture
            // them. A fetch is not stopped by interruption, so a result posted after close is dropped.
            ui.post(() -> {
                if (!data.isShutdown()) result.deliver(delivered, cached);
            });
        });
    }

    void photo(String url, ImageView image, int sizePx) {
        // The tag records which URL this view wants now; a later call on the same view changes it,
        // so an older download finishing late is not shown.
        image.setTag(url);
        image.setImageDrawable(null);
        if (!trusted(url)) return;
        // The size is part of the key, so the same URL requested at two sizes is cached twice.
        String key = url + ":" + sizePx;
        Bitmap cached = images.get(key);
        if (cached != null) {
            image.setImageBitmap(cached);
            return;
        }
        photos.execute(() -> {
            // shutdownNow interrupts workers, so a task started after close exits before fetching.
            if (Thread.currentThread().isInterrupted()) return;
            try {
                byte[] bytes = fetch(url);
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // The sample doubles until the longer side is at most twice sizePx; for example, a
                // 3000 px side with sizePx 300 goes through 1, 2 and 4 and stops at 8, giving 375
                // px.
                while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > sizePx * 2) {
                    options.inSampleSize *= 2;
                }
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                // Bytes that do not decode yield null: nothing is shown and nothing is cached.
                if (bitmap == null) return;
                images.put(key, bitmap);
                ui.post(() -> {
                    if (!photos.isShutdown() && url.equals(image.getTag())) image.setImageBitmap(bitmap);
                });
            } catch (IOException ignored) {
            }
        });
    }

    static boolean trusted(String value) {
        if (value == null || value.isEmpty()) return false;
        Uri uri = Uri.parse(value);
        // The authority must match exactly as encoded, so a URL with a port, user info or
        // different host casing fails.
        return "https".equals(uri.getScheme()) && "recipes.example".equals(uri.getEncodedAuthority());
    }

    private static byte[] fetch(String url) throws IOException {
        if (!trusted(url)) throw new IOException("Unexpected origin");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(7_000);
            connection.setReadTimeout(8_000);
            // Redirects are not followed; a 3xx status falls through to the non-200 error below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            int status = connection.getResponseCode();
            if (status == 404 || status == 410) throw new MissingResource();
            if (status != 200) throw new IOException("HTTP " + status);
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8_192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The check runs before each write; a chunk that would take the total past
                    // 4,194,304 bytes throws.
                    if (output.size() + read > RESPONSE_LIMIT) throw new IOException("Response too large");
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Running tasks are interrupted and queued posts removed; a task still fetching posts later,
     * and that post delivers nothing. Afterwards the executors reject new work, so the object
     * cannot be reused.
     */
    void close() {
        data.shutdownNow();
        photos.shutdownNow();
        ui.removeCallbacksAndMessages(null);
    }

    private interface Parser<T> {
        T parse(String raw) throws JSONException;
    }
}
