/*
 * Base for the Robolectric screen tests. Before each test, JUnit makes a fresh temporary folder
 * and RecipeSite serves it as the HTTPS site on the JVM's proxy port; the site is closed after the
 * test. A test first writes the site's files with put or catalog, then calls start. Start builds
 * MainActivity through its whole lifecycle and runs the main looper until the catalog loading text
 * is gone. The helpers then read the screen's texts, search the view tree breadth first, and tap
 * views or list rows. Files written mid-test are served to later loads, such as those after
 * restart.
 */
package bg.getfood.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the stand-in site on a temporary folder for each test, and MainActivity as the app
 * starts; the helpers write the site's files and read and tap the screen as a person would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    /**
     * One category label shared by the catalog data and the assertions, so both always match.
     */
    static final String SOUPS = "Супи";

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private RecipeSite site;
    /**
     * Replaced by each start or restart; after controller.recreate a test must reread activity
     * from it.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startSite() throws Exception {
        site = new RecipeSite(folder.getRoot().toPath());
    }

    @After
    public void stopSite() throws Exception {
        site.close();
    }

    /**
     * The path is resolved against the folder root, and parent folders are created so nested paths
     * such as api/recipes/x.json work. An existing file is overwritten. The written path is
     * returned so catalog can copy an image onto it.
     */
    Path put(String path, String text) throws IOException {
        Path file = folder.getRoot().toPath().resolve(path);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text, StandardCharsets.UTF_8);
    }

    static String item(String slug, String name, String category, String summary, int minutes, String published) {
        return "{\"url\":\"https://recipes.example/recepti/" + slug + "/\",\"name\":\"" + name
                + "\",\"category\":\"" + category + "\",\"summary\":\"" + summary
                + "\",\"image\":\"https://recipes.example/snimki/supa.png\",\"minutes\":" + minutes
                + ",\"published_at\":\"" + published + "\"}";
    }

    /** Four recipes in three categories, two on the homepage, and one item off the recipe paths. */
    void catalog() throws IOException {
        // Homepage order is bob-chorba, then shopska. The last item sits under /novini/ and has no
        // category or minutes; the tests expect it to be left off the list. Only tarator and
        // shopska get detail files below, so opening the other two gets a 404.
        put("catalog.json", "{\"homepage\":[\"bob-chorba\",\"shopska\"],\"items\":["
                + item("bob-chorba", "Боб чорба", SOUPS, "Зрял боб с джоджен.", 90, "2026-03-15") + ","
                + item("tarator", "Таратор", SOUPS, "Студена чорба с краставица.", 10, "2026-06-02") + ","
                + item("shopska", "Шопска салата", "Салати", "Домати и сирене.", 0, "2026-05-10") + ","
                + item("baklava", "Баклава", "Десерти", "Сиропиран сладкиш с орехи.", 80, "2026-04-20") + ","
                + "{\"url\":\"https://recipes.example/novini/tarator/\",\"name\":\"Новина\",\"published_at\":\"2026-07-01\"}]}");
        // put writes an empty file first only to create the snimki folder and get its path; the
        // copy then replaces it with the real PNG read relative to the working directory.
        Files.copy(Path.of("stubs/site/snimki/supa.png"), put("snimki/supa.png", ""), StandardCopyOption.REPLACE_EXISTING);
        // Tarator's detail has a description, a yield, three ingredients and two steps. Shopska's
        // has no description and a single step.
        put("api/recipes/tarator.json", "{\"name\":\"Таратор\",\"description\":\"Лятна супа.\",\"recipeYield\":\"4 порции\","
                + "\"recipeIngredient\":[\"кисело мляко\",\"краставица\",\"орехи\"],"
                + "\"recipeInstructions\":[{\"text\":\"Разбий млякото.\"},{\"text\":\"Добави краставицата.\"}]}");
        // Shopska's catalog entry has 0 minutes, which RecipesTest uses to check the meta line
        // without minutes.
        put("api/recipes/shopska.json", "{\"name\":\"Шопска салата\",\"recipeYield\":\"2 порции\","
                + "\"recipeIngredient\":[\"домати\"],\"recipeInstructions\":[{\"text\":\"Нарежи.\"}]}");
    }

    /**
     * setup drives create, start and resume and makes the activity visible. Loading runs off the
     * main thread, so its result shows only once the looper is idled; waitFor does that for up to
     * ten seconds.
     */
    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Screen.waitFor(() -> !texts().contains("Зареждане на рецепти…"));
        return activity;
    }

    /** Destroys the activity and starts a new one, as after the app was closed. */
    MainActivity restart() {
        // The old instance is fully destroyed and a new controller is built without saved state,
        // unlike controller.recreate. Anything still shown afterwards must have been kept outside
        // the activity.
        controller.pause().stop().destroy();
        return start();
    }

    /**
     * Includes every adapter row, even rows scrolled off screen, because Screen.texts builds each
     * row from the adapter.
     */
    List<String> texts() {
        return Screen.texts(activity.getWindow().getDecorView());
    }

    /**
     * Returns the first text that is a count line, an empty-result line, a catalog error or the
     * empty Saved hint, or "" if none is shown. For example, "4 рецепти · Запазено копие" matches
     * the count pattern.
     */
    String status() {
        return texts().stream().filter(text -> text.matches("\\d+ рецепт.*|Няма .*|Каталогът .*|Запази .*"))
                .findFirst().orElse("");
    }

    /** The first view of a type that is not gone, or the first such text view with that text. */
    <T extends View> T find(Class<T> type, String text) {
        // Searched from the decor view, so dialogs or popups in other windows are not found.
        return find(activity.getWindow().getDecorView(), type, text);
    }

    /**
     * Only attached child views are searched, not adapter rows that were never laid out. A
     * non-null text is compared through a TextView cast, so it works only for TextView types such
     * as CheckBox or EditText.
     */
    static <T extends View> T find(View root, Class<T> type, String text) {
        List<View> views = new ArrayList<>();
        views.add(root);
        // The list grows while it is read, giving a breadth-first order in which shallower views
        // win.
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            // A GONE view's whole subtree is skipped, but INVISIBLE views still match.
            if (view.getVisibility() == View.GONE) continue;
            if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().equals(text))) {
                return type.cast(view);
            }
            if (view instanceof ViewGroup group) {
                for (int child = 0; child < group.getChildCount(); child++) views.add(group.getChildAt(child));
            }
        }
        throw new AssertionError("Not on the screen: " + text);
    }

    void tap(String text) {
        View view = find(TextView.class, text);
        // A bottom tab is a column whose label is one of its texts.
        (view.isClickable() ? view : (View) view.getParent()).performClick();
        // A condition that is already true idles the main looper once for 20 ms, so work posted by
        // the click runs before the caller reads the screen.
        Screen.waitFor(() -> true);
    }

    /** Taps the list row of a recipe and waits for its detail. */
    void open(String title) {
        // The first ListView not gone; the instanceof check below skips the header and any row
        // that is not a Recipe.
        ListView list = find(ListView.class, null);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof RecipeRepository.Recipe recipe && recipe.title().equals(title)) {
                // No row view is passed, and the id is set to the position; the loop then waits
                // until the detail loading text is gone.
                list.performItemClick(null, i, i);
                Screen.waitFor(() -> !texts().contains("Зареждане на рецептата…"));
                return;
            }
        }
        throw new AssertionError("No row " + title);
    }
}
