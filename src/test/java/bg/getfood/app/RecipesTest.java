/*
 * Drives the recipe screens end to end. Each test writes the site's files, starts MainActivity and
 * checks what a person reads after searching, choosing a category, opening a recipe, ticking
 * ingredients, saving favourites, sharing and pressing back. Several tests change the site's files
 * between restarts to check the saved catalog copy, its removal and the retry button. Two tests
 * check that state outlives a new activity or a recreation.
 */
package bg.getfood.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class RecipesTest extends AppCase {
    /**
     * The hero heading; the tests expect it only while the search text is empty and the category
     * is Всички.
     */
    private static final String HERO = "Какво ще\nсготвим днес?";

    @Test
    public void startShowsRecipesScreen() {
        start();
        List<String> texts = texts();
        // No catalog is written here, so the site answers 404, yet the header, hero, menu link and
        // all five tabs are still expected.
        assertTrue(texts.containsAll(List.of("GetFood.BG", HERO, "По продукти  ›",
                "Рецепти", "Меню", "Промоции", "Видеа", "Запазени")));
        assertNotNull(find(ImageView.class, null).getDrawable());
        assertEquals("Търси рецепта", find(EditText.class, null).getHint().toString());
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void catalogListsHomepageFirstThenNewest() throws Exception {
        catalog();
        start();
        List<String> texts = texts();
        // Four, because the /novini/ item is not counted.
        assertEquals("4 рецепти", status());
        // Homepage slugs come first in their listed order: Боб чорба, then Шопска салата. The rest
        // follow newest published_at first: Таратор's date is later than Баклава's.
        assertTrue(texts.indexOf("Боб чорба") < texts.indexOf("Шопска салата"));
        assertTrue(texts.indexOf("Шопска салата") < texts.indexOf("Таратор"));
        assertTrue(texts.indexOf("Таратор") < texts.indexOf("Баклава"));
        assertFalse(texts.contains("Новина"));
        // The row meta line is category, two spaces, a middle dot, two spaces, then minutes.
        assertTrue(texts.contains("Супи  ·  10 мин"));
        ListView list = find(ListView.class, null);
        // Images load in the background, so the looper is polled until the second attached child
        // has a drawable.
        Screen.waitFor(() -> list.getChildCount() > 1
                && find(list.getChildAt(1), ImageView.class, null).getDrawable() != null);
    }

    @Test
    public void searchAndCategoriesFilterTheList() throws Exception {
        catalog();
        start();
        // Expected to match case-insensitively and on summaries too: "ЧОРБА" finds Боб чорба by
        // name and Таратор by its summary, giving 2.
        find(EditText.class, null).setText("ЧОРБА");
        assertEquals("2 рецепти", status());
        assertFalse(texts().contains(HERO));
        // The category is applied on top of the search, and no salad mentions чорба.
        tap("Салати");
        assertEquals("Няма рецепти по това търсене.", status());
        // Clearing the search keeps Салати chosen, leaving only Шопска салата.
        find(EditText.class, null).setText("");
        assertEquals("1 рецепта", status());
        assertTrue(texts().contains("Шопска салата"));
        tap("Всички");
        assertEquals("4 рецепти", status());
        assertTrue(texts().contains(HERO));
    }

    @Test
    public void savedCatalogShowsWhenTheSiteFails() throws Exception {
        catalog();
        start();
        // The first start saved a copy of the good catalog; now the JSON is cut short.
        put("catalog.json", "{\"items\":");
        restart();
        assertEquals("4 рецепти · Запазено копие", status());
        // A folder is redirected to its slash; followed, that would be a 404 that deletes the copy.
        Files.delete(folder.getRoot().toPath().resolve("catalog.json"));
        Files.createDirectory(folder.getRoot().toPath().resolve("catalog.json"));
        // A folder at that path gets a 301 from RecipeSite; the expected result is the same saved
        // copy as with broken JSON.
        restart();
        assertEquals("4 рецепти · Запазено копие", status());
    }

    @Test
    public void missingCatalogDeletesTheCopyAndRetryLoadsIt() throws Exception {
        catalog();
        start();
        Path file = folder.getRoot().toPath().resolve("catalog.json");
        String good = Files.readString(file);
        // Without the file the site answers 404, and the expected status is the plain error with
        // no saved copy, so a 404 must drop the copy.
        Files.delete(file);
        restart();
        assertEquals("Каталогът е недостъпен. Провери връзката си.", status());
        put("catalog.json", "not json");
        tap("Обнови каталога");
        // The retry reloads asynchronously, so the test waits for the loading text to leave before
        // reading the still-failing status.
        Screen.waitFor(() -> !texts().contains("Зареждане на рецепти…"));
        assertEquals("Каталогът е недостъпен. Провери връзката си.", status());
        put("catalog.json", good);
        tap("Обнови каталога");
        // Polls until the good file is loaded, since the status changes only after the looper
        // delivers the result.
        Screen.waitFor(() -> status().equals("4 рецепти"));
    }

    @Test
    public void recipeShowsItsDetail() throws Exception {
        catalog();
        start();
        open("Таратор");
        List<String> texts = texts();
        // "10 мин  ·  4 порции" joins the catalog's minutes with the detail's recipeYield. Steps
        // are numbered from 1 in their JSON order.
        assertTrue(texts.containsAll(List.of("Рецепта", SOUPS, "Таратор", "10 мин  ·  4 порции", "Лятна супа.",
                "кисело мляко", "орехи", "1.", "Разбий млякото.", "2.", "Добави краставицата.")));
        assertFalse(find(CheckBox.class, "орехи").isChecked());
    }

    @Test
    public void recipeMetaLineAndUnavailableRecipe() throws Exception {
        catalog();
        start();
        open("Шопска салата");
        // With 0 minutes the meta line is only the yield, "2 порции", with no minutes part or
        // separator.
        assertTrue(texts().contains("2 порции"));
        activity.onBackPressed();
        open("Боб чорба");
        // Боб чорба has no detail file, so its load gets a 404 and shows the unavailable message.
        assertTrue(texts().contains("Рецептата е недостъпна. Провери връзката си."));
    }

    @Test
    public void tickedIngredientsStay() throws Exception {
        catalog();
        start();
        open("Таратор");
        find(CheckBox.class, "краставица").performClick();
        activity.onBackPressed();
        open("Таратор");
        // A tick survives leaving and reopening the recipe and touches no other ingredient.
        assertTrue(find(CheckBox.class, "краставица").isChecked());
        assertFalse(find(CheckBox.class, "орехи").isChecked());
        restart();
        open("Таратор");
        // The tick also survives a new activity with no saved state, so it is kept outside the
        // activity.
        assertTrue(find(CheckBox.class, "краставица").isChecked());
    }

    @Test
    public void favouritesAreListedUnderSaved() throws Exception {
        catalog();
        start();
        tap("Запазени");
        // The Saved tab's empty hint, which status also matches.
        assertEquals("Запази рецепта, за да я намериш тук.", status());
        tap("Рецепти");
        open("Таратор");
        tap("♡ Запази");
        assertTrue(texts().contains("♥ Запазена"));
        tap("Запазени");
        assertEquals("1 рецепта", status());
        // In the Saved list a saved row's meta line ends in two spaces and a heart.
        assertTrue(texts().contains("Супи  ·  10 мин  ♥"));
        assertFalse(texts().contains("Боб чорба"));
        open("Таратор");
        tap("♥ Запазена");
        assertTrue(texts().contains("♡ Запази"));
        activity.onBackPressed();
        // After unsaving from the detail, going back shows the Saved tab empty again.
        assertEquals("Запази рецепта, за да я намериш тук.", status());
    }

    @Test
    public void shareSendsTitleAndLink() throws Exception {
        catalog();
        start();
        open("Таратор");
        tap("Сподели");
        // Share wraps a plain-text ACTION_SEND in a chooser; the text is the title, a newline,
        // then the catalog URL.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Таратор\nhttps://recipes.example/recepti/tarator/", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Each back press goes one step: detail to list, Saved tab to Рецепти, and only from Рецепти
     * out of the app.
     */
    @Test
    public void backGoesFromRecipeToListToRecipesToOut() throws Exception {
        catalog();
        start();
        open("Таратор");
        activity.onBackPressed();
        assertTrue(texts().contains(HERO));
        tap("Запазени");
        activity.onBackPressed();
        assertTrue(texts().contains(HERO));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchCategoryAndRecipeSurviveRecreation() throws Exception {
        catalog();
        start();
        // "та" with Супи leaves only Таратор: Шопска салата contains "та" but is a salad, and Боб
        // чорба's name and summary lack it.
        find(EditText.class, null).setText("та");
        tap(SOUPS);
        assertEquals("1 рецепта", status());
        open("Таратор");
        // recreate passes saved instance state, so the search, category and open recipe must come
        // back from it; the controller then holds a new activity.
        controller.recreate();
        activity = controller.get();
        Screen.waitFor(() -> texts().contains("10 мин  ·  4 порции"));
        activity.onBackPressed();
        assertEquals("та", find(EditText.class, null).getText().toString());
        assertEquals("1 рецепта", status());
    }
}
