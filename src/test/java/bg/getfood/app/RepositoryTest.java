package bg.getfood.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RepositoryTest extends AppCase {
    @Test
    public void onlyTheSiteItselfIsTrusted() {
        assertTrue(RecipeRepository.trusted("https://recipes.example/recepti/tarator/"));
        for (String url : new String[]{"https://recipes.example:443/", "https://cook@recipes.example/",
                "https://Recipes.Example/", "http://recipes.example/", ""}) {
            assertFalse(url, RecipeRepository.trusted(url));
        }
    }

    @Test
    public void answerOverTheLimitFails() throws Exception {
        put("catalog.json", "{\"items\":[" + item("tarator", "Таратор", SOUPS, "", 10, "2026-06-02") + "]"
                + " ".repeat(RecipeRepository.RESPONSE_LIMIT) + "}");
        start();
        assertEquals("Каталогът е недостъпен. Провери връзката си.", status());
    }
}
